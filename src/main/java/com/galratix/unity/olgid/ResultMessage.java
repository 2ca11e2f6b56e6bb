package com.galratix.unity.olgid;

/**
 * A data holder for a login or registration outcome sent to UnityCallback.onResult. resultKind
 * holds a KIND_ value, internalErrorTag starts at TAG_NONE, errorCode and errorMessage carry the
 * failure details, and subjectId is passed through.
 */
class ResultMessage {
    public static final int KIND_SUCCEEDED = 1;
    public static final int KIND_CANCELLED = 2;
    public static final int KIND_ERROR = 3;

    public static final int TAG_NONE = -1;
    public static final int TAG_ALREADY_LOGGED_IN = 1;
    public static final int TAG_PROFILE_NOT_REGISTERED = 2;
    public static final int TAG_REFRESH_TOKEN_EXPIRED = 3;
    public static final int TAG_MAINTENANCE = 4;

    public String subjectId; //  具体的な処理は内部で行わず、コールバックに渡されるのみで使用
    public int resultKind;
    public int internalErrorTag = TAG_NONE;
    public String errorCode;
    public String errorMessage;
}
