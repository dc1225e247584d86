package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.entity.CommonResponse;
import jp.co.lorneto.cropro.entity.ConfigInfo;
import jp.co.lorneto.cropro.entity.RequestParams;
import jp.co.lorneto.cropro.util.FingerPrint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core. Every call runs on one worker thread, in the order made, because the advertising ID
 * cannot be read on the main thread. Results for the caller and the error dialog go back to the
 * main thread.
 */
public class CroProCore {
    static final String PREF_NAME = "cropro";
    private static final String PREF_KEY_CONFIG_INFO = "config_info";

    /**
     * Signature scheme: the hex HMAC-SHA256 of the exact form body, keyed by the consumer secret,
     * goes in this request header. The consumer key travels in the body (consumer_key), so the
     * server picks the secret by it and recomputes the HMAC over the bytes it received.
     */
    private static final String SIGNATURE_HEADER = "X-Signature";
    private static final int TIMEOUT_MS = 15000;

    private static final CroProCore sInstance = new CroProCore();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static Context sContext;

    /** Logs the answer of calls that report to no one. */
    static final CroProManager.CroProCallback LOG_RESULT = new CroProManager.CroProCallback() {
        @Override
        public void onResult(int responseCode, String responseMessage) {
            Logger.v("result " + responseCode + " " + responseMessage);
        }
    };

    // The last share, sent again by reTryShares.
    private String mSharePid;
    private String mShareCpn;
    private boolean mShareVisibleDialog;
    private CroProManager.CroProCallback mShareCallback;

    private CroProCore() {
    }

    public static CroProCore getInstance() {
        return sInstance;
    }

    /**
     * The application context kept from the last call that passed one; null before any.
     */
    public static Context getContext() {
        return sContext;
    }

    private static Context keep(Context context) {
        sContext = context.getApplicationContext();
        return sContext;
    }

    public void sendEvent(Context context) {
        keep(context);
        EventManager.createInstance(context);
        EventManager.getInstance().sendEvent();
    }

    /**
     * Sends the device's config for pid unless the same config was already accepted: the accepted
     * one is kept in preferences and compared with ConfigInfo.equals.
     */
    public void sendConfig(Context context, final String pid) {
        final Context app = keep(context);
        execute(new Runnable() {
            @Override
            public void run() {
                final ConfigInfo info = ConfigInfo.Factory.createWithIds(app, pid);
                if (info == null) {
                    Logger.w("advertising id is not available");
                    return;
                }
                final SharedPreferences prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (info.equals(ConfigInfo.Factory.createWithJson(prefs.getString(PREF_KEY_CONFIG_INFO, null)))) {
                    Logger.v("config already sent");
                    return;
                }
                Config config = loadConfig(app);
                post(config, info.createFormData(config.getConsumerKey()), new CroProManager.CroProCallback() {
                    @Override
                    public void onResult(int responseCode, String responseMessage) {
                        LOG_RESULT.onResult(responseCode, responseMessage);
                        if (responseCode == CommonResponse.ERROR_CODE_SUCCESS) {
                            prefs.edit().putString(PREF_KEY_CONFIG_INFO, info.toJson()).apply();
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the context kept from an earlier call; before any, nothing can be sent.
     */
    public void sendPurchase(final double price, final String currency) {
        final Context app = sContext;
        if (app == null) {
            Logger.w("no context yet: purchase not sent");
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                Config config = loadConfig(app);
                post(config, RequestParams.getPurchaseInfoParams(config.getConsumerKey(),
                        FingerPrint.getFingerPrint(app), price, currency), LOG_RESULT);
            }
        });
    }

    /**
     * Opted out of ad personalisation (or no advertising ID) gives ERROR_CODE_ADVERTISION_ID and a
     * network failure ERROR_CODE_NETWORK, each with its dialog when visibleDialog; otherwise the
     * server's code and message. callback may be null.
     */
    public void sendShares(Context context, final String pid, final String cpn, final boolean visibleDialog,
                           final CroProManager.CroProCallback callback) {
        final Context app = keep(context);
        mSharePid = pid;
        mShareCpn = cpn;
        mShareVisibleDialog = visibleDialog;
        mShareCallback = callback;
        execute(new Runnable() {
            @Override
            public void run() {
                ConfigInfo info = ConfigInfo.Factory.createWithIds(app, pid);
                if (info == null || !info.isTracking()) {
                    reportShares(app, visibleDialog ? DialogActivity.TYPE_ADID_FAIL : DialogActivity.TYPE_NONE, callback,
                            CommonResponse.ERROR_CODE_ADVERTISION_ID, CommonResponse.ERROR_MESSAGE_ADVERTISION_ID);
                    return;
                }
                Config config = loadConfig(app);
                post(config, RequestParams.getSharesInfoParams(config.getConsumerKey(), info.getAdid(), pid, cpn),
                        new CroProManager.CroProCallback() {
                    @Override
                    public void onResult(int responseCode, String responseMessage) {
                        boolean dialog = visibleDialog && responseCode == CommonResponse.ERROR_CODE_NETWORK;
                        reportShares(app, dialog ? DialogActivity.TYPE_NETWORK_FAIL : DialogActivity.TYPE_NONE, callback,
                                responseCode, responseMessage);
                    }
                });
            }
        });
    }

    /**
     * Sends the last share again, with the same pid, cpn, dialog setting and callback.
     */
    public void reTryShares() {
        if (sContext != null && mSharePid != null) {
            sendShares(sContext, mSharePid, mShareCpn, mShareVisibleDialog, mShareCallback);
        }
    }

    private static void reportShares(final Context app, final int dialogType, final CroProManager.CroProCallback callback,
                                     final int responseCode, final String responseMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialogType != DialogActivity.TYPE_NONE) {
                    Intent intent = new Intent(app, DialogActivity.class);
                    intent.putExtra(DialogActivity.class.getSimpleName(), dialogType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                }
                if (callback != null) {
                    callback.onResult(responseCode, responseMessage);
                }
            }
        });
    }

    static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    static Config loadConfig(Context context) {
        return Config.DEBUG ? Config.testConfig(context) : Config.load(context);
    }

    /**
     * POSTs a form body to the API, signed (see SIGNATURE_HEADER), and hands the answer's
     * error_code and message to result on this thread. No connection or no answer gives
     * ERROR_CODE_NETWORK; an answer that is not JSON gives ERROR_CODE_INTERNAL_SERVER_ERROR.
     */
    static void post(Config config, String body, CroProManager.CroProCallback result) {
        int code;
        String message;
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(config.getApiUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty(SIGNATURE_HEADER, sign(config.getConsumerSecret(), data));
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : read(in);
            connection.disconnect();
            try {
                JSONObject json = new JSONObject(answer);
                boolean succeed = CommonResponse.TRUE.equals(json.optString(CommonResponse.SUCCEED));
                code = json.optInt(CommonResponse.ERROR_CODE,
                        succeed ? CommonResponse.ERROR_CODE_SUCCESS : CommonResponse.ERROR_CODE_INTERNAL_SERVER_ERROR);
                message = json.optString(CommonResponse.MESSAGE);
            } catch (JSONException e) {
                code = CommonResponse.ERROR_CODE_INTERNAL_SERVER_ERROR;
                message = answer;
            }
        } catch (IOException e) {
            Logger.w("network error: " + e);
            code = CommonResponse.ERROR_CODE_NETWORK;
            message = CommonResponse.ERROR_MESSAGE_NETWORK;
        }
        result.onResult(code, message);
    }

    private static String sign(String secret, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(data)));
        } catch (GeneralSecurityException e) {
            // Every Java and Android runtime has HmacSHA256.
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
