/*
 * Thin wrapper over one HttpURLConnection. init opens it with a method, a URL and a shared connect
 * and read timeout. addProperty and getOutputStream then set headers and the body, and request
 * connects and hands the response stream to a listener. Calls must follow that order, since
 * addProperty and request return silently before init. makeBoundary builds a multipart boundary
 * from a time-based MD5.
 */
package org.android.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpConnectionWarpper {

    public static interface IResponseListener {
        /**
         * in may be null when the request failed; statusCode is then -1 and length 0.
         */
        public void onResponse(InputStream in, int statusCode, int length);
    }

    private final int mTimeoutMillis;
    private HttpURLConnection mConnection = null;

    public HttpConnectionWarpper(final int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    /**
     * Each call replaces the held connection. Both directions are enabled so that a body can be
     * written before request.
     */
    public void init(final String method, final String urlString) throws MalformedURLException, IOException {
        mConnection = (HttpURLConnection) new URL(urlString).openConnection();
        mConnection.setConnectTimeout(mTimeoutMillis);
        mConnection.setReadTimeout(mTimeoutMillis);
        mConnection.setRequestMethod(method);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
    }

    public void addProperty(String key, String val) {
        if(mConnection==null){
            return;
        }
        mConnection.addRequestProperty(key, val);
    }

    public void request(IResponseListener listener){
        if(mConnection==null){
            return;
        }
        if(listener==null){
            return;
        }
        // These are the values the listener receives if connect or getResponseCode throws.
        int status = -1;
        int len = 0;
        InputStream in = null;
        try{
            mConnection.connect();
            status = mConnection.getResponseCode();
            // Returns -1 when the server sends no Content-Length.
            len = mConnection.getContentLength();
            // A 2xx status gives the body stream; anything else gives the error stream, which may
            // be null.
            if (HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                in = mConnection.getInputStream();
            } else {
                in = mConnection.getErrorStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            in = null;
        }finally{
            // Runs in finally, so the listener is called once even after an IOException. It must
            // consume the stream before returning, because the stream is closed right after.
            listener.onResponse(in, status, len);
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs init first, since mConnection is null until then.
     */
    public OutputStream getOutputStream() throws IOException{
        return mConnection.getOutputStream();
    }

    /**
     * Hashes the current millisecond count into 32 hex digits after the MIME_boundary_ prefix. If
     * MD5 is unavailable, the raw millisecond number is used instead. Two calls within the same
     * millisecond give the same boundary.
     */
    public static String makeBoundary(){
        String boundary = Long.toString(System.currentTimeMillis());
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(boundary.getBytes());

            StringBuffer sb = new StringBuffer();

            for (byte b : digest) {
                int digestValue = b & 0xff;
                String hex = Integer.toString(digestValue, 16);
                if (hex.length() == 1) {
                    sb.append("0");
                }

                sb.append(hex);
            }

            boundary = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "MIME_boundary_" + boundary;
    }
}
