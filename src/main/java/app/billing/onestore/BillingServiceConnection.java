/*
 * Bridges the Android service binding into the billing flow. When the store's in-app purchase
 * service connects, it wraps the binder as an IInAppPurchaseService, stores it on the shared
 * BillingService and starts a background billing-support check. That check's result comes back
 * through the activity's callback. On disconnect it clears the same field and reports an error to
 * the activity, so code reading billing.service must handle it becoming null at any time.
 */
package app.billing.onestore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import app.billing.onestore.aidl.IInAppPurchaseService;

import com.dranoto.sdk.billing.onestore.OneStoreActivity;

import java.util.concurrent.Executors;

public class BillingServiceConnection implements ServiceConnection {
    public final BillingService billing;
    public final BillingService.ConnectionListener listener;

    public BillingServiceConnection(BillingService billing, BillingService.ConnectionListener listener) {
        this.billing = billing;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IInAppPurchaseService purchaseService;
        if (service == null) {
            purchaseService = null;
        } else {
            // A binder from the same process returns its local implementation here; a remote one
            // returns null, and the proxy then marshals each call across processes.
            IInterface local = service.queryLocalInterface("com.onestore.extern.iap.IInAppPurchaseService");
            if ((local == null) || !(local instanceof IInAppPurchaseService)) {
                purchaseService = new IInAppPurchaseService.Stub.Proxy(service);
            } else {
                purchaseService = (IInAppPurchaseService) local;
            }
        }

        this.billing.service = purchaseService;
        // The listener must be a OneStoreActivity.ServiceConnectionListener; any other
        // implementation makes this cast throw ClassCastException.
        OneStoreActivity.ServiceConnectionListener connectionListener =
                (OneStoreActivity.ServiceConnectionListener) this.listener;
        Log.d("OneStoreActivity", "Service connected");
        BillingService client = connectionListener.activity.client;
        BillingService.BillingSupportedCallback callback = connectionListener.supportCallback;
        // Created on the connection-callback thread, so the support task posts its result back to
        // that thread rather than running it on the worker.
        Handler handler = new Handler();
        Executors.newSingleThreadExecutor().execute(new CheckSupportTask(client, 5, handler, callback));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.billing.service = null;
        OneStoreActivity.ServiceConnectionListener connectionListener =
                (OneStoreActivity.ServiceConnectionListener) this.listener;
        Log.d("OneStoreActivity", "Service disconnected");
        connectionListener.activity.handleErrorCode(1);
    }
}
