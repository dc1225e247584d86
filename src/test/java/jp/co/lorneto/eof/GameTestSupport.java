package jp.co.lorneto.eof;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import jp.co.lorneto.eof.lib.DownloadManager;
import jp.co.lorneto.eof.sound.SoundEffectManager;
import stubs.server.GameServer;

/**
 * Runs the app against the stand-in game server under Robolectric, and plays the WebView's part:
 * the pages the app asks the game view for are fetched from the server (cookies and redirects as a
 * browser does) and handed to the game view's WebViewClient. Tests use @Config(shadows = ShadowPostWebView.class).
 */
public class GameTestSupport {
    public final GameServer server = new GameServer();
    private final CookieManager cookies = new CookieManager();
    private int served;

    public GameTestSupport() throws IOException {
        server.start();
        AppConsts.setHost(server.getUrl());
    }

    public void stop() {
        server.stop();
    }

    /** Starts the app as Android does: MainActivity from the launcher, then the GameActivity it starts. */
    public GameActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent game = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity(GameActivity.class, game).setup().get();
    }

    /** Runs the main looper, with time for the app's threads, until the condition holds (20 s at most). */
    public static void until(BooleanSupplier condition) {
        waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    public static WebView gameView(GameActivity activity) {
        return activity.findViewById(R.id.game_wv);
    }

    public static ShadowPostWebView shadow(WebView view) {
        return Shadow.extract(view);
    }

    /** Calls what the page script reaches as window.android.name(args); gives its result. */
    public static Object js(GameActivity activity, String name, Object... args) throws Exception {
        Object adapter = shadow(gameView(activity)).getJavascriptInterface("android");
        for (Method m : adapter.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(adapter, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The SoundPool reports every effect loaded, as a device does after a while. */
    public static void loadEffects() {
        SoundPool pool = ReflectionHelpers.getField(SoundEffectManager.getInstance(), "soundPool");
        for (File f : new File(RuntimeEnvironment.getApplication().getFilesDir(), DownloadManager.SE_DIR).listFiles()) {
            shadowOf(pool).notifyPathLoaded(f.getPath(), true);
        }
        until(() -> SoundEffectManager.getInstance().getLoadComplete() == 2);
    }

    /** Waits until the game view asks for a page beyond those served, then serves it; gives the page's final URL. */
    public String serveNext(GameActivity activity) {
        ShadowPostWebView view = shadow(gameView(activity));
        String[] request = waitFor(() -> view.requests.size() > served ? view.requests.get(served) : null);
        served++;
        return open(activity, request[0], request[1]);
    }

    /** The player follows a link to url on the current page. */
    public String click(GameActivity activity, String url) {
        WebView view = gameView(activity);
        if (shadow(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            return null;
        }
        return open(activity, url, null);
    }

    /** Fetches the page as the WebView would and runs the client's page callbacks for where it ends. */
    public String open(GameActivity activity, String url, String postData) {
        WebView view = gameView(activity);
        WebViewClient client = shadow(view).getWebViewClient();
        try {
            while (true) {
                client.onPageStarted(view, url, null);
                String location = fetch(url, postData);
                if (location == null) {
                    break;
                }
                url = new URL(new URL(url), location).toString();
                postData = null;
            }
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
            return url;
        }
        ReflectionHelpers.setField(org.robolectric.shadows.ShadowWebView.class, shadow(view), "originalUrl", url);
        client.onPageFinished(view, url);
        return url;
    }

    private String fetch(String url, String postData) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        java.net.URI uri = java.net.URI.create(url);
        for (String cookie : cookies.getCookieStore().get(uri).stream().map(Object::toString).toList()) {
            c.addRequestProperty("Cookie", cookie);
        }
        if (postData != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        cookies.put(uri, c.getHeaderFields());
        c.getInputStream().close();
        return (status / 100 == 3) ? c.getHeaderField("Location") : null;
    }
}
