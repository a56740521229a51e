/*
 * Stand-in for the Market billing service, which can't be had here: it answers the app's
 * requests behind IMarketBillingService.Stub and broadcasts to the app as the service does.
 * It always answers unpaid: orders() gives no order. A test may subclass it and override
 * orders(). It holds no real key: its signature of signed data is Base64 of the data's SHA-256.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {

    private final Context mContext;
    private long mNextRequestId = 1;

    public MarketBillingServiceStandIn(Context context) {
        mContext = context;
    }

    public static String sign(String signedData) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(sha.digest(signedData.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The orders of these notification ids: none, every order is unpaid. */
    protected JSONArray orders(String[] notifyIds) {
        return new JSONArray();
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        String[] notifyIds = request.getStringArray("NOTIFY_IDS");
        if ("GET_PURCHASE_INFORMATION".equals(method)) {
            long requestId = mNextRequestId++;
            JSONArray orders = orders(notifyIds);
            String signedData;
            try {
                signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            response.putInt("RESPONSE_CODE", 0);
            response.putLong("REQUEST_ID", requestId);
            mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .putExtra("request_id", requestId)
                    .putExtra("response_code", 0));
            mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", sign(signedData)));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            response.putInt("RESPONSE_CODE", 0);
        } else {
            response.putInt("RESPONSE_CODE", 5);
        }
        return response;
    }
}
