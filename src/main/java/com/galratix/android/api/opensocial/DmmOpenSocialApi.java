/*
 * Defines a chainable OpenSocial client. The setters and addParameter return the api so calls can
 * be chained. The request then runs either through connectAsync, which reports to a
 * DmmOpenSocialCallback, or through connectSync, which returns a DmmOpenSocialResponse; cancel
 * stops the call. Builder.build creates the concrete class registered for a SupportApi constant by
 * calling its no-argument constructor through reflection. The enums carry the values sent on the
 * wire: numeric method codes and the "@me", "@self", "@friends" and "@all" strings.
 */
package com.galratix.android.api.opensocial;

import com.galratix.android.api.opensocial.error.DmmOpenSocialNotSupportApiException;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequest;
import com.galratix.android.api.opensocial.payment.DmmPaymentApi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface DmmOpenSocialApi{

    DmmOpenSocialApi addParameter( Map<String, Object> pParameterMap );

    DmmOpenSocialApi addParameter( DmmParameterHelper pHelper );

    DmmOpenSocialApi addParameter( String pKey, Object pValue );

    DmmOpenSocialApi addParameter( JSONObject pJson ) throws JSONException;

    DmmOpenSocialApi clearParameter();

    DmmOpenSocialApi setCallback( DmmOpenSocialCallback pCallback );

    DmmOpenSocialApi setRequestType( RequestType pType );

    DmmOpenSocialApi setGuid( Guid pGuid );

    DmmOpenSocialApi setGuid( String pGuid );

    DmmOpenSocialApi setSelector( Selector pSelector );

    DmmOpenSocialApi setSelector( String pSelector );

    DmmOpenSocialApi setTag( String pTag );

    DmmOpenSocialApi setId( List<String> pId );

    DmmOpenSocialApi setId( String[] pId );

    DmmOpenSocialApi setId( String pId );

    DmmOpenSocialApi setMethod( Method pMethod );

    void connectAsync();

    DmmOpenSocialResponse connectSync();

    void cancel();

    /**
     * Codes are not in declaration order: Get is 0, Post is 1, Put is 2 and Delete is 3. Post's 1
     * is the same value the request helpers return from getMethod for POST.
     */
    enum Method {
        Get(0),

        Put(2),

        Post(1),

        Delete(3);

        private int method;

        Method(int method) {
            this.method = method;
        }

        public int get() {
            return this.method;
        }
    }

    enum RequestType {
        // リクエストは一つだけ
        Request,

        // リクエストは複数
        Batch
    }

    enum Guid {
        Me("@me")
        ;

        private String guid;

        Guid(String guid) {
            this.guid = guid;
        }

        public String get() {
            return this.guid;
        }
    }

    enum Selector {
        Self("@self"),
        Friends("@friends"),
        All("@all")
        ;

        private String selector;

        Selector(String selector) {
            this.selector = selector;
        }

        public String get() {
            return this.selector;
        }
    }

    class Builder {
        /**
         * A null type returns null. A constant whose class is null throws
         * DmmOpenSocialNotSupportApiException. A reflection failure is printed and also ends in a
         * null return, so callers must check the result for null.
         */
        public static DmmOpenSocialApi build(SupportApi type) {
            DmmOpenSocialApi iApi = null;
            if (type != null) {
                Class<? extends DmmOpenSocialApi> clazz = type.getClazz();

                if (clazz != null) {
                    Constructor<? extends DmmOpenSocialApi> iConstructor;
                    try {
                        iConstructor = clazz.getDeclaredConstructor();
                        // setAccessible lets build call a private no-argument constructor, so
                        // implementations can hide their constructors and still be created here.
                        iConstructor.setAccessible(true);
                        iApi = iConstructor.newInstance();
                    } catch ( InstantiationException instantiationException ) {
                        instantiationException.printStackTrace();
                    } catch ( IllegalAccessException illegalAccessException ) {
                        illegalAccessException.printStackTrace();
                    } catch ( NoSuchMethodException noSuchMethodException ) {
                        noSuchMethodException.printStackTrace();
                    } catch ( InvocationTargetException invocationTargetException ) {
                        invocationTargetException.printStackTrace();
                    }
                } else {
                    throw new DmmOpenSocialNotSupportApiException(type.name() + " API is not support.");
                }
            }
            return iApi;
        }
    }

    /**
     * Each constant names the implementation class that Builder instantiates. getClazz is private,
     * but the nested Builder can still call it because both types are nested in the same
     * interface.
     */
    enum SupportApi {
        Payment(DmmPaymentApi.class),
        MakeRequest(DmmMakeRequest.class)
        ;

        private Class<? extends DmmOpenSocialApi> mClazz;

        SupportApi(Class<? extends DmmOpenSocialApi> klass) {
            this.mClazz = klass;
        }

        private Class<? extends DmmOpenSocialApi> getClazz() {
            return this.mClazz;
        }
    }
}
