/*
 * Carries the result of an olgid operation: its kind, error code, callback HTTP status and body,
 * cause and progress. Each constructor sets a subset of these. The rest keep their defaults:
 * Success, code 0, status 200, a null olgid, cause and body, and progress
 * CheckingProfileRegistered. There are no setters. toString renders the result as a JSON string
 * whose detail depends on the kind.
 */
package com.galratix.android.sdk.olgid;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DmmOlgIdResultImpl implements DmmOlgIdResult {

	private ErrorKind mErrorKind = ErrorKind.Success;
	private int mErrorCode = 0;
	private Object mCallbackBody;
	private String mOlgId = null;
	private int mCallbackStatusCode = HttpURLConnection.HTTP_OK;
	private Throwable mCause;
	private DmmGetOlgIdProgress mProgress = DmmGetOlgIdProgress.CheckingProfileRegistered;

	public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, int callbackStatusCode, Object callbackBody) {
		mErrorKind = errorKind;
		mErrorCode = errorCode;
		mCallbackStatusCode = callbackStatusCode;
		mCallbackBody = callbackBody;
		// This constructor sets progress to CheckingValidity itself. The others keep the default
		// or take progress as an argument.
		mProgress = DmmGetOlgIdProgress.CheckingValidity;
	}

	public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, DmmGetOlgIdProgress progress) {
		mErrorKind = errorKind;
		mErrorCode = errorCode;
		mProgress = progress;
	}

	public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, Throwable cause) {
		mErrorKind = errorKind;
		mErrorCode = errorCode;
		mCause = cause;
	}

	public DmmOlgIdResultImpl(ErrorKind errorKind, Throwable cause) {
		mErrorKind = errorKind;
		mCause = cause;
	}

	/**
	 * Success constructor: the kind stays Success, and the default progress is never shown because
	 * toString omits progress on success.
	 */
	public DmmOlgIdResultImpl(String olgId, int callbackStatusCode, Object body) {
		mOlgId = olgId;
		mCallbackStatusCode = callbackStatusCode;
		mCallbackBody = body;
	}

	public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, Throwable cause, DmmGetOlgIdProgress progress) {
		this(errorKind, errorCode, cause);
		mProgress = progress;
	}

	public DmmOlgIdResultImpl(ErrorKind errorKind, Throwable cause, DmmGetOlgIdProgress progress) {
		this(errorKind, cause);
		mProgress = progress;
	}

	@Override
	public boolean isSuccess() {
		return mErrorKind == ErrorKind.Success;
	}

	@Override
	public String getOlgId() {
		return mOlgId;
	}

	@Override
	public ErrorKind getErrorKind() {
		return mErrorKind;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public int getCallbackStatusCode() {
		return mCallbackStatusCode;
	}

	@Override
	public Object getCallbackResponseBody() {
		return mCallbackBody;
	}

	@Override
	public Throwable getCause() {
		return mCause;
	}

	@Override
	public String toString() {

		String ret = null;

		try {
			JSONObject json = new JSONObject();
			json.put("result", mErrorKind.name());
			JSONObject detail = new JSONObject();
			if (!isSuccess()) {
				json.put("progress", mProgress.name());
			}
			// Example: Success with olgid "a", status 200 and body "ok" gives detail {olgid:"a",
			// callback:{http_status:200, body:"ok"}}, because the Success case falls through into
			// the OlgIdValidityError branch.
			switch (mErrorKind) {
			case Success:
				detail.put("olgid", mOlgId);
			case OlgIdValidityError: {
				JSONObject callback = new JSONObject();
				callback.put("http_status", mCallbackStatusCode);
				// org.json drops a key whose value is null, so a null body leaves no body entry.
				callback.put("body", mCallbackBody);
				detail.put("callback", callback);
				break;
			}
			case CheckUserError:
				detail.put("error_code", mErrorCode);
				break;
			case HttpStatusError:
				// For HttpStatusError the error code holds the HTTP status. The case then falls
				// through to add the cause's stack trace as well.
				detail.put("http_status", mErrorCode);
			case NetworkError:
			case Unknown: {
				if (mCause != null) {
					StringWriter stringWriter = new StringWriter();
					PrintWriter print = new PrintWriter(stringWriter);
					mCause.printStackTrace(print);
					print.flush();
					stringWriter.flush();
					detail.put("cause", stringWriter.toString());
				}
				break;
			}

			case Cancel:
			case NotConfigure:
			case RequireLogin:
			case AccessTokenExpired:
			case NotPublishedIntSession:
			case Maintenance:
			default:
				// These kinds have nothing more to report, so the JSON gets no detail key at all.
				detail = null;
				break;
			}
			if (detail != null) {
				json.put("detail", detail);
			}
			ret = json.toString();

		} catch (JSONException e) {
			// After a JSONException ret is still null, so toString returns null.
			e.printStackTrace();
		}

		return ret;
	}
}
