package jp.co.lorneto.eof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the player pick the game host among the configured ones and the one set now; the game view
 * then loads the top page from it (a session of another host expires there and logs in again).
 */
public class SelectHostDialog {
    public static void showSelectHostDialog(Activity activity, final WebView webView) {
        final List<String> hosts = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.game_hosts)));
        if (!hosts.contains(AppConsts.getHost())) {
            hosts.add(0, AppConsts.getHost());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.SelectHostTitle);
        builder.setSingleChoiceItems(hosts.toArray(new String[0]), hosts.indexOf(AppConsts.getHost()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppConsts.setHost(hosts.get(which));
                webView.loadUrl(AppConsts.getFullPath(AppConsts.requestPath.get("viewTopPage")));
            }
        });
        builder.create().show();
    }
}
