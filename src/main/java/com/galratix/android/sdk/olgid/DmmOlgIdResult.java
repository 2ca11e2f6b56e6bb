package com.galratix.android.sdk.olgid;

/**
 * indicates result of getting olgid operation.
 * @see DmmOlgId#getOlgId(DmmGetOlgIdCallback, String)
 */
public interface DmmOlgIdResult {

	/**
	 * Values for getErrorCode when getErrorKind is CheckUserError.
	 */
	public static interface CheckUserErrorCode {
		public static final int FATAL_ERROR = 100;
		public static final int DB_CONNECTION_ERROR = 101;
		public static final int PARAMETER_ERROR = 200;
		public static final int NO_RESULT_ERROR = 300;
		public static final int APP_INFO_GET_ERROR = 1000;
		public static final int PROFILE_NOT_REGISTERED = 2000;
		public static final int USER_BLACK = 2001;
		public static final int USER_WITHDRAWED = 2002;
	}

	/**
	 * In DmmOlgIdResultImpl, isSuccess() is true only for Success.
	 */
	public static enum ErrorKind {
		Success,
		RequireLogin,
		AccessTokenExpired,
		NotPublishedIntSession,
		NotConfigure,
		NetworkError,
		HttpStatusError,
		CheckUserError,
		OlgIdValidityError,
		Maintenance,
		Unknown,

		/**
		 * user cancel this operation
		 */
		Cancel
	}

	public boolean isSuccess();

	public String getOlgId();

	public ErrorKind getErrorKind();

	/**
	 * For HttpStatusError, DmmOlgIdResultImpl stores the HTTP status here.
	 */
	public int getErrorCode();

	/**
	 * indicate status code of http. "200" is success.
	 * @return status code.
	 */
	public int getCallbackStatusCode();

	public Object getCallbackResponseBody();

	public Throwable getCause();
}
