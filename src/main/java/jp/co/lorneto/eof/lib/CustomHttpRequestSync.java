package jp.co.lorneto.eof.lib;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorneto.crossborder.lib.AppUtil;

/**
 * One call to the game server's API, made on the calling thread: form data in, a JSON object with
 * "status" out, and the session cookies the server set.
 */
public class CustomHttpRequestSync {
    public enum ApiResultCode { RESULT_OK, RESULT_FALIED, RESULT_MAINTENANCE, RESULT_NETWORK_ERROR, RESULT_SYSTEM_ERROR }

    public enum Method { METHOD_POST, METHOD_GET }

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final int HTTP_OK = 200;
    private static final int HTTP_SERVICE_UNAVAILABLE = 503;

    private JSONObject responseJSON;
    private CookieStore cookieStore;

    public ApiResultCode execute(String url, HashMap<String, String> data, Method method) {
        return execute(url, data, method, null);
    }

    /** Sends data to url with the cookies of cookieStore (a new store when null) and maps the answer. */
    public ApiResultCode execute(String url, HashMap<String, String> data, Method method, CookieStore cookieStore) {
        this.cookieStore = (cookieStore == null) ? new BasicCookieStore() : cookieStore;
        responseJSON = null;

        // Fields without a value are left out.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getValue() != null) {
                    params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }
        }

        HttpRequestBase request;
        if (method == Method.METHOD_GET) {
            request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, StandardCharsets.UTF_8));
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            request = post;
        }

        int statusCode;
        String body;
        try (CloseableHttpClient client = createClient(url)) {
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            body = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppUtil.log("CustomHttpRequestSync", "network error: " + url + " " + e);
            return ApiResultCode.RESULT_NETWORK_ERROR;
        }

        String status = null;
        try {
            responseJSON = new JSONObject(body);
            status = responseJSON.optString("status", null);
        } catch (JSONException e) {
            AppUtil.log("CustomHttpRequestSync", "not JSON: " + url);
        }

        if (statusCode == HTTP_SERVICE_UNAVAILABLE || "maintenance".equals(status)) {
            return ApiResultCode.RESULT_MAINTENANCE;
        }
        if (statusCode == HTTP_OK && "ok".equals(status)) {
            return ApiResultCode.RESULT_OK;
        }
        if (statusCode == HTTP_OK && "failed".equals(status)) {
            return ApiResultCode.RESULT_FALIED;
        }
        return ApiResultCode.RESULT_SYSTEM_ERROR;
    }

    // The connection manager is the client's own: the default one builds the SSL socket factory,
    // which the platform's older org.apache.http classes break, so it is only made for https.
    private CloseableHttpClient createClient(String url) {
        RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (url.startsWith("https:")) {
            registry.register("https", SSLConnectionSocketFactory.getSocketFactory());
        }
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        return HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry.build()))
                .setDefaultCookieStore(cookieStore)
                .setDefaultRequestConfig(config)
                .build();
    }

    /** The answer's JSON body, whatever its status; null when it was not JSON. */
    public JSONObject getResponseJSON() {
        return responseJSON;
    }

    /** The cookies sent with the request and those the server set. */
    public CookieStore getCookie() {
        return cookieStore;
    }

    /**
     * The values of keys in a URL query, URL-decoded; a key that is missing or has no value maps to
     * "".
     */
    public static HashMap<String, String> parseRequestParams(String query, String... keys) {
        HashMap<String, String> params = new HashMap<String, String>();
        List<String> wanted = Arrays.asList(keys);
        for (String key : keys) {
            params.put(key, "");
        }
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            if (!wanted.contains(name) || value.isEmpty()) {
                continue;
            }
            try {
                params.put(name, URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                params.put(name, value);
            }
        }
        return params;
    }
}
