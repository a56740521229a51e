/*
 * Stand-in for the game server behind https://api.example, which can't be had here. It serves
 * POST /system/purchase/preg.php with TLS on 127.0.0.1:443, and answers {"result":"0"} when the
 * param's receipt carries the billing service stand-in's signature of its singnedData, else
 * {"result":"1"}. Settings, not code, point
 * api.example here: the hosts file stubs/hosts (-Djdk.net.hosts.file) and the key
 * stubs/api.example.p12, which is also the clients' trust store (-Djavax.net.ssl.trustStore).
 */
package example.api;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GameServer {

    private static final String PATH = "/system/purchase/preg.php";

    private final HttpsServer mHttps;

    private GameServer(HttpsServer https) {
        mHttps = https;
    }

    public static GameServer start() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext(PATH, GameServer::handle);
        https.start();
        return new GameServer(https);
    }

    public void stop() {
        mHttps.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = ("{\"result\":\"" + (verified(body) ? "0" : "1") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The receipt is {"signature", "singnedData"} as JSON text inside the param's JSON. */
    private static boolean verified(String body) {
        for (String field : body.split("&")) {
            if (!field.startsWith("param=")) {
                continue;
            }
            Object param = JSONValue.parse(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
            Object receipt = param instanceof JSONObject ? JSONValue.parse(String.valueOf(((JSONObject) param).get("receipt"))) : null;
            if (!(receipt instanceof JSONObject)) {
                return false;
            }
            Object data = ((JSONObject) receipt).get("singnedData");
            return data != null && MarketBillingServiceStandIn.sign(data.toString()).equals(((JSONObject) receipt).get("signature"));
        }
        return false;
    }
}
