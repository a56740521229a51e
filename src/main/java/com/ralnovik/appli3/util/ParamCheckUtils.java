/*
 * Builds request parameters by serialising an ordered map to JSON and URL-encoding the result as
 * UTF-8.
 */
package com.ralnovik.appli3.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.simple.JSONValue;

/**
 * APIへ送るパラメータ(param)の作成
 */
public class ParamCheckUtils {

    private static final String TAG = ParamCheckUtils.class.getSimpleName();

    /**
     * パラメータをJSONにし、フォームの値としてURLエンコードする
     */
    public static String createJSONEncryptKey(LinkedHashMap<String, String> params) {
        try {
            // A LinkedHashMap keeps insertion order, so createKaikinParam's JSON lists its keys as
            // id, uid, pid, receipt.
            return URLEncoder.encode(JSONValue.toJSONString(params), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, e.getMessage(), e);
            // Java guarantees UTF-8 support, so this empty fallback is not reached in practice.
            return "";
        }
    }

    /**
     * 課金認証のパラメータ
     */
    public static String createKaikinParam(String id, String uid, String productId, String receipt) {
        // A null argument is kept as a key with a null value.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("id", id);
        params.put("uid", uid);
        params.put("pid", productId);
        params.put("receipt", receipt);
        return createJSONEncryptKey(params);
    }
}
