package com.ralnovik.appli3;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnovik.appli3.rakuten.util.IabHelper;
import com.ralnovik.appli3.rakuten.util.IabResult;
import com.ralnovik.appli3.rakuten.util.Inventory;
import com.ralnovik.appli3.rakuten.util.Purchase;
import com.ralnovik.appli3.util.Logger;
import com.ralnovik.appli3.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling_Rakuten {

    // Debug tag, for logging
    static final String TAG = "RakutenIAB";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    // The connect to game
    Activity activity;

    public interface OnCustomEventListener {
        void onEvent();
    }

    OnCustomEventListener mListener;
    public void setCustomEventListener(OnCustomEventListener eventListener)
    {
        this.mListener = eventListener;
    }

    public String ITEM_TYPE_INAPP(){
        return "inapp";
    }
    public String ITEM_TYPE_SUBS(){
        return "subs";
    }

    public void init(Activity _activity) {

        activity = _activity;

        // Public key of the Rakuten application, used to verify purchase signatures.
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmCFHXZIpdok58N6lh+UVkqjPcMHwu3MuBMDoq01jjwIrrGZhIAK/90Q+rQbl0SaOcUK3+xs+2g8C8yy4Un4toQnyFyc7jWXD7QQM0FkFf0RYTLZ6fOb2lotwv0ulHlCEYfUaDoNybpYc4wSftrnDL6CPtirup759wWbx3MQERP08wOaEJQP1scCg2+gs7A/bNtJ9XIe+CXNVNtSME1LAF5HK46CVk+51Hj5aJCZDDthYYwczgE2tHO/k9csekD+6c0XmFwPnrDq6y8Qks33MDzUpu4Md+w+BA9UzD9vsWL+KO7IoDAp+F6W06Y6tdd+UIeNTy376Wt9D+TyK5yrvKQIDAQAB";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        if (mHelper.verifyRAMFingerPrint()) {

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        mHelper = null;
                        handleAPIError(result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });

        } else {

            // Rakuten app is not installed.
            complain("Rakuten-app is not installed.");
            mHelper = null;

        }


    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");


            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * ************* Biiling Process ********************
     */

    public void launchPurchaseFlow(String _sku, String item_type) {

        Log.d(TAG, "launchPurchaseFlow. Item type is " + item_type);

        if (mHelper != null) {
            mHelper.flagEndAsync();
            String diverloperPayload = "";
            mHelper.launchPurchaseFlow(activity, _sku, item_type,
                    RC_REQUEST, mPurchaseFinishedListener, diverloperPayload);
        }


    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + "response code: " + result.getResponse());

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                handleAPIError(result);
                return;
            }

            try {
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "Purchase successful.");

            // Send Request to server for validation.
            new FetchTask(purchase).execute();

            if (purchase.getItemType() == ITEM_TYPE_INAPP()) {
                // Consumable item: consume the purchase.
                Log.d(TAG, "Purchase is consumption item. Starting the consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }


        }

        ;
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                handleAPIError(result);
                return;
            } else {
                Log.d(TAG, "End consumption flow.");
            }
        }
    };

    boolean verifyDeveloperPayload(Purchase p) throws JSONException {
        String payload = p.getDeveloperPayload();

        // The payload is only parsed; every purchase is accepted.
        Log.d("LOG!!!!!!!!!!!!!!!!!", payload);
        try {
            new JSONArray(payload);
        } catch (JSONException e) {
            return true;
        }

        return true;
    }

    void handleAPIError(IabResult result) {
        complain("Error: " + result);
        switch (result.getResponse()) {
            default:
                break;
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** InAppBilling_Rakuten Error: " + message);
    }

    public class FetchTask extends AsyncTask<Void, Void, JSONArray> {

        Purchase purchase = null;

        public FetchTask(Purchase _purchase) {
            purchase = _purchase;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {

                // post request to Game server.
                LinkedHashMap<String, String> pm = new LinkedHashMap<String, String>();
                pm.put("type", "4");

                //use macAddress
                pm.put("id", MainActivity.macAddress);

                pm.put("pid", purchase.getSku());
                pm.put("receipt", purchase.getToken());

                HashMap<String, String> jsonResult = Util.postApi(Util.getRootURL() + "/system/purchase/preg.php", pm);

                // parse json file
                try {
                    JSONObject obj;
                    String response = jsonResult.get("json_result_key");

                    obj = new JSONObject(response);

                    String result = obj.getString("result");

                    Log.d(TAG, "--------- kakin.ninsyo -------- result:" + result);

                    if ("0".equals(result)) {
                        if (mListener != null) {
                            mListener.onEvent();
                        }
                    } else {
                        Log.e(TAG, "Verification with game server failed");
                    }

                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {

        }
    }
}
