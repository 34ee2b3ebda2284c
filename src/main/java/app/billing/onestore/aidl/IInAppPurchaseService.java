/*
 * Declares the in-app purchase service's remote interface and a client-side Proxy that turns each
 * call into a binder transaction. Every Proxy method follows the same pattern. It obtains request
 * and reply parcels, writes the interface token and arguments in a fixed order, and transacts with
 * a per-method code. It then rethrows any exception the remote side wrote, reads the result and
 * recycles both parcels in finally. Bundle arguments and results use a leading int as a presence
 * flag, zero meaning null. Argument order and transaction codes must match the receiving side
 * exactly, since the parcel carries no field names.
 */
package app.billing.onestore.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppPurchaseService extends IInterface {
    Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException;

    Bundle getBuyIntentEx(int apiVersion, String packageName, String productId, String productName,
                          String productType, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExWithOptions(int apiVersion, String packageName, String productId, String productName,
                                     String productType, String developerPayload, Bundle bundle) throws RemoteException;

    Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle bundle) throws RemoteException;

    Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException;

    int isBillingSupported(int apiVersion, String packageName) throws RemoteException;

    /**
     * Abstract, so it cannot be instantiated; callers reach the service through Stub.Proxy.
     */
    public abstract static class Stub extends Binder implements IInAppPurchaseService {
        public static final int defaultCode = 0;

        public static class Proxy implements IInAppPurchaseService {
            /**
             * The raw binder of the connected service; each call transacts on it and asBinder
             * returns it unchanged.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String skuType) throws RemoteException {
                // Both parcels come from Android's pool and must be recycled exactly once; the
                // finally block does that even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int response;
                try {
                    // The token lets the receiving side confirm the request targets this interface
                    // name before it reads the arguments.
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    // Only the version and this one string are written, so the request layout is
                    // an int followed by a string.
                    data.writeString(skuType);
                    // Flag 0 makes this a synchronous two-way call that blocks until the reply
                    // parcel is filled.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception written by the remote side before any result is read;
                    // a RemoteException from transact itself propagates as well.
                    reply.readException();
                    response = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return response;
            }

            @Override
            public Bundle consumePurchase(int apiVersion, String packageName, String purchaseId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseId);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    // A zero flag means the service returned no Bundle, so callers of every
                    // Bundle-returning method must handle null.
                    if (reply.readInt() == 0) {
                        bundle = null;
                    } else {
                        // A nonzero flag is followed by the parcelled Bundle, which CREATOR reads
                        // back into a new Bundle.
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            @Override
            public Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle skuDetails) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Writes the presence flag 1 unconditionally, so skuDetails must be non-null;
                    // a null argument throws NullPointerException on the next line before any
                    // transaction.
                    data.writeInt(1);
                    skuDetails.writeToParcel(data, 0);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        bundle = null;
                    } else {
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String productType, String continuationKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(productType);
                    // continuationKey is written as given, including null, which writeString
                    // encodes as a null string.
                    data.writeString(continuationKey);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        bundle = null;
                    } else {
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            @Override
            public Bundle getBuyIntentEx(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(productId);
                    data.writeString(productName);
                    data.writeString(productType);
                    data.writeString(developerPayload);
                    // Transaction 4 carries the same six fields as transaction 5 but no extras
                    // Bundle.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        bundle = null;
                    } else {
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            @Override
            public Bundle getBuyIntentExWithOptions(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.onestore.extern.iap.IInAppPurchaseService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(productId);
                    data.writeString(productName);
                    data.writeString(productType);
                    data.writeString(developerPayload);
                    // Same presence-flag layout as getProductDetails: extras must be non-null, and
                    // it is written last, after the six preceding fields.
                    data.writeInt(1);
                    extras.writeToParcel(data, 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        bundle = null;
                    } else {
                        bundle = (Bundle) Bundle.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
