/*
 * Drives the purchase flow end to end under Robolectric, with a GameServer and
 * MarketBillingServiceStandIn. Tests broadcast billing intents, run the started AppService
 * commands themselves, and advance the main looper so that AppReceiver's delayed work happens.
 * They then read the orders database to see which orders reached completionFlg 1. Static flags on
 * MainActivity, AppService and AppReceiver outlive each test, so setUp resets them. Later tests
 * call the receiver's inner verify and retry classes directly.
 */
package com.ralnovik.appli3;

import static com.android.vending.billing.MarketBillingServiceStandIn.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.ralnovik.appli3.dao.OrderDao;
import com.ralnovik.appli3.dao.OrderDbHelper;

import example.api.GameServer;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppReceiverTest
{
	private static final String STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	/** The billing stand-in with the orders that a test paid, by notification id. */
	private static class PaidBilling extends MarketBillingServiceStandIn
	{
		/**
		 * A test fills this before sending a notification; ids not in it yield no orders.
		 */
		final HashMap<String, JSONObject> paid = new HashMap<String, JSONObject>();

		PaidBilling(Context context)
		{
			super(context);
		}

		@Override
		protected JSONArray orders(String[] notifyIds)
		{
			// Keeps only the paid ids, in the order they arrive, so an unpaid id gives an empty
			// array.
			JSONArray orders = new JSONArray();
			for (String notifyId : notifyIds)
			{
				if (paid.containsKey(notifyId))
				{
					orders.put(paid.get(notifyId));
				}
			}
			return orders;
		}
	}

	/**
	 * Started in setUp and stopped in tearDown; serverDownIsRetriedTwoSecondsLater replaces it
	 * partway through.
	 */
	private GameServer server;
	private Application app;
	private boolean finished;
	/**
	 * Boxed so that verifyV3 can reset it to null before each call.
	 */
	private Boolean finishedV3;

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		// These statics persist across tests in one JVM, so each test starts with no purchase in
		// progress and no flags set.
		MainActivity.kakin_ok_status = false;
		MainActivity.ACTIVITY_HIDE_FLG = false;
		AppService.PURCHASE_REQUEST_ID = -1;
		// The listeners are static on AppReceiver and are replaced for each test so they write to
		// this instance's fields.
		AppReceiver.setPurchaseFinishListener(() -> finished = true);
		AppReceiver.setPurchaseFinishListenerBillingV3(ok -> finishedV3 = ok);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private String order(String orderId, int state, String packageName) throws Exception
	{
		// The tests treat purchaseState 0 as paid and 1 as not paid, as the toasts asserted below
		// show.
		return new JSONObject().put("orderId", orderId).put("purchaseState", state).put("productId", "a0001208")
				.put("purchaseTime", 1700000000000L).put("packageName", packageName).toString();
	}

	private String signedData(String order) throws Exception
	{
		// Wraps one order with the fixed nonce 1234.
		return "{\"nonce\":1234,\"orders\":[" + order + "]}";
	}

	private void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		// Idling for zero runs what is already queued on the main looper, which delivers the
		// broadcast.
		idleFor(0);
	}

	private void purchaseStateChanged(String data, String signature)
	{
		broadcast(new Intent(STATE_CHANGED).putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
	}

	private static void idleFor(long millis)
	{
		// Advances the main looper's clock and runs every task that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Plays the system's part: each started AppService command runs. */
	private void runStartedServices()
	{
		Intent intent;
		// getNextStartedService removes each intent it returns, and a command can cause another
		// start through a broadcast, so the loop runs until none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Each command runs in a fresh service instance, so queued requests and bindings are
			// not carried from one intent to the next.
			Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
			idleFor(0);
		}
	}

	private int completionFlg(String orderId)
	{
		// Reads the first stored row for the order and fails if the order was never stored.
		return new OrderDao().getOrderWithOrderID(app, orderId).get(0).completionFlg;
	}

	@Test
	public void purchaseStateChangedStoresVerifiesAndCompletesOrder() throws Exception
	{
		String data = signedData(order("o1", 0, app.getPackageName()));
		purchaseStateChanged(data, sign(data));
		// The receiver forwards the broadcast to AppService as a started service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(STATE_CHANGED, service.getAction());
		assertEquals(AppService.class.getName(), service.getComponent().getClassName());

		// One second of looper time lets the receiver's verification and its server call finish.
		idleFor(1000);
		assertEquals(1, completionFlg("o1"));
		assertEquals(app.getString(R.string.dialog_msg_billing_ok_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivity.kakin_ok_status);
		assertTrue(finished);
	}

	@Test
	public void verificationFailuresCompleteNothing() throws Exception
	{
		String data = signedData(order("o2", 0, app.getPackageName()));
		// A wrong signature, a foreign package name and purchase state 1 each leave the order
		// stored but not completed.
		purchaseStateChanged(data, "wrong");
		idleFor(1000);
		assertEquals(0, completionFlg("o2"));

		data = signedData(order("o3", 0, "com.other.app"));
		purchaseStateChanged(data, sign(data));
		idleFor(1000);
		assertEquals(0, completionFlg("o3"));
		// finished stays false through both failures above.
		assertFalse(finished);

		data = signedData(order("o4", 1, app.getPackageName()));
		purchaseStateChanged(data, sign(data));
		idleFor(1000);
		// State 1 still produces a result toast, the failure one, and leaves kakin_ok_status
		// false.
		assertEquals(app.getString(R.string.dialog_msg_billing_ng_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.kakin_ok_status);
	}

	@Test
	public void serverDownIsRetriedTwoSecondsLater() throws Exception
	{
		// With the server down the first attempt fails, and the order stays at flag 0.
		server.stop();
		String data = signedData(order("o5", 0, app.getPackageName()));
		purchaseStateChanged(data, sign(data));
		idleFor(1000);
		assertEquals(0, completionFlg("o5"));
		// Restarting the server before the retry at two seconds lets that retry complete the
		// order.
		server = GameServer.start();
		idleFor(2000);
		assertEquals(1, completionFlg("o5"));
	}

	@Test
	public void inAppNotifyFetchesPurchaseInformationAndConfirms() throws Exception
	{
		PaidBilling billing = new PaidBilling(app);
		// Binds to com.android.vending now reach this billing object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
		// Marks n1 as paid, so a purchase-information request for it returns order o6.
		billing.paid.put("n1", new JSONObject(order("o6", 0, app.getPackageName())).put("notificationId", "n1"));
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		// peek leaves the intent queued, so the next step can still run it.
		Intent request = shadowOf(app).peekNextStartedService();
		assertEquals("com.example.subscriptions.GET_PURCHASE_INFORMATION", request.getAction());

		// Runs GET_PURCHASE_INFORMATION: the service binds and sends the request with a new nonce,
		// and the billing object answers with a STATE_CHANGED broadcast.
		Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		idleFor(0);
		Intent stateChanged = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> STATE_CHANGED.equals(i.getAction())).findFirst().get();
		// The nonce in the answer is the one AppService generated, and it stays known until
		// confirmation.
		long nonce = new JSONObject(stateChanged.getStringExtra("inapp_signed_data")).getLong("nonce");
		assertTrue(Security.isNonceKnown(nonce));

		// Running the STATE_CHANGED command removes the nonce and sends CONFIRM_NOTIFICATIONS,
		// which is logged with response code 0 (RESULT_OK).
		runStartedServices();
		assertFalse(Security.isNonceKnown(nonce));
		assertTrue(ShadowLog.getLogsForTag("AppService").stream()
				.anyMatch(log -> log.msg.startsWith("CONFIRM_NOTIFICATIONS RESPONSE_CODE:0")));
		idleFor(1000);
		assertEquals(1, completionFlg("o6"));
	}

	@Test
	public void unpaidNotificationStoresNothing() throws Exception
	{
		// Nothing is marked paid here, and the test expects notification n2 to store no order at
		// all, even after three seconds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"),
				new MarketBillingServiceStandIn(app));
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n2"));
		runStartedServices();
		idleFor(3000);
		assertEquals(0, DatabaseUtils.queryNumEntries(new OrderDbHelper(app).getReadableDatabase(), "orders"));
	}

	@Test
	public void responseCodeEndsOnlyThePurchaseRequest()
	{
		// Tracks request 7. The first response is for 8 and must leave it alone; the second is for
		// 7 with code 1, which ends it and sets the flag that closes the waiting screen.
		AppService.PURCHASE_REQUEST_ID = 7;
		broadcast(new Intent(RESPONSE_CODE).putExtra("request_id", 8L).putExtra("response_code", 1));
		runStartedServices();
		assertEquals(7, AppService.PURCHASE_REQUEST_ID);
		assertFalse(MainActivity.ACTIVITY_HIDE_FLG);

		broadcast(new Intent(RESPONSE_CODE).putExtra("request_id", 7L).putExtra("response_code", 1));
		runStartedServices();
		assertEquals(-1, AppService.PURCHASE_REQUEST_ID);
		assertTrue(MainActivity.ACTIVITY_HIDE_FLG);
	}

	private void verifyV3(String data, String signature) throws Exception
	{
		// The verifier gets its own looper thread and must quit that looper when it is done, or
		// the join below times out and the assertion fails.
		HandlerThread thread = new HandlerThread("billing");
		thread.start();
		// Reset so that a result from an earlier call cannot pass the next assertion.
		finishedV3 = null;
		// Inner classes need an outer AppReceiver instance, hence the double new.
		new AppReceiver().new PurchaseVerifyBillingV3().callPurcaseVerifyApi(app, data, signature, thread.getLooper());
		idleFor(1000);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void purchaseVerifyBillingV3TellsListener() throws Exception
	{
		// V3 data is a bare order, without the nonce wrapper.
		String data = order("o7", 0, app.getPackageName());
		verifyV3(data, sign(data));
		assertTrue(finishedV3);
		assertEquals(1, completionFlg("o7"));

		data = order("o8", 0, app.getPackageName());
		verifyV3(data, "wrong");
		assertFalse(finishedV3);
		assertEquals(0, completionFlg("o8"));
	}

	@Test
	public void retryCallApiCompletesStoredOrder() throws Exception
	{
		OrderDto dto = new OrderDto();
		dto.orderID = "o9";
		dto.singnedData = signedData(order("o9", 0, app.getPackageName()));
		dto.signature = sign(dto.singnedData);
		// Stored first so that completionFlg can read the row the retry completes.
		new OrderDao().insertOrder(app, dto);
		new AppReceiver().new RetryCallApi().retryReflactionApi(dto, app);
		idleFor(2000);
		assertEquals(1, completionFlg("o9"));
		// The retry flag is expected to be cleared once the retry has finished.
		assertFalse(AppReceiver.CALL_RETRY_FLG);
	}
}
