package jp.co.lorneto.eof;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.brinedex.brinedex_did.BrinedexSignup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.crossborder.lib.HistoryStack;
import jp.co.lorneto.crossborder.lib.Storage;
import jp.co.lorneto.crossborder.lib.shadowWorker;
import jp.co.lorneto.eof.lib.Analytics;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.ApiResultCode;
import jp.co.lorneto.eof.lib.CustomHttpRequestSync.Method;
import jp.co.lorneto.eof.lib.DownloadManager;
import jp.co.lorneto.eof.lib.SplashCallBack;
import jp.co.lorneto.eof.purchase.BillingResult;
import jp.co.lorneto.eof.purchase.GooglePlayBillingLibrary;
import jp.co.lorneto.eof.sound.BGMManager;
import jp.co.lorneto.eof.sound.MediaPlayerManager;
import jp.co.lorneto.eof.sound.SoundEffectManager;

import net.metaps.sdk.JSController;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the game. It implements SplashCallBack so that the SplashManagerActual built
 * in initiUi reports show, touch, finish and remove events back to the methods near the end of the
 * class. Instance fields are read and written from the main thread and from short-lived worker
 * threads, with UI changes routed through mHandler or runOnUiThread.
 */
public class GameActivity extends BaseActivity implements SplashCallBack {
    /**
     * Static, so it survives across instances within one process. onCreate resets it to false
     * before starting the initializers, and allJobsAreDone sets it true on its first call.
     * pageLoadedHandler reads it to decide whether to mark the splash ready and finish it when the
     * game start is detected.
     */
    static boolean is_initialization_complete = false;
    private ViewGroup baseTouchLayout;
    private LinearLayout bannerLayout, gameLoadingLayout, gameLayout;
    private FrameLayout gameMainLayout;
    private WebView gameView, menuMain, menuSub;
    private View menuSpace;
    private Animation startMsgAnimation;
    private ImageView startMsg, changeMsg;
    private AnimationDrawable loadingAnimation;
    private ProgressBar progressSpinner;
    private LinearLayout GameViewLoadingBack, seLoadingBack;
    private ImageView GameViewLoadingGrph;
    private AnimationDrawable seLoadingAnimation;
    private TextView GameViewLoadingText;
    private SplashManagerActual splashManagerActual;
    /**
     * Current loading-view watchdog. showLoadingView replaces it only when it is null or has died,
     * and hideLoadingView halts it and clears the reference.
     */
    public LoadingGameViewProgressThread loadingGameViewProgressThread;
    /**
     * Intent extra key that the network error dialog's retry button sets to true. onResume then
     * skips the title sound effect when it rebuilds the splash for the restarted activity.
     */
    private String INTENT_RESTART = "intentRestart";
    /**
     * True until the end of the first onResume, so the very first resume never takes the reload
     * branch, even if the game had already started.
     */
    private boolean mOnLaunch = true;
    /**
     * Set in AuthenticationProgressThread from the confirmInvalidSignature result. It chooses the
     * post body sent to the terms page and whether the registered page's query is parsed for an
     * invite_code.
     */
    private boolean enableInviteCode;
    /**
     * Holds the last id passed to jsCopyInvite so the runnable posted there can read it on the
     * main thread.
     */
    private String invite_id;
    /**
     * user_hash and signature come from AuthenticationProgressThread and are passed on to
     * registration and migration. versionName is filled by appInitializer and sent with the login
     * and terms requests.
     */
    private String user_hash, signature, versionName;
    /**
     * Last scheme passed to jsOpenScheme, read by the runnable it posts.
     */
    private String url_scheme;

    /**
     * Each dialog field also works as a show-once guard, because the handlers return early while
     * it is non-null. onResume dismisses and nulls all six, so a dialog left over from before a
     * pause is discarded and the next error can show a fresh one.
     */
    private AlertDialog wiFiAddressNotConnectionErrorDialog, unsupportedVersionErrorDialog, migrationErrorDialog, networkErrorBuilderDialog, registedUserErrorDialog, maintenanceDialog;

    /**
     * Created with the activity on the main thread, so runnables posted to it from worker threads
     * and bridge threads run on the main looper.
     */
    private final Handler mHandler = new Handler();
    // 起動時の読み込み完了メッセージを集約するためのフラグ
    public boolean starting_handler__flag = false;
    /**
     * Bit mask of start-up page events: 1 when a visible game page has finished, 2 when the main
     * menu page has finished, 4 when the sub menu page has finished. pageLoadedHandler ORs bits in
     * and dropPageManageFlag clears them.
     */
    public int starting_handler_msg_manage = 0;
    // handler_msg_flag
    private static final int handler_msg_on_finished_menu_main = 2;
    private static final int handler_msg_on_finished_menu_sub = 4;
    private static final int handler_msg_dismiss_dialog = 1;
    /**
     * Equals 1 | 2 | 4. For example, the sub menu finishes (mask 4), then the main menu finishes
     * (6), then a visible game page finishes (7), and the game start branch runs. The order of the
     * three events does not matter.
     */
    private static final int handler_msg_flag_completed = 7;
    /**
     * Code for pageErrorHandler. It shares the value 1 with handler_msg_dismiss_dialog but goes to
     * a different Handler, so the two never mix.
     */
    private static final int error_handler_msg__session_expired = 1;
    // handler state
    private static final int stateGameMenu__Reload = 0, stateGameMenu__Main = 1;
    public int stateGameMenu = stateGameMenu__Reload;
    // loading view handler
    private static final int handler_msg_loadingView_timeout = 1;
    private static final int handler_msg_loadingView_too_long = 2;

    /**
     * Status bar height in dp. initGameView multiplies it by density and rounds up, so 25 at
     * density 1.5 gives 38 px.
     */
    private static final int STATUS_BAR_DEFAULT_HEIGHT = 25;
    /**
     * Reference width of the menu pages in CSS pixels. The game view is laid out at this width,
     * scaled to fit the screen.
     */
    private static final int MENU_CSS_PIXEL_WIDTH = 320;
    /**
     * Reference heights of the main and sub menu pages. Their sum, 478, is fitted against the
     * usable screen height in initGameView.
     */
    private static final int MENUMAIN_CSS_PIXEL_HEIGHT = 62;
    private static final int MENUSUB_CSS_PIXEL_HEIGHT = 416;
    /**
     * Lock key pushed into keyLockList while the sound effect loading overlay is showing, so
     * hardware keys are swallowed until it hides.
     */
    private static final String SE_LOADING_KEY_LOCK_STRING = "seLoading";
    private static final boolean CONTROL_AUTO_SPLASH_CLOSE = true;

    /**
     * Name under which each LocalJSAdapter is exposed to page scripts, as window.android.
     */
    private final String JavascriptInterfaceNamespace = "android";

    /**
     * Static cookie store passed to mBillingLibrary for fetch and buy. The cookie refresh thread
     * in onGameViewFinished replaces it and appInitializer resets it to null, so it can be null at
     * either call.
     */
    public static CookieStore cookieStore;

    /**
     * Created by appInitializer's background step. Login uses it to record the id returned by the
     * server, and jsGetKizunaUid reads from it.
     */
    private RelationApp relationApp;

    // その他フラグなど
    public boolean isNewRegistration = false;
    /**
     * Shorthands for the layout size constants used when views are built in code.
     */
    protected final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    // その他変数
    private HistoryStack historyStack = new HistoryStack(10);

    // アプリ側から発行したURL読み込みかどうか
    private boolean ownUrl = false;

    /**
     * Records each finished game URL. appInitializer creates it, and onPageFinished creates one
     * itself if a page finishes first.
     */
    private SkipTutorial skipTutorial = null;

    /**
     * Created in gcmInitializer's background step, so it is null until that task runs. onCreate
     * and onResume check for null before fetching.
     */
    private GooglePlayBillingLibrary mBillingLibrary;
    /**
     * Created first in onCreate because EvaluationDataManager and the notification launch event
     * both use it.
     */
    private Analytics analytics = null;
    /**
     * Records page visits and resume, lifetime and end data. Its sendEvaluationData runs on its
     * own thread from onCreate.
     */
    private EvaluationDataManager mEvaluate = null;
    /**
     * Pixel width of the game view, computed in initGameView. initGameViewFundamentalSetting reads
     * it, so it must be set before any WebView goes through that method; until then it is 0.
     */
    private int gameViewWidth = 0;
    /**
     * Tracks whether the options menu is open, so the tap sound plays once on opening rather than
     * on every menu key release while it is open.
     */
    private boolean isMenuOpen = false;

    // se
    private int splashSeStreamId = 0;
    /**
     * Set when onCreate redirects because the download is incomplete, so onDestroy returns before
     * recording end data for an activity that never ran its game flow.
     */
    private boolean isSkipOnDestory = false;

    /**
     * Forwards pause and resume to Adjust through activity lifecycle callbacks. onCreate registers
     * it only on API 29 and later, where Activity.registerActivityLifecycleCallbacks exists. Below
     * API 29, onPause and onResume call Adjust directly, so each device uses exactly one path.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }


        @Override
        public void onActivityCreated(Activity arg0, Bundle arg1) {

        }
        @Override
        public void onActivityDestroyed(Activity arg0) {

        }
        @Override
        public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {

        }
        @Override
        public void onActivityStarted(Activity arg0) {

        }
        @Override
        public void onActivityStopped(Activity arg0) {

        }

    }

    /**
     * The order matters here. Analytics and Adjust are set up first, and then the download check
     * may redirect and return early. Only when the check passes are the views, initializers, crash
     * user id and BGM callback set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtil.log("onCreate");
        super.onCreate(savedInstanceState);
        analytics = new Analytics("{GA_TRACKING_ID}", this);

        //** adjust
        String appToken = "{ADJUST_APP_TOKEN}";
        // Configured for the production environment with the token above. Adjust.onCreate runs
        // before any event in this class is tracked.
        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.onCreate(config);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }

        // 評価機能のスレッド起動
        mEvaluate = new EvaluationDataManager(this, "evaluation", analytics);
        // Sends stored evaluation data off the main thread so that network work does not block
        // onCreate.
        Thread r = new Thread(new Runnable() {
            public void run() {
                mEvaluate.sendEvaluationData();
            }
        });
        r.start();

        // 通知から起動された場合は分析用に送信する
        Bundle analyExtras = this.getIntent().getExtras();
        // Extras are null when the launching intent carries none. The event is sent only for a
        // notification launch that has the flag set.
        if (analyExtras != null ){
            if (analyExtras.getBoolean(GCMIntentService.LAUNCH_FROM_GCM,false)) {
                log( "sendLaunchFromEvent before_start");
                analytics.sendLaunchFromEvent(analyExtras.getString(GCMIntentService.GCM_MESSAGE));
            }
        }

        // Unless the download manager reports completion, hand off to MainActivity and finish. The
        // return skips initiUi, so in that case the views, splash and initializers are never
        // created.
        if (DownloadManager.DOWNLOAD_COMPLETE != DownloadManager.getInstance().getDownloadComplete()){
            isSkipOnDestory = true;

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            // Zero animations make the hand-off to MainActivity invisible.
            overridePendingTransition(0, 0);
            return;
        }

        // Reset because the static flag may still be true from an earlier instance in the same
        // process.
        is_initialization_complete =false;
        // Runs synchronously here, because onCreate is already on the UI thread, so the views and
        // splashManagerActual exist before the initializers start.
        initiUi();

        // The three initializers run through shadowWorker. Their uiAllGoodToProceedToTheNext hooks
        // all call allJobsAreDone, which acts only on the first call.
        gcmInitializer gcmInitializer = new gcmInitializer();
        shadowWorker.startATask( gcmInitializer );

        adsInitializer adsInitializer = new adsInitializer();
        shadowWorker.startATask( adsInitializer );

        appInitializer appInitializer = new appInitializer();
        shadowWorker.startATask( appInitializer );

        mEvaluate.setLifeTime();
        // Tags crash reports with the stored user id, and only for users who have registered.
        if(session.registeredUser()){
            String userId = session.getUserId();
            FirebaseCrashlytics.getInstance().setUserId(userId); 
        }
        // With this callback, BGM continues as soon as sound is enabled again.
        BGMManager.getInstance().setCallback(new MediaPlayerCallback());

        // mBillingLibrary is set by gcmInitializer's background step, so this fetch runs only if
        // that step has already finished. onResume repeats the fetch.
        if (null != mBillingLibrary ){
            mBillingLibrary.fetch(GameActivity.cookieStore);
        }
    }

    /**
     * Callbacks from SoundEffectManager, which may arrive off the main thread, so each one posts
     * its UI change. Show requests go through the two-argument setSeLoadingVisibility, which
     * rechecks the current load state; a callback that runs after the state has moved on therefore
     * leaves the overlay alone.
     */
    private SoundEffectManager.SoundEffectLoadCallBack mSeCallBack = new SoundEffectManager.SoundEffectLoadCallBack() {
        @Override
        public void onLoadStart() {
            AppUtil.log("onLoadStart");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the overlay only if the load state is still LOADING when this runnable
                    // runs.
                    setSeLoadingVisibility(true, SoundEffectManager.LOADING);
                }
            });
        }

        @Override
        public void onLoadStarted() {
            AppUtil.log("onLoadStarted");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeLoadingVisibility(true, SoundEffectManager.LOADING);
                }
            });

        }

        @Override
        public void onLoadComplete() {
            AppUtil.log("onLoadComplete");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide calls skip the state check and always release the key lock.
                    setSeLoadingVisibility(false);
                }
            });
        }

        @Override
        public void onLoadError() {
            AppUtil.log("onLoadError");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeLoadingVisibility(false);
                }
            });
        }

        @Override
        public void onDisabled() {
            AppUtil.log("onDisabled");
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Disabling sound unloads the effects, so the overlay is shown only while the
                    // state is UNLOADING.
                    setSeLoadingVisibility(true, SoundEffectManager.UNLOADING);
                }
            });
        }

        @Override
        public void onUnLoadStart() {
            AppUtil.log("onUnloadStart");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeLoadingVisibility(true, SoundEffectManager.UNLOADING);
                }
            });
        }

        @Override
        public void onUnloadAlreadyStarted() {
            AppUtil.log("onUnloadAlreadyStarted");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeLoadingVisibility(true, SoundEffectManager.UNLOADING);
                }
            });
        }

        @Override
        public void onUnloadComplete() {
            AppUtil.log("onUnloadCompelete");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSeLoadingVisibility(false);
                }
            });
        }

    };

    /**
     * Posts the change so it runs on the main thread. Showing adds the key lock, reveals the
     * overlay and restarts its animation; hiding removes the lock, hides the overlay and stops the
     * animation. Because lockOnKey skips duplicates, several shows followed by one hide leave no
     * lock behind.
     */
    private void setSeLoadingVisibility(boolean is_visibility){
        GameActivity.this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (true == is_visibility){
                    GameActivity.this.lockOnKey(SE_LOADING_KEY_LOCK_STRING);
                    if (null != GameActivity.this.seLoadingBack) {
                        GameActivity.this.seLoadingBack.setVisibility(View.VISIBLE);
                    }
                    if (null != GameActivity.this.seLoadingAnimation) {
                        // Calling stop and then start restarts the frame animation from its first
                        // frame, because start alone has no effect on a running AnimationDrawable.
                        GameActivity.this.seLoadingAnimation.stop();
                        GameActivity.this.seLoadingAnimation.start();
                    }
                }else{
                    GameActivity.this.unlockOnKey(SE_LOADING_KEY_LOCK_STRING);
                    if (null != GameActivity.this.seLoadingBack) {
                        GameActivity.this.seLoadingBack.setVisibility(View.INVISIBLE);
                    }
                    if (null != GameActivity.this.seLoadingAnimation) {
                        GameActivity.this.seLoadingAnimation.stop();
                    }
                }

            }
        });
    }


    // SEの読み込み状態が指定の状態の時だけ表示を切り替える
    private void setSeLoadingVisibility(boolean is_visibility, int wanna_type){
        // Example: onLoadStart is queued while loading, but if loading has completed before this
        // runs, current_type is LOADED rather than LOADING, so nothing is shown.
        int current_type = SoundEffectManager.getInstance().getLoadComplete();
        if(current_type == wanna_type)
            setSeLoadingVisibility(is_visibility);
    }

    /**
     * Only onEnabled acts: when sound becomes enabled, BGM continues from where it stopped. The
     * other callbacks do nothing.
     */
    public class MediaPlayerCallback implements MediaPlayerManager.Callback{
        @Override
        public void onEnabled(boolean isEnabled) {
            if (true == isEnabled) {
                BGMManager.getInstance().continueMp();
            }
        }

        @Override
        public void onContinue(String name) {

        }

        @Override
        public void onPause(String name) {

        }

        @Override
        public void onPlay(String name) {

        }

        @Override
        public void onStop(String name) {

        }
    }

    /**
     * Builds the view tree inside runOnUiThread, which runs at once when called from onCreate. The
     * steps depend on their order: the content view must be set before any findViewById,
     * initGameView needs the game layouts, and SplashManagerActual's constructor reads the
     * layouts, startMsg, the spinner and the animation, so it is created last.
     */
    private void initiUi(){
        GameActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // Paths of pages treated as not visible to the user. Starting one of them clears
                // the dismiss bit, and finishing one does not set it. requestPath must already be
                // filled when this runs.
                GameActivity.this.invisibleURLpaths = new String[]{
                        GameActivity.this.requestPath.get("viewRegisted"),
                        GameActivity.this.requestPath.get("viewSetCookie"),
                        GameActivity.this.requestPath.get("viewSessionExpired"),
                        GameActivity.this.requestPath.get("viewMigrationIssued")
                };
                GameActivity.this.setContentView(R.layout.activity_main);

                // 画面に対するゲーム領域
                gameLayout = findViewById(R.id.game);

                gameMainLayout = findViewById(R.id.gameMain);
                // Adds the game WebView to gameMainLayout and the menus and spacer to their
                // layouts, so gameLayout and gameMainLayout must be found first.
                initGameView();

                gameLoadingLayout = findViewById(R.id.GameLoadingView1);
                baseTouchLayout = findViewById(R.id.GameLoadingView2);

                startMsg = new ImageView(GameActivity.this);
                startMsg.setImageResource(R.drawable.start_msg);
                startMsg.setVisibility(View.INVISIBLE);
                // Created invisible and handed to the splash manager below, which controls when it
                // appears.
                baseTouchLayout.addView(startMsg);

                changeMsg = findViewById(R.id.changeMsg);

                // スピナー
                progressSpinner = findViewById(R.id.progressBar1);

                // 読み込み中の背景とクルクル
                GameViewLoadingBack = findViewById(R.id.MiniSpinnerBack);
                GameViewLoadingGrph = findViewById(R.id.imageViewMiniSpinner);
                GameViewLoadingText = findViewById(R.id.textViewLoading);
                // Assumes the layout's spinner image is an AnimationDrawable. miniSpinnerVisible
                // and miniSpinnerInVisible start and stop it.
                loadingAnimation = (AnimationDrawable) GameViewLoadingGrph.getDrawable();

                //** se
                seLoadingBack = findViewById(R.id.seLoading);
                // Touchを透過させないためにonTouchをセット
                seLoadingBack.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                ImageView seLoadingGrph = findViewById(R.id.seLoadSpinnerImageView);
                // seLoadingAnimation stays null if the image is absent, which is why
                // setSeLoadingVisibility checks it before use.
                if (null != seLoadingGrph) {
                    seLoadingAnimation = (AnimationDrawable) seLoadingGrph.getDrawable();
                }

                bannerLayout = findViewById(R.id.Banner);

                // アニメーション
                startMsgAnimation = AnimationUtils.loadAnimation(GameActivity.this, R.drawable.startmsg_animation);

                // splashManagerの作成と初期化
                splashManagerActual = new SplashManagerActual(true);
                // Splash events come back to this activity through its SplashCallBack methods.
                splashManagerActual.setCallBack(GameActivity.this);
                Intent splashIntent = GameActivity.this.getIntent();
                // A restart from the network error dialog passes this extra, so the new instance
                // starts with the splash marked as touched.
                boolean isTouched = splashIntent.getBooleanExtra("intentKeySplashTouched",false);
                splashManagerActual.setTouched(isTouched);
            }
        });
    }

    /**
     * Lays out the game WebView, the two menu WebViews and two black spacers, all sized from the
     * reference CSS dimensions scaled to the screen. It returns at once if gameView already
     * exists, so reloadGameView can call it to rebuild a missing view without duplicating one.
     */
    void initGameView(){
        if (null != gameView){
            return;
        }
        DisplayMetrics metricsB = getResources().getDisplayMetrics();
        float dispdensity = metricsB.density;   // ディスプレイの密度
        // Reserved status bar height in pixels, subtracted from the display height before fitting.
        int statusBarHeight = (int)Math.ceil(STATUS_BAR_DEFAULT_HEIGHT * dispdensity);
        int dispWidth = DispWidth;
        int dispHeight = DispHeight - statusBarHeight;
        // Despite the names, these three values are pixel sizes: the CSS sizes multiplied by
        // density.
        float gameViewWidthInDp = MENU_CSS_PIXEL_WIDTH * dispdensity;

        float menuWithWidthGameInDpMain=MENUMAIN_CSS_PIXEL_HEIGHT * dispdensity;
        float menuWithWidthGameInDpSub=MENUSUB_CSS_PIXEL_HEIGHT * dispdensity;

        // 幅と高さで小さい方の倍率を採用する
        float scaleSub0 = dispWidth/gameViewWidthInDp;
        float scaleSub1 = dispHeight/(menuWithWidthGameInDpMain + menuWithWidthGameInDpSub);
        // Uses the smaller factor so that both the width and the stacked menu heights fit. Example
        // at density 2 on a 1080x1920 display: the status bar takes 50, leaving 1870; width 640
        // gives a factor of 1.6875, and heights 124+832=956 give about 1.956. The scale is 1.6875,
        // giving a 1080-pixel-wide view, a 209-pixel main menu and a 1404-pixel sub menu.
        float scale = scaleSub0 < scaleSub1 ? scaleSub0 : scaleSub1;

        menuWithWidthGameInDpMain *= scale;
        menuWithWidthGameInDpSub *= scale;
        gameViewWidthInDp *= scale;


        int mainHeight = (int) menuWithWidthGameInDpMain;
        int subHeight = (int) menuWithWidthGameInDpSub;

        int menuWidth =(int) gameViewWidthInDp;
        // Stored before initGameViewFundamentalSetting runs, because that method sizes the WebView
        // from gameViewWidth.
        gameViewWidth = menuWidth;


        gameView =new WebView(this);
        AppUtil.initWebViewCoreThread(gameView);

        initGameViewFundamentalSetting(gameView);
        // 背景黒の設定
        gameView.setBackgroundColor(Color.BLACK);
        gameView.setVisibility(View.VISIBLE);
        // Index 0 puts the WebView first in the FrameLayout's drawing order, below any other
        // children of gameMainLayout.
        gameMainLayout.addView(gameView,0);

        // Starts on a black about:blank page. isBlankPage and the page callbacks treat about:blank
        // specially, so onResume does not try to reload it as a game page.
        gameView.loadDataWithBaseURL("about:blank","<html><head></head><body bgcolor='#000000'></body></html>","text/html","utf-8",null);

        /*--下メニュー--*/
        menuMain = new WebView(this);
        // The main menu is sized to the scaled width and main height. Its page is loaded later by
        // GameViewProgress.
        menuMain.setLayoutParams(new LinearLayout.LayoutParams(menuWidth, mainHeight));
        menuMain.addJavascriptInterface(new LocalJSAdapter(), this.JavascriptInterfaceNamespace);
        menuMain.getSettings().setJavaScriptEnabled(true);
        menuMain.setVerticalScrollbarOverlay(true);
        menuMain.getSettings().setBuiltInZoomControls(false);
        // When its page finishes, this client posts bit 2 to pageLoadedHandler.
        menuMain.setWebViewClient(new menuMainViewClient());
        // スクロールバーを非表示化
        menuMain.setHorizontalScrollBarEnabled(false);
        menuMain.setVerticalScrollBarEnabled(false);

        /*--下メニュー押下時上空白--*/
        webSpace = new View(this);
        // webSpace is a black block with the main menu's height, placed in gameLayout.
        // switchMainMenu shows and hides it together with menuMain.
        webSpace.setBackgroundColor(Color.BLACK);
        webSpace.setLayoutParams(new LinearLayout.LayoutParams(menuWidth,mainHeight));
        this.gameLayout.addView(webSpace);

        // WebViewの初期化
        menuSub = new WebView(this);
        LinearLayout.LayoutParams fparam = new LinearLayout.LayoutParams(menuWidth,subHeight);
        menuSub.setLayoutParams(fparam);
        menuSub.addJavascriptInterface(new LocalJSAdapter(), this.JavascriptInterfaceNamespace);
        menuSub.getSettings().setJavaScriptEnabled(true);
        menuSub.setVerticalScrollbarOverlay(true);
        menuSub.getSettings().setBuiltInZoomControls(false);
        // When its page finishes, this client posts bit 4 to pageLoadedHandler.
        menuSub.setWebViewClient(new menuSubViewClient());
        // スクロールバーを非表示化
        menuSub.setHorizontalScrollBarEnabled(false);
        menuSub.setVerticalScrollBarEnabled(false);

        /*--下メニュー押下時横空白--*/
        menuSpace = new View(this);
        // Weight 1 with MATCH_PARENT height lets this black spacer take whatever space is left in
        // the menu layout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(menuWidth, MP, 1.0f);
        menuSpace.setLayoutParams(lp);
        menuSpace.setBackgroundColor(Color.BLACK);

        final LinearLayout menu = findViewById(R.id.menu);
        // Children are added in the order spacer, sub menu, main menu. goneSubMenu and
        // visibleSubMenu toggle the spacer together with the sub menu.
        menu.addView(menuSpace);
        menu.addView(menuSub);
        menu.addView(menuMain);

    }

    /**
     * Shared setup for gameView and the replacement gameViewTmp, so both get the same layout,
     * JavaScript bridge, gameViewClient, id and back key listener. A null argument returns without
     * doing anything.
     */
    private void initGameViewFundamentalSetting(WebView wv){
        if (null == wv){
            return ;
        }
        // The width comes from gameViewWidth computed in initGameView, centered horizontally at
        // full height.
        FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(gameViewWidth,MP);
        fparam.gravity = Gravity.CENTER_HORIZONTAL;
        wv.setLayoutParams(fparam);
        wv.addJavascriptInterface(new LocalJSAdapter(), this.JavascriptInterfaceNamespace);
        // The default cache mode uses cached resources according to normal HTTP caching rules.
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.setWebViewClient(new gameViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.setVerticalScrollbarOverlay(true);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setSaveFormData(false);
        wv.getSettings().setSavePassword(false);
        // Both WebViews get the same id, and after a swap completes only one of them remains in
        // gameMainLayout.
        wv.setId(R.id.game_wv);
        // Routes hardware back presses on the WebView to wv_keydown, which navigates the app's own
        // history.
        wv.setOnKeyListener(wv_keydown);
        wv.setSoundEffectsEnabled(false);
        log("metaps JSController.start call");
        // Hands the WebView to the JSController library with the configured id, once for each
        // WebView set up here.
        JSController.start(GameActivity.this, wv, "{METAPS_APP_ID}", 0);
        log("metaps JSController.start fin");
    }

    // 起動に必要な処理が終わった時に呼ばれる。一度だけ完了状態にする。
    void allJobsAreDone(){
        // Only the first caller acts; later calls from the other initializers find the flag
        // already true and do nothing.
        if (false==is_initialization_complete){
            if (null!=splashManagerActual){
                splashManagerActual.setReday();
            }
            is_initialization_complete = true;
        }
    }

    /**
     * Pausing sets mIsPause, which onSplashFinish checks before re-enabling BGM. Sound effects are
     * stopped and the overlay is hidden, so its key lock is released while the activity is away.
     */
    protected void onPause(){
        super.onPause();
        log("onPause");
        mIsPause = true;
        BGMManager.getInstance().setTempEnabled(false);

        SoundEffectManager.getInstance().stopAll();

        // History and find matches are cleared after this method returns, through the main
        // handler.
        if (gameView != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    gameView.clearHistory();
                    gameView.clearMatches();
                }
            });
        }
        setSeLoadingVisibility(false);
        mEvaluate.setLifeTime();
        // Below API 29 Adjust is told directly; from API 29 the lifecycle callbacks do it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Adjust.onPause();
        }
    }

    /**
     * Removes the splash when the activity leaves the screen. onRestart and onResume rebuild it
     * with make.
     */
    protected void onStop(){
        log("onStop");
        super.onStop();
        if(splashManagerActual != null){
            splashManagerActual.remove();
        }
    }

    /**
     * Skips recording end data when onCreate only redirected.
     */
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
        if(true == isSkipOnDestory){
            AppUtil.log("skip onDestory");
            return;
        }
        mEvaluate.setEndData();
    }

    /**
     * On return, a splash the user had not yet tapped is rebuilt, and the game view is made
     * visible again in case an error had hidden it.
     */
    protected void onRestart() {
        log("onRestart");
        super.onRestart();
        if(splashManagerActual != null && (!splashManagerActual.isTouched())){
            log("making splash");
            splashManagerActual.make();

            if (null!=gameView) {
                gameView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void onStart() {
        super.onStart();
        log("onstart");
    }

    /**
     * Set in onPause and cleared in onResume. onSplashFinish uses it so that BGM is not enabled
     * while the activity is paused.
     */
    private boolean mIsPause = false;

    /**
     * Three outcomes. When the game has started before, this is not the first resume and the view
     * is not blank, the last game page is reloaded. Otherwise the splash is rebuilt, with the
     * title sound unless this is a restart. With no splash manager, authentication starts at once.
     */
    protected void onResume() {
        super.onResume();
        log("magic onResume; starting_handler__flag : "+ String.valueOf(starting_handler__flag));
        mIsPause = false;
        // Before the splash is tapped BGM stays off, and onSplashFinish turns it on later.
        if (true == splashManagerActual.isTouched()){
            BGMManager.getInstance().setTempEnabled(true);
        }
        SoundEffectManager.getInstance().setCallBack(mSeCallBack);
        // Starting the load fires the callbacks above, which show the overlay while loading.
        SoundEffectManager.getInstance().loadStart();

        mEvaluate.setResumeTime();

        if (gameView != null){
            AppUtil.resumeWebViewJs(gameView);
            // WebViewを再開する
            AppUtil.resumeWebViewCoreThread(gameView);
        }

        // Any error dialog still present is discarded, so the flow below can restart and show a
        // fresh dialog if the error happens again.
        if (null != wiFiAddressNotConnectionErrorDialog){
            wiFiAddressNotConnectionErrorDialog.dismiss();
            wiFiAddressNotConnectionErrorDialog = null;
        }
        if (null != unsupportedVersionErrorDialog){
            unsupportedVersionErrorDialog.dismiss();
            unsupportedVersionErrorDialog = null;
        }
        if (null != migrationErrorDialog){
            migrationErrorDialog.dismiss();
            migrationErrorDialog = null;
        }
        if (null != networkErrorBuilderDialog){
            networkErrorBuilderDialog.dismiss();
            networkErrorBuilderDialog = null;
        }
        if (null != registedUserErrorDialog){
            registedUserErrorDialog.dismiss();
            registedUserErrorDialog = null;
        }
        if (null != maintenanceDialog) {
            maintenanceDialog.dismiss();
            maintenanceDialog = null;
        }

        // All three conditions are needed: a started game, a resume after the first, and a real
        // page in the WebView.
        if((true == starting_handler__flag)
                && (!mOnLaunch)
                && (!this.isBlankPage())
                ){
            log("reloadGameView()");
            reloadGameView();
        }
        else{
            if(splashManagerActual != null){
                log("making splash");
                // make rebuilds the splash. Finishing it later triggers onSplashFinish and
                // authentication.
                splashManagerActual.make();

                if(false==getIntent().getBooleanExtra(INTENT_RESTART,false)){
                    // se
                    splashSeStreamId = SoundEffectManager.getInstance().playSe("game_title");
                }
            }
            else{
                log("startAuthenticationProgress()");
                startAuthenticationProgress();
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Adjust.onResume();
        }

        // Refreshes purchase state on each resume once the billing library exists.
        if (null != mBillingLibrary ){
            mBillingLibrary.fetch(GameActivity.cookieStore);
        }
        // Only after this point do later resumes qualify for the reload branch.
        mOnLaunch = false;
    }

    /**
     * Handles intents delivered to the running instance: a result from LinkDidActivity loads the
     * result page, and a notification launch is reported to analytics.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        log("onNewIntent");
        // LinkDidActivityから戻ってきた場合の処理
        String from = intent.getStringExtra("from");
        // The sender identifies itself by putting its class name in the from extra. succeed
        // defaults to false when it is absent.
        if (from != null && from.equals(LinkDidActivity.class.getName())){
            boolean succeed = intent.getBooleanExtra("succeed", false);
            String code = intent.getStringExtra("code");

            loadLinkDidResultPage(succeed, code);
        }

        if (intent != null && intent.getBooleanExtra(GCMIntentService.LAUNCH_FROM_GCM, false)){
            log( "sendLaunchFromEvent message");
            analytics.sendLaunchFromEvent(intent.getStringExtra(GCMIntentService.GCM_MESSAGE));
        }

        super.onNewIntent(intent);
    }

    // ---- アプリ⇔H/Wキーイベントハンドリング ----
    private LinkedList<String> keyLockList = new LinkedList<String>();
    /**
     * Adds a named lock. A key already held is not added twice, so one unlockOnKey call releases
     * it.
     */
    public void lockOnKey(String keyString){
        if(!keyLockList.contains(keyString)){
            keyLockList.add(keyString);
        }

    }

    /**
     * Removes the named lock. Removing a key that is not held does nothing.
     */
    public void unlockOnKey(String keyString){
        keyLockList.remove(keyString);
    }

    /**
     * While any lock is held, every key event is consumed and nothing else happens. Otherwise,
     * back on release goes to webViewGoBack and is consumed. The menu key on release plays the tap
     * sound only if the menu was closed, then passes on so the options menu opens.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(keyLockList.size() > 0){
            return true;
        }

        int action = event.getAction();

        if(action == KeyEvent.ACTION_UP){
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    webViewGoBack();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    if (isMenuOpen == false) {
                        SoundEffectManager.getInstance().playSe("tap");
                    }
                    isMenuOpen = true;
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Forwards focus changes to the splash. On regaining focus, it restarts the overlay animation
     * if the sound effect overlay is showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        AppUtil.log("onWindowFocusChanged");
        splashManagerActual.onWindowFocusChanged(hasFocus);
        // フォーカス復帰時にseloadingのアニメーションを再開する
        if (true == hasFocus && seLoadingBack.getVisibility() == View.VISIBLE){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    seLoadingAnimation.stop();
                    seLoadingAnimation.start();
                }
            });

        }
    }
    // ---- // アプリ⇔H/Wキーイベントハンドリング ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Only the finish item, group 0 and id 1, is added here; onOptionsItemSelected also checks
        // ids 2 and 3.
        boolean result = super.onCreateOptionsMenu(menu);
        //** 項目を追加する
        menu.add(0, 1, 0, this.getString(R.string.FinishApp));
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //** 選択された項目のIDで処理を判別する
        if(item.getGroupId() == 0 && item.getItemId() == 1){
            BGMManager.getInstance().stopMpAll();
            finish();
        }
        else if(item.getGroupId() == 0 && item.getItemId() == 2) {
            // Id 2 loads a bundled test page into the game view. Id 3 opens the host selection
            // dialog for the game view and reports the item as handled.
            runOnUiThread(new Runnable() {
                public void run() {
                    gameView.loadUrl("file:///android_asset/js_test.html");
                }
            });
        }
        else if(item.getGroupId() == 0 && item.getItemId() == 3) {
            SelectHostDialog.showSelectHostDialog(this, this.gameView);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Plays the tap sound on close and clears isMenuOpen, so the next menu key press plays it
        // again on opening.
        super.onOptionsMenuClosed(menu);
        SoundEffectManager.getInstance().playSe("tap");
        isMenuOpen = false;
    }

    /**
     * Runs on its own thread: it waits one second, runs startAuthentication on that thread, then
     * loads the two bundled menu pages on the main thread. The menu pages' onPageFinished
     * callbacks supply bits 2 and 4 for the start-up check.
     */
    private class GameViewProgress implements Runnable{
        public void run(){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log("InterruptedException (*1)");
                e.printStackTrace();
            }
            // Each branch of startAuthentication starts its own thread for network work, so this
            // call returns quickly.
            startAuthentication();
            Thread r = new Thread(new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            menuMain.loadUrl("file:///android_asset/menu_main.html");
                            menuSub.loadUrl("file:///android_asset/menu_sub.html");
                        }
                    });
                }
            });
            r.start();
        }
    }

    /**
     * Entry point used by the splash finish, by onResume when there is no splash, and by the
     * session expired handler. It returns at once.
     */
    public void startAuthenticationProgress() {
        log("startAuthenticationProgress");
        Thread r = new Thread(new GameViewProgress());
        r.start();
    }

    // 新しいWebViewを作成して指定URLを読み込む
    private void swWebViewLoadUrl(final String url) {
        // Creates gameViewTmp with the shared setup and loads url into it, beneath the current
        // view; gameViewClient.onPageFinished swaps it in when its page finishes. The
        // registered-user page is refused, and swWebView is cleared so that another swap can be
        // requested later.
        log("swWebViewLoadUrl");
        swWebView = url;
        if(getUrlPath(url).equals(requestPath.get("viewRegisted"))) {
            swWebView = null;
            return;
        }

        gameViewTmp = new WebView(this);
        log("new gameViewTmp");
        initGameViewFundamentalSetting(gameViewTmp);
        // The new thread only posts back to mHandler, so the load and addView run on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        gameViewTmp.setBackgroundColor(Color.BLACK);
                        gameViewTmp.loadUrl(swWebView);
                        log("New WevView loadUrl");
                        // Adds the view only if it has no parent yet, so the same view is never
                        // added twice.
                        if (null == (gameViewTmp.getParent())){
                            gameMainLayout.addView(gameViewTmp, 0);
                        }
                        gameViewTmp.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Obtains a Google OAuth token, which blocks, and posts it in the body as token=... to url on
     * the main thread. Without a token, a toast reports the error. Bridge callers run this on the
     * bridge thread rather than the main thread.
     */
    public void startGoogleAccountOAuth(String url){
        // Two scopes are joined by a space after the oauth2: prefix, the form AccountManager takes
        // for Google OAuth2 tokens.
        String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email" + " https://www.googleapis.com/auth/userinfo.profile";
        String token = getOAuthToken("com.google", scope);
        if (null != token) {
            String postData = "token=" + token;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    gameView.postUrl(url, postData.getBytes());
                }
            });
        }
        else{
            showToastText(this.getString(R.string.GoogleOAccountOAuthError));
        }
    }

     /*
     * アカウントタイプと、トークンの種類を指定し、OAuthのトークンを取得する
     */
    public String getOAuthToken(String accountType, String tokenType) {
        // 保存済みのトークンがあれば一度無効化する
        String token = storage.getLocalStorageString("auth_token");
        if(null != token){
            log("refresh authtoken");
            AccountManager manager = AccountManager.get(this);
            manager.invalidateAuthToken(accountType, token);
            token = null;
        }

        // getResult below blocks until the account choice or consent screens, which this activity
        // lets the account manager show, are done. Cancellation, authenticator errors and I/O
        // errors leave the token null.
        AccountManagerFuture<Bundle> future = AccountManager.get(this)
                .getAuthTokenByFeatures(accountType, tokenType, null, this, null, null, null, null);

        if( null != future ){
            try {
                //トークン取得が完了するまで待つ
                Bundle bundle = future.getResult();

                //トークン文字列取得
                if(null == bundle){
                    // 何もしない
                }
                else{
                    token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    log( bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                }
            } catch (OperationCanceledException e) {
            } catch (AuthenticatorException e) {
            } catch (IOException e) {
            }
        }

        // The result is stored even when it is null, so that the next call can invalidate it.
        storage.setLocalStorageString("auth_token", token);
        return token;
    }


    /**
     * Loads the link result page with the outcome as a query. Example: succeed true with code abc
     * gives ?succeed=1&code=abc. A null code is formatted as the text null.
     */
    private void loadLinkDidResultPage(final Boolean succeed, final String code) {
            mHandler.post(new Runnable() {
                public void run() {
                    String path = AppConsts.getFullPath("/official_community/link/result");
                    String queryString = String.format("?succeed=%d&code=%s", (succeed ? 1 : 0), code);
                    gameView.loadUrl(path + queryString);
                }
            });
    }

    /**
     * Shows the mini spinner and asks the billing library to buy the given id with the current
     * cookie store, off the main thread. mBillingLibrary must already exist.
     */
    public class PurchaseProgressThread extends Thread{
        private String _purchase_id;

        public PurchaseProgressThread(String purchase_id){
            _purchase_id = purchase_id;
        }

        @Override
        public void run() {
            log(String.format("PurchaseProgressThread: %s", _purchase_id));

            miniSpinnerVisible();
            mBillingLibrary.buy(_purchase_id, GameActivity.cookieStore);
        }
    }

    /**
     * Shows the spinner and fetches purchases again. It is reached from the jsRestoreTransactions
     * bridge call.
     */
    private void doRestoreTransactions(){
        miniSpinnerVisible();

        mBillingLibrary.fetch(GameActivity.cookieStore);
    }

    /**
     * Writes to the clipboard through the older text ClipboardManager; used below API 11.
     */
    @SuppressWarnings("deprecation")
    private void old_set_clipboad(String text){
        ClipboardManager cp = (ClipboardManager)getSystemService (Context.CLIPBOARD_SERVICE);
        cp.setText(text);
    }

    /**
     * Writes the text as a single plain-text clip labelled text_data; used from API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void new_set_clipboad(CharSequence text){
        log("new_set_clipboad");
        ClipData.Item clipItem = new ClipData.Item(text);
        String[] mimeType = new String[1];
        mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        ClipDescription cd = new ClipDescription("text_data", mimeType);
        ClipData cp = new ClipData(cd, clipItem);
        android.content.ClipboardManager cm = (android.content.ClipboardManager)getSystemService (Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(cp);
    }

    /**
     * Bridge exposed as window.android in all three WebViews. The WebView calls these methods on a
     * background thread, so methods that touch views post to LocalJSHandler or mHandler. The
     * sound, package query and OAuth methods run directly on that thread.
     */
    class LocalJSAdapter{
        /**
         * Hides the sub menu and steps back in the app's history, on the main thread.
         */
        @JavascriptInterface
        public void jsGoBack() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    GameActivity.this.gateSubMenuGone();
                    webViewGoBack();
                }
            });
        }

        /**
         * Called on the main thread from the posted runnables. Setting ownUrl marks the coming
         * navigation as issued by the app, which keeps shouldOverrideUrlLoading from moving it to
         * a new WebView. name is a requestPath key that is resolved to a full URL.
         */
        private void gameLoadUrl(final String name){
            GameActivity.this.gateSubMenuGone();
            ownUrl = true;
            mHandler.post(new Runnable() {
                public void run() {
                    gameView.loadUrl(AppConsts.getFullPath(requestPath.get(name)));
                }
            });
        }

        /**
         * This method and the jsGo methods that follow each post one gameLoadUrl call with their
         * own requestPath key; they differ only in the page they open.
         */
        @JavascriptInterface
        public void jsGoMyPage() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewMyPage");
                }
            });
        }

        @JavascriptInterface
        public void jsGoQuest() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewQuest");
                }
            });
        }

        @JavascriptInterface
        public void jsGoUpgrade() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewUpgrade");
                }
            });
        }

        @JavascriptInterface
        public void jsGoGacha() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewGacha");
                }
            });
        }

        @JavascriptInterface
        public void jsGoShop() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewShop");
                }
            });
        }

        @JavascriptInterface
        public void jsGoItem() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewItem");
                }
            });
        }

        @JavascriptInterface
        public void jsGoMedal() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewMedal");
                }
            });
        }

        @JavascriptInterface
        public void jsGoRing() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewRing");
                }
            });
        }

        @JavascriptInterface
        public void jsGoRankup() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewRankup");
                }
            });
        }

        @JavascriptInterface
        public void jsGoBattle() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewBattle");
                }
            });
        }

        @JavascriptInterface
        public void jsGoDeck() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewDeck");
                }
            });
        }

        @JavascriptInterface
        public void jsGoCard() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewCard");
                }
            });
        }

        @JavascriptInterface
        public void jsGoBazaar() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewBazaar");
                }
            });
        }

        @JavascriptInterface
        public void jsGoWishlist() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewWishlist");
                }
            });
        }

        @JavascriptInterface
        public void jsGoTreasure() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewTreasure");
                }
            });
        }

        @JavascriptInterface
        public void jsGoFriend() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewFriend");
                }
            });
        }

        @JavascriptInterface
        public void jsGoPresent() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewPresent");
                }
            });
        }

        @JavascriptInterface
        public void jsGoBook() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewBook");
                }
            });
        }

        @JavascriptInterface
        public void jsGoAchievement() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewAchievement");
                }
            });
        }

        @JavascriptInterface
        public void jsGoHelp() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewHelp");
                }
            });
        }

        @JavascriptInterface
        public void jsGoSettings() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewSettings");
                }
            });
        }

        @JavascriptInterface
        public void jsGoSpecialCmt() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewSpecialCmt");
                }
            });
        }

        @JavascriptInterface
        public void jsGoTemOfCoin() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewTemOfCoin");
                }
            });
        }

        @JavascriptInterface
        public void jsHelpCoin() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewHelpCoin");
                }
            });
        }

        @JavascriptInterface
        public void jsGoCommunity() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewCommunity");
                }
            });
        }

        @JavascriptInterface
        public void jsGoFriendCheerList() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewFriendCheerList");
                }
            });
        }

        @JavascriptInterface
        public void jsGoGuild() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    gameLoadUrl("viewGuild");
                }
            });
        }

        /**
         * Toggles the sub menu from page script. The toggle is ignored while an animation is
         * running.
         */
        @JavascriptInterface
        public void jsGateSubMenu() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("adapter jsGateSubMenu");
                    gateSubMenuAuto();
                }
            });
        }

        /**
         * Reloads the current history entry in the game view, rebuilding the view if it is
         * missing.
         */
        @JavascriptInterface
        public void jsReloadView() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("adapter jsReloadView");
                    reloadGameView();
                }
            });
        }

        /**
         * Starts the loading watchdog without its timeout error, so a slow purchase does not bring
         * up the network error dialog, and then buys on a separate thread.
         */
        private void doPurchase(String purchaseId){
            log("doPurchase start");
            showLoadingView(false);
            PurchaseProgressThread purchaseProgressThread = new PurchaseProgressThread(purchaseId);
            purchaseProgressThread.start();
        }

        /**
         * Opens the purchase page in the game view.
         */
        @JavascriptInterface
        public void jsOpenPurchase() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("Open Purchase");
                    gameLoadUrl("viewPurchase");
                }
            });
        }

        /**
         * Each jsPurchase method passes its own fixed purchase id to doPurchase.
         */
        @JavascriptInterface
        public void jsPurchase100() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11201");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase300() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11203");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase900() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11209");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase1500() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11215");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase3000() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11303");
                }
            });

        }
        @JavascriptInterface
        public void jsPurchase5000() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11305");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase10000() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11401");
                }
            });
        }

        @JavascriptInterface
        public void jsPurchase20000() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doPurchase("11402");
                }
            });
        }


        /**
         * Fetches owned purchases again, on the main thread.
         */
        @JavascriptInterface
        public void jsRestoreTransactions() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    doRestoreTransactions();
                }
            });
        }

        /**
         * The id is stored in a field before posting, so the runnable copies whatever the field
         * holds when it runs. The API 11 check picks the clipboard API, and a toast confirms the
         * copy.
         */
        @JavascriptInterface
        public void jsCopyInvite(String invite_id) {
            GameActivity.this.invite_id = invite_id;
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("Copy Invite ID");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new_set_clipboad(GameActivity.this.invite_id);
                    else
                        old_set_clipboad(GameActivity.this.invite_id);
                    showToastText(GameActivity.this.getString(R.string.SuccessCopied));
                }
            });
        }

        /**
         * Opens this app's store page. FLAG_ACTIVITY_NEW_TASK lets the store open in its own task.
         */
        @JavascriptInterface
        public void jsOpenGooglePlay() {
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("Open Gooogle Play");


                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=jp.co.lorneto.eof"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void jsOpenScheme(String scheme) {
            url_scheme = scheme;
            GameActivity.this.LocalJSHandler.post(new Runnable() {
                public void run() {
                    log("Open URL Scheme: "+ GameActivity.this.url_scheme);
                    Pattern p = Pattern.compile("^((line|twitter|fb|market)://|mailto:).*");
                    Matcher m = p.matcher(GameActivity.this.url_scheme);
                    if (m.find()) {
                        log("Open URL Scheme: "+ GameActivity.this.url_scheme);
                        if (GameActivity.this.url_scheme.toLowerCase().matches("^kakaolink:.*")) {
                            GameActivity.this.url_scheme += "&appid="+ getPackageName() + "&appname="+ getResources().getString(R.string.app_name) + "&appver="+GameActivity.this.versionName;
                        }
                        analytics.sendInviteEvent(GameActivity.this.url_scheme);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(url_scheme));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            showToastText(GameActivity.this.getString(R.string.AppNotInstalled));
                        }
                    } else {
                        showToastText(GameActivity.this.getString(R.string.ThisVersionCanNotOpenLink));
                    }
                }
            });
        }

        /**
         * Runs on the bridge thread and returns the stored id straight to the calling script.
         * relationApp is set by appInitializer.
         */
        @JavascriptInterface
        public String jsGetKizunaUid() {
            log("Get uid");
            return relationApp.getFriendAppUsrId("jp.co.lorneto.kznbtl");
        }

        /**
         * Runs startGoogleAccountOAuth on the bridge thread, so the blocking token request waits
         * there. The token is posted to the restore page.
         */
        @JavascriptInterface
        public void jsRestoreByOAuth(){
            startGoogleAccountOAuth(AppConsts.getFullPath(requestPath.get("viewMigrationGoogleRestore")));
        }

        /**
         * Same flow as above, but the token is posted to the registration page.
         */
        @JavascriptInterface
        public void jsStartOAuth(){
            startGoogleAccountOAuth(AppConsts.getFullPath(requestPath.get("viewMigrationGoogleRegister")));
        }

        /**
         * Fixed answers for bridge methods the pages may call: this one returns false, and the
         * next four do nothing.
         */
        @JavascriptInterface
        public boolean jsIsSupportNoahOffer(){
            return false;
        }

        @JavascriptInterface
        public void jsShowNoahOffer(){
        }

        @JavascriptInterface
        public void registerAdsIdCollaboInfo(String ads_id, String collabo_info){
        }

        @JavascriptInterface
        public void jsOpenSchemeMarketEnable(){
        }

        @JavascriptInterface
        public void jsSetAllowShowNoahBanner(boolean flag){
        }

        /**
         * Answers synchronously on the bridge thread.
         */
        @JavascriptInterface
        public boolean jsIsInstalledPackage(String packageName){
            return this.isInstalledPackage(packageName);
        }
        /**
         * On the main thread, rejects a null or empty package name or store URI, and rejects this
         * app's own package. It then launches the installed app or, when the app is missing, opens
         * googlePlayUri. A missing launch intent or an unhandled intent is only logged.
         */
        @JavascriptInterface
        public void jsStartAppOrGooglePlay(final String packageName, final String googlePlayUri){
            GameActivity.this.mHandler.post(new Runnable() {
                public void run() {
                    Intent intent;
                    if (null == packageName || packageName.equals("")) {
                        AppUtil.log("packeName is invalid (null or empty)");
                    } else if (null == googlePlayUri || googlePlayUri.equals("")) {
                        AppUtil.log("googlePlayUri is invalid (null or empty)");
                    } else if (GameActivity.this.getPackageName().equals(packageName)){
                        AppUtil.log("PackageName is same this app");
                    }else{
                        if (true == LocalJSAdapter.this.isInstalledPackage(packageName)) {
                            intent = GameActivity.this.getPackageManager().getLaunchIntentForPackage(packageName);
                            if (null == intent){
                                AppUtil.log("App installed: intent is null");
                                return;
                            }

                        } else {
                            Uri uri = Uri.parse(googlePlayUri);
                            intent = new Intent(Intent.ACTION_VIEW, uri);

                        }
                        try {
                            GameActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppUtil.log("intent not include Activity");
                        }
                    }
                }
            });
        }

        /**
         * getApplicationInfo throws NameNotFoundException for a package the package manager cannot
         * find, and that maps to false.
         */
        private boolean isInstalledPackage(String packageName){
            if (null == packageName || packageName.equals("")) {
                AppUtil.log("packeName is invalid (null or empty)");
                return false;
            }
            try {
                GameActivity.this.getPackageManager().getApplicationInfo(packageName, 0);

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }

        /**
         * Plays the named BGM directly on the bridge thread.
         */
        @JavascriptInterface
        public void jsPlayBgm(String arg){
            AppUtil.log("jsPlayBGM");
            BGMManager.getInstance().playBGM(arg);
        }


        @JavascriptInterface
        public void jsStopBgm(){
            BGMManager.getInstance().stopMpAll();
        }

        @JavascriptInterface
        public void jsPlaySe(String arg,boolean is_loop){
            AppUtil.log("jsPlaySe");
            SoundEffectManager.getInstance().playSe(arg);
        }

        @JavascriptInterface
        public void jsStopSe(){
            SoundEffectManager.getInstance().stopAll();
        }

        /**
         * Switches BGM and effects together, but only in a settled state: loaded, unloaded or
         * nothing loaded. While effects are loading or unloading, the call returns without any
         * change. jsGetEnableSound reports the BGM setting.
         */
        @JavascriptInterface
        public void jsSetEnableSound(boolean arg){
            AppUtil.log("jsSetEnableSound");
            int sE_loadCompleteState = SoundEffectManager.getInstance().getLoadComplete();
            // 読み込み中・解放中は切り替えない
            if (    SoundEffectManager.LOADED != sE_loadCompleteState &&
                    SoundEffectManager.UNLOADED != sE_loadCompleteState &&
                    SoundEffectManager.NOTHING_LOADED != sE_loadCompleteState
                    ){
                AppUtil.log("ignore calling: progress loading or unloading");
                return;
            }else{
                BGMManager.getInstance().setEnabled(arg);
                SoundEffectManager.getInstance().setEnabled(arg);
            }
        }

        @JavascriptInterface
        public boolean jsGetEnableSound(){
            AppUtil.log("jsGetEnableSound");
            return BGMManager.getInstance().isEnabled();
        }

        /**
         * Tracks an Adjust event carrying the pid and cpn values as callback parameters.
         */
        @JavascriptInterface
        public void jsRegisterAdsSdkCollabo(String pid, String cpn){
            AdjustEvent adsSdkCollaboEvent = new AdjustEvent("tprr40");
            adsSdkCollaboEvent.addCallbackParameter("cpn", cpn);
            adsSdkCollaboEvent.addCallbackParameter("pid", pid);
            Adjust.trackEvent(adsSdkCollaboEvent);
        }

        /**
         * Tracks an Adjust event when a page reports that the tutorial is finished.
         */
        @JavascriptInterface
        public void jsOnTutorialFinish() {
            AppUtil.log("jsOnTutorialFinish");
            AdjustEvent tutorialFinishEvent = new AdjustEvent("cbcvh2");
            Adjust.trackEvent(tutorialFinishEvent);
        }

        /**
         * Starts the asynchronous signup for the given id with fixed key and redirect values. The
         * lambda returns null as its interface's return value.
         */
        @JavascriptInterface
        public void jsLinkDid(String did) {
            BrinedexSignup signup = new BrinedexSignup();

            // エラー時は失敗の結果画面に遷移させる
            signup.asyncExecute(GameActivity.this, "{BRINEDEX_API_KEY}", did, "falkyrie://verification.did", "https://auth.community.example/top", () -> {
                loadLinkDidResultPage(false, "");
                return null;
            });
        }
    }

    /**
     * Shows the loading watchdog with the network error timeout enabled.
     */
    public void showLoadingView(){
        showLoadingView(true);
    }

    /**
     * Starts a new watchdog only when none is alive. A call while one is running neither restarts
     * its 30-second clock nor changes its timeout setting. For example, if shown at t=0 and again
     * at t=20 s, the error check still fires at about 30 s.
     */
    public void showLoadingView(boolean is_use_system_error_view){
        if((null == loadingGameViewProgressThread) || (!loadingGameViewProgressThread.isAlive())){
            loadingGameViewProgressThread = new LoadingGameViewProgressThread();
            if(!is_use_system_error_view){
                loadingGameViewProgressThread.unsetDisplayErrorpageWhenTimedout();
            }
            loadingGameViewProgressThread.start();
        }
    }

    /**
     * Stops and forgets a live watchdog. Exceptions from halt are swallowed, so hiding cannot
     * fail.
     */
    public void hideLoadingView(){
        if(
                (null != loadingGameViewProgressThread)
                        && loadingGameViewProgressThread.isAlive()
                ){
            try{
                loadingGameViewProgressThread.halt();
            }catch (Exception e){
            }
            loadingGameViewProgressThread = null;
        }
    }

    /**
     * Called from onPageStarted. Starting an invisible path or about:blank clears bit 1, so the
     * start-up check waits for a real page. The session expired path triggers re-authentication,
     * and then the connection is checked.
     */
    public void onGameViewStarted(String url){
        String urlPath = getUrlPath(url);

        // invisibleURLpathsやabout:blankの場合は完了フラグを落とす
        if
            (
                (   Arrays.asList(this.invisibleURLpaths).contains(urlPath))
                ||
                (   url.toLowerCase().matches("^about:blank$"))
            ){
            dropPageManageFlag(handler_msg_dismiss_dialog);
        }

        if (urlPath.equals(requestPath.get("viewSessionExpired"))){
            pageErrorHandler.sendEmptyMessage(error_handler_msg__session_expired);
        }
        ConnectivityProgress(url);
    }

    /**
     * Called from onPageFinished. Finishing a visible page posts bit 1. The path then picks the
     * follow-up: completing registration, switching to the game after the cookie page, marking the
     * splash as in-game on the top page or my page, or storing migrated credentials. Some paths
     * also refresh the session cookie, and the main menu mode is updated for every page.
     */
    public void onGameViewFinished(String url){
        String urlPath = getUrlPath(url);
        String urlQuery = getUrlQuery(url);

        if  (
             (    Arrays.asList(this.invisibleURLpaths).contains(urlPath))
             ||
             (    url.toLowerCase().matches("^about:blank$"))
            ){
        }else{
            pageLoadedHandler.sendEmptyMessage(handler_msg_dismiss_dialog);
        }

        if (urlPath.equals(requestPath.get("viewRegisterNew"))){
            // 新規ユーザー登録画面
            log("viewRegisterNew");
        }
        else if (urlPath.equals(requestPath.get("viewRegisted"))){
            // ユーザー新規登録完了画面
            HashMap<String, String> params;
            // Invite codes are parsed only when the signature check allowed them.
            if(this.enableInviteCode){
                params = CustomHttpRequestSync.parseRequestParams(urlQuery, "user_id", "validation_code", "invite_code");
            } else{
                params = CustomHttpRequestSync.parseRequestParams(urlQuery, "user_id", "validation_code");
            }
            if (params != null){
                // Registration runs on a worker thread, using the hash and signature from the
                // authentication thread.
                registerUser(params.get("user_id"), params.get("validation_code"), params.get("invite_code"), this.user_hash, this.signature);
            }
        }
        else if(urlPath.equals(requestPath.get("viewSetCookie") )){
            log("change Activity [GameActivity]");
            // The cookie page marks a completed login, so the game screen is opened.
            switchGameScreen();
        }
        else if( urlPath.equals(requestPath.get("viewTopPage")) ||
                urlPath.equals(requestPath.get("viewMyPage"))){
            // Marks the splash as in-game on the top page and on my page.
            if(splashManagerActual != null)
                splashManagerActual.setOnGame();
        }
        else if( urlPath.equals(requestPath.get("viewMigration"))){
            // アカウント引き継ぎ画面
            log("viewMigration");
        }
        else if( urlPath.equals(requestPath.get("viewMigrationIssued"))){
            // 引き継いだ認証情報を保存して再ログインする
            String[] keys = new String[] {"user_id", "inst_id", "new_password", "validation_code"};
            // Parses the four migration values from the query.
            HashMap<String, String> params = CustomHttpRequestSync.parseRequestParams(urlQuery, keys);
            if ("".equals(params.get("user_id")) || "".equals(params.get("new_password"))){
                MigrationErrorHandler.sendEmptyMessage(0);
                return;
            }
            if (params != null){
                String user_id = params.get("user_id");
                String passwd = params.get("new_password");
                // Credentials are stored before migrating because migrateUserProgressThread ends
                // with the no-argument getSession, which reads them from session.
                session.storeSession(user_id, passwd);
                migrateUser(params.get("user_id"), params.get("inst_id"), params.get("validation_code"), this.user_hash, this.signature);
            }
        }
        // On these four paths the session cookie is refreshed in the background by posting sess_id
        // to the cookie page. cookieStore is replaced with the request's cookies whatever the
        // result code.
        if ((urlPath.equals(requestPath.get("viewSetCookie") ) ||
                urlPath.equals(requestPath.get("viewQuest")) ||
                urlPath.equals(requestPath.get("viewTopPage")) ||
                urlPath.equals(requestPath.get("viewMyPage")))
        ){
            //cookie更新
            new Thread(new Runnable() {
                public void run() {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("sess_id", session.getSessId());

                    CustomHttpRequestSync request = new CustomHttpRequestSync();
                    ApiResultCode code = request.execute(AppConsts.getFullPath(requestPath.get("viewSetCookie")), data, Method.METHOD_POST, null);
                    switch (code) {
                        case RESULT_OK:
                            break;
                        default:
                            break;
                    }
                    cookieStore = request.getCookie();
                }
            }).start();
        }

        // Runs for every finished page, including invisible ones.
        switchMainMenu(urlPath);

        ConnectivityProgress(url);

    }

    /**
     * Acts only after the game has started. A path matching the gameMenuMode_Reload pattern from
     * requestPath switches to reload mode, which closes the sub menu and hides the main menu and
     * its spacer. Any other path shows the main menu. A null path returns without change.
     */
    public void switchMainMenu(String urlPath){

        if(starting_handler__flag){
            Pattern reloadCases = Pattern.compile(requestPath.get("gameMenuMode_Reload"));

            if(urlPath==null){
                return;
            }
            if(reloadCases.matcher(urlPath).find()){
                stateGameMenu = stateGameMenu__Reload;
                gateSubMenuGone();
                showMainMenuShowReload();
                webSpace.setVisibility(View.GONE);
                menuMain.setVisibility(View.GONE);
            }
            else{
                stateGameMenu = stateGameMenu__Main;
                showMainMenuShowMain();
                webSpace.setVisibility(View.VISIBLE);
                menuMain.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the main menu block and hides the reload block in the menu page. From API 19,
     * evaluateJavascript runs the script without a navigation; earlier versions use a javascript:
     * URL instead.
     */
    public void showMainMenuShowMain(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            menuMain.evaluateJavascript("javascript:var element=document.getElementById('reload_menu'); element.style.display = 'none';",	null);
        }else menuMain.loadUrl("javascript:var element=document.getElementById('reload_menu'); element.style.display = 'none';");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            menuMain.evaluateJavascript("javascript:var element=document.getElementById('main_menu'); element.style.display = 'block';",	null);
        }else menuMain.loadUrl("javascript:var element=document.getElementById('main_menu'); element.style.display = 'block';");
    }
    /**
     * The reverse of the method above: shows the reload block and hides the main menu block.
     */
    public void showMainMenuShowReload(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            menuMain.evaluateJavascript("javascript:var element=document.getElementById('main_menu'); element.style.display = 'none';", null);
        }else menuMain.loadUrl("javascript:var element=document.getElementById('main_menu'); element.style.display = 'none';");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            menuMain.evaluateJavascript("javascript:var element=document.getElementById('reload_menu'); element.style.display = 'block';", null);
        }else  menuMain.loadUrl("javascript:var element=document.getElementById('reload_menu'); element.style.display = 'block';");
    }


    /**
     * Client for gameView and for any gameViewTmp. Most of the activity's page logic runs from its
     * callbacks.
     */
    final public class gameViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String logHead = "gameViewClient shouldOverrideUrlLoading url:"+url+" view:"+view.toString();
            GameActivity.this.log(logHead);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            // アクセス元
            crashlytics.setCustomKey("referrer_page", view.getUrl());
            // 遷移先
            crashlytics.setCustomKey("occurred_page", url);
            // UA
            crashlytics.setCustomKey("user_agent", view.getSettings().getUserAgentString());

            // ゲームのホスト以外は外部アプリで開く
            if (!isGameHostUrl(url)){
                if (true == url.startsWith("ios://")){
                    return true;
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    AppUtil.log("intent not include Activity");
                }
                return true;
            }


            int sdk = Build.VERSION.SDK_INT;
            String getParamsString = getUrlQuery(url);

            // The swap applies only when swWebView is null, so at most one replacement WebView is
            // pending at a time.
            if(((sdk == Build.VERSION_CODES.JELLY_BEAN) || (sdk == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) &&
                (swWebView == null && !ownUrl &&
                    ((!getParamsString.matches("post\b*=\b*1"))) // パラメータ指定のPOSTは通常処理
                )
            ){
                swWebView = url;
                log("Requested swWebViewLoadUrl by shouldOverrideUrlLoading");
                swWebViewLoadUrl(url);
                return true;
            }

            log("Standard path by shouldOverrideUrlLoading");
            if (true == ownUrl) {
                ownUrl = false;
            }
            // Returning the default result, false, lets the WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Only logs each resource request.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            String logHead = "gameViewClient onLoadResource" + "url:"+url+" view:"+view.toString();
            GameActivity.this.log(logHead);
            super.onLoadResource(view, url);
        }

        /**
         * Records the page for evaluation on a worker thread and guards the super call against
         * SQLite errors. On API 15 and 16 it counts repeated starts of the path last finished in
         * gameView. It then picks the full loading view or the mini spinner, runs
         * onGameViewStarted and hides the sub menu.
         */
        @Override
        public void onPageStarted(WebView view, final String url,Bitmap favicon) {
            String logHead = "gameViewClient onPageStarted "+ "url:"+url+" view:"+view.toString();
            GameActivity.this.log(logHead);

            Thread r = new Thread(new Runnable() {
                public void run() {
                    mEvaluate.addPageData(url);
                }
            });
            r.start();
            try {
                super.onPageStarted(view, url, favicon);
            }catch(SQLiteDiskIOException stm_err){
                log("SQLiteDiskIOException");
            }catch(SQLiteException stm_err){
                log("SQLiteException");
            }catch(Exception e){
                e.printStackTrace();
            }

            String urlPath = getUrlPath(url);
            String getParamsString = getUrlQuery(url);

            // 同じURLの読み込みが繰り返される場合は新しいWebViewに切り替える
            if (((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) &&
                    (view == gameView) && (!getParamsString.matches("post\b*=\b*1")) && (latestLoadedUrl != null) && (latestLoadedUrl.equals(urlPath)) ){
                // Example: after /x finishes in gameView, the sixth start of /x raises the count
                // to 6. That exceeds 5, so, with no swap pending, the load moves to a new WebView.
                latestLoadedUrlRepetN ++;
                log("latestLoadedUrlRepetN :"+ String.valueOf(latestLoadedUrlRepetN));

                if( (5 < latestLoadedUrlRepetN) && (swWebView == null) ){
                    swWebView = url;
                    view.stopLoading();
                    latestLoadedUrlRepetN = 0;
                    log("Requested swWebViewLoadUrl by onPageStarted");
                    swWebViewLoadUrl(url);
                    // killGameView makes the next onPageFinished return early, so the stopped load
                    // in the old view does not count as a finished page.
                    killGameView = true;
                    return;
                }
            }

            // Pages in tapDisableURLpaths and about:blank get the full loading view with its
            // watchdog; other pages get the small spinner.
            if(Arrays.asList(AppConsts.tapDisableURLpaths).contains(urlPath) ||
                    (url.toLowerCase().matches("^about:blank$"))){
                showLoadingView();
            }
            else{
                miniSpinnerVisible();
            }

            onGameViewStarted(url);

            gateSubMenuGone();
        }

        /**
         * Skips once after a swap request. Otherwise it records the path and runs
         * onGameViewFinished. Ordinary pages are pushed to the history and to skipTutorial; for
         * the others the loading view is hidden. The spinner is hidden for all pages, and a
         * pending WebView swap completes when the replacement view finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String logHead = "gameViewClient onPageFinished "+ "url:"+url+" view:"+view.toString();
            GameActivity.this.log(logHead);

            if(killGameView){
                log("gameViewClient onPageFinished killGameView");
                killGameView = false;
                return;
            }

            String urlPath = getUrlPath(url);

            // Only the main view's pages count for the repetition check in onPageStarted.
            if(view == gameView)
                latestLoadedUrl = urlPath;

            onGameViewFinished(url);

            if( (!Arrays.asList(AppConsts.tapDisableURLpaths).contains(urlPath))
                    &&
                    (!url.toLowerCase().matches("^about:blank$"))){
                historyStack.add(url);

                if (skipTutorial == null) {
                    skipTutorial = new SkipTutorial(getApplicationContext());
                }
                skipTutorial.storeUrl(url);
            }
            else{
                hideLoadingView();
            }
            miniSpinnerInVisible();

            // On API 15 and 16, when the replacement view finishes, the old view is removed and
            // the replacement becomes gameView.
            if(((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) &&
                    (null != swWebView) && (view == gameViewTmp))
            {
                // 古いWebViewを破棄し、新しいWebViewに差し替える
                mHandler.post(new Runnable() {
                    public void run() {
                        if((gameView == null) || (gameViewTmp == null))
                            return;
                        // The old view is detached and its clients are removed before destroy.
                        // destroy is posted separately so it runs after this runnable has
                        // finished.
                        WebView deleteWebView = gameView;
                        gameMainLayout.removeView(deleteWebView);
                        deleteWebView.clearHistory();
                        deleteWebView.clearMatches();
                        deleteWebView.stopLoading();
                        deleteWebView.setWebChromeClient(null);
                        deleteWebView.setWebViewClient(null);
                        mHandler.post(new Runnable() {
                            public void run() {
                                deleteWebView.destroy();
                            }
                        });
                        gameView = gameViewTmp;

                        if(gameViewTmp != null) gameViewTmp = null;
                        if(swWebView != null) swWebView = null;
                        System.gc();
                        log("gameView chged Completion");
                    }
                });
            }
            else{
                log("reset killGameView");
                killGameView = false;
            }

            // Reaching any tutorial page or the migration page closes the splash.
            if((url.contains("/tutorial/") || (urlPath.equals(requestPath.get("viewMigration")))) && (splashManagerActual!= null)){
                splashManagerActual.finish(false);
            }

            // Focuses the game view so its back key listener receives key events.
            gameView.requestFocus(View.FOCUS_DOWN);
            ownUrl = false;
        }


        /**
         * Replaces the failed page with a black blank page, clears the swap and own-URL flags, and
         * starts the network error flow.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String logHead = "gameViewClient onReceivedError "+ "view:"+view.toString();
            GameActivity.this.log(logHead);

            killGameView = false;
            ownUrl = false;
            view.loadDataWithBaseURL("about:blank","<html><head></head><body bgcolor='#000000'></body></html>","text/html","utf-8",null);

            GameActivity.this.log("onReceivedError -> networkErrorProgress");
            networkErrorProgress();

        }
    }

    /**
     * Reports the sub menu page's finish as bit 4.
     */
    final public class menuSubViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoadedHandler.sendEmptyMessage(handler_msg_on_finished_menu_sub);
        }
    }

    /**
     * Reports the main menu page's finish as bit 2.
     */
    final public class menuMainViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoadedHandler.sendEmptyMessage(handler_msg_on_finished_menu_main);
        }
    }

    /**
     * Clears the given bits. Example: a mask of 7 with flag 1 becomes 6, so the start-up check
     * waits for another visible page.
     */
    public void dropPageManageFlag(int flag) {
        log("msg drop:" + String.valueOf(flag));
        starting_handler_msg_manage = starting_handler_msg_manage & (~flag);
    }

    /**
     * Does nothing while the sub menu is animating; otherwise it shows the menu if hidden and
     * hides it if visible. It returns true in every case.
     */
    public boolean gateSubMenuAuto() {
        log("gateSubMenuAuto");
        if (menuSub.getAnimation() != null) {
            // 演出中
            return true;
        }
        if(menuSub.getVisibility() != View.VISIBLE) {
            visibleSubMenu();
        }
        else{
            goneSubMenu();
        }

        return true;
    }
    /**
     * Hides a visible sub menu that is not animating and returns true; returns false when nothing
     * was done.
     */
    public boolean gateSubMenuGone(){
        log("gateSubMenuGONE");
        if(menuSub.getVisibility() == View.VISIBLE){
            if(menuSub.getAnimation() == null) {
                // 演出終了してる
                goneSubMenu();
                return true;
            }
        }
        return false;
    }
    /**
     * Mirror of gateSubMenuGone, for showing the sub menu.
     */
    public boolean gateSubMenuVisible() {
        log("gateSubMenuVISIBLE");
        if(menuSub.getVisibility() != View.VISIBLE){
            if(menuSub.getAnimation() == null) {
                // 演出終了してる
                visibleSubMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the sub menu and its spacer 300 ms later. new Handler() binds to the calling thread's
     * looper, so this must be called on a thread with a looper, such as the main thread.
     */
    public void goneSubMenu() {
       new Handler().postDelayed(new Runnable() {
            public void run() {
                menuSpace.setVisibility(View.INVISIBLE);
                menuSub.setVisibility(View.INVISIBLE);
            }
        }, 300);
    }
    public void visibleSubMenu() {
        menuSpace.setVisibility(View.VISIBLE);
        menuSub.setVisibility(View.VISIBLE);
    }

    private boolean isGameHostUrl(String url){
        if (null == url) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String host = AppConsts.getHost();
        if (null == scheme || null == authority || null == host) {
            return false;
        }
        return host.equalsIgnoreCase(authority)
                || host.equalsIgnoreCase(uri.getHost())
                || host.equalsIgnoreCase(scheme + "://" + authority);
    }

    /**
     * Returns the part after the first occurrence of the host string, up to any ?. For example,
     * for a URL whose text after the host is /quest/list?id=3, the path is /quest/list. A null url
     * or a URL without the host text gives the empty string.
     */
    private String getUrlPath(String url){
        // urlのhost以降、"?"より前のパス
        if ( null == url ){
            return "";
        }
        int rootBeginL = url.indexOf(AppConsts.getHost());
        if(rootBeginL < 0) return "";
        String strMathedUrl = url.substring(rootBeginL + AppConsts.getHost().length());
        int fileNameL = strMathedUrl.indexOf("?");

        if(fileNameL >= 0) {
            strMathedUrl = strMathedUrl.substring(0,fileNameL);
        }
        log("getUrlPath ret:" + strMathedUrl);
        return strMathedUrl;
    }

    /**
     * Same split as getUrlPath, but returns what follows the ?, for example id=3. The result is
     * empty when the host text or the ? is missing.
     */
    private String getUrlQuery(String url){
        String pram = "";
        if ( null == url ){
            return pram;
        }
        int rootBeginL = url.indexOf(AppConsts.getHost());
        if(rootBeginL < 0) return pram;
        String strMathedUrl = url.substring(rootBeginL + AppConsts.getHost().length());
        int fileNameL = strMathedUrl.indexOf("?");

        if(fileNameL >= 0) {
            pram = strMathedUrl.substring(fileNameL + 1);
        }
        log("getUrlQuery ret:" + pram);
        return pram;
    }

    /**
     * Watchdog for the full loading view. Its clock starts when it is constructed, and it checks
     * once a second until halted.
     */
    public class LoadingGameViewProgressThread extends Thread {
        private boolean _displayErrorpageWhenTimedout = true;
        private boolean _halt = false;
        private boolean _sent_msg_timeout = false;
        private boolean _sent_msg_monitoring = false;
        private long _start_time = getUnixTime();

        /**
         * Private, but the enclosing class can still construct it, and only showLoadingView does.
         */
        private LoadingGameViewProgressThread(){
        }

        public void setDisplayErrorpageWhenTimedout(){
            _displayErrorpageWhenTimedout = true;
        }
        public void unsetDisplayErrorpageWhenTimedout(){
            _displayErrorpageWhenTimedout = false;
        }

        public long getUnixTime(){
            return System.currentTimeMillis();
        }

        /**
         * Both limits are 30 seconds, so both checks pass on the same tick, at about 30 s. Each
         * message is sent at most once: the timeout first if it is enabled, then too_long, whose
         * handler hides the loading view and halts this thread.
         */
        @Override
        public void run(){
            long timeout_duration = 30 * 1000; // 30 sec.
            long monitoring_duration = 30 * 1000; // 30 sec.
            long elapsed_time = 0;

            while (!_halt){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log("InterruptedException (*2)");
                    e.printStackTrace();
                }
                elapsed_time = getUnixTime() - _start_time;

                if (_displayErrorpageWhenTimedout && !_sent_msg_timeout && elapsed_time >= timeout_duration){
                    _sent_msg_timeout = true;
                    loadingViewHandler.sendEmptyMessage(handler_msg_loadingView_timeout);
                }
                if (!_sent_msg_monitoring && elapsed_time >= monitoring_duration){
                    _sent_msg_monitoring = true;
                    loadingViewHandler.sendEmptyMessage(handler_msg_loadingView_too_long);
                }
            }
        }

        public void halt(){
            _halt = true;
            // sleep中でもすぐに終了させる
            this.interrupt();
        }

    }

    /**
     * Reloads the current history URL in the game view as an app-issued load and makes the view
     * visible. A missing gameView is rebuilt first; if it still cannot be built, the network error
     * flow runs.
     */
    public void reloadGameView(){
        log("reloadGameView");

        if (gameView == null) initGameView();

        if (gameView != null) {
            if(null != historyStack){
                final String last_url = historyStack.getCurrentUrl();
                if(last_url != null){
                    ownUrl = true;
                    GameActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            gameView.loadUrl(last_url);
                        }
                    });
                }
            }
            gameView.setVisibility(WebView.VISIBLE);
        }
        else{
            networkErrorProgress();
        }

    }

    /**
     * Loads the URL that historyStack.fetch returns. A null result means there is nothing to go
     * back to, and a toast is shown instead.
     */
    public void webViewGoBack(){
        final String last_url = historyStack.fetch();
        if(last_url != null) {
            GameActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    gameView.loadUrl(last_url);
                }
            });
        }
        else{
            showToastText(this.getString(R.string.app_cantGoBack));
        }
    }

    /**
     * Posts the toast, so this can be called from worker and bridge threads.
     */
    public void showToastText(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Bundled asset pages skip the check. For any other page, the network error flow runs when
     * there is no connectivity.
     */
    public void ConnectivityProgress(String url){
        log("ConnectivityProgress");

        if(isLocalLoad(url)||enableConnectivity()){
            return;
        }
        else {
            log("ConnectivityProgress -> networkErrorProgress");
            networkErrorProgress();
        }
    }

    /**
     * Can be called from any thread. It hides both game WebViews on the main thread, hides the
     * spinner, stops the current load and messages NetworkErrorHandler, which shows the retry
     * dialog once.
     */
    public void networkErrorProgress(){
        log("networkErrorProgress");

        // WebViewを非表示にする
        Thread r = new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        if(gameView != null) gameView.setVisibility(View.INVISIBLE);
                        if(gameViewTmp != null) gameViewTmp.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        r.start();

        log("networkErrorProgress");
        miniSpinnerInVisible(); 	// スピナー処理中断
        if (gameView != null){
            GameActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    gameView.stopLoading();
                }
            });
        }
        NetworkErrorHandler.sendEmptyMessage(0);
    }

    private boolean isLocalLoad(String url){
        log("isLocalLoad");
        // アセット内のファイルかどうか
        Pattern localAssetPattern = Pattern.compile("^file:///android_asset/.*");
        Matcher matcher = localAssetPattern.matcher(url);
        if (matcher.find()){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The helper thread only posts to mHandler, so the view changes run on the main thread.
     * Stopping before starting restarts the animation from its first frame.
     */
    private void miniSpinnerVisible() {
        Thread r = new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        loadingAnimation.stop();
                        GameViewLoadingBack.setVisibility(View.VISIBLE);
                        GameViewLoadingGrph.setVisibility(View.VISIBLE);
                        GameViewLoadingText.setVisibility(View.VISIBLE);
                        loadingAnimation.start();
                    }
                });
            }
        });
        r.start();
    }
    /**
     * Hides the spinner views and stops the animation on the main thread.
     */
    private void miniSpinnerInVisible() {
        Thread r = new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        GameViewLoadingBack.setVisibility(View.INVISIBLE);
                        GameViewLoadingGrph.setVisibility(View.INVISIBLE);
                        GameViewLoadingText.setVisibility(View.INVISIBLE);
                        loadingAnimation.stop();
                    }
                });
            }
        });
        r.start();
    }


    /**
     * Chooses the login path. A registered user with a stored session id and an unchanged app
     * version goes straight to the game; a missing session id or a changed version logs in again.
     * For example, a latest_version_name of 1.2 and a versionName of 1.3 lead to getSession. An
     * unregistered user starts AuthenticationProgressThread.
     */
    public void startAuthentication() {
        log("startAuthentication");
        if(session.registeredUser()) {
            log("registered_user");

            String sess_id=session.getSessId();
            if(sess_id == null){
                getSession();
            }
            else{
                String old_version_name = storage.getLocalStorageString("latest_version_name");

                if(old_version_name == null || !old_version_name.equals(this.versionName)){
                    log("re sign in");
                    getSession();

                }
                else{
                    switchGameScreen();

                }
            }
        }
        else{
            log("sign in");
            AuthenticationProgressThread authenticationThread = new AuthenticationProgressThread();
            authenticationThread.start();
        }
    }

    /**
     * Posts the hash and signature to the unique-check API and returns true only for RESULT_OK.
     * Maintenance shows its dialog and a network error starts the error flow; every other result
     * gives false.
     */
    public boolean confirmInvalidSignature(String user_hash, String signature){
        log("confirmInvalidSignature");
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("user_hash", user_hash);
        data.put("signature", signature);

        CustomHttpRequestSync request = new CustomHttpRequestSync();
        log("confirmInvalidSignature");
        ApiResultCode code = request.execute(AppConsts.getFullPath(requestPath.get("apiCheckUnique")), data, Method.METHOD_POST);
        switch (code) {
            case RESULT_OK:
                return true;
            case RESULT_FALIED:
                log("confirmInvalidSignature false");
                return false;
            case RESULT_MAINTENANCE:
                showMaintenanceDialog();
                return false;
            case RESULT_NETWORK_ERROR:
                networkErrorProgress();
                return false;
            case RESULT_SYSTEM_ERROR:
                return false;
            default:
                break;
        }

        return false;
    }

    /**
     * Loads the tutorial start page after a new registration, and otherwise the new-terms check
     * page, as app-issued loads on the main thread. Clearing bit 1 makes the start-up check wait
     * for the page that follows, and isNewRegistration is reset.
     */
    public void switchGameScreen(){
        log("switchGameScreen");

        if (isNewRegistration) {
            Thread r = new Thread(new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            ownUrl = true;
                            gameView.loadUrl(AppConsts.getFullPath(requestPath.get("viewStartTutorial")));
                        }
                    });
                }
            });
            r.start();
        } else {
            Thread r = new Thread(new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            ownUrl = true;
                            gameView.loadUrl(AppConsts.getFullPath(requestPath.get("viewCheckNewTerms")));
                        }
                    });
                }
            });
            r.start();
        }
        dropPageManageFlag(handler_msg_dismiss_dialog);

        isNewRegistration = false;
    }

    /**
     * Registration runs on its own thread, and its switch handles each result.
     */
    public void registerUser(String user_id, final String validation_code, final String invite_code, String user_hash, String signature){
        registerUserProgressThread worker1 = new registerUserProgressThread(user_id, validation_code, invite_code, user_hash, signature);
        worker1.start();
    }
    /**
     * Migration runs on its own thread.
     */
    public void migrateUser(String user_id, final String inst_id, String validation_code, String user_hash, String signature){
        migrateUserProgressThread worker1 = new migrateUserProgressThread(user_id, inst_id, validation_code, user_hash, signature);
        worker1.start();
    }
    public void migrateUser(String user_id, final String inst_id, String validation_code, String user_hash, String signature, String new_password){
        migrateUserProgressThread worker1 = new migrateUserProgressThread(user_id, inst_id, validation_code, user_hash, signature, new_password);
        worker1.start();
    }

    /**
     * The no-argument form waits three seconds and reads the stored credentials; the two-argument
     * form logs in with the given ones at once.
     */
    public void getSession(){
        log("getSession");
        getSessionProgressThread worker1 = new getSessionProgressThread();
        worker1.start();
    }
    public void getSession(String user_id,String password){
        log("getSession wz user_id and password");
        getSessionProgressThread worker1 = new getSessionProgressThread(user_id, password);
        worker1.start();
    }


    /**
     * Can be called from any thread: the builder is prepared on the caller's thread, and the
     * dialog is created and shown on the main thread. A finishing activity or an existing dialog
     * skips it. The dialog's only button finishes the activity.
     */
    public void showMaintenanceDialog(){
        log("showMaintenanceDialog");
        if (GameActivity.this.isFinishing()){
            log("activity is finishing, shows no wiFiAddressNotConnectionError dialog");
            return;
        }
        if (null != this.maintenanceDialog){
            return ;
        }

        final AlertDialog.Builder maintenanceDialogBuilder = new AlertDialog.Builder(GameActivity.this);
        maintenanceDialogBuilder.setMessage(R.string.server_maintenance_dialog_message);
        maintenanceDialogBuilder.setCancelable(false);
        maintenanceDialogBuilder.setNegativeButton(R.string.server_maintenance_dialog_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        mHandler.post(new Runnable() {
            public void run() {
                maintenanceDialog = maintenanceDialogBuilder.create();
                maintenanceDialog.show();
            }
        });
    }

    /**
     * Reads the saved referrer from the referrer preferences. An absent value gives null.
     */
    @Override
    public Uri getReferrer() {
        // 保存済みのリファラを返す。無ければnull
        Storage storage = new Storage();
        storage.setLocalStorage(GameActivity.this.getSharedPreferences("referrer", Context.MODE_PRIVATE));
        String referrer = storage.getLocalStorageString("referrer");
        if (referrer != null)
            return Uri.parse(referrer);
        else {
            AppUtil.log("ref", "referrer is null");
            return null;
        }
    }

    /**
     * Filled in initiUi.
     */
    public String[] invisibleURLpaths;

    /**
     * Computes the device hash and its signature, asks the server whether the signature is
     * accepted, and posts the version and referrer to the terms page on the main thread. A null
     * hash shows the Wi-Fi dialog instead.
     */
    public class AuthenticationProgressThread extends Thread {
        public void run() {
            log("AuthenticationProgressThread" , "start");

            user_hash = AppUtil.getUserHash(getApplicationContext(), 10, 400);
            if(null==user_hash){
                log("AuthenticationProgressThread" , "wifiMacAddress is null");

                wifiLoadedHandler.sendEmptyMessage(0);
                return;
            }
            signature = AppUtil.signature(user_hash);
            enableInviteCode = false;
            if(confirmInvalidSignature(user_hash, signature)){
                enableInviteCode = true;
            }

            // mode=1 is added only when invite codes are not enabled. A null referrer becomes the
            // text null before encoding.
            final String postData = !enableInviteCode
                    ? String.format("mode=%s&version_name=%s&referrer=%s", "1", versionName, Uri.encode(String.valueOf(getReferrer())))
                    : String.format("version_name=%s&referrer=%s", versionName, Uri.encode(String.valueOf(getReferrer())));

            mHandler.post(new Runnable() {
                public void run() {
                    gameView.postUrl(AppConsts.getFullPath(requestPath.get("viewTerms")), postData.getBytes());
                }
            });
        }
    }

    /**
     * Posts the registration values to the activation API. On success it stores the returned
     * credentials, flags the new registration, tracks the Adjust event, clears the history and
     * logs in. A JSON error is treated as a failure.
     */
    public class registerUserProgressThread extends Thread {
        private String _user_id, _validation_code, _invite_code, _user_hash, _signature;
        public registerUserProgressThread(String user_id, String validation_code, String invite_code, String user_hash, String signature){
            _user_id = user_id;
            _validation_code  = validation_code;
            _invite_code = invite_code;
            _user_hash = user_hash;
            _signature = signature;
        }

        public void run() {
            CustomHttpRequestSync request = new CustomHttpRequestSync();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("user_id", _user_id);
            data.put("validation_code", _validation_code);
            data.put("user_hash", _user_hash);
            data.put("signature", _signature);

            // invite_code is sent only when it, the hash and the signature are all different from
            // the empty string.
            if (!"".equals(_invite_code) && !"".equals(_user_hash) && !"".equals(_signature))
                data.put("invite_code", _invite_code);
            ApiResultCode code = request.execute(AppConsts.getFullPath(requestPath.get("apiActivate")), data, Method.METHOD_POST);

            if (ApiResultCode.RESULT_OK == code){
                try {
                    JSONObject json = request.getResponseJSON();
                    HashMap<String, String> msgData = new HashMap<String, String>();
                    msgData.put("user_id", json.getString("user_id"));
                    msgData.put("password", json.getString("password"));

                    // 次回の認証に使用される
                    log("store uid");
                    String user_id = msgData.get("user_id");
                    String password = msgData.get("password");
                    session.storeSession(user_id, password);
                    isNewRegistration = true;
                    AdjustEvent regComplEvent = new AdjustEvent("na0sil");
                    regComplEvent.addCallbackParameter("user_id", user_id);
                    Adjust.trackEvent(regComplEvent);
                    mEvaluate.setUserID(user_id);
                    historyStack.clearAll();
                    getSession(user_id, password);

                }
                catch (JSONException e){
                    code = ApiResultCode.RESULT_FALIED;
                }
            }

            switch (code) {
                case RESULT_OK:
                    // nothing
                    break;
                case RESULT_MAINTENANCE:
                    showMaintenanceDialog();
                    break;
                case RESULT_NETWORK_ERROR:
                    log("registerUserProgressThread.run() -> networkErrorProgress");
                    networkErrorProgress();
                    break;
                // Failure, including a JSON parse error, sends the user to the tutorial top page.
                default:
                    log("registerUserProgressThread failure");
                    ownUrl = true;
                    mHandler.post(new Runnable() {
                        public void run() {
                            gameView.loadUrl(AppConsts.getFullPath(requestPath.get("viewTopTutorial")));
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Posts the migration values to the migration API. Maintenance and network errors get their
     * own handling; any other result, success included, continues with the no-argument getSession.
     */
    public class migrateUserProgressThread extends Thread {
        private String _user_id, _inst_id, _validation_code, _user_hash, _signature, _new_password;
        public migrateUserProgressThread(String user_id, String inst_id, String validation_code, String user_hash, String signature){
            _user_id = user_id;
            _inst_id = inst_id;
            _validation_code  = validation_code;
            _user_hash = user_hash;
            _signature = signature;
            _new_password = null;
        }
        public migrateUserProgressThread(String user_id, String inst_id, String validation_code, String user_hash, String signature, String new_password){
            _user_id = user_id;
            _inst_id = inst_id;
            _validation_code  = validation_code;
            _user_hash = user_hash;
            _signature = signature;
            _new_password = new_password;
        }

        public void run() {
            CustomHttpRequestSync request = new CustomHttpRequestSync();
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("user_id", _user_id);
            data.put("inst_id", _inst_id);
            data.put("validation_code", _validation_code);
            data.put("user_hash", _user_hash);
            data.put("signature", _signature);
            data.put("new_password", _new_password);
            ApiResultCode code = request.execute(AppConsts.getFullPath(requestPath.get("apiMigrated")), data, Method.METHOD_POST);

            switch (code) {
                case RESULT_MAINTENANCE:
                    showMaintenanceDialog();
                    break;
                case RESULT_NETWORK_ERROR:
                    networkErrorProgress();
                    break;
                default:
                    getSession();
                    break;
            }
        }
    }

    /**
     * Logs in. When either credential is missing, it first waits three seconds and fills the
     * missing ones from session. On success it stores the session id and the related id, checks
     * the minimum version and posts the session id to the cookie page. RESULT_FALIED shows the
     * registered-user dialog, and other results fall back to the stored session.
     */
    public class getSessionProgressThread extends Thread {
        private String _user_id;
        private String _password;
        protected String data = null;
        public getSessionProgressThread(){
            _user_id  = null;
            _password  = null;
        }
        public getSessionProgressThread(String user_id, String password){
            _user_id = user_id;
            _password = password;
        }

        public void run() {
            if(_user_id == null || _password == null){
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    log("InterruptedException (*4)");
                    e.printStackTrace();
                }
                if(_user_id == null){
                    _user_id = session.getUserId();
                }
                if(_password == null){
                    _password = session.getPassword();
                }
            }

            CustomHttpRequestSync request = new CustomHttpRequestSync();
            HashMap<String, String> params = new HashMap<String, String>();

            String gcm_registration_id = storage.getLocalStorageString("gcm-registration-id");
            params.put("user_id", _user_id);
            params.put("password", _password);
            params.put("gcm_id", gcm_registration_id);
            params.put("version_name", versionName);
            Uri uri = getReferrer();
            params.put("referrer", uri == null ? null: uri.toString());

            ApiResultCode code = request.execute(AppConsts.getFullPath(requestPath.get("apiLogin")), params, Method.METHOD_POST);
            if (ApiResultCode.RESULT_OK == code) {
                try {
                    JSONObject json = request.getResponseJSON();
                    log("getSessionProgressThread success");

                    final String session_id = json.getString("session_id");
                    data = String.format("sess_id=%s", session_id);

                    // アプリ連携
                    String kiz_id = json.getString("user_enc");
                    relationApp.setMyAppUsrId(kiz_id);
                    session.storeSessionId(session_id);

                    // The value stays -1 when version is absent or blank. For example, a version
                    // of 42 with an app version code of 41 shows the unsupported version dialog
                    // instead of continuing.
                    int min_version_code = -1;
                    if(json.has("version")){
                        String version_code = json.getString("version");
                        if ((version_code != null) && (!version_code.trim().equals(""))){
                            min_version_code = Integer.valueOf(json.getString("version"));
                        }
                    }

                    if (min_version_code > getAppVersionCode()){
                        UnsupportedVersionErrorHandler.sendEmptyMessage(0);
                    } else {
                        final String postData = data;
                        Thread r = new Thread(new Runnable() {
                            public void run() {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        gameView.postUrl(AppConsts.getFullPath(requestPath.get("viewSetCookie")), postData.getBytes());
                                    }
                                });
                            }
                        });
                        r.start();

                        // Stored only after a successful login that passes the version check, so
                        // startAuthentication sees no version change next time.
                        storage.setLocalStorageString("latest_version_name", versionName);
                    }
                }
                catch (JSONException e){
                    code = ApiResultCode.RESULT_SYSTEM_ERROR;
                }
            }

            switch (code) {
                case RESULT_OK:
                    // nothing
                    break;
                case RESULT_FALIED:
                    log("getSessionProgressThread failure");
                    RegistedUserErrorHandler.sendEmptyMessage(0);
                    break;
                case RESULT_MAINTENANCE:
                    showMaintenanceDialog();
                    break;
                case RESULT_NETWORK_ERROR:
                    log("getSessionProgressThread failure (*3) -> networkErrorProgress");
                    networkErrorProgress();
                    break;
                // Other results, such as a JSON error, continue only when a session id is stored:
                // the cookie page is posted, unless no data was built, in which case the network
                // flow runs.
                default:
                    if(session.getSessId() == null || session.getSessId().trim().equals("")){
                        log("getSessionProgressThread failure (*2) -> networkErrorProgress");
                        networkErrorProgress();
                        break;
                    }

                    Thread r = new Thread(new Runnable() {
                        public void run() {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if(data == null){
                                        networkErrorProgress();
                                        return;
                                    }
                                    gameView.postUrl(AppConsts.getFullPath(requestPath.get("viewSetCookie")), data.getBytes());
                                }
                            });
                        }
                    });
                    r.start();
                    break;
            }
        }
    }

    /**
     * Does no background work; it only reports completion through allJobsAreDone.
     */
    class adsInitializer extends shadowWorker {
        @Override
        public void uiInitialise() {
        }

        @Override
        public void uiUpdateProgress(Integer... integers) {
        }

        @Override
        public String subShadowWorker(String... params) {
            return null;
        }

        @Override
        public void uiDestructonate(String result) {

        }

        @Override
        public void uiAllGoodToProceedToTheNext() {
            allJobsAreDone();
        }
    } // class adsInitializer

    /**
     * Creates the billing library in its background step, which is why mBillingLibrary starts out
     * null.
     */
    class gcmInitializer extends shadowWorker {
        @Override
        public void uiInitialise() {
        }

        @Override
        public void uiUpdateProgress(Integer... integers) {
        }

        @Override
        public String subShadowWorker(String... params) {
            mBillingLibrary = new GooglePlayBillingLibrary(GameActivity.this);

            return null;
        }

        @Override
        public void uiDestructonate(String result) {

        }

        @Override
        public void uiAllGoodToProceedToTheNext() {
            allJobsAreDone();
        }
    }

    /**
     * Its background step creates skipTutorial and relationApp, clears the dialogs and swap state,
     * reads the version name and clears cookieStore.
     */
    class appInitializer extends shadowWorker {
        @Override
        public void uiInitialise() {
        }

        @Override
        public void uiUpdateProgress(Integer... integers) {
        }

        @Override
        public String subShadowWorker(String... params) {
            skipTutorial = new SkipTutorial(getApplicationContext());
            relationApp = new RelationApp(GameActivity.this, getPackageName(), storageAppjoinLocal, storageAppjoinShare);

            wiFiAddressNotConnectionErrorDialog = null;
            unsupportedVersionErrorDialog = null;
            migrationErrorDialog = null;
            networkErrorBuilderDialog = null;
            registedUserErrorDialog = null;
            maintenanceDialog = null;
            versionName = getAppVersionName();


            swWebView = null;
            gameViewTmp = null;
            latestLoadedUrl = null;
            latestLoadedUrlRepetN = 0;
            killGameView = false;
            cookieStore = null;

            return null;
        }

        @Override
        public void uiDestructonate(String result) {

        }

        @Override
        public void uiAllGoodToProceedToTheNext() {
            allJobsAreDone();
        }
    }

    /**
     * Splash manager for this activity. Its constructor is handed the views found in initiUi, so
     * it must be built after them.
     */
    private class SplashManagerActual extends SplashManager {
        protected SplashManagerActual(boolean enabled){
            super(GameActivity.this, GameActivity.this.DisphwRate, GameActivity.this.mHandler,
                    GameActivity.this.gameLoadingLayout, GameActivity.this.baseTouchLayout, GameActivity.this.startMsg,
                    GameActivity.this.changeMsg, GameActivity.this.progressSpinner, GameActivity.this.startMsgAnimation,
                    enabled);
        }

        /**
         * Closes the splash instead of loading a tutorial page.
         */
        @Override
        protected void loadTopTutorial() {
            if(splashManagerActual != null){
                splashManagerActual.finish(false);
            }
        }

        /**
         * Loads the migration page as an app-issued load.
         */
        @Override
        protected void loadMigration() {
            ownUrl = true;
            mHandler.post(new Runnable() {
                public void run() {
                    gameView.loadUrl(AppConsts.getFullPath(requestPath.get("viewMigration")));
                }
            });
        }

        @Override
        protected void fullScreen() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        protected void dfltScreen() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        protected boolean isRegisteredUser() {
            return session.registeredUser();
        }

        /**
         * Returns true when gameView is not visible.
         */
        @Override
        protected boolean isGameViewVisible() {
            if(gameView.getVisibility() != View.VISIBLE){
                log("SplashManagerActual gameLoadingView run onTouch cansel");
                return true;
            }
            return false;
        }
    }

    /**
     * Swap state for API 15 and 16. swWebView is the URL of a pending replacement and gameViewTmp
     * is the replacement view. latestLoadedUrl and latestLoadedUrlRepetN track repeated starts of
     * one path, and killGameView skips the next onPageFinished.
     */
    protected String swWebView;
    protected WebView gameViewTmp;
    protected String latestLoadedUrl;
    protected int latestLoadedUrlRepetN;
    protected boolean killGameView;


    /**
     * Main-thread handler that the bridge methods post to.
     */
    private Handler LocalJSHandler = new Handler();
    /**
     * Collects start-up events into starting_handler_msg_manage. When bit 1 arrives while it is
     * clear, the WebView history is also cleared. When the mask reaches 7 the game start runs
     * once: the sub menu is hidden, the flag is set, the splash is finished if initialization is
     * complete, and the menu mode is set from the current path.
     */
    private Handler pageLoadedHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
                case handler_msg_dismiss_dialog:
                    log("msg flag:"+String.valueOf(handler_msg_dismiss_dialog));
                    // Example: the mask is 6 and a visible page finishes. Bit 1 was clear, so the
                    // history is cleared and the mask becomes 7.
                    if((starting_handler_msg_manage & handler_msg_dismiss_dialog) == 0){
                        log("clearHistory");
                        gameView.clearHistory();
                    }
                    starting_handler_msg_manage = starting_handler_msg_manage | msg.what;

                    break;
                case handler_msg_on_finished_menu_main:
                    starting_handler_msg_manage = starting_handler_msg_manage | msg.what;
                    break;
                case handler_msg_on_finished_menu_sub:
                    starting_handler_msg_manage = starting_handler_msg_manage | msg.what;
                    break;
                default:
                    log("unknown handler message"+msg.toString());
            }

           // ゲーム画面とメニューの読み込みがすべて完了したらゲームを開始する
           if( (!starting_handler__flag) && (handler_msg_flag_completed == starting_handler_msg_manage)){
                log("game starting...");
                menuSub.setVisibility(View.GONE);
                starting_handler__flag = true;

                if(is_initialization_complete){
                    splashManagerActual.setReday();
                    splashManagerActual.finish(false);
                }

               String urlPath = null;
               try {
                   // A null or malformed current URL throws MalformedURLException and leaves
                   // urlPath null, which switchMainMenu ignores.
                   urlPath = (new URL(gameView.getUrl()).getPath());
               }catch (MalformedURLException e){
                   System.out.println("MalformedURLException: " + e);
               }
               switchMainMenu(urlPath);
            }
        }
    };

    /**
     * On session expiry, the started flag is reset so the start-up check runs again, and the
     * splash is shown with a session error. The session id is then cleared and authentication
     * restarts.
     */
    private Handler pageErrorHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what){
                case error_handler_msg__session_expired:
                    starting_handler__flag = false;

                    if(null != splashManagerActual){
                        if(!splashManagerActual.isShowing()){
                            splashManagerActual.reShow();
                        }

                        splashManagerActual.setSessionErr();

                    }

                    session.resetSessionId();
                    startAuthenticationProgress();

                    break;
                default:
                    log("unknown handler message"+msg.toString());
                    break;
            }
        }
    };
    /**
     * Watchdog messages. A timeout starts the network flow only while the splash is showing and
     * not ready; too long hides the loading view; any other code finishes the splash.
     */
    public Handler loadingViewHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case handler_msg_loadingView_timeout:
                    if ((splashManagerActual != null && splashManagerActual.isShowing() && !splashManagerActual.isReday())){
                        log("wait... -> networkErrorProgress");
                        networkErrorProgress();
                    }
                    break;
                case handler_msg_loadingView_too_long:
                    log("too long");
                    hideLoadingView();
                    break;
                default:
                    if(splashManagerActual != null){
                        splashManagerActual.finish(true);
                    }
                    break;
            }
        }
    };
    /**
     * Shown when no device hash could be computed. One button opens Wi-Fi settings, and the other
     * runs startAuthentication again.
     */
    private Handler wifiLoadedHandler = new Handler(){
        public void handleMessage(Message msg){
            log("wifiLoadedHandler");
            if (GameActivity.this.isFinishing()){
                log("activity is finishing, shows no wiFiAddressNotConnectionError dialog");
                return;
            }
            if (null != wiFiAddressNotConnectionErrorDialog){
                return ;
            }

            final AlertDialog.Builder wiFiAddressNotConnectionErrorDialogBuilder = new AlertDialog.Builder(GameActivity.this);
            wiFiAddressNotConnectionErrorDialogBuilder.setMessage(R.string.WiFiAddressNotConnectionErrorDialogMessage);
            wiFiAddressNotConnectionErrorDialogBuilder.setCancelable(false);
            wiFiAddressNotConnectionErrorDialogBuilder.setPositiveButton(R.string.WiFiAddressNotConnectionErrorDialogPositive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Wi-Fi設定画面へ
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            wiFiAddressNotConnectionErrorDialogBuilder.setNeutralButton(R.string.WiFiAddressNotConnectionErrorDialogNeutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 認証をやり直す
                    startAuthentication();
                }
            });

            wiFiAddressNotConnectionErrorDialog = wiFiAddressNotConnectionErrorDialogBuilder.create();
            wiFiAddressNotConnectionErrorDialog.show();
        }
    };
    /**
     * Non-cancelable and has no buttons.
     */
    private Handler UnsupportedVersionErrorHandler = new Handler(){
        public void handleMessage(Message msg){
            if (GameActivity.this.isFinishing()){
                log("activity is finishing, shows no unsupportedVersionError dialog");
                return;
            }

            if (null != unsupportedVersionErrorDialog){
                return ;
            }

            AlertDialog.Builder unsupportedVersionErrorDialogBuilder = new AlertDialog.Builder(GameActivity.this);
            unsupportedVersionErrorDialogBuilder.setMessage(R.string.UnsupportedVersionMessage);
            unsupportedVersionErrorDialogBuilder.setCancelable(false);
            unsupportedVersionErrorDialog = unsupportedVersionErrorDialogBuilder.create();
            unsupportedVersionErrorDialog.show();
        }
    };

    /**
     * Its retry button loads the migration page again as an app-issued load.
     */
    private Handler MigrationErrorHandler = new Handler(){
        //ユーザー復元に失敗したので、引き継ぎ画面を再表示する
        public void handleMessage(Message msg){
            if (GameActivity.this.isFinishing()){
                log("activity is finishing, shows no MigrationError dialog");
                return;
            }

            if (null != migrationErrorDialog){
                return ;
            }

            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(GameActivity.this);

            errorDialogBuilder.setMessage(R.string.MigrationErrorMessage);
            errorDialogBuilder.setPositiveButton(R.string.MigrationErrorRetry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ownUrl = true;
                    mHandler.post(new Runnable() {
                        public void run() {
                            gameView.loadUrl(AppConsts.getFullPath(requestPath.get("viewMigration")));
                        }
                    });
                }
            });
            errorDialogBuilder.setCancelable(false);

            migrationErrorDialog = errorDialogBuilder.create();
            migrationErrorDialog.show();
        }
    };

    /**
     * Retry restarts the activity in a fresh task from API 11, or finishes and starts it again
     * below that; cancel finishes the activity.
     */
    private Handler NetworkErrorHandler = new Handler(){
        public void handleMessage(Message msg){
            log("NetworkErrorHandler");
            if (GameActivity.this.isFinishing()){
                log("activity is finishing, shows no networkError dialog");
                return;
            }

            if (null != networkErrorBuilderDialog){
                return ;
            }

            AlertDialog.Builder finishAppBuilder = new AlertDialog.Builder(GameActivity.this);
            finishAppBuilder.setCancelable(false);
            finishAppBuilder.setMessage(R.string.NetworkErrorMessage);
            finishAppBuilder.setPositiveButton(R.string.NetworkErrorRetry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        intent = Intent.makeRestartActivityTask(getComponentName());
                    }else{
                        finish();
                        intent = new Intent(GameActivity.this, GameActivity.class);
                    }
                    // Carrying the touched state lets initiUi in the new instance mark the splash
                    // as already touched, and the restart flag stops onResume from playing the
                    // title sound.
                    intent.putExtra("intentKeySplashTouched", splashManagerActual.isTouched());
                    intent.putExtra(INTENT_RESTART, true);
                    startActivity(intent);
                }
            });
            finishAppBuilder.setNegativeButton(R.string.NetworkErrorCancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();   // アクティビティ自体を終了させる
                }
            });
            networkErrorBuilderDialog = finishAppBuilder.create();
            networkErrorBuilderDialog.show();
        }
    };
    /**
     * Shown when login is refused. Its only button finishes the activity.
     */
    private Handler RegistedUserErrorHandler = new Handler(){
        public void handleMessage(Message msg){
            if (GameActivity.this.isFinishing()){
                log("activity is finishing, shows no registedUserError dialog");
                return;
            }

            if (null != registedUserErrorDialog){
                return ;
            }

            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(GameActivity.this);

            errorDialogBuilder.setMessage(R.string.RegistedUserErrorMessage);
            errorDialogBuilder.setPositiveButton(R.string.FinishApp, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            errorDialogBuilder.setCancelable(false);

            registedUserErrorDialog = errorDialogBuilder.create();
            registedUserErrorDialog.show();
        }
    };

    /**
     * Maps billing results to a dialog, a new login or a toast, then reloads the game page on the
     * main thread whatever the result.
     */
    public void onBillingFinished(BillingResult.Code state){
        switch(state) {
            case RESULT_MAINTENANCE:
                showMaintenanceDialog();
                break;
            case RESULT_SESSION_EXPIRED:
                getSession();
                break;
            case RESULT_ITEM_NOT_OWNED:
            case RESULT_CONSUME_OK:
            case RESULT_INIT_OK:
                break;
            case RESULT_BUY_OK:
                showToastText(getString(R.string.RequestPurchaseOKMessage));
                break;
            case RESULT_USER_CANCELED:
                showToastText(getString(R.string.RequestPurchaseUserCanceledMessage));
                break;
            case RESULT_BILLING_UNAVAILABLE:
                showToastText(getString(R.string.FailedMBillingSupportedMessage));
                break;
            case RESULT_ITEM_UNAVAILABLE:
            case RESULT_DEVELOPER_ERROR:
            case RESULT_ERROR:
            case RESULT_ITEM_ALREADY_OWNED:
            default:
                showToastText(getString(R.string.RequestPurchaseFailedMessage));
                break;
        }
        mHandler.post(new Runnable() {
            public void run() {
                gameView.reload();
            }
        });
    }

    /**
     * Black spacer with the main menu's height, created in initGameView.
     */
    View webSpace;
    /**
     * Consumes back on both key down and key up, so the WebView's default back handling never
     * runs. On release it plays the tap sound and goes back in the app's history. Other keys pass
     * through.
     */
    View.OnKeyListener wv_keydown = new View.OnKeyListener(){
        public boolean onKey(View v, int keyCode, KeyEvent event){

            switch(keyCode){
                case KeyEvent.KEYCODE_BACK:
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        SoundEffectManager.getInstance().playSe("tap");
                        webViewGoBack();
                    }
                    return true;
            }

            return false;
        }
    };

    // **以下 SplashCallBackインターフェース**

    @Override
    public void onSplashShow() {
        // BGM stays off while an untapped splash is showing.
        if (!splashManagerActual.isTouched()){
            BGMManager.getInstance().setTempEnabled(false);
        }
    }

    @Override
    public void onSplashTouchStart() {
        SoundEffectManager.getInstance().playSe("tap");
    }

    /**
     * Starts authentication unless the game has already started on a real page, stops the title
     * sound, and turns BGM back on unless the activity is paused.
     */
    @Override
    public void onSplashFinish() {
        //** Loading開始
        if((true == starting_handler__flag) && (!isBlankPage())){
        }else{
            log("startAuthenticationProgress()");
            startAuthenticationProgress();
        }
        SoundEffectManager.getInstance().stop(splashSeStreamId);
        if(!mIsPause){
            BGMManager.getInstance().setTempEnabled(true);
        }
    }

    @Override
    public void onSplashRemove() {
        // do nothing
    }

    // ここまでSplashCallBackインターフェース
    // ===========================
    private boolean isBlankPage(){
        // True only when gameView exists and its current URL is exactly about:blank.
        boolean is_null = false;
        if(this.gameView != null){

            String current_url = this.gameView.getUrl();
            if( (null != current_url) && (current_url.equals("about:blank")) ){
                is_null = true;
            }
        }
        return is_null;
    }
}
