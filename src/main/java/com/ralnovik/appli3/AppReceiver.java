/*
 * Receives in-app billing broadcasts and forwards each one to AppService as an explicit intent.
 * For purchase-state changes it also verifies the purchase with a remote server before recording
 * it. The path runs from onReceive to PurchaseVerify, which posts a Runnable on a Handler. That
 * Runnable calls callVerifyApi, which stores a pending order row through OrderDao and POSTs the
 * signed data. When the server answers "0", requestWebApi marks the order complete, sets
 * MainActivity flags and fires the listener. The V3 classes and methods do the same for a single
 * purchase object and report success or failure to a separate static listener; RetryCount is
 * shared by every verifier of one receiver instance, while the listeners and CALL_RETRY_FLG are
 * static.
 */
package com.ralnovik.appli3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralnovik.appli3.dao.OrderDao;
import com.ralnovik.appli3.util.Logger;
import com.ralnovik.appli3.util.ParamCheckUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * 課金処理用のBroadcastReceiver
 */
public class AppReceiver extends BroadcastReceiver
{
	/** TAG **/
	private final static String TAG = "AppReceiver";

	//アプリ内課金再呼び出しのリトライ回数
	int RetryMaxCount = 50;
	/**
	 * Counts connection-error reposts and is read and incremented by the inner verifier classes
	 * through the enclosing instance. A server answer of "0" resets it to 0. With RetryMaxCount at
	 * 50, both verifiers repost while the count is 0 through 50, so up to 51 reposts two seconds
	 * apart before giving up.
	 */
	int RetryCount = 0;

	/**
	 * Set true when RetryCallApi starts a re-verification, and set back to false once either
	 * requestWebApi path records a completed purchase.
	 */
	public static boolean CALL_RETRY_FLG = false;
	
	// 課金完了リスナー（V3）
	private static IPurchaseFinishListenerBillingV3 mPurchaseFinishListenerBillingV3;
	
	/** 課金完了リスナー **/
	private static IPurchaseFinishListener mPurchaseFinishListener;

	/**
	 * 課金完了リスナーをセット
	 * @param listener
	 */
	public static void setPurchaseFinishListener(IPurchaseFinishListener listener) {
		// A single static slot, so the last listener set replaces any earlier one; requestWebApi
		// calls it after a purchase is recorded complete.
		mPurchaseFinishListener = listener;

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{

		// Dispatches on the action string; any other action falls through all three branches and
		// is ignored.
		String action = intent.getAction();
		//レスポンスコードを受け取った時の処理
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			// 購入に成功した場合、呼ばれる
			String signedData =
					intent.getStringExtra("inapp_signed_data");
			String signature =
					intent.getStringExtra("inapp_signature");

			// 購入に成功した場合の値を設定し、即座に処理を実施する
			purchaseStateChanged(context, signedData, signature);

			// AppService is started first; the verification below is posted to this receiver's
			// Handler and begins one second later.
			try{
				JSONObject jsonResult = new JSONObject(signedData);
				// A missing "nonce" or "orders" key throws JSONException, so verification is
				// skipped and only the AppService forward happens.
				String nonce = jsonResult.getString("nonce");
				JSONArray ordersResult = jsonResult.getJSONArray("orders");
				if(ordersResult != null && !ordersResult.toString().equals("[]")){
					// A fresh verifier is created per broadcast, but it shares RetryCount with any
					// other verifier created from this receiver instance.
					PurchaseVerify pv = new PurchaseVerify();
					pv.callPurcaseVerifyApi(context, signedData, signature);
				}
			} catch (JSONException e) {
				// JSONデータパースエラー
				e.printStackTrace();
			}
		}
		//通知し帯を押した時の処理
		else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			// The notification id is passed on unchanged, even when the extra is absent and
			// therefore null.
			String notifyId =
					intent.getStringExtra("notification_id");
			notify(context, notifyId);
		}
		//インテント受け取り時の処理
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// 支払い・支払い中断・チェックイン・チェックアウト・レポートのいずれかのタイミングで自動的にgoogleから呼ばれてAppServiceに処理が渡される。
			//レスポンスコードを受け取った時の処理
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing response code defaults to the ordinal of RESULT_ERROR, and a missing
			// request id to -1, so AppService always receives a code to act on.
			int responseCodeIndex =
					intent.getIntExtra("response_code",
							Consts.ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(context, requestId, responseCodeIndex);
		}
	}

	/**
	 * 課金が成功した場合の処理。正常に処理が行われるように同期制御を行う
	 * @param context
	 * @param signedData
	 * @param signature
	 */
	private synchronized void purchaseStateChanged(Context context, String signedData, String signature){
		// Rebuilds the broadcast as an explicit intent to AppService carrying the signed data and
		// signature; synchronized on this receiver instance.
		Intent newIntent =
				new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");

		newIntent.setClass(context, AppService.class);
		newIntent.putExtra("inapp_signed_data", signedData);
		newIntent.putExtra("inapp_signature", signature);
		context.startService(newIntent);
	}

	/**
	 * Webの更新を同期処理にさせないようにするためのインナークラス
	 */
	class PurchaseVerify{

		/**
		 * new Handler() binds to the Looper of the thread that constructs PurchaseVerify, so run()
		 * and its network call execute on that thread.
		 */
		Handler handler = new Handler();
		Runnable r = null;

		/**
		 * Posts a Runnable that calls callVerifyApi after one second. On a connection error it
		 * reposts itself every two seconds until RetryCount exceeds RetryMaxCount. On a server
		 * result of "0" it resets the count and calls requestWebApi, and on any other result it
		 * cancels. A null map, returned for an empty orders array, ends the run with no repost.
		 */
		public void callPurcaseVerifyApi(final Context context, final String singnedData, final String signature){
			r = new Runnable() {
				public void run() {
					HashMap<String, String> resultMap = callVerifyApi(context, singnedData, signature);
					if (resultMap != null) {
						if (resultMap.get("connection_error_key") != null) {
							//サーバとの接続エラーの場合はリトライする
							if(RetryCount > RetryMaxCount){
								//リトライを終了する
							cancelHandler();
							}else{
								// The same field r is reposted, which keeps it removable by
								// cancelHandler.
								handler.postDelayed(r, 2000);
								RetryCount++;
							}
						} else {
							// 正常に動作している場合の処理
							String result = resultMap.get("json_result_key");
							try {
								// A body that is not JSON or lacks "result" throws JSONException;
								// the run then ends after logging, neither retrying nor
								// cancelling.
								JSONObject object = new JSONObject(result);
								String signCheck =  object.getString("result");
								Logger.d("--------- kakin.ninsyo --------", "result:" + signCheck);

								//漬物鍵の署名が正しい場合、webの購入処理を行う
								if("0".equals(signCheck)){
									//レスポンスコードを0にリセット
									RetryCount = 0;
									requestWebApi(context, singnedData, signature);
								}else{
									//1--2の場合、または0-エラーの場合、処理終了
									//あとはgoogle側からnotifyが贈られてくる場合のみwebを叩くことになる
									cancelHandler();
								}
							} catch (JSONException e) {
								Logger.e(TAG, e.getMessage(), e);
								return;
							}
						}
					}
				}
			};
			handler.postDelayed(r, 1000);
		}
		/**
		 * Acts only while both handler and r are set: it removes pending posts of r, then clears
		 * both fields, so a second call does nothing.
		 */
		public void cancelHandler(){
			if(handler != null){
				if(r != null){
					handler.removeCallbacks(r);
					handler = null;
					r = null;
				}
			}
			return;
		}
	}

	/**
	 * Webの購入処理を行う
	 * 多重呼び出しを制御する
	 * @param context
	 * @param signedData
	 * @param signature
	 */
	public synchronized void requestWebApi(Context context, String signedData, String signature){

			// Reads only the first order of the array. The purchase is completed only when the
			// nonce is non-empty, packageName equals this app's package and purchaseState is "0".
			// In that case it marks the stored order complete, shows the OK toast, sets
			// MainActivity.kakin_ok_status, clears CALL_RETRY_FLG and calls the listener. Any
			// exception is logged and swallowed.
			try {
				JSONObject object = new JSONObject(signedData);

				String nonce = object.getString("nonce");
				JSONArray ordersResult = object.getJSONArray("orders");

				if(ordersResult != null && ordersResult.length() > 0){
					if(nonce != null &&  !"".equals(nonce)){
						JSONObject resultObj = ordersResult.getJSONObject(0);
						String orderId = resultObj.getString("orderId");
						String purchaseState = resultObj.getString("purchaseState");
						String productId = resultObj.getString("productId");
						String purchaseTime = resultObj.getString("purchaseTime");
						String packageName = resultObj.getString("packageName");

						Logger.d("----- signedData ----", signedData);
						Logger.d("----- nonce ----", nonce);
						Logger.d("----- orderId ----", orderId);
						Logger.d("----- purchaseState ----", purchaseState);
						Logger.d("----- productId ----", productId);
						Logger.d("----- purchaseTime ----", purchaseTime);
						Logger.d("----- packageName -----",packageName);
						// Long.parseLong runs while this log argument is built, so a non-numeric
						// nonce throws here and skips everything below.
						Logger.d("------ chkNonce -----","chkNonce:"+Security.isNonceKnown(Long.parseLong(nonce)));
						//アプリ内課金終了・領収書待ち画面を終了させるフラグをtrueにする
						MainActivity.ACTIVITY_HIDE_FLG  = true;

						//パッケージ名が異なる場合は金を奪う物と判断する
						if(packageName.equals(context.getPackageName())){
							// MainActivity.ACTIVITY_HIDE_FLG was already set above, so it is set
							// even when the package check or this state check rejects the
							// purchase.
							if("0".equals(purchaseState)){

								OrderDao dao = new OrderDao();
								OrderDto insertValue = new OrderDto();

								//ポストデータ作成
								insertValue.orderID = orderId;
								insertValue.signature = signature;
								insertValue.singnedData = signedData;
								Logger.d("AppReceiver:purchase end ok!!","purchaseState:"+purchaseState);
								//購入完了の履歴を残す
								dao.updateOrderComplete(context, orderId);

								Toast.makeText(context, R.string.dialog_msg_billing_ok_msg, Toast.LENGTH_SHORT).show();

								//アプリ内課金が正常終了したフラグをTRUEにする
								MainActivity.kakin_ok_status = true;
								//リトライフラグを解除する	
								CALL_RETRY_FLG = false;

								if (mPurchaseFinishListener != null) {
									mPurchaseFinishListener.onPurchasFinish();
								}

							}else{
								Toast.makeText(context, R.string.dialog_msg_billing_ng_msg, Toast.LENGTH_SHORT).show();
								Logger.d("AppReceiver:purchase end NG","purchaseState:"+purchaseState);
								return;
							}
						}
					}
				}else{
					return;
				}

			} catch (Exception e) {
				Log.e(TAG, this.getClass().getSimpleName(), e);
			}
	}

	/**
	 * Works in two phases. First, for a purchased order (purchaseState "0"), it stores a row with
	 * completionFlg 0 unless one already exists. Then it POSTs the signature and signed data to
	 * the verify endpoint. It returns null only for an empty orders array; otherwise it returns a
	 * map holding either "json_result_key" with the response body or "connection_error_key". A
	 * parse or DAO failure in the first phase is logged, and the POST still runs with productId
	 * left empty.
	 */
	private HashMap<String, String> callVerifyApi(Context context, String singnedData, String signature){
		Logger.d(TAG, "---- verify api start ----");
		Logger.d(TAG, "sData:"+singnedData);
		Logger.d(TAG, "sig:"+signature);
		String productId = "";
		JSONObject json;
		try {
			json = new JSONObject(singnedData);
			JSONArray  jsonArray = json.getJSONArray("orders");
			Log.d("jsondata", jsonArray.toString());

			// The string form "[]" is how an empty orders array is detected; that case returns
			// before any database write or request.
			if(jsonArray.toString().equals("[]")){
				return null;
			}
			String orderId = jsonArray.getJSONObject(0).getString("orderId");
			productId =  jsonArray.getJSONObject(0).getString("productId");

			//購入完了の場合とそうでない場合で処理を分けること。
			if(jsonArray.getJSONObject(0).getString("purchaseState").equals("0")){
				OrderDao dao = new OrderDao();
				OrderDto insertValue = new OrderDto();
				insertValue.orderID = orderId;
				insertValue.singnedData = singnedData;
				insertValue.signature = signature;
				insertValue.completionFlg = 0;//購入中は0とする
				ArrayList<OrderDto> list = dao.getOrderWithOrderID(context, orderId);//重複キーを避けるたに各orderIdが存在するかどうかを調べる
				boolean orderId_chk = false;
				//ordrIDが登録されているものと一致する場合は登録しない
				if(list != null && list.size() > 0){
					// Only the first returned row is compared. If it has the same orderId, the
					// insert is skipped, so repeated broadcasts for one order keep a single
					// pending row.
					if(orderId.equals(list.get(0).orderID)){
						orderId_chk = true;
					}
				}
				if(!orderId_chk){
					dao.insertOrder(context, insertValue);
				}
			}

		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}

		HashMap<String, String> resultMap = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append("api.example");
		sb.append("/system/purchase/preg.php");

		try {
			URL url = new URL(sb.toString());
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			http.setRequestProperty("User-Agent", MainActivity.userAGent);
			http.setDoOutput(true);
			http.setConnectTimeout(30000);
			OutputStream os = http.getOutputStream();
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			// The body is the form field param, built by ParamCheckUtils from MainActivity's
			// device identifiers, the product id and this JSON object; LinkedHashMap keeps
			// "signature" before "singnedData".
			values.put("signature", signature);
			values.put("singnedData", singnedData);
			String postData = JSONValue.toJSONString(values);
			String param = ParamCheckUtils.createKaikinParam(MainActivity.macAddress,MainActivity.uid2,productId,postData);
			Logger.d(TAG, "verify.post key:" + postData);
			Logger.d(TAG, "url:" + sb.toString());
			PrintStream ps = new PrintStream(os);
			ps.print("param=" + param);
			int kakin_rCode = http.getResponseCode();
			Logger.d(TAG, "kakin.vel.rCode:" + kakin_rCode);
			// Only 2xx counts as success: 200 passes, while 302 or 500 becomes a connection error
			// and makes the caller retry.
			boolean success = (kakin_rCode >= HttpURLConnection.HTTP_OK) && (kakin_rCode < HttpURLConnection.HTTP_MULT_CHOICE);
			if (!success) {
				// 接続エラー時の処理を行う。
				resultMap.put("connection_error_key", "connection_error");
				return resultMap;
			}
			InputStream inputStream = http.getInputStream(); // json.
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			// Lines are joined without separators, and the 8 KiB value sizes only the reader's
			// buffer, not the body it can hold.
			final int DEFAULT = 8*1024;
			BufferedReader bufferReader = new BufferedReader(inputStreamReader,
					DEFAULT);
			StringBuilder json2 = new StringBuilder();
			String readStr = null;
			while ((readStr = bufferReader.readLine()) != null) {
				json2.append(readStr);
			}
			resultMap.put("json_result_key", json2.toString());
			Logger.d(TAG, "kakin.vel.json:" + json2);
			bufferReader.close();
			inputStreamReader.close();
		} catch (SocketTimeoutException e) {
			// Every failure below returns the same connection-error marker, so a malformed URL or
			// any other exception also leads the caller to retry.
			Logger.d(TAG, e.getMessage(), e);
			// 接続エラー時の処理を行う。
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (MalformedURLException e) {
			// URLエラー時の処理を行う.ステータスコードは定義しない。
			Log.e(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (IOException e) {
			// HTTP通信例外
			Log.e(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		}
		return resultMap;
	}
	
	/**
	 * Shows the billing-success toast and does nothing else.
	 */
	private void screenChane(Context context){
		Toast.makeText(context, R.string.dialog_msg_billing_ok_msg, Toast.LENGTH_SHORT).show();
	
	}


	/**
	 * Forwards the notification id to AppService as an explicit intent under the
	 * purchase-information action.
	 */
	private void notify(Context context, String notifyId)
	{
		Intent request = new Intent("com.example.subscriptions.GET_PURCHASE_INFORMATION");
		request.setClass(context, AppService.class);
		request.putExtra("notification_id", notifyId);
		context.startService(request);
	}

	/**
	 * Re-sends the request id and response code index to AppService unchanged, under the same
	 * RESPONSE_CODE action.
	 */
	private void checkResponseCode(Context context,
			long requestId, int responseCodeIndex)
	{
		Intent request = new Intent("com.android.vending.billing.RESPONSE_CODE");
		request.setClass(context, AppService.class);
		request.putExtra("request_id", requestId);
		request.putExtra("response_code", responseCodeIndex);
		context.startService(request);
	}

	/**
	 * 課金完了リスナー（V3用）
	 *
	 */
	public interface IPurchaseFinishListenerBillingV3 {
		/**
		 * Called once per finished V3 verification. The argument is true only after
		 * requestWebApiBillingV3 returns true; every other ending passes false.
		 */
		public void onPurchaseFinish(boolean isSuccess);
	}

	/**
	 * Webの更新を同期処理にさせないようにするためのインナークラス（V3用）
	 */
	class PurchaseVerifyBillingV3{

		/**
		 * Bound to the constructing thread's Looper, like the handler in PurchaseVerify.
		 */
		Handler handler = new Handler();
		Runnable r = null;

		/**
		 * Same flow as PurchaseVerify, but a single run always ends in one listener call unless it
		 * reposts for a retry. The looper argument is quit after that call, on success and on
		 * final failure, which ends a caller's Looper.loop(); it is not quit while retries are
		 * pending.
		 */
		public void callPurcaseVerifyApi(final Context context, final String singnedData, final String signature, final Looper looper){
			r = new Runnable() {
				public void run() {
					HashMap<String, String> resultMap = callVerifyApiBillingV3(context, singnedData, signature);

					if (resultMap == null) {
						Log.e(TAG, "resultMap is NULL");

					} else if (resultMap.get("connection_error_key") != null) {
						//サーバとの接続エラーの場合はリトライする
						if(RetryCount <= RetryMaxCount){
							//リトライ
							Log.i(TAG,"Connect to game server failed. Retry.");
							handler.postDelayed(r, 2000);
							RetryCount++;
							return;
						}
						//リトライ終了・失敗
						Log.e(TAG,"Connect to game server failed after retried " + RetryCount + " times");
						// After cancelling, control falls through to the failure notification
						// below.
						cancelHandler();
					} else {
						// 正常に動作している場合の処理
						String result = resultMap.get("json_result_key");
						try {
							JSONObject object = new JSONObject(result);
							String signCheck =  object.getString("result");
							Logger.d("--------- kakin.ninsyo --------", "result:" + signCheck);

							//漬物鍵の署名が正しい場合、webの購入処理を行う
							if("0".equals(signCheck)){
								//レスポンスコードを0にリセット
								RetryCount = 0;
								// A true return is the only path that reports success; a false
								// return falls through to the failure notification.
								boolean ret = requestWebApiBillingV3(context, singnedData, signature);
								//課金完了通知リスナーにイベント発行
								if(ret){
									if (mPurchaseFinishListenerBillingV3 != null) {
										mPurchaseFinishListenerBillingV3.onPurchaseFinish(ret);
									}
									if (looper != null) {
										looper.quit();
									}
									return;
								}
							}else{
								//1--2の場合、または0-エラーの場合、処理終了
								//あとはgoogle側からnotifyが贈られてくる場合のみwebを叩くことになる
								Log.e(TAG,"Verification with game server failed");
								// The cancel is followed by the failure notification, as is a
								// JSONException from the parsing above.
								cancelHandler();
							}
						} catch (JSONException e) {
							Logger.e(TAG, e.getMessage(), e);
						}
					}
					//課金完了通知リスナーにイベント発行（失敗）
					if (mPurchaseFinishListenerBillingV3 != null) {
						mPurchaseFinishListenerBillingV3.onPurchaseFinish(false);
					}
					if (looper != null) {
						looper.quit();
					}
				}
			};
			handler.postDelayed(r, 1000);
		}
		/**
		 * Same rules as PurchaseVerify.cancelHandler: it is a no-op once the fields are cleared.
		 */
		public void cancelHandler(){
			if(handler != null){
				if(r != null){
					handler.removeCallbacks(r);
					handler = null;
					r = null;
				}
			}
			return;
		}
	}

	/**
	 * リトライ用のハンドラ
	 *
	 */
	class RetryCallApi{

		Handler handler = new Handler();

		Runnable r = null;

		/**
		 * After one second it sets CALL_RETRY_FLG and starts a fresh PurchaseVerify with the
		 * order's stored signed data and signature. That verifier waits its own further second
		 * before calling the server.
		 */
		public void retryReflactionApi(final OrderDto dto, final Context context){
			r = new Runnable() {
				public void run() {
					CALL_RETRY_FLG = true;
					Logger.d(TAG, "retry call...");
					PurchaseVerify pv = new PurchaseVerify();
					pv.callPurcaseVerifyApi(context, dto.singnedData, dto.signature);
				}
			};
			handler.postDelayed(r, 1000);
		}
		/**
		 * Removes only this outer Runnable; a PurchaseVerify it has already started keeps its own
		 * Handler and is not cancelled.
		 */
		public void cancelHandler(){
			if(handler != null){
				if(r != null){
					handler.removeCallbacks(r);
					handler = null;
					r = null;
				}
			}
			return;
		}
	}


	/**
	 * 課金完了リスナー
	 *
	 */
	public interface IPurchaseFinishListener {

		/**
		 * Called by requestWebApi, with no arguments, only after a purchase is recorded complete.
		 */
		public void onPurchasFinish();
	}
	/**
	 * 会社サーバから認証要求を送信し認証チェックを行う（V3用）
	 * @param context
	 * @param singnedData
	 * @param signature
	 * @return
	 */
	private HashMap<String, String> callVerifyApiBillingV3(Context context, String singnedData, String signature){
		// Same as callVerifyApi, except that singnedData is one purchase object with orderId,
		// productId and purchaseState at top level rather than an orders array. It never returns
		// null.
		Logger.d(TAG, "---- verify api start ----");
		Log.i(TAG, "sData:"+singnedData);
		Log.i(TAG, "sig:"+signature);
		String productId = "";
		JSONObject json;
		try {
			json = new JSONObject(singnedData);

			String orderId = json.getString("orderId");
			productId =  json.getString("productId");

			//購入完了の場合とそうでない場合で処理を分ける
			if(json.getString("purchaseState").equals("0")){
				OrderDao dao = new OrderDao();
				OrderDto insertValue = new OrderDto();
				insertValue.orderID = orderId;
				insertValue.singnedData = singnedData;
				insertValue.signature = signature;
				insertValue.completionFlg = 0;//購入中は0とする
				ArrayList<OrderDto> list = dao.getOrderWithOrderID(context, orderId);//重複キーを避けるたに各orderIdが存在するかどうかを調べる
				boolean orderId_chk = false;
				//ordrIDが登録されているものと一致する場合は登録しない
				if(list != null && list.size() > 0){
					if(orderId.equals(list.get(0).orderID)){
						orderId_chk = true;
					}
				}
				if(!orderId_chk){
					dao.insertOrder(context, insertValue);
				}
			}

		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}

		HashMap<String, String> resultMap = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append("api.example");
		sb.append("/system/purchase/preg.php");

		try {
			URL url = new URL(sb.toString());
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("POST");
			http.setRequestProperty("User-Agent", MainActivity.userAGent);
			http.setDoOutput(true);
			http.setConnectTimeout(30000);
			OutputStream os = http.getOutputStream();
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			values.put("signature", signature);
			values.put("singnedData", singnedData);
			String postData = JSONValue.toJSONString(values);
			String param = ParamCheckUtils.createKaikinParam(MainActivity.macAddress, MainActivity.uid2,
					productId, postData);
			Logger.d(TAG, "verify.post key:" + postData);
			Logger.d(TAG, "url:" + sb.toString());
			PrintStream ps = new PrintStream(os);
			ps.print("param=" + param);
			int kakin_rCode = http.getResponseCode();
			Log.i(TAG, "kakin.vel.rCode:" + kakin_rCode);
			boolean success = (kakin_rCode >= HttpURLConnection.HTTP_OK) && (kakin_rCode < HttpURLConnection.HTTP_MULT_CHOICE);
			if (!success) {
				// 接続エラー時の処理を行う。
				resultMap.put("connection_error_key", "connection_error");
				return resultMap;
			}
			InputStream inputStream = http.getInputStream(); // json.
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			final int DEFAULT = 8*1024;
			BufferedReader bufferReader = new BufferedReader(inputStreamReader,
					DEFAULT);
			StringBuilder json2 = new StringBuilder();
			String readStr = null;
			while ((readStr = bufferReader.readLine()) != null) {
				json2.append(readStr);
			}
			resultMap.put("json_result_key", json2.toString());
			Log.i(TAG, "kakin.vel.json:" + json2);
			bufferReader.close();
			inputStreamReader.close();
		} catch (SocketTimeoutException e) {
			Logger.d(TAG, e.getMessage(), e);
			// 接続エラー時の処理を行う。
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (MalformedURLException e) {
			// URLエラー時の処理を行う.ステータスコードは定義しない。
			Log.e(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (IOException e) {
			// HTTP通信例外
			Log.e(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
			resultMap.put("connection_error_key", "connection_error");
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * Webの購入処理を行う（V3用）
	 * 多重呼び出しを制御する
	 * @param context
	 * @param signedData
	 * @param signature
	 * @return 成功時true／失敗時false
	 */
	public synchronized boolean requestWebApiBillingV3(Context context, String signedData, String signature){
		// Reads top-level fields and returns true only when packageName matches this app and
		// purchaseState is "0", after marking the order complete and setting the flags. A missing
		// field throws JSONException and yields false. It calls no listener; its caller reports
		// the result.
		try {
			JSONObject object = new JSONObject(signedData);

			String orderId = object.getString("orderId");
			String purchaseState = object.getString("purchaseState");
			String productId = object.getString("productId");
			String purchaseTime = object.getString("purchaseTime");
			String packageName = object.getString("packageName");

			Logger.d("----- signedData ----", signedData);
			Logger.d("----- orderId ----", orderId);
			Logger.d("----- purchaseState ----", purchaseState);
			Logger.d("----- productId ----", productId);
			Logger.d("----- purchaseTime ----", purchaseTime);
			Logger.d("----- packageName -----",packageName);
			//アプリ内課金終了・領収書待ち画面を終了させるフラグをtrueにする
			MainActivity.ACTIVITY_HIDE_FLG  = true;

			//パッケージ名が異なる場合は金を奪う物と判断する
			if(packageName.equals(context.getPackageName())) {
				if("0".equals(purchaseState)) {

					OrderDao dao = new OrderDao();
					OrderDto insertValue = new OrderDto();

					//ポストデータ作成
					insertValue.orderID = orderId;
					insertValue.signature = signature;
					insertValue.singnedData = signedData;
					Logger.d("AppReceiver:purchase end ok!!","purchaseState:"+purchaseState);
					//購入完了の履歴を残す
					dao.updateOrderComplete(context, orderId);

					Toast.makeText(context, R.string.dialog_msg_billing_ok_msg, Toast.LENGTH_SHORT).show();

					//アプリ内課金が正常終了したフラグをTRUEにする
					MainActivity.kakin_ok_status = true;
					//リトライフラグを解除する
					CALL_RETRY_FLG = false;
					return true;
				}else{
					Toast.makeText(context, R.string.dialog_msg_billing_ng_msg, Toast.LENGTH_SHORT).show();
					Log.e("AppReceiver:purchase end NG","purchaseState:"+purchaseState);
					return false;
				}
			}
			//異なる場合
			else {
				Log.e("AppReceiver:packagename not match", "app packagename:" + context.getPackageName()
						+ " / purchasedata packagename:" + packageName);
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, this.getClass().getSimpleName(), e);
			return false;
		}
	}

	/**
	 * 課金完了リスナーをセット（V3）
	 * @param listener
	 */
	public static void setPurchaseFinishListenerBillingV3(IPurchaseFinishListenerBillingV3 listener) {
		// Static; the V3 verifier reads it when its run finishes, so a listener set after posting
		// but before completion still receives the result.
		mPurchaseFinishListenerBillingV3 = listener;
	}
}
