/*
 * Builds URL-encoded form strings for four kinds of request: event, config info, purchase and
 * shares. Each method joins key=value pairs with & in a fixed order and encodes keys and values as
 * UTF-8. Each one adds a cnonce from Tools.calcCnonce and sends the app ID as consumer_key. A
 * method returns null only if encoding throws UnsupportedEncodingException, which cannot happen
 * for UTF-8, a charset every Java platform must support.
 */
package jp.co.lorneto.cropro.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.lorneto.cropro.util.Tools;

/**
 * リクエストパラメータのヘルパクラス
 */
public class RequestParams {
    /**
     * リクエストパラメータを作成
     */
    public static String getEventParams(String appId, String adid, Boolean tracking, String uuid, long createdAt) {
        String result = null;
        StringBuilder params = new StringBuilder();
        try {
            // String arguments must be non-null, because URLEncoder.encode throws
            // NullPointerException on null and the catch below does not handle it. Values are
            // form-encoded, so an adid of "a b&c" becomes a+b%26c.
            params.append(URLEncoder.encode("adid", "UTF-8")).append("=").append(URLEncoder.encode(adid, "UTF-8"));
            // tracking is unboxed, so a null Boolean throws; true gives tracking=1 and false gives
            // tracking=0.
            params.append("&").append(URLEncoder.encode("tracking", "UTF-8")).append("=").append(tracking ? 1 : 0);
            params.append("&").append(URLEncoder.encode("uuid", "UTF-8")).append("=").append(URLEncoder.encode(uuid, "UTF-8"));
            // createdAt is appended as a plain decimal number with no encoding, so 42 gives
            // created_at=42.
            params.append("&").append(URLEncoder.encode("created_at", "UTF-8")).append("=").append(createdAt);
            params.append("&").append(URLEncoder.encode("platform", "UTF-8")).append("=").append(URLEncoder.encode("android", "UTF-8"));
            params.append("&").append(URLEncoder.encode("cnonce", "UTF-8")).append("=").append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
            params.append("&").append(URLEncoder.encode("consumer_key", "UTF-8")).append("=").append(URLEncoder.encode(appId, "UTF-8"));

            result = params.toString();
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }

    /**
     * リクエストパラメータを作成
     */
    public static String getConfigInfoParams(String appId, String adid, String fingerPrint,
                                             String country, String pid, Boolean tracking) {
        String result = null;
        StringBuilder params = new StringBuilder();
        try {
            params.append(URLEncoder.encode("fingerprint", "UTF-8")).append("=").append(URLEncoder.encode(fingerPrint, "UTF-8"));
            params.append("&").append(URLEncoder.encode("adid", "UTF-8")).append("=").append(URLEncoder.encode(adid, "UTF-8"));
            params.append("&").append(URLEncoder.encode("platform", "UTF-8")).append("=").append(URLEncoder.encode("android", "UTF-8"));
            params.append("&").append(URLEncoder.encode("country", "UTF-8")).append("=").append(URLEncoder.encode(country, "UTF-8"));
            // The SDK version is fixed here and sent with every config request.
            params.append("&").append(URLEncoder.encode("sdk_version", "UTF-8")).append("=").append(URLEncoder.encode("3.0.0", "UTF-8"));
            params.append("&").append(URLEncoder.encode("cnonce", "UTF-8")).append("=").append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
            params.append("&").append(URLEncoder.encode("pid", "UTF-8")).append("=").append(URLEncoder.encode(pid, "UTF-8"));
            params.append("&").append(URLEncoder.encode("consumer_key", "UTF-8")).append("=").append(URLEncoder.encode(appId, "UTF-8"));
            // tracking goes last here, after consumer_key, while getEventParams puts it second.
            params.append("&").append(URLEncoder.encode("tracking", "UTF-8")).append("=").append(tracking ? 1 : 0);

            result = params.toString();
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }

    /**
     * リクエストパラメータを作成
     */
    public static String getPurchaseInfoParams(final String appId, final String fingerPrint, final Double purchase, final String currencyCode) {
        String result = null;
        StringBuilder params = new StringBuilder();
        try {
            params.append(URLEncoder.encode("fingerprint", "UTF-8")).append("=").append(URLEncoder.encode(fingerPrint, "UTF-8"));
            params.append("&").append(URLEncoder.encode("consumer_key", "UTF-8")).append("=").append(URLEncoder.encode(appId, "UTF-8"));
            // String.valueOf renders the Double in Java's double format, so 100 gives
            // purchase=100.0 and 1.5 gives purchase=1.5; a null purchase gives the text null.
            params.append("&").append(URLEncoder.encode("purchase", "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(purchase), "UTF-8"));
            // currencyCode is not checked, so whatever string the caller passes is encoded and
            // sent.
            params.append("&").append(URLEncoder.encode("currency", "UTF-8")).append("=").append(URLEncoder.encode(currencyCode, "UTF-8"));
            params.append("&").append(URLEncoder.encode("cnonce", "UTF-8")).append("=").append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));

            result = params.toString();
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }

    /**
     * リクエストパラメータを作成
     */
    public static String getSharesInfoParams(String appId, String adId, String pid, String cpn) {

        String result = null;
        StringBuilder params = new StringBuilder();
        try {
            // The advertising ID goes under the short key ad here, not adid as in the event and
            // config builders.
            params.append(URLEncoder.encode("ad", "UTF-8")).append("=").append(URLEncoder.encode(adId, "UTF-8"));
            params.append("&").append(URLEncoder.encode("pid", "UTF-8")).append("=").append(URLEncoder.encode(pid, "UTF-8"));
            params.append("&").append(URLEncoder.encode("cpn", "UTF-8")).append("=").append(URLEncoder.encode(cpn, "UTF-8"));
            params.append("&").append(URLEncoder.encode("cnonce", "UTF-8")).append("=").append(URLEncoder.encode(Tools.calcCnonce(), "UTF-8"));
            params.append("&").append(URLEncoder.encode("consumer_key", "UTF-8")).append("=").append(URLEncoder.encode(appId, "UTF-8"));

            // Shares requests carry no platform field, unlike the event and config requests.
            result = params.toString();
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }
}
