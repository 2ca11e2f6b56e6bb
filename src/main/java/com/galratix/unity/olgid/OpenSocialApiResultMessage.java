package com.galratix.unity.olgid;

/**
 * A data holder for the outcome of an OpenSocial API call: a Kind code from 1 to 6, the HTTP
 * status, the result JSON or the error body, and a subjectId that is passed through.
 */
class OpenSocialApiResultMessage {
    interface Kind {
        int Success = 1;
        int Cancel = 2;
        int Failure = 3;
        int NetworkError = 4;
        int UnInitialize = 5;
        int Interrupt = 6;
    }

    int kind;
    int httpStatusCode;
    String resultJson;
    String errorResponseBody;
    String subjectId;
}
