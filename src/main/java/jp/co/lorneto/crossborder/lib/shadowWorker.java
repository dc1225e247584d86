package jp.co.lorneto.crossborder.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * A task in three steps: uiInitialise on the UI thread, subShadowWorker on a thread of its own,
 * then uiDestructonate with its result and uiAllGoodToProceedToTheNext back on the UI thread.
 */
public abstract class shadowWorker {
    public abstract void uiInitialise();

    public abstract void uiUpdateProgress(Integer... integers);

    public abstract String subShadowWorker(String... params);

    public abstract void uiDestructonate(String result);

    public abstract void uiAllGoodToProceedToTheNext();

    public static void startATask(final shadowWorker worker, final String... params) {
        final Handler ui = new Handler(Looper.getMainLooper());
        ui.post(new Runnable() {
            public void run() {
                worker.uiInitialise();
                new Thread(new Runnable() {
                    public void run() {
                        final String result = worker.subShadowWorker(params);
                        ui.post(new Runnable() {
                            public void run() {
                                worker.uiDestructonate(result);
                                worker.uiAllGoodToProceedToTheNext();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
