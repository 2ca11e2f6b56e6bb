/*
 * Builds a "User.Check" request for a caller-supplied endpoint. It sends the unique id as
 * "exploit_id" and, when the emulator flag is set, a "device" field. The reply is mapped to
 * DmmUserCheckResponse. The id may be given at construction or later through setUniqueID.
 * getParameter reads it at call time, so it has to be set before the parameters are built.
 */
package com.galratix.android.api.mobile.user.check;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

public class DmmUserCheckRequestCreatedHelper extends DmmApiRequestCreatedHelper {

    public static final String USER_CHECK_COMMAND = "User.Check";

    private String mUniqueID = null;
    private boolean mEmulator = false;

    public DmmUserCheckRequestCreatedHelper(String pEndPoint, String pUniqueID, boolean pEmulator){
        super(pEndPoint);
        mUniqueID = pUniqueID;
        mEmulator = pEmulator;
    }

    /**
     * Leaves the unique id null until setUniqueID is called.
     */
    public DmmUserCheckRequestCreatedHelper(String pEndPoint, boolean pEmu) {
        this(pEndPoint, null, pEmu);
    }

    public void setUniqueID(String pUniqueID) {
        this.mUniqueID = pUniqueID;
    }

    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        return DmmUserCheckResponse.class;
    }

    @Override
    public int getMethod() {
        // POST
        return 1;
    }

    @Override
    public Map<String, String> getParameter() {

        Map<String, String> params = new HashMap<String, String>();

        // A null id is sent as the four-letter text "null", so the "exploit_id" key is always
        // present.
        params.put("exploit_id", mUniqueID != null ? mUniqueID : "null");
        // When the flag is false the "device" key is left out entirely rather than sent with
        // another value.
        if (this.mEmulator) {
            params.put("device", "emulator");
        }

        return params;
    }

    @Override
    public String getCommand() {
        return USER_CHECK_COMMAND;
    }
}
