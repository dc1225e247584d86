package jp.co.lorneto.eof;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.lorneto.eof.lib.SplashCallBack;

/**
 * The title screen over the game. It shows a spinner until the app is ready, then the blinking
 * start message and, to a player with no account on this device, the change-of-device message
 * that opens the migration page. A tap on the title starts the game (onSplashTouchStart, then
 * onSplashFinish); the title stays, with its spinner, until the game closes it (finish).
 */
public abstract class SplashManager {
    // Start message's distance from the title's middle, in dp on a screen of height/width 1.
    private static final int START_MSG_MARGIN_DP = 48;

    private final Handler handler;
    private final LinearLayout loadingLayout;
    private final ImageView startMsg, changeMsg;
    private final ProgressBar progressSpinner;
    private final Animation startMsgAnimation;
    private final boolean enabled;
    private SplashCallBack callBack;
    private boolean touched = false, showing = false, ready = false, started = false, onGame = false;
    // The change-of-device message was tapped: the migration page, not the title, is on.
    private boolean changing = false;
    private final Runnable startGame = new Runnable() {
        public void run() {
            start();
        }
    };

    protected SplashManager(Activity activity, float hwRate, Handler handler, LinearLayout loadingLayout,
                            ViewGroup baseTouchLayout, ImageView startMsg, ImageView changeMsg,
                            ProgressBar progressSpinner, Animation startMsgAnimation, boolean enabled) {
        this.handler = handler;
        this.loadingLayout = loadingLayout;
        this.startMsg = startMsg;
        this.changeMsg = changeMsg;
        this.progressSpinner = progressSpinner;
        this.startMsgAnimation = startMsgAnimation;
        this.enabled = enabled;

        float density = activity.getResources().getDisplayMetrics().density;
        baseTouchLayout.setPadding(0, (int) (START_MSG_MARGIN_DP * density * hwRate), 0, 0);

        loadingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTouchTitle();
            }
        });
        changeMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTouchChange();
            }
        });

        if (!enabled) {
            // No title: the game starts as soon as the app is ready.
            touched = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /** A new player started: the tutorial comes next. */
    protected abstract void loadTopTutorial();
    /** The player chose to bring an account over from another device. */
    protected abstract void loadMigration();
    protected abstract void fullScreen();
    protected abstract void dfltScreen();
    protected abstract boolean isRegisteredUser();
    /** True when a tap on the title must be ignored (the game view is hidden by an error). */
    protected abstract boolean isGameViewVisible();

    public void setCallBack(SplashCallBack callBack) {
        this.callBack = callBack;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public boolean isTouched() {
        return touched;
    }

    /**
     * Shows the title, unless the game is already on. On the migration page it shows none, and once
     * the account is brought over the game starts, as after a tap on the title.
     */
    public void make() {
        if (changing) {
            if (isRegisteredUser()) {
                changing = false;
                handler.post(startGame);
            }
        } else if (!onGame) {
            show();
        }
    }

    /** Shows the title again over the game (its session ended). */
    public void reShow() {
        onGame = false;
        show();
    }

    public boolean isShowing() {
        return showing;
    }

    /** Takes the title down while the activity is away; make() brings it back. */
    public void remove() {
        hide();
    }

    /** Closes the title once it was tapped and the app is ready, or at once when force. */
    public void finish(boolean force) {
        if (force || (ready && touched)) {
            hide();
        }
    }

    /** The app (or, after setSessionErr, the game again) is ready; a tapped title starts the game. */
    public void setReday() {
        ready = true;
        refresh();
        if (touched) {
            start();
        }
    }

    public boolean isReday() {
        return ready;
    }

    /** The game's main pages are there: the title is done. */
    public void setOnGame() {
        onGame = true;
        finish(true);
    }

    /** The session expired: the title waits, with its spinner, for the game to be ready again. */
    public void setSessionErr() {
        ready = false;
        refresh();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && showing) {
            fullScreen();
            refresh();
        }
    }

    private void show() {
        if (!enabled) {
            return;
        }
        showing = true;
        loadingLayout.setVisibility(View.VISIBLE);
        fullScreen();
        refresh();
        if (callBack != null) {
            callBack.onSplashShow();
        }
    }

    private void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        startMsg.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        dfltScreen();
        if (callBack != null) {
            callBack.onSplashRemove();
        }
    }

    // The spinner while the app or the game loads, else the blinking start message.
    private void refresh() {
        if (!showing) {
            return;
        }
        boolean waiting = !ready || touched;
        progressSpinner.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
        startMsg.clearAnimation();
        startMsg.setVisibility(waiting ? View.INVISIBLE : View.VISIBLE);
        if (!waiting) {
            startMsg.startAnimation(startMsgAnimation);
        }
        changeMsg.setVisibility(!waiting && !isRegisteredUser() ? View.VISIBLE : View.INVISIBLE);
    }

    private void onTouchTitle() {
        if (!showing || !ready || touched || isGameViewVisible()) {
            return;
        }
        touched = true;
        if (callBack != null) {
            callBack.onSplashTouchStart();
        }
        refresh();
        handler.post(startGame);
    }

    private void onTouchChange() {
        if (!showing || !ready || touched) {
            return;
        }
        touched = true;
        changing = true;
        if (callBack != null) {
            callBack.onSplashTouchStart();
        }
        refresh();
        loadMigration();
    }

    private void start() {
        if (started) {
            return;
        }
        started = true;
        if (!isRegisteredUser()) {
            loadTopTutorial();
        }
        if (callBack != null) {
            callBack.onSplashFinish();
        }
    }
}
