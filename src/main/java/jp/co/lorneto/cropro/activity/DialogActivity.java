/*
 * Shows a non-cancelable error dialog whose kind is an int extra on the launching Intent, keyed by
 * this class's simple name. A missing extra or TYPE_NONE finishes the activity at once;
 * TYPE_ADID_FAIL explains the ad-personalization opt-out and offers to open the settings screen,
 * and TYPE_NETWORK_FAIL offers a retry through CroProCore.reTryShares. onCreate stores the
 * PackageManager in a static field that isSupportedGoogleSetting reads, so that check only works
 * once onCreate has run.
 */
package jp.co.lorneto.cropro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import java.util.List;

import jp.co.lorneto.cropro.CroProCore;

public class DialogActivity extends Activity{

	public static final int TYPE_NONE = 0;
	public static final int TYPE_ADID_FAIL = 1;
	public static final int TYPE_NETWORK_FAIL = 2;
	private static final String TITLE_ADID_ERROR = "設定エラー";
	private static final String MESSAGE_ADID_ERROR = "「広告のパーソナライズをオプトアウトする」の設定がONになっているため、コラボキャンペーンに参加することができません。\n下記の方法に従って「広告のパーソナライズをオプトアウトする」の設定をOFFにしてください。\n";
	private static final String MESSAGE_ADID_ERROR_GOOGLE_SETTING = "「Google設定アプリを起動＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。";
	private static final String MESSAGE_ADID_ERROR_SETTING = "「設定アプリを起動＞Google＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。";
	private static final String TITLE_NETWORK_ERROR = "通信エラー";
	private static final String MESSAGE_NETWORK_ERROR = "通信エラーが発生しました。\n電波環境の良い場所でリトライしてください。";
	private static final String BUTTON_ADID_SET = "設定する";
	private static final String BUTTON_ADID_CANCEL = "閉じる";
	private static final String BUTTON_NETWORK_RETRY = "リトライ";
	private static final String BUTTON_NETWORK_CANCEL = "閉じる";
	private static final String GOOGLE_SETTING_PACKAGENAME = "com.google.android.gms";
	private static final String GOOGLE_SETTING_CLASSNAME = "com.google.android.gms.app.settings.GoogleSettingsActivity";

	private static PackageManager mManager;

    private static int mCurrentDialogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mManager = getPackageManager();

        Intent intent = getIntent();
        // For example, an Intent carrying extra "DialogActivity" = 2 selects the network dialog;
        // any value other than 0, 1 or 2 falls to default and shows nothing.
        mCurrentDialogType = intent.getIntExtra(getClass().getSimpleName(), TYPE_NONE);

        switch (mCurrentDialogType) {
            case TYPE_NONE:
                this.finish();
                break;

            case TYPE_ADID_FAIL:
            	showADIDErrorDialog();
                break;

            case TYPE_NETWORK_FAIL:
            	showNetWorkErrorDialog();
                break;

            default:
                break;
        }
    }

    private void showADIDErrorDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(TITLE_ADID_ERROR);
        // The dialog text names the Google settings app only when its activity exists on the
        // device, and the positive button below opens the same target, so text and action agree.
        if(isSupportedGoogleSetting()) {
            alertDialogBuilder.setMessage(MESSAGE_ADID_ERROR + MESSAGE_ADID_ERROR_GOOGLE_SETTING);
        } else {
            alertDialogBuilder.setMessage(MESSAGE_ADID_ERROR + MESSAGE_ADID_ERROR_SETTING);
        }
		Context context = CroProCore.getContext();
		// Without a CroProCore context there is no positive button, leaving only the close button.
		if(context != null){
            alertDialogBuilder.setPositiveButton(BUTTON_ADID_SET, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog ,int which){
                	Intent intent = new Intent(Intent.ACTION_MAIN);
                	if(isSupportedGoogleSetting()) {
                		intent.setClassName(GOOGLE_SETTING_PACKAGENAME, GOOGLE_SETTING_CLASSNAME);
                	} else {
                		intent.setAction(Settings.ACTION_SETTINGS);
                	}
                	// Queried first so startActivity is only called when some activity can handle
                	// the Intent.
                	List<ResolveInfo> list = CroProCore.getContext().getPackageManager().queryIntentActivities(intent, 0);
                	if(list.size() != 0){
                		// NEW_TASK is needed because the launch goes through CroProCore's context
                		// rather than this activity.
                		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		CroProCore.getContext().startActivity(intent);
                    	DialogActivity.this.finish();
                    	return;
                	}
                	return;
                }
            });
        }
        alertDialogBuilder.setNegativeButton(BUTTON_ADID_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	DialogActivity.this.finish();
            }
        });
		// Back cannot dismiss the dialog, so the buttons are the way out of it.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
	}

    private void showNetWorkErrorDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(TITLE_NETWORK_ERROR);
        alertDialogBuilder.setMessage(MESSAGE_NETWORK_ERROR);
		alertDialogBuilder.setPositiveButton(BUTTON_NETWORK_RETRY, new DialogInterface.OnClickListener(){
			@Override
            public void onClick(DialogInterface dialog ,int which){
            	// 通信リトライ処理
            	if(mCurrentDialogType == TYPE_NETWORK_FAIL){
            		// The retry runs before finish, so CroProCore starts the new attempt while
            		// this activity is closing.
            		CroProCore.getInstance().reTryShares();
            	}
            	DialogActivity.this.finish();
            	return;
            }
        });
        alertDialogBuilder.setNegativeButton(BUTTON_NETWORK_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				DialogActivity.this.finish();
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * GoogleSettingを起動できるPackageであるかチェック
     */
    private static boolean isSupportedGoogleSetting(){
    	// getActivityInfo throws when the component is absent; any exception is treated as
    	// unsupported, so a false result never aborts the dialog.
    	boolean isSupported = false;
    	try{
    		mManager.getActivityInfo(new ComponentName(GOOGLE_SETTING_PACKAGENAME, GOOGLE_SETTING_CLASSNAME), 0);
    		isSupported = true;
    	} catch (Exception e) {
    		isSupported = false;
    	}
    	return isSupported;
    }
}
