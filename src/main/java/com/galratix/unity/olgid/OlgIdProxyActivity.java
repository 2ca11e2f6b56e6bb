/*
 * An activity that runs one SDK flow, chosen by its launching intent: login, profile registration,
 * user registration or payment confirmation. It reports the outcome through a serializable
 * UnityCallback carried in the same intent. onCreate reads the extras and starts the flow. Login
 * and registration results arrive in onActivityResult and become a ResultMessage; payment results
 * arrive through mPaymentCallback and become a PaymentCallbackResult. Every reporting path sets
 * hasCallbacked, and onDestroy sends a fallback result only if that flag is still false; subjectId
 * is copied unchanged into every result.
 */
package com.galratix.unity.olgid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;

import java.io.Serializable;
import java.util.ArrayList;

public class OlgIdProxyActivity extends Activity {
    /**
     * Keys for the launching intent's extras; they are package-private so code in this package can
     * build that intent.
     */
    static final String BUNDLE_KEY_CALLBACK = "d8857381-6a23-4400-8811-31bd85ba5e00";
    static final String BUNDLE_KEY_METHOD = "3acd49fd-00d7-4f27-939a-106597cd002f";
    static final String BUNDLE_KEY_SUBJECT_ID = "39cc5176-10ba-4b88-9697-e158f29dc057";
    static final String BUNDLE_KEY_PAYMENT_ID = "3477E804-7426-4971-8B08-4336910F92CC";
    static final String BUNDLE_KEY_PAYMENT_TRANSACTION_URL = "B90E6B2B-A109-4FAA-8922-BCB33009A903";

    /**
     * Invalid stands for a missing or unrecognised method extra, and onCreate then rejects it with
     * an AssertionError.
     */
    enum ProxyMethod {
        Invalid,
        Login,
        RegisterProfile,
        RegisterUser,
        PaymentConfirm
    }

    /**
     * Set by every path that has already reported, so onDestroy does not report a second time.
     */
    private boolean hasCallbacked;
    private AndroidPlugin.UnityCallback callback;
    private ProxyMethod method;
    private String subjectId; //  具体的な処理は内部で行わず、結果メッセージに渡されるのみで使用される
    private String mPaymentId;
    private String mTransactionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Every later report goes through this callback, so the intent must carry it.
        this.callback = (AndroidPlugin.UnityCallback) intent.getSerializableExtra(BUNDLE_KEY_CALLBACK);
        Serializable method = intent.getSerializableExtra(BUNDLE_KEY_METHOD);

        this.method = ProxyMethod.Invalid;
        // instanceof is false for null as well, so an absent extra leaves the method as Invalid.
        if (method instanceof ProxyMethod)
            this.method = (ProxyMethod) method;
        this.subjectId = intent.getStringExtra(BUNDLE_KEY_SUBJECT_ID);
        mPaymentId = intent.hasExtra(BUNDLE_KEY_PAYMENT_ID) ? intent.getStringExtra(BUNDLE_KEY_PAYMENT_ID) : null;
        mTransactionUrl = intent.hasExtra(BUNDLE_KEY_PAYMENT_TRANSACTION_URL) ? intent.getStringExtra(BUNDLE_KEY_PAYMENT_TRANSACTION_URL) : null;
        switch (this.method) {
            case Login:
                // Each SDK start method returns false when its activity could not be started; the
                // error is then reported immediately and this activity finishes.
                if (!DmmOlgId.getInstance().login(this))
                    errorWhenStartingActivity();
                break;
            case RegisterProfile:
                if (!DmmOlgId.getInstance().registerProfile(this))
                    errorWhenStartingActivity();
                break;
            case RegisterUser:
                if (!DmmOlgId.getInstance().registerUser(this))
                    errorWhenStartingActivity();
                break;
            case PaymentConfirm:
                // The callback is registered before the view opens, so payment events reach this
                // instance's handlers.
                DmmOlgId.getInstance().setPaymentCallback(mPaymentCallback);
                if (!DmmOlgId.getInstance().openPaymentConfirmView(this, mPaymentId, mTransactionUrl))
                    errorWhenStartingActivity();
                break;
            default:
                // Reached for Invalid, which means the extra was absent or of the wrong type.
                throw new AssertionError("invalid method, is " + this.method);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.subjectId = this.subjectId;

        ArrayList<String> errorMessages = new ArrayList<>();

        // The returned data may be null, and then only resultCode decides the outcome.
        Bundle bundle = data != null ? data.getExtras() : null;
        if (bundle != null) {
            if (bundle.containsKey("error_code")) {
                resultMessage.errorCode = bundle.getString("error_code");
            }
            if (bundle.containsKey("error_message")) {
                errorMessages.add(bundle.getString("error_message"));
            }
            if (bundle.containsKey("failing_url")) {
                errorMessages.add("Failing URL : " + bundle.getString("failing_url"));
            }
            if (bundle.containsKey("http_status")) {
                errorMessages.add("HTTPステータスエラー ステータスコード : " + bundle.getInt("http_status"));
            }
            if (bundle.containsKey("already_register")) {
                errorMessages.add("プロフィール登録済みエラー");
            }
            if (bundle.containsKey("user_check")) {
                int userCheck = bundle.getInt("user_check");
                errorMessages.add("UserCheck エラー : " + Integer.toString(userCheck));
            }
            if (bundle.containsKey("network")) {
                Throwable network = (Throwable) bundle.getSerializable("network");
                errorMessages.add(Utils.ToStringFromStackTrace(network));
            }
            if (bundle.containsKey("fatal_error")) {
                Throwable fatalError = (Throwable) bundle.getSerializable("fatal_error");
                errorMessages.add(Utils.ToStringFromStackTrace(fatalError));
            }
            if (bundle.containsKey("unknown")) {
                errorMessages.add("unknown error");
            }
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                resultMessage.resultKind = ResultMessage.KIND_SUCCEEDED;
                break;
            // A cancel that carries an error code counts as an error; for example RESULT_CANCELED
            // with error_code "E1" gives KIND_ERROR, while an empty or absent code stays
            // KIND_CANCELLED.
            case Activity.RESULT_CANCELED:
                resultMessage.resultKind = ResultMessage.KIND_CANCELLED;
                if (resultMessage.errorCode != null && !resultMessage.errorCode.isEmpty())
                    resultMessage.resultKind = ResultMessage.KIND_ERROR;
                break;
            case DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG: // error occurred
                resultMessage.resultKind = ResultMessage.KIND_ERROR;
                break;
            case DmmOlgId.RESULT_CODE_LOGIN_REGISTER_NG: // error
                resultMessage.resultKind = ResultMessage.KIND_ERROR;
                break;
            // Any other code is treated as an error, and the code itself is added to the message.
            default:
                resultMessage.resultKind = ResultMessage.KIND_ERROR;
                errorMessages.add("invalid result code, is " + resultCode);
        }

        // This context line is always added, but the message is attached only for results other
        // than RESULT_OK, so a success carries a null errorMessage.
        errorMessages.add("when: onActivityResult, method: " + this.method);
        if (resultCode != Activity.RESULT_OK)
            resultMessage.errorMessage = Utils.join("\n", errorMessages);

        // Only the three activity-result flows are expected here; any other method, PaymentConfirm
        // included, throws an AssertionError.
        switch (this.method) {
            case Login:
            case RegisterProfile:
            case RegisterUser:
                callback.onResult(resultMessage);
                // Set before finish so that the onDestroy that follows does not send a second
                // result.
                this.hasCallbacked = true;
                this.finish();
                break;
            default:
                throw new AssertionError("invalid method, is " + this.method);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!this.hasCallbacked) {
            ResultMessage resultMessage = new ResultMessage();
            resultMessage.subjectId = this.subjectId;

            if (this.method == ProxyMethod.Login && DmmOlgId.getInstance().isLoggedIn()) {
                resultMessage.resultKind = ResultMessage.KIND_SUCCEEDED;
            } else {
                resultMessage.resultKind = ResultMessage.KIND_CANCELLED;
                resultMessage.errorMessage = "when: onDestroy, method: " + this.method;
            }
            callback.onResult(resultMessage);
        }
    }

    /**
     * Reports failure to start the SDK flow; hasCallbacked is set so onDestroy sends nothing more.
     */
    private void errorWhenStartingActivity() {
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.subjectId = this.subjectId;
        resultMessage.resultKind = ResultMessage.KIND_ERROR;
        resultMessage.errorMessage = "Activityの起動に失敗しました, method: " + this.method;
        this.callback.onResult(resultMessage);
        this.hasCallbacked = true;
        this.finish();
    }

    //　決済完了ステータスコールバック関数
    private DmmPaymentCallback mPaymentCallback = new DmmPaymentCallback() {
        @Override
        public void onClose(String payment_id) {
            PaymentCallbackResult resultMessage = new PaymentCallbackResult();
            resultMessage.subjectId = OlgIdProxyActivity.this.subjectId;
            resultMessage.kind = PaymentCallbackResult.Kind.Close;
            resultMessage.paymentId = payment_id;
            OlgIdProxyActivity.this.callback.onPaymentCallback(resultMessage);
            OlgIdProxyActivity.this.hasCallbacked = true;
            OlgIdProxyActivity.this.finish();
        }

        @Override
        public void onCancel(String payment_id) {
            PaymentCallbackResult resultMessage = new PaymentCallbackResult();
            resultMessage.subjectId = OlgIdProxyActivity.this.subjectId;
            resultMessage.kind = PaymentCallbackResult.Kind.Cancel;
            resultMessage.paymentId = payment_id;
            OlgIdProxyActivity.this.callback.onPaymentCallback(resultMessage);
            OlgIdProxyActivity.this.hasCallbacked = true;
            OlgIdProxyActivity.this.finish();
        }

        @Override
        public void onError(String payment_id, DmmPaymentCallback.ErrorCode error_code) {
            PaymentCallbackResult resultMessage = new PaymentCallbackResult();
            resultMessage.subjectId = OlgIdProxyActivity.this.subjectId;
            resultMessage.kind = PaymentCallbackResult.Kind.Error;
            resultMessage.paymentId = payment_id;

            // FATAL is the default, so a null error_code, or a code that the switch below does not
            // list, is reported as FATAL.
            resultMessage.errorKind = PaymentCallbackResult.Error.FATAL;

            if(error_code != null) {
                // Maps SDK codes to the plugin's Error values; for example NOT_INSTALL becomes
                // NOT_INSTALL_APP (3).
                switch(error_code) {
                    case NOT_LOGIN:
                        resultMessage.errorKind = PaymentCallbackResult.Error.NOT_LOGIN;
                        break;
                    case NOT_MEMBER:
                        resultMessage.errorKind = PaymentCallbackResult.Error.NOT_MEMBER;
                        break;
                    case NOT_INSTALL:
                        resultMessage.errorKind = PaymentCallbackResult.Error.NOT_INSTALL_APP;
                        break;
                    case ORDER_INFORMATION:
                        resultMessage.errorKind = PaymentCallbackResult.Error.PAYMENT_INFORMATION;
                        break;
                }
            }

            OlgIdProxyActivity.this.callback.onPaymentCallback(resultMessage);
            OlgIdProxyActivity.this.hasCallbacked = true;
            OlgIdProxyActivity.this.finish();
        }
    };
}
