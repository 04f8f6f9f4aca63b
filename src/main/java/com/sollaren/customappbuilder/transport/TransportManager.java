/*
 * Holds, as one lazily created process-wide instance, the Volley request queue and the
 * CabApiClient built on it. init must run before the other methods are of use: until then
 * getCabApiClient returns null and cancelRequest has no queue to use. init stores the application
 * context, updates the Play Services security provider, builds an HTTP stack with TlsSocketFactory
 * (or the default stack if that fails), and then creates the client with DataAccess.getInstance().
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.DataAccess;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager that interfaces with the SDK specific layer. Only a single instance
 * should be instantiated.
 */
public class TransportManager {

    private static Logger Log = LoggerFactory.getLogger(TransportManager.class);

    private Context context;
    private ICabApiClient cabApiClient;
    private RequestQueue requestQueue;

    private static TransportManager instance;

    private TransportManager() {
    }

    private RequestQueue createVolleyRequestQueue(Context context) {
        HurlStack hurlStack;

        Log.debug("createVolleyRequestQueue(): Disabling TLS 1.0 - enabling TLS 1.1/1.2");
        // Runs before the socket factory is made, so the factory is built on the updated provider;
        // if Play Services cannot install the provider, the error is only logged and setup goes
        // on.
        updateAndroidSecurityProvider(context);
        try {
            hurlStack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException e) {
            Log.error("createVolleyRequestQueue(): ", e);
            // The same fallback is used for both exception types: the default stack, without the
            // TLS socket factory.
            hurlStack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            Log.error("createVolleyRequestQueue(): ", e);
            hurlStack = new HurlStack();
        }

        // Also assigns the field; init then assigns the same queue again from the return value.
        requestQueue = Volley.newRequestQueue(context, hurlStack);
        return requestQueue;
    }

    /**
     * Synchronized so that threads calling at the same moment before any instance exists still
     * create only one.
     */
    public static synchronized TransportManager getInstance() {
        if (instance == null) {
            instance = new TransportManager();
        }
        return instance;
    }

    private void updateAndroidSecurityProvider(Context context) {
        try {
            Log.debug("updateAndroidSecurityProvider(): Start");
            ProviderInstaller.installIfNeeded(context);
            Log.debug("updateAndroidSecurityProvider(): End");
        } catch (GooglePlayServicesRepairableException e) {
            Log.error("updateAndroidSecurityProvider(): ", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.error("updateAndroidSecurityProvider(): ", e);
        }
    }

    public void cancelRequest(String tag) {
        requestQueue.cancelAll(tag);
    }

    public ICabApiClient getCabApiClient() {
        return cabApiClient;
    }

    public void init(Context context) {
        // The application context is stored so that the long-lived singleton does not hold on to a
        // shorter-lived caller context.
        this.context = context.getApplicationContext();
        requestQueue = createVolleyRequestQueue(this.context);
        cabApiClient = new CabApiClient(this.context, requestQueue, DataAccess.getInstance());
    }

}
