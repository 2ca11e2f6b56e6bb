package com.galratix.unity.olgid;

/**
 * A data holder sent through onPaymentCallback. kind holds a Kind code, errorKind holds an Error
 * code that stays NO_ERROR unless an error handler sets it, and it carries the payment id and a
 * pass-through subjectId.
 */
class PaymentCallbackResult {
    interface Kind {
        int Close = 1;
        int Cancel = 2;
        int Error = 3;
    }

    interface Error {
        int NO_ERROR = 0;
        int NOT_LOGIN = 1;
        int NOT_MEMBER = 2;
        int NOT_INSTALL_APP = 3;
        int PAYMENT_INFORMATION = 4;
        int FATAL = 5;
    }

    String subjectId; //  具体的な処理は内部で行わず、コールバックに渡されるのみで使用
    int kind;
    int errorKind = Error.NO_ERROR;
    String paymentId;
}
