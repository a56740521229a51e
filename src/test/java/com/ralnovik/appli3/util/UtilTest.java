/*
 * Checks Util against a GameServer and a few network and Wi-Fi situations. postApi is tried in
 * both forms. A signed receipt posted through the three-argument form gives result and error 0,
 * and the two-argument form returns the raw JSON; a stopped server or a connect timeout gives
 * connection_error. Another test has the MAC lookup find nothing with Wi-Fi off, and checks that
 * it returns and leaves Wi-Fi off. The rest pins small helpers to the values they return.
 */
package com.ralnovik.appli3.util;

import static com.android.vending.billing.MarketBillingServiceStandIn.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import example.api.GameServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String PREG = "https://api.example/system/purchase/preg.php";

    /**
     * Purchase parameters with a fixed type and product id and the given receipt.
     */
    private static LinkedHashMap<String, String> purchase(String receipt) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", "4");
        params.put("pid", "a0001208");
        params.put("receipt", receipt);
        return params;
    }

    @Test
    public void postApiBothFormsAgainstGameServer() throws Exception {
        LinkedHashMap<String, String> receipt = new LinkedHashMap<String, String>();
        // A correctly signed empty order list, embedded as JSON in the receipt parameter.
        receipt.put("signature", sign("{\"orders\":[]}"));
        receipt.put("singnedData", "{\"orders\":[]}");
        GameServer server = GameServer.start();
        try {
            assertEquals(PREG, Util.getRootURL() + "/system/purchase/preg.php");
            HashMap<String, String> signed = Util.postApi(PREG, "head", purchase(JSONValue.toJSONString(receipt)));
            // A signature that verifies gives result 0 and error 0 in the parsed fields.
            assertEquals("0", signed.get("result"));
            assertEquals("0", signed.get("error"));
            // The two-argument form returns the body whole under json_result_key, not as parsed
            // fields.
            assertEquals("{\"result\":\"1\"}", Util.postApi(PREG, purchase("token")).get("json_result_key"));
        } finally {
            server.stop();
        }
        // After the server stops, both forms report the failure under connection_error_key instead
        // of throwing.
        assertEquals("connection_error", Util.postApi(PREG, "head", purchase("token")).get("connection_error_key"));
        assertEquals("connection_error", Util.postApi(PREG, purchase("token")).get("connection_error_key"));

        // A server whose queue is full takes no connection, so connecting times out.
        ArrayList<Socket> queued = new ArrayList<Socket>();
        // Backlog 1 and nothing ever calls accept, so connections pile up in the queue.
        ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            // Keeps connecting until one times out after 500 ms; the catch then runs the real
            // check while the queue is still full.
            while (true) {
                Socket socket = new Socket();
                queued.add(socket);
                socket.connect(busy.getLocalSocketAddress(), 500);
            }
        } catch (SocketTimeoutException e) {
            String uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + busy.getLocalPort();
            // postApi must give up on its own timeout and report connection_error.
            assertEquals("connection_error", Util.postApi(uri, purchase("token")).get("connection_error_key"));
        } finally {
            // Every socket opened is closed, including the one that timed out.
            for (Socket socket : queued) {
                socket.close();
            }
            busy.close();
        }
    }

    @Test
    public void macAddressPollingEndsAndTurnsWifiBackOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        // No MAC and Wi-Fi off: the lookup must stop polling and leave Wi-Fi off, as it found it.
        shadowOf(noMac).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(noMac);
        wifi.setWifiEnabled(false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static for the whole run, so the real value is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            Thread poll = new Thread(() -> Util.getMacAddressNoThread(context));
            // A daemon thread, so a lookup that never ends cannot keep the JVM alive; the
            // 20-second join then fails the test.
            poll.setDaemon(true);
            poll.start();
            poll.join(20000);
            assertFalse(poll.isAlive());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(wifi.isWifiEnabled());
    }

    private static String tagOfCaller() {
        // Called through this helper so the tag names the method that called tagOfCaller, as the
        // assertion below expects.
        return Util.getTag();
    }

    @Test
    public void helpersAnswerAsWritten() {
        assertEquals("ok", Util.getResultJson("{\"check\":\"ok\"}"));
        // Empty input and JSON without a check key both give null.
        assertNull(Util.getResultJson(""));
        assertNull(Util.getResultJson("{\"result\":\"0\"}"));
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("environment", "sandbox");
        assertEquals("sandbox", Util.getEnvironment(result));
        // A null result map gives null rather than throwing.
        assertNull(Util.getEnvironment(null));
        assertEquals(2, Util.getEnvironment());
        assertEquals("api.example", Util.getAccessUrl("1", "1.0", "android", "title", 0, null));

        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 17, 9, 5, 3);
        // Each field comes out zero-padded, and fields are separated by dots from year to second.
        assertEquals("2026.12.17.09.05.03", Util.getDotSeparateTime(calendar.getTimeInMillis()));
        assertTrue(tagOfCaller(), tagOfCaller().startsWith("UtilTest.helpersAnswerAsWritten:"));
        assertEquals("02:00:00:00:00:00", Util.getMacAddressNoThread(RuntimeEnvironment.getApplication()));
    }
}
