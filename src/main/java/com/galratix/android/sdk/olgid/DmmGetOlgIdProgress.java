package com.galratix.android.sdk.olgid;

/**
 * indicates progress of getting olgid operation.
 * @see DmmOlgId#getOlgId(DmmGetOlgIdCallback, String)
 */
public enum DmmGetOlgIdProgress {
    
    /**
     * SDK is not initialized state
     */
    Configuration,
    
    /**
     * login and session and  registered profile state
     */
    CheckingProfileRegistered,

    /**
     * checking validity state
     */
    CheckingValidity
}
