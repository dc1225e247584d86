/*
 * Handles push messages through the GCM base service. onRegistered stores the registration id in
 * the private "config" shared preferences under "gcm-registration-id". onMessage turns a message
 * carrying URL-encoded "title" and "body" extras into a status-bar notification. Tapping the
 * notification opens GameActivity with LAUNCH_FROM_GCM set to true and GCM_MESSAGE holding at most
 * the first 30 characters of the body.
 */
package jp.co.lorneto.eof;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.lorneto.crossborder.lib.Storage;

public class GCMIntentService extends GCMBaseIntentService {

  public static final String LAUNCH_FROM_GCM = "launchFromFcm";
  public static final String GCM_MESSAGE = "fcmMessage";
  
  @Override
  protected void onError(Context context, String error) {
  }

  @Override
  protected void onRegistered(Context context, String aRegId) {
    Storage storage = new Storage();
    storage.setLocalStorage(getSharedPreferences("config",
        Context.MODE_PRIVATE));
    storage.setLocalStorageString("gcm-registration-id", aRegId);
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {

  }

  protected GCMIntentService(String senderId) {
    super(senderId);
  }

  /**
   * The platform creates services through the no-argument constructor, so this constructor is the
   * one that passes the sender id to the base class.
   */
  public GCMIntentService() {
    super("YOUR_GCM_SENDER_ID");
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    Bundle extra = intent.getExtras();
    // A message missing either extra produces no notification.
    if (extra != null && extra.containsKey("title")
        && extra.containsKey("body")) {
      // 通知を表示する
      try {
        // Both values are URL-decoded as UTF-8, so "+" becomes a space and percent escapes become
        // characters. If decoding throws the checked exception, only a stack trace is printed and
        // nothing is shown.
        showNotification(context,
            URLDecoder.decode(extra.getString("title"), "UTF-8"),
            URLDecoder.decode(extra.getString("body"), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }


  private void showNotification(Context context, String title, String body) {
    Intent launchIntent = new Intent(context , GameActivity.class);

    // アプリ起動時にメッセージ情報をGameActivityに渡す。
    launchIntent.putExtra(LAUNCH_FROM_GCM, true);
    String gcmMessage = "";
    if (body != null) {
        // For example, a 45-character body passes only its first 30 characters to the activity,
        // while the notification text keeps all 45.
        gcmMessage = (body.length() > 30) ? body.substring(0, 30) : body;
    }
    launchIntent.putExtra(GCM_MESSAGE, gcmMessage);

    
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so
    // tapping an older notification delivers the latest message.
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    int icon = R.drawable.icon;
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, title, when);
    // Plain assignment leaves only FLAG_AUTO_CANCEL set, which removes the notification when it is
    // tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(context, title, body, pIntent);

    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(NOTIFICATION_SERVICE);
    // The fixed id 0 makes each new message replace the previous notification instead of stacking.
    notificationManager.notify(0, notification);
  }
}
