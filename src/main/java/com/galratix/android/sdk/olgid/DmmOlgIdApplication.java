package com.galratix.android.sdk.olgid;

import android.app.Application;

/**
 * Helper class to initialize DMM Oauth global settings.
 * <pre>
 * Extension of this class is useful for DmmActivity in the hierarchy.
 * It also allows you to get initialization instead of writing in code and move.
 * We recommend you to use this class.
 * <code>
 * AndroidManifest.xml
 * ...
 * <application android:name="{Your implements of DmmOlgIdApplication}">
 * <activity android:name="Your DmmActivity implements" /> // You don't need to call "DmmOlgId.initialize(context...)" in this activity
 * <activity android:name="Other DmmActivity implements" /> // You don't need initialize in all DmmActivity implements
 * </code>
 * </pre>
 * @see DmmOlgId#initializeSDK(Context, String, String, String, String, String, String, String, String)
 */
public abstract class DmmOlgIdApplication extends Application {

	/**
	 * Application.onCreate runs before any activity of the app is created, so the SDK is ready
	 * before a DmmActivity starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// With XML configuration only the resource ID is read. The string getters are then not
		// called, though subclasses must still implement them.
		if(isUseConfigurationXML()) {
    		DmmOlgId.initializeSDK(this, getConfigurationXMLResourceID());
    	} else {
    		// Uses the nine-argument overload, so no signature public key is passed.
    		DmmOlgId.initializeSDK(this, getApplicationID(), getConsumerKey(), getConsumerSecret(),
    				getClientID(), getClientSecret(), getRedirectURL(),
    				getBuildEnvironment(), getDevelopmentMode());
    	}
	}

	/**
	 * indicates use sandbox environment or production environment
	 */
	protected String getDevelopmentMode() {
		// Null unless overridden, and passed unchanged to initializeSDK.
		return null;
	}

	
	/**
	 * not publish api.
	 * indicates use emulator or not when install this application
	 */
	protected boolean isEmulator() {
		return false;
	}
	
	/**
	 * get DMM Application ID for DMM OAuth
	 * @return application id
	 */
	protected abstract String getApplicationID();
	
    /**
     * indicates use xml resource for configuration OAuth system.
     * @return if use xml return true. if not use xml return false
     */
    protected abstract boolean isUseConfigurationXML();
    
    /**
     * get resourceID of xml that include client hearder resource of oauth.
     * @return resource id of the configuration xml
     */
    protected abstract int getConfigurationXMLResourceID();

	/**
	 * get DMM client id for DMM Oauth.
	 * @return client id.
	 */
	protected abstract String getClientID();

	/**
	 * get DMM client secret for DMM Oauth.
	 * @return client secret.
	 */
	protected abstract String getClientSecret();

	/**
	 * get DMM consume key for DMM Oauth.
	 * @return consumer key.
	 */
	protected abstract String getConsumerKey();

	/**
	 * get DMM consume secret for DMM Oauth.
	 * @return consumer secrect.
	 */
	protected abstract String getConsumerSecret();

	/**
	 * get DMM redirect url for DMM Oauth.
	 * @return redirect url.
	 */
	protected abstract String getRedirectURL();

	/**
	 * get build environment for DMM Oauth.
	 * @return environmentKey.
	 */
    protected String getBuildEnvironment() {
		// Null unless overridden, and passed unchanged to initializeSDK.
		return null;
	}
}
