/*
 * Receives payment outcomes, each with the memo string; onError also gets an ErrorCode that maps
 * numeric codes to named cases.
 */
package com.galratix.android.sdk.olgid;

import android.support.annotation.NonNull;

@SuppressWarnings("EmptyMethod")
public interface DmmPaymentCallback {

  void onCancel(@NonNull String memo);

  void onError(@NonNull String memo, @NonNull ErrorCode errorCode);

  void onClose(@NonNull String memo);

  /**
   * エラーコード
   */
  enum ErrorCode {
    NOT_LOGIN(510),
    NOT_MEMBER(11001),
    NOT_INSTALL(11007),
    ORDER_INFORMATION(100),
    FATAL(-1);

    private int errorCode;

    ErrorCode(int code) {
      this.errorCode = code;
    }

    /**
     * Scans all constants for the stored number and falls back to FATAL, e.g. 510 gives NOT_LOGIN
     * and 999 gives FATAL; this overloads the enum's built-in valueOf(String).
     */
    public static ErrorCode valueOf(int errorCode) {
      for (ErrorCode code : values()) {
        if (code.errorCode == errorCode) {
          return code;
        }
      }
      return FATAL;
    }
  }
}
