/*
 * Connects Google Play in-app billing to Unity: public methods called from the game drive an
 * IabHelper, and outcomes come back to the Unity object named by GoogleTag as JSON strings through
 * UnityPlayer.UnitySendMessage. initGooglePlayIAP must run first. It stores the key, test flag and
 * SKU list, starts the helper and caches the first inventory; the other entry points return early
 * while googlePlayHelper is null. Purchase results reach the helper through the activity-result
 * callback registered on ArkMainActivity. Consuming works from the cached _inventory; when the SKU
 * is missing there, the pending-consume fields are set, the inventory is queried again, and
 * mGotInventoryListener either resumes the consume or reports its failure.
 */
package com.fensaria.GooglePlayIAP;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fensaria.ArkLog;
import com.fensaria.ArkMainActivity;
import com.fensaria.GooglePlayIAP.util.IabHelper;
import com.fensaria.GooglePlayIAP.util.IabResult;
import com.fensaria.GooglePlayIAP.util.Inventory;
import com.fensaria.GooglePlayIAP.util.Purchase;
import com.fensaria.GooglePlayIAP.util.Security;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAPPlugin {
    final String                                    GoogleTag = "ArkObject";

    /**
     * Shared instance, created lazily by getInst on first use.
     */
    static GooglePlayIAPPlugin                      inst;
    IabHelper googlePlayHelper = null;
    /**
     * Latest inventory. It is set by the query after init and by mGotInventoryListener, and a SKU
     * is erased from it after a successful consume.
     */
    Inventory                                       _inventory;
    /**
     * Request code passed to launchPurchaseFlow. The callback registered at purchase time forwards
     * results with every request code to the helper.
     */
    final int GOOGLEPLAY_IAP_REQUEST = 10002;
    boolean                                         _isTestMode;
    /**
     * Pending-consume state. The flag and _readyConsumeSku are set together in
     * googlePlayConsumeRequest and cleared together by the inventory and consume listeners.
     */
    boolean                                         _isReadyConsume = false;
    String                                          _readyConsumeSku;
    String _googlePublicKey;
    /**
     * Passed to IabHelper. In test mode it also decides whether the purchase listener checks the
     * signature locally with Security.verifyPurchase.
     */
    boolean keyVerify = false;
    /**
     * Configured SKUs. Owned-purchase and SKU-detail reports cover only these entries, in this
     * order.
     */
    JSONArray googlePlayIapList;

    public static GooglePlayIAPPlugin getInst() {
        if (inst == null)
            inst = new GooglePlayIAPPlugin();
        return inst;
    }

    /**
     * @param GooglePubK Google Public Key
     * @param IAPList SKU List (sep. by ',')
     * @param IsTestMode Enable Debug Mode
     * @param IsVerify Should Verify Google Public Key
     */
    public void initGooglePlayIAP(final String GooglePubK, final String IAPList, final boolean IsTestMode, final boolean IsVerify) {
        ArkLog.isShowLog(IsTestMode);
        _isTestMode        = IsTestMode;
        _googlePublicKey = GooglePubK;
        keyVerify = IsVerify;

        // Split with no trimming: "a,b" gives ["a","b"], but "a, b" keeps " b" with its leading
        // space. Trailing empty entries are dropped, and an empty IAPList yields one empty SKU.
        String[] split = IAPList.split(",");
        googlePlayIapList = new JSONArray();

        for (int index = 0; index < split.length; index++) {
            googlePlayIapList.put(split[index]);
        }

        // Uses the context stored by ArkMainActivity.onCreate, so the activity must have been
        // created before init is called.
        googlePlayHelper = new IabHelper(ArkMainActivity.mContext, GooglePubK, IsVerify);
        googlePlayHelper.enableDebugLogging(IsTestMode);
        googlePlayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A failed setup reports to InitCallback at once. A successful one reports only
                // when the inventory query finishes. If the check at 313 fails or the query
                // throws, no InitCallback is sent.
                if (!result.isSuccess()) {
                    UnityPlayer.UnitySendMessage(GoogleTag, "InitCallback", CreateGoogleIabResultJson(result).toString());
                } else {
                    try {
                        if(googlePlayHelper.isSetupDone() && !googlePlayHelper.isAsyncInProgress()) {
                            googlePlayHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inventory) {
                                    if (result.isFailure()) {
                                        UnityPlayer.UnitySendMessage(GoogleTag, "InitCallback", CreateGoogleIabResultJson(result).toString());
                                        return;
                                    } else {
                                        _inventory = inventory;

                                        try {
                                            UnityPlayer.UnitySendMessage(GoogleTag, "InitCallback", CreateGoogleIabResultJson(result).toString());
                                        } catch (Exception e) {
                                            UnityPlayer.UnitySendMessage(GoogleTag, "InitCallback", CreateGoogleIabResultJson(result).toString());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * @param ProductID IAP ProductID
     * @param payload developer payload passed to the purchase flow
     */
    public void googlePlayPurchaseRequest(final String ProductID, final String payload) {
        if(googlePlayHelper == null) {
            return;
        }

        // Replaces any earlier callback on each purchase, so ArkMainActivity.onActivityResult
        // hands every later activity result to handleActivityResult. If the activity instance is
        // null, nothing is registered.
        ArkMainActivity.registerOnActivityResultCallBack(new ArkMainActivity.cbEvent() {
            @Override
            public void cbEvent(int _requestCode, int _resultCode, Intent _data) {
                googlePlayHelper.handleActivityResult(_requestCode, _resultCode, _data);
            }
        });

        if(googlePlayHelper != null) {
            googlePlayHelper.flagEndAsync();
        }

        try {
            // The outcome arrives in mPurchaseFinishedListener, which sends either
            // PurchaseRequestFailed or CheckPurchase to Unity.
            googlePlayHelper.launchPurchaseFlow(ArkMainActivity.mActivity, ProductID, GOOGLEPLAY_IAP_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Purchased List from google play
     */
    public void googlePlayGetOwnPurchaseQuery() {
        if(googlePlayHelper == null) {
            return;
        }

        // Posting to the main looper starts the query on the UI thread, whichever thread called
        // this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    googlePlayHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    // A query that cannot start is fed to the same listener with response -1. A
                    // pending consume therefore still gets its failed ConsumeCallback, and a plain
                    // query ends silently.
                    mGotInventoryListener.onQueryInventoryFinished(new IabResult(-1, e.getMessage()), null);
                }
            }
        });
    }

    /**
     * Should Consume IAP product
     * @param ProductID IAP ProductID
     */
    public void googlePlayConsumeRequest(final String ProductID ) {

        if(this.googlePlayHelper == null){
            ArkLog.e(GoogleTag, "googlePlayConsumeRequest googlePlayHelper==null");
            return;
        }

        // No cached inventory yet, for example when the init query has not finished or has failed.
        // The method returns without any ConsumeCallback.
        if(_inventory == null)
        {
            return;
        }

        // When the SKU is not cached, the inventory is refreshed and the consume is retried from
        // mGotInventoryListener. Example: "gem100" was bought after the last query, so the cache
        // lacks it. The refresh finds it, and the second call takes the else branch.
        if(false == _inventory.hasPurchase(ProductID))
        {
            _isReadyConsume = true;
            _readyConsumeSku = ProductID;
            googlePlayGetOwnPurchaseQuery();
        }else {
            Purchase purchase = _inventory.getPurchase(ProductID);

            // The consume is posted to the main thread, like the inventory query. A consume that
            // cannot start is reported through mConsumeFinishedListener with response -1.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        googlePlayHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(-1, e.getMessage()));
                    }
                }
            });
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase){
            if (googlePlayHelper != null) {
                if (result.isFailure()) {
                    UnityPlayer.UnitySendMessage(GoogleTag, "PurchaseRequestFailed", googleFailedResponseToJSON(result.getResponse(), result.getMessage()));
                    return;
                } else {
                    // In test mode the verification result is only logged. CheckPurchase is sent
                    // whether or not verification passed.
                    if(_isTestMode) {
                        String origin_Json        = purchase.getOriginalJson();
                        String signature       = purchase.getSignature();
                        boolean isResultSuccess   = true;
                        if(keyVerify) {
                            isResultSuccess = Security.verifyPurchase(_googlePublicKey, origin_Json, signature);
                        }
                        ArkLog.v(GoogleTag, Boolean.toString(isResultSuccess));
                    }
                    // Sends the signature, the raw signed JSON and the package name so the
                    // purchase can be checked on the Unity side.
                    UnityPlayer.UnitySendMessage(GoogleTag, "CheckPurchase", CreateGooglePurchaseCheckJson(purchase).toString());
                }
            }else{
                // The helper is missing, so the purchase is reported as failed, using the code and
                // message carried by the result.
                UnityPlayer.UnitySendMessage(GoogleTag, "PurchaseRequestFailed", googleFailedResponseToJSON(result.getResponse(), result.getMessage()));
            }

        }
    };


    //Check query inventory
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Serves two callers, told apart by _isReadyConsume: a plain owned-purchase query, and the
        // refresh started by a consume for an uncached SKU.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                if(_isReadyConsume){
                    _isReadyConsume = false;
                    // Only a pending consume reports a failed query. A plain owned-purchase query
                    // that fails sends nothing to Unity.
                    UnityPlayer.UnitySendMessage(GoogleTag, "ConsumeCallback", CreateGoogleConsumeFailedJson(result.getResponse(), result.getMessage(), _readyConsumeSku).toString());
                    _readyConsumeSku=null;
                }
                return;
            }else {
                _inventory = inventory;
                if(_isReadyConsume){
                    if(_inventory.hasPurchase(_readyConsumeSku)) {
                        // The recursive call runs with the flag still set.
                        // mConsumeFinishedListener clears it when the consume completes.
                        googlePlayConsumeRequest(_readyConsumeSku);
                    }else{
                        // The SKU is copied before the fields are cleared so the failure message
                        // can still name it.
                        String missingSku = _readyConsumeSku;
                        _isReadyConsume = false;
                        _readyConsumeSku=null;
                        UnityPlayer.UnitySendMessage(GoogleTag, "ConsumeCallback", CreateGoogleConsumeFailedJson(-1 , "Didn't find the sku in the list which have been purchased.", missingSku).toString());
                    }

                }else{
                    try {
                        // Reports only purchases whose SKU is in googlePlayIapList. Other owned
                        // items in the inventory are left out.
                        UnityPlayer.UnitySendMessage(GoogleTag, "GetOwnPurchaseCallback", CreateGoogleHavePurchasedResultJson(inventory).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {

            // Clears any pending consume so the next request starts with no stale SKU.
            if(_isReadyConsume)
            {
                _isReadyConsume = false;
                _readyConsumeSku=null;
            }

            if (result.isSuccess()) {
                // Removing the SKU from the cache means a later consume of it goes through the
                // refresh path and fails if it is no longer owned.
                _inventory.erasePurchase(purchase.getSku());
                if(_isTestMode){
                    ArkLog.v(GoogleTag, purchase.getSku()+"consume success!");
                }
            }else{
                if(_isTestMode){
                    ArkLog.v(GoogleTag, purchase.getSku()+"consume fail! "+result.getMessage());
                }
            }

            //(combine consume of sku and the result message)
            UnityPlayer.UnitySendMessage(GoogleTag, "ConsumeCallback", CreateGoogleConsumeResultJson(result, purchase).toString());


        }
    };

    // create failed response to JSON
    protected String googleFailedResponseToJSON(int response, String response_detail) {
        // Returns a string, not a JSONObject. On an encoding error it falls back to "{}".
        JSONObject obj = new JSONObject();
        try {
            obj.put("pay_type", "GooglePlay");
            obj.put("code", response);
            obj.put("msg", response_detail);
            return obj.toString();
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
            return "{}";
        }
    }

    // Iab Result JSON Create
    protected JSONObject CreateGoogleIabResultJson(IabResult result) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("pay_type", "GooglePlay");
            obj.put("code", result.getResponse());
            obj.put("msg", result.getMessage());
            return obj;
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    // Generate the purchase check JSON message for a purchase
    protected JSONObject CreateGooglePurchaseCheckJson(Purchase purchase) {
        // bundle_id is taken from UnityPlayer.currentActivity's package name.
        try {
            String origin_Json    = purchase.getOriginalJson();
            JSONObject obj = new JSONObject();
            obj.put("signature", purchase.getSignature());
            obj.put("signed_data", origin_Json);
            obj.put("bundle_id", UnityPlayer.currentActivity.getPackageName());
            return obj;
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
            return new JSONObject();
        }
    }


    // Returns the purchased products of the SKU list as a JSON message
    protected JSONObject CreateGoogleHavePurchasedResultJson(Inventory inventory) {
        // For each configured SKU that is owned, adds an entry with the signature, the raw
        // signed_data and the same data parsed as signedjsonobj. If any signed data fails to
        // parse, the whole result becomes an empty object.
        try {
            JSONArray list = new JSONArray();

            for(int i=0; i<googlePlayIapList.length();i++){
                String sku = googlePlayIapList.getString(i);

                if(inventory.hasPurchase(sku))
                {
                    String origin_Json    = inventory.getPurchase(sku).getOriginalJson();
                    JSONObject obj = new JSONObject();
                    obj.put("sku", sku);
                    obj.put("signature",  inventory.getPurchase(sku).getSignature());
                    obj.put("signed_data", origin_Json);
                    obj.put("signedjsonobj", new JSONObject(origin_Json));

                    list.put(obj);
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("havepurchased" , list);
            return obj;
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());

            return new JSONObject();
        }
    }

    // Get the purchase consume transaction and generate the json message
    protected JSONObject CreateGoogleConsumeResultJson(IabResult result, Purchase purchase) {
        // Payload for ConsumeCallback: the helper's response code and message plus the SKU of the
        // consumed purchase.
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", result.getResponse());
            obj.put("msg", result.getMessage());
            obj.put("sku" , purchase.getSku());
            return obj;
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    // Create Consume Failed JSON
    protected JSONObject CreateGoogleConsumeFailedJson(int code, String msg, String sku) {
        // Builds the same fields as the consume result, for failures where only a code, a message
        // and the requested SKU are known.
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("msg", msg);
            obj.put("sku" , sku);
            return obj;
        } catch (JSONException e) {
            ArkLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Get Detail of IAP product
     */
    public void GetSkuDetail() {

        // Check whether initGooglePlayIAP() is called
        if(googlePlayHelper == null) {
            ArkLog.e(GoogleTag, "GetSkuDetail failed: please initial first");
            return;
        }

        // Any exception here, including one from starting the query, is reported to
        // GetSkuDetailCallback as an empty string.
        try {
            List<String> skuList = new ArrayList<String> ();
            for(int i=0; i<googlePlayIapList.length();i++){
                skuList.add(googlePlayIapList.get(i).toString());
            }
            googlePlayHelper.queryInventoryAsync(true, skuList, new ArrayList<String>(), new GetSkuDetailCallback());

        } catch(Exception e) {
            ArkLog.e(GoogleTag, "GetSkuDetail fail: " + e.toString());
            UnityPlayer.UnitySendMessage(GoogleTag,"GetSkuDetailCallback", "");
            return;
        }
    }

    /**
     * Builds an object keyed by every configured SKU. Example: for the list "a,b" with details
     * only for "a", the result is {"a": a's detail JSON, "b": {}}. A failed query, or an exception
     * while building the object, leaves the message empty.
     */
    class GetSkuDetailCallback implements IabHelper.QueryInventoryFinishedListener {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                UnityPlayer.UnitySendMessage(GoogleTag,"GetSkuDetailCallback", "");
                return;
            } else {
                JSONObject jsonObject  = new JSONObject();
                String skuDetailJsonString = "";
                try {
                    for(int i=0; i<googlePlayIapList.length();i++){
                        String sku = googlePlayIapList.get(i).toString();
                        if (inventory.hasDetails(sku)) {
                            jsonObject.put(sku,inventory.getSkuDetails(sku).getJson());
                        }else{
                            jsonObject.put(sku,new JSONObject());
                        }
                    }
                    skuDetailJsonString = jsonObject.toString();
                } catch (Exception e) {
                    ArkLog.e(GoogleTag, "GetSkuDetailCallback error: " + e.toString());
                }

                UnityPlayer.UnitySendMessage(GoogleTag,"GetSkuDetailCallback", skuDetailJsonString);
            }
        }
    }

}
