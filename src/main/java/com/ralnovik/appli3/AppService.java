/*
 * Sends billing requests to the Market billing service in response to started intents, and binds
 * to that service the first time a request needs it. onStartCommand passes each intent to
 * handleCommand. A notification becomes a GET_PURCHASE_INFORMATION request with a fresh nonce,
 * signed purchase data becomes a CONFIRM_NOTIFICATIONS request, and a response code can end the
 * tracked purchase. Requests made before the binder arrives wait in mPendingRequests, and
 * onServiceConnected sends them in order. PURCHASE_REQUEST_ID is static state shared with other
 * code, and a failed purchase response sets MainActivity.ACTIVITY_HIDE_FLG.
 */
package com.ralnovik.appli3;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnovik.appli3.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marketの課金サービス(MarketBillingService)のクライアント
 * AppReceiverから受け取った処理を課金サービスへ送る
 */
public class AppService extends Service implements ServiceConnection
{
	/** TAG **/
	private final static String TAG = "AppService";

	/** 処理中の購入リクエストのID(-1: なし) */
	public static long PURCHASE_REQUEST_ID = -1;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; sendRequest queues
	 * whenever it is null.
	 */
	private IMarketBillingService mService;
	/**
	 * Holds bindService's result, so several requests made before the connection bind only once;
	 * onDestroy unbinds only when it is true.
	 */
	private boolean mBound = false;
	/** 接続前のリクエスト */
	private final LinkedList<Bundle> mPendingRequests = new LinkedList<Bundle>();

	@Override
	public IBinder onBind(Intent intent)
	{
		// With a null binder no client can bind, so the service is driven only through
		// startService intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			handleCommand(intent);
		}
		// The system does not restart a killed instance to redeliver intents; a dropped command is
		// lost.
		return START_NOT_STICKY;
	}

	private void handleCommand(Intent intent)
	{
		String action = intent.getAction();
		if ("com.example.subscriptions.GET_PURCHASE_INFORMATION".equals(action))
		{
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			// Security keeps this nonce until confirmNotifications removes it, after the signed
			// data comes back.
			request.putLong("NONCE", Security.generateNonce());
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			sendRequest(request);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			confirmNotifications(intent.getStringExtra("inapp_signed_data"));
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing code defaults to RESULT_ERROR's ordinal (6), so it counts as a failure.
			int responseCode = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			// 購入リクエストの終了
			if (requestId == PURCHASE_REQUEST_ID)
			{
				// Only the tracked request is ended. With PURCHASE_REQUEST_ID 7, request_id 8
				// changes nothing, while request_id 7 with code 1 (RESULT_USER_CANCELED) resets it
				// to -1 and sets ACTIVITY_HIDE_FLG. A missing request_id defaults to -1, which
				// equals the idle value.
				PURCHASE_REQUEST_ID = -1;
				// valueOf(int) maps out-of-range codes to RESULT_ERROR, so unknown codes also
				// close the waiting screen.
				if (Consts.ResponseCode.valueOf(responseCode) != Consts.ResponseCode.RESULT_OK)
				{
					// 領収書待ち画面を終了させる
					MainActivity.ACTIVITY_HIDE_FLG = true;
				}
			}
		}
	}

	/**
	 * nonceを消し、注文の通知を確認済みにする
	 */
	private void confirmNotifications(String signedData)
	{
		try
		{
			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 when the key is absent; malformed JSON goes to the catch below, and
			// nothing is confirmed.
			Security.removeNonce(json.optLong("nonce"));
			JSONArray orders = json.optJSONArray("orders");
			ArrayList<String> notifyIds = new ArrayList<String>();
			// A missing orders array skips the loop, and orders without a notificationId are left
			// out.
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				String notifyId = orders.getJSONObject(i).optString("notificationId", null);
				if (notifyId != null)
				{
					notifyIds.add(notifyId);
				}
			}
			// No request is sent when no ids were found.
			if (!notifyIds.isEmpty())
			{
				Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
				sendRequest(request);
			}
		} catch (JSONException e)
		{
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Every billing request carries the method name, API version 1 and this app's package name.
	 */
	private Bundle makeRequestBundle(String method)
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		return request;
	}

	/**
	 * 接続済みなら送信、未接続なら接続後に送信する
	 */
	private void sendRequest(Bundle request)
	{
		if (mService != null)
		{
			send(request);
			return;
		}
		// The request waits here until onServiceConnected drains the queue.
		mPendingRequests.add(request);
		// A bind already in progress will deliver the queued request, so it is not started twice.
		if (!mBound)
		{
			Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// Android requires service intents to name a package or component, so the bind is
			// limited to com.android.vending.
			bind.setPackage("com.android.vending");
			mBound = bindService(bind, this, Context.BIND_AUTO_CREATE);
			if (!mBound)
			{
				Logger.d(TAG, "billing service not found");
				// With no service to deliver them to, the queued requests are dropped.
				mPendingRequests.clear();
			}
		}
	}

	private void send(Bundle request)
	{
		try
		{
			// A synchronous binder call; a RemoteException is logged and the request is not
			// retried.
			Bundle response = mService.sendBillingRequest(request);
			Logger.d(TAG, request.getString("BILLING_REQUEST")
					+ " RESPONSE_CODE:" + response.getInt("RESPONSE_CODE")
					+ " REQUEST_ID:" + response.getLong("REQUEST_ID", -1));
		} catch (RemoteException e)
		{
			Logger.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// asInterface gives null for a null binder, and in that case the queue is dropped.
		mService = IMarketBillingService.Stub.asInterface(binder);
		if (mService == null)
		{
			Logger.d(TAG, "no billing service");
			mPendingRequests.clear();
			return;
		}
		// Drained first-in first-out, so requests reach the service in the order they were made.
		while (!mPendingRequests.isEmpty())
		{
			send(mPendingRequests.removeFirst());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// mBound stays true, so later requests queue and wait for the existing binding to
		// reconnect instead of binding again.
		mService = null;
	}

	@Override
	public void onDestroy()
	{
		// unbindService throws for a connection that was never bound, hence the check.
		if (mBound)
		{
			unbindService(this);
		}
		super.onDestroy();
	}
}
