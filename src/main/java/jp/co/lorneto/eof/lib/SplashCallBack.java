/*
 * SplashManager calls these as its title screen shows, is tapped, starts the game and is removed.
 */
package jp.co.lorneto.eof.lib;

public interface SplashCallBack {
    void onSplashShow();

    void onSplashTouchStart();

    void onSplashFinish();

    void onSplashRemove();
}
