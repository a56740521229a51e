/*
 * Static helpers for an Android client. They read the device MAC address and post parameters to a
 * server over HttpURLConnection, returning the reply as a string map. Smaller helpers read JSON,
 * format times and build log tags. Both postApi overloads build the body with
 * ParamCheckUtils.createJSONEncryptKey and never throw: every failure becomes the single entry
 * connection_error_key, so callers test for that key. getMacAddressNoThread caches the address in
 * a static field shared by all calls, and getRootURL decides how the two-argument postApi treats
 * its reply.
 */
package com.ralnovik.appli3.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class Util {

    private static final String TAG = Util.class.getSimpleName();
    /**
     * Shared across calls. On API 23 and above it is overwritten with a fixed string; below that
     * it is reread from WifiInfo on each pass of the retry loop.
     */
    private static String MAC_ADDRESS = null;
    /**
     * Upper bound on reads in the retry loop. With a 2000 ms sleep after each of the first four
     * empty reads, the worst case waits about eight seconds.
     */
    private static final int MAC_ADDRESS_TRIES = 5;

    public static Handler HANDLER = null;
    public static Runnable RUNNABLE = null;

    /**
     * Blocks the calling thread while it retries, so it should not run on the Android main thread.
     * On API 23 and above it returns a fixed string without touching WifiManager.
     */
    public static String getMacAddressNoThread(Context context){
        String sdkVer = Integer.toString(Build.VERSION.SDK_INT); // OSのAPIバージョン取得
        Log.d(TAG, "OS Version: " + sdkVer);

        if(Build.VERSION.SDK_INT >= 23){
            // Android 6.0(API 23)以降の場合：MacAddressは取得しない
            Log.d(TAG, "MacAddress is unabled. Use UIID, instead.");
            MAC_ADDRESS = "02:00:00:00:00:00";
            Log.d(TAG, "UIID : " + MAC_ADDRESS);
            return MAC_ADDRESS;
        } else {
            // Android 6.0(API 23)未満の場合
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            // Only a first call with an empty cache reads here; the loop below rereads the address
            // anyway.
            if (MAC_ADDRESS == null) {
                MAC_ADDRESS = wifiInfo.getMacAddress();
            }

            // MACアドレスが取れない場合はWi-Fiを一時的に有効にする
            boolean wifiEnabled = false;
            // When no address came back, Wi-Fi is switched on, and wifiEnabled records that it
            // must be switched off again once the loop ends.
            if (MAC_ADDRESS == null || "".equals(MAC_ADDRESS)) {
                wifiEnabled = true;
                wifiMgr.setWifiEnabled(true);
            }

            // Polls until the address is non-empty or tries reaches MAC_ADDRESS_TRIES. For
            // example, if the address first appears on the third read, two 2000 ms sleeps happen
            // first. After five empty reads the null or empty value is returned as it is.
            for (int tries = 1; ; tries++) {
                // The manager and connection info are fetched again on each pass, so each read
                // reflects the Wi-Fi state after the enable call.
                wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifiMgr.getConnectionInfo();

                MAC_ADDRESS = wifiInfo.getMacAddress();
                // 取れないまま上限に達したらあきらめる
                if ((MAC_ADDRESS != null && !"".equals(MAC_ADDRESS)) || tries == MAC_ADDRESS_TRIES) {
                    if (wifiEnabled) {
                        wifiMgr.setWifiEnabled(false);
                    }
                    break;
                } else {
                    try {
                        Logger.d(TAG, "sleep 1 second getMacAddressNoThread....");
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage(), e);
                    }
                }
            }
            Log.d(TAG, "MacAddress : " + MAC_ADDRESS);
            return MAC_ADDRESS;
        }
    }

    /**
     * Returns the string under "check" in a JSON object text. Null or empty input, malformed JSON
     * and a missing key all give null, because the exception is swallowed and result stays null.
     */
    public static String getResultJson(String json) {
        if (json == null || "".equals(json)) {
            return null;
        }

        String result = null;
        try {
            JSONObject jsonReader = new JSONObject(json);
            result = jsonReader.getString("check");
        } catch (Exception e) {
        }
        Logger.d(TAG, "getResultJson:" + result);
        return result;
    }

    /**
     * Returns null both for a null map and for a map without an environment entry.
     */
    public static String getEnvironment(HashMap<String, String> result) {
        if (result == null) {
            return null;
        }
        String environment = result.get("environment");
        return environment;
    }

    /**
     * The body is param=<encoded params>&image=<head>. On a 2xx reply the map holds result and
     * error; any non-2xx status or any exception leaves only connection_error_key.
     */
    public static HashMap<String, String> postApi(String uri, String head, LinkedHashMap<String,String> params) {
        HashMap<String, String> result = new HashMap<String, String>();
        HttpURLConnection con = null;
        try {
            // Opens and drops a separate connection to the same URI first. Its failures are
            // ignored, so a bad URI is reported only by the URL constructor on the next line.
            initHttpURLConnection(uri);
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(1000 * 30);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.connect();
            OutputStream os = con.getOutputStream();
            PrintStream ps = new PrintStream(os);
            String paramString = ParamCheckUtils.createJSONEncryptKey(params);
            ps.print("param=" + paramString + "&image=" + head);
            ps.close();

            // API受信
            int resCode = con.getResponseCode();
            // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so only 200 to 299 count as success. For
            // example, 204 passes but 304 goes to the error branch.
            boolean is_success = (HttpURLConnection.HTTP_OK <= resCode && resCode < HttpURLConnection.HTTP_MULT_CHOICE);
            if (is_success) {
                InputStreamReader isr = new InputStreamReader(con.getInputStream());
                BufferedReader br = new BufferedReader(isr, 8192);
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = br.readLine()) != null) {
                    Log.d("line", line);
                    sb.append(line);
                }

                JSONObject jsonObject = new JSONObject(sb.toString());
                String resultString = "";
                // result takes precedence over status when both exist. For example,
                // {"status":"ok"} gives result=ok, and {} gives result=0 and error=0.
                if (jsonObject.has("result")) {
                    resultString = jsonObject.getString("result");
                } else if (jsonObject.has("status")) {
                    resultString = jsonObject.getString("status");
                } else {
                    resultString = "0";
                }
                String errorString = jsonObject.has("error") ? jsonObject.getString("error") : "0";
                result.put("result", resultString);
                result.put("error", errorString);
                br.close();
                isr.close();
            } else {
                result.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException e) {
            result.put("connection_error_key", "connection_error");
        } catch (MalformedURLException e) {
            result.put("connection_error_key", "connection_error");
        } catch (IOException e) {
            result.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d("", e.getMessage());
            result.put("connection_error_key", "connection_error");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Unlike the other overload, it sends no image field and makes no warm-up connection. Only the
     * purchase endpoint gets its raw, unparsed reply stored under json_result_key. Any other 2xx
     * URI yields just the fixed test key entry, so those callers learn only success or
     * connection_error_key.
     */
    public static HashMap<String, String> postApi(String uri, LinkedHashMap<String,String> params) {
        Logger.d(TAG, "---- post api start ----");
        HttpURLConnection con = null;
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            URL url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(1000 * 30);
            // getOutputStream connects implicitly, which is why no explicit connect call appears
            // here.
            OutputStream os = con.getOutputStream();
            PrintStream ps = new PrintStream(os);

            String paramString = ParamCheckUtils.createJSONEncryptKey(params);

            ps.print("param="+paramString);
            ps.close();

            // API受信
            int resCode = con.getResponseCode();
            Logger.d(TAG, "api server resCode:" + resCode);
            boolean is_success = (HttpURLConnection.HTTP_OK <= resCode && resCode < HttpURLConnection.HTTP_MULT_CHOICE);
            if (is_success) {
                // JSON取得
                if (uri.equals(Util.getRootURL() + "/system/purchase/preg.php")) {
                    InputStreamReader isr = new InputStreamReader(con.getInputStream());
                    BufferedReader br = new BufferedReader(isr, 8192);
                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result.put("json_result_key", sb.toString());
                    String jsonResult = sb.toString();
                    Logger.d(TAG, "api result json:" + jsonResult);
                    br.close();
                    isr.close();
                } else {
                    result.put("test key", "test value");
                }

            } else {
                // エラー
                result.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException ste) {
            Logger.d(TAG, ste.getMessage(), ste);
            // タイムアウトと判断
            result.put("connection_error_key", "connection_error");
        } catch (MalformedURLException mue) {
            Log.e(TAG, mue.getMessage(), mue);
            // 通信エラー
            result.put("connection_error_key", "connection_error");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // 通信エラー
            result.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            result.put("connection_error_key", "connection_error");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * The result is a constant host string; none of the arguments affect it.
     */
    public static String getAccessUrl(String app_id, String ver, String dev, String title, int cnt, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("api.example");
        Logger.d(TAG, "getUrl:" + sb);
        return sb.toString();
    }

    /**
     * Uses the device's default time zone. For example, 0 ms with a UTC default gives
     * 1970.01.01.00.00.00.
     */
    public static String getDotSeparateTime(long time_millis) {
        //引数を変換
        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(time_millis);

        Date date = calender.getTime();
        //形式を加工
        String result = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(date);

        return result;
    }

    public static final String getTag() {
        StackTraceElement e = Thread.currentThread().getStackTrace()[3];
        String fullClassName = e.getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".")+1);
        return className+"."+e.getMethodName()+":"+e.getLineNumber();
    }

    /**
     * Returns the fixed value 2, independent of the map-based overload with the same name.
     */
    public static int getEnvironment() {

        return 2;
    }

    /**
     * Also used by the two-argument postApi to recognise the purchase endpoint by exact match.
     */
    public static final String getRootURL() {
        return "https://" + "api.example";
    }

    /**
     * Opens, connects and at once disconnects a POST connection with caches off. Every exception
     * is dropped, so it never fails its caller.
     */
    public static void initHttpURLConnection(String uri) {
        try {
            URL url = new URL(uri);
            HttpURLConnection initCon = (HttpURLConnection) url.openConnection();
            initCon.setRequestMethod("POST");
            initCon.setDoOutput(true);
            initCon.setConnectTimeout(1000 * 30);
            initCon.setUseCaches(false);
            initCon.setDefaultUseCaches(false);
            initCon.connect();
            initCon.disconnect();
        } catch (Exception e) {}
    }
}
