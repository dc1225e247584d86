package jp.co.lorneto.eof;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.lorneto.eof.lib.SplashCallBack;

public abstract class SplashManager {
    protected SplashManager(Activity activity, float hwRate, Handler handler, LinearLayout loadingLayout,
                            ViewGroup baseTouchLayout, ImageView startMsg, ImageView changeMsg,
                            ProgressBar progressSpinner, Animation startMsgAnimation, boolean enabled) {
    }

    protected abstract void loadTopTutorial();
    protected abstract void loadMigration();
    protected abstract void fullScreen();
    protected abstract void dfltScreen();
    protected abstract boolean isRegisteredUser();
    protected abstract boolean isGameViewVisible();

    public void setCallBack(SplashCallBack callBack) { throw new UnsupportedOperationException("TODO"); }
    public void setTouched(boolean touched) { throw new UnsupportedOperationException("TODO"); }
    public boolean isTouched() { throw new UnsupportedOperationException("TODO"); }
    public void make() { throw new UnsupportedOperationException("TODO"); }
    public void reShow() { throw new UnsupportedOperationException("TODO"); }
    public boolean isShowing() { throw new UnsupportedOperationException("TODO"); }
    public void remove() { throw new UnsupportedOperationException("TODO"); }
    public void finish(boolean force) { throw new UnsupportedOperationException("TODO"); }
    public void setReday() { throw new UnsupportedOperationException("TODO"); }
    public boolean isReday() { throw new UnsupportedOperationException("TODO"); }
    public void setOnGame() { throw new UnsupportedOperationException("TODO"); }
    public void setSessionErr() { throw new UnsupportedOperationException("TODO"); }
    public void onWindowFocusChanged(boolean hasFocus) { throw new UnsupportedOperationException("TODO"); }
}
