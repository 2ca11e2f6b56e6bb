/*
 * Builds a "User.St" request for a caller-supplied endpoint, sending the unique id as
 * "exploit_id"; the reply is mapped to DmmUserStResponse. The id can be set at construction or
 * later through setUniqueID, and it is read only when getParameter runs.
 */
package com.galratix.android.api.mobile.user.st;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

public class DmmUserStRequestCreateHelper extends DmmApiRequestCreatedHelper {

    public static final String USER_ST_COMMAND = "User.St";

    private String mUniqueID = null;

    public DmmUserStRequestCreateHelper(String pEndPoint, String pUniqueID){
        super(pEndPoint);
        mUniqueID = pUniqueID;
    }

    public DmmUserStRequestCreateHelper(String pEndPoint) {
        this(pEndPoint, null);
    }

    public void setUniqueID(String pUniqueID) {
        this.mUniqueID = pUniqueID;
    }

    @Override
    public String getCommand() {
        return USER_ST_COMMAND;
    }

    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        return DmmUserStResponse.class;
    }

    @Override
    public int getMethod() {
        // POST
        return 1;
    }

    @Override
    public Map<String, String> getParameter() {

        Map<String, String> params = new HashMap<String, String>();

        // A null id is sent as the literal text "null", so the key is always present in the
        // parameters.
        params.put("exploit_id", mUniqueID != null ? mUniqueID : "null");

        return params;
    }
}
