/*
 * Drives the billing service for "inapp" items. startSetup binds the service, and every later call
 * goes through mService, which is set only once the service connects. Inventory and consume work
 * is posted to the main-thread handler and runs on a later loop turn. A purchase opens the
 * purchase screen and finishes only when the host passes the activity result to
 * handleActivityResult. The busy flag is cleared just before each listener runs, so the listener
 * can start the next operation. Results come back as IabResult, with negative codes made by the
 * helper itself.
 */
package com.fensaria.GooglePlayIAP.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API v3, "inapp" items) over IInAppBillingService.
 * One async operation runs at a time; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Codes the service returns. The helper's own codes below are negative, so they can never
     * equal these two.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Item type sent with every service call in this class.
     */
    static final String INAPP = "inapp";
    /**
     * Key of the response code in each service reply bundle and in the purchase result intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Application context taken in the constructor, so the helper and its service binding do not
     * keep a caller's Activity alive.
     */
    Context mContext;
    String mSignatureBase64;
    /**
     * When true, owned items whose signature fails Security.verifyPurchase are left out of
     * inventories, and a finished purchase that fails the check is reported as -1003.
     */
    boolean mVerify;
    boolean mDebugLog = false;
    /**
     * True only when isBillingSupported answered 0; in this class only isSetupDone reads it.
     */
    boolean mSetupDone = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync. A purchase keeps it set from
     * launchPurchaseFlow until handleActivityResult accepts the matching result.
     */
    boolean mAsyncInProgress = false;
    /**
     * Set when the service connects and cleared on disconnect. Every query, purchase and consume
     * call uses it directly.
     */
    IInAppBillingService mService;
    /**
     * Main-looper handler. The async operations are posted here, so they run later on the main
     * thread, not on a worker thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Request code and listener of the purchase in flight; handleActivityResult accepts a result
     * only when both match.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey, boolean verify) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mVerify = verify;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Reports through the listener either once the service connects or at once with code 3 when
     * bindService returns false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = mContext.bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether API version 3 supports "inapp" for this package. Any answer
                    // other than 0, including a RemoteException mapped to -1001, leaves setup not
                    // done.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls find mService null until onServiceConnected runs again.
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Fetches owned purchases only; no SKU details are requested.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws IabAsyncInProgressException before anything is posted if another operation holds
        // the flag.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Details are fetched only when the purchase query answered 0 and details were
                    // asked for with a list. A failed purchase query skips them, and its code is
                    // the one reported.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null) {
                        response = querySkuDetails(inv, moreItemSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // Cleared before the listener runs, so the listener can call consumeAsync without
                // getting IabAsyncInProgressException.
                flagEndAsync();
                // The inventory is passed even on failure and holds whatever was added before the
                // error.
                listener.onQueryInventoryFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory."), inv);
            }
        });
    }

    /**
     * Fills inv with owned items and returns the service's code, read after the loop, so items are
     * added even when that code is not 0. The lists pair by index: entry i of the data list is
     * signed by entry i of the signature list. A missing data list adds nothing.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; dataList != null && i < dataList.size(); i++) {
            // With verification on, an item that fails the check is skipped silently, and the
            // returned code stays as the service gave it.
            if (mVerify && !Security.verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                if (mDebugLog) Log.d("IabHelper", "Purchase signature verification failed. Not adding item.");
                continue;
            }
            inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
        }
        return owned.getInt(RESPONSE_CODE);
    }

    /**
     * SKUs the service does not return are simply absent from inv, so hasDetails is false for
     * them.
     */
    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; detailsList != null && i < detailsList.size(); i++) {
            inv.addSkuDetails(new SkuDetails(detailsList.get(i)));
        }
        return details.getInt(RESPONSE_CODE);
    }

    /**
     * On success this returns with the flag still set and the listener stored, and the outcome
     * arrives only through handleActivityResult. Any failure before the purchase screen starts
     * clears the flag and calls the listener at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, because handleActivityResult needs both to
                // accept the result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (Exception e) {
            // The listener may already be stored when the send fails. Clearing it keeps a later
            // result with the same request code from calling it a second time.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start purchase flow: " + e);
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Returns false and touches nothing for other request codes or when no purchase is pending, so
     * the host can pass every result here. Otherwise it clears the pending state and then calls
     * the listener exactly once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        flagEndAsync();

        // A missing RESPONSE_CODE extra counts as 0 and missing data as -1002. The resultCode
        // check below comes first, though: resultCode 0 with null data gives -1005, not -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The Purchase is built before verification, so on -1003 the listener still
                // receives it. A parse failure is caught below as -1002 and leaves purchase null.
                purchase = new Purchase(purchaseData, dataSignature);
                result = !mVerify || Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes by the purchase's token. It passes on the service's code, or -1001 on
     * RemoteException, and names the SKU in the message either way.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                flagEndAsync();
                listener.onConsumeFinished(purchase, new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
            }
        });
    }

    /**
     * When busy it throws without changing state, so the running operation keeps the flag.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    /**
     * Public, so that clearing the flag by hand lets a new operation start even if a purchase
     * result never reached handleActivityResult.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }
}
