/*
 * Keeps a black screen with a centred spinner up while the game's sound files download, then
 * starts GameActivity and closes itself. If the shared DownloadManager already reports every file
 * there, the game starts at once. Otherwise the download starts with this activity as its
 * callback. Both callbacks come on the download's thread, so each moves its work to the UI thread.
 * Success starts the game; failure shows a dialog the player cannot dismiss, whose retry starts
 * the download again and whose cancel closes the launcher.
 */
package jp.co.lorneto.eof;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.co.lorneto.eof.lib.DownloadManager;

/**
 * The launcher: downloads the game's sound files, then starts the game.
 */
public class MainActivity extends BaseActivity implements DownloadManager.DownloadCallBack {
    private AlertDialog downloadErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);

        // 2 is DownloadManager.DOWNLOAD_COMPLETE. The state lives in the process-wide instance, so
        // a later launch in the same process skips the download.
        if (2 == DownloadManager.getInstance().getDownloadComplete()) {
            startGame();
        } else {
            log("start download");
            // start records this activity as the callback even when a run is already going, so the
            // running download reports here.
            DownloadManager.getInstance().start(this, this);
        }
    }

    private void startGame() {
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
        finish();
        // Zero animations remove the transition between the launcher and the game.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDownloadComplete() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The launcher may have closed while the download ran; in that case the game is
                // not started from it.
                if (!isFinishing()) {
                    startGame();
                }
            }
        });
    }

    @Override
    public void onDownloadError() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The field is cleared only on retry, so a second error report while the dialog is
                // up does not stack another dialog.
                if (isFinishing() || null != downloadErrorDialog) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(false);
                builder.setMessage(R.string.NetworkErrorMessage);
                builder.setPositiveButton(R.string.NetworkErrorRetry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadErrorDialog = null;
                        // Passing this activity again routes the new run's result back here.
                        DownloadManager.getInstance().start(MainActivity.this, MainActivity.this);
                    }
                });
                builder.setNegativeButton(R.string.NetworkErrorCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                downloadErrorDialog = builder.create();
                downloadErrorDialog.show();
            }
        });
    }
}
