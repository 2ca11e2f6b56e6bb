package com.galratix.unity.olgid;

/**
 * getOlgId result sent to Unity: the fields of ResultMessage and the olgId with the validation
 * callback's status and body.
 */
class GetOlgIdResultMessage extends ResultMessage {
    public String olgId;
    public int callbackStatusCode;
    public String callbackResponseBody;
}
