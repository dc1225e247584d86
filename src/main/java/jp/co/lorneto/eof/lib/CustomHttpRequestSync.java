package jp.co.lorneto.eof.lib;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

import java.util.HashMap;

public class CustomHttpRequestSync {
    public enum ApiResultCode { RESULT_OK, RESULT_FALIED, RESULT_MAINTENANCE, RESULT_NETWORK_ERROR, RESULT_SYSTEM_ERROR }

    public enum Method { METHOD_POST, METHOD_GET }

    public ApiResultCode execute(String url, HashMap<String, String> data, Method method) { throw new UnsupportedOperationException("TODO"); }

    public ApiResultCode execute(String url, HashMap<String, String> data, Method method, CookieStore cookieStore) { throw new UnsupportedOperationException("TODO"); }

    public JSONObject getResponseJSON() { throw new UnsupportedOperationException("TODO"); }

    public CookieStore getCookie() { throw new UnsupportedOperationException("TODO"); }

    public static HashMap<String, String> parseRequestParams(String query, String... keys) { throw new UnsupportedOperationException("TODO"); }
}
