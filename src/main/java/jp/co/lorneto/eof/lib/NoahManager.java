/*
 * Wraps the Noah ad SDK for one Activity: connecting, registering a user GUID, opening the offer
 * wall and placing banners. Its listener callbacks retry a failed connect or GUID send and reset
 * the retry counters after success or after the retries run out. setGUID must come before
 * startOfferActivity, because the offer wall needs the stored user id. A GUID set before the
 * connection completes is sent again when onConnect reports 900. SDK calls that open UI are posted
 * to the activity's UI thread.
 */
package jp.co.lorneto.eof.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.co.lorneto.crossborder.lib.AppUtil;
import jp.co.lorneto.eof.AdSdkConsts;
import jp.co.lorneto.eof.R;
import jp.noahapps.sdk.Noah;

public class NoahManager implements Noah.OnConnectedListener,
    Noah.OnCommittedListener, Noah.OnGUIDListener, Noah.OnBannerListener {

  /**
   * Holds the last non-null GUID given to setGUID; while it is null, startOfferActivity does
   * nothing.
   */
  private String mUserId = null;

  /* アクティビティ生成フラグ */
  private boolean mOfferStartedFlag = false;
  /* 前回OfferFlag */
  private boolean mPreviousOfferFlag = false;

  /**
   * Each counter is decremented before its check, so starting from 3, failures trigger at most two
   * retries: 3→2 retry, 2→1 retry, 1→0 reset to 3.
   */
  private final static int DEFAULT_RETRY = 3;

  private int mRetryConnect = DEFAULT_RETRY;
  private int mRetryGUID = DEFAULT_RETRY;

  /**
   * Game-side switch that showBanner checks after the layout null check; it starts as true.
   */
  private boolean allowShowBanner = true;

  private final Activity mActivity;

  public NoahManager(final Activity activity) {
    AppUtil.log("initialize start");
    mActivity = activity;
    Noah.setDebugMode(AdSdkConsts.NOAH_DEBUG);
    AppUtil.log("initialize end");
  }

  public boolean getIsShowNoahOffer() {
    AppUtil.log("getIsShowNoahOfferWall called");
    if (Noah.isConnect()) {
      mPreviousOfferFlag = Noah.getOfferFlag();
      return mPreviousOfferFlag;
    }
    return mPreviousOfferFlag;
  }

  public boolean isPauseWebView() {
    AppUtil.log("isPauseWebView called");
    if (mOfferStartedFlag) {
      mOfferStartedFlag = false;
      return false;
    } else {
      return true;
    }
  }

  public void setAllowShowBanner(boolean flag) {
    this.allowShowBanner = flag;
  }

  /**
   * The guards run in order: null layout, game switch, SDK connection, then the SDK's banner flag.
   * Any failing guard returns before the layout is touched.
   */
  public void showBanner(ViewGroup main_layout) {
    if (main_layout == null) {
      // 表示に失敗した場合は処理を終了する
      AppUtil.log("Layout is null");
      return;
    } else if(!this.allowShowBanner){
      AppUtil.log("game server:banner flag is false");
      return;
    } else if (Noah.isConnect() == false) {
      AppUtil.log("Noah is not connect");
      return;
    } else if (Noah.getBannerFlag() == false) {
      AppUtil.log("Noah server:banner flag is false");
      return;
    }

    View noah_banner = Noah.getBanner(201);
    // If the banner is already inside this layout, the method stops instead of removing and
    // re-adding the same view.
    if (noah_banner == null || noah_banner.getParent() == main_layout) {
      AppUtil.log("failed getBanenr");
      return;
    }

    // Clears every existing child so that the banner ends up as the layout's only child.
    main_layout.removeAllViews();
    main_layout.addView(noah_banner);
  }

  public void connect() {
    AppUtil.log("connect start");

    // Posting the call lets connect be called from any thread. It returns before the SDK connect
    // actually runs.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Noah.connect(mActivity, AdSdkConsts.NOAH_APP_ID,
            AdSdkConsts.NOAH_SECRET_KEY, 0, AdSdkConsts.NOAH_OFFER_ID);
      }
    });

    AppUtil.log("connect end");
  }

  public void setGUID(String GUID) {
    AppUtil.log("setGUID start");
    
    AppUtil.log("userId:" + GUID);
    
    // A null GUID keeps any earlier user id.
    if(GUID == null){
      AppUtil.log("userId is null");
      return;
    } else {
      mUserId = GUID;
    }

    // When not connected, a connect is started, and onConnect sends the stored GUID after a 900
    // status.
    if (Noah.isConnect()) {
        Noah.setGUID(GUID);
    } else {
        this.connect();
    }

    AppUtil.log("setGUID end");
  }
  
  public void startOfferActivity() {
    AppUtil.log("startOfferActivity start");
    AppUtil.log("userId:" + mUserId);
    
    if(mUserId == null){
      AppUtil.log("UserID is not setting");
      return;
    }
    
    // When the SDK is disconnected or its offer flag is off, the user gets a toast instead.
    if (Noah.isConnect() && Noah.getOfferFlag() == true) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The flag is set inside the UI-thread task, so it changes only when the launch actually
          // runs.
          mOfferStartedFlag = true;
          Noah.startOfferActivity(mUserId, 0);
        }
      });
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mActivity,
            mActivity.getString(R.string.NoahWallNotStart), Toast.LENGTH_SHORT)
            .show();
        }
      });
    }
    AppUtil.log("startOfferActivity end");
  }

  public void onPause() {
    AppUtil.log("onPuase start");
    Noah.onPause();
    AppUtil.log("onPuase end");
  }

  public void closeBanner() {
    // Does nothing while the SDK is disconnected.
    if(Noah.isConnect() == false){
      AppUtil.log("not connect Noah");
      return;
    }
    Noah.closeBanner();
  }

  /***********************************************************************
   * Noah コールバック関数 Start
   **********************************************************************/

  @Override
  public void onConnect(int status) {
    AppUtil.log("onConnect start");
    AppUtil.log(getStatus(status));

    switch (status) {
      // 900 is SUCCESS: the stored GUID, if any, is sent now, and the connect retry counter is
      // reset.
      case 900:
        if(mUserId != null){
         AppUtil.log("userId: " + mUserId);
         Noah.setGUID(this.mUserId);
        } else {
          // Do nothing.
        }
        mRetryConnect = DEFAULT_RETRY;
        break;

      case 901:
        // 901 is FAILURE: the connect is retried until the counter reaches 0, which resets the
        // counter without retrying.
        --mRetryConnect;
        if (mRetryConnect > 0) {
          this.connect();
        } else {
          mRetryConnect = DEFAULT_RETRY;
        }
        break;

      default:
        break;
    }

    AppUtil.log("onConnect end");
  }

  @Override
  public void onCommit(int status, String res) {
    AppUtil.log("onCommit start");
    AppUtil.log(getStatus(status));
    AppUtil.log("onCommit end");
  }

  @Override
  public void onGUID(int status) {
    AppUtil.log("onGUID start");
    AppUtil.log(getStatus(status));

    switch (status) {
      case 900:
        mRetryGUID = DEFAULT_RETRY;
        break;

      case 901:
        --mRetryGUID;
        if (mRetryGUID > 0) {
          Noah.setGUID(this.mUserId);
        } else {
          mRetryGUID = DEFAULT_RETRY;
        }
        break;

      // 800 is UNCONNECTED: a reconnect is started using the GUID counter, and onConnect then
      // resends the GUID.
      case 800:
        --mRetryGUID;
        if (mRetryGUID > 0) {
          this.connect();
        } else {
          mRetryGUID = DEFAULT_RETRY;
        }
        break;

      default:
        break;
    }

    AppUtil.log("onGUID end");
  }

  @Override
  public void onBanner(int status) {
    AppUtil.log(getStatus(status));
  }

  /**
   * Turns status codes into log text only. For example, 901 gives "FAILURE(status code:901)", and
   * an unknown code gives "UNDEFINED(status code:N)".
   */
  private String getStatus(int status) {
    String str;
    switch (status) {
    case 900:
      str = "SUCCESS";
      break;
    case 901:
      str = "FAILURE";
      break;
    case 904:
      str = "CHANGED";
      break;
    case 902:
      str = "TOUCHED";
      break;
    case 903:
      str = "CLOSE";
      break;
    case 800:
      str = "UNCONNECTED";
      break;
    case 600:
      str = "COMMIT OVER";
      break;
    case 701:
      str = "MISMATCHING";
      break;
    case 700:
      str = "LACK OF POINT";
      break;
    default:
      str = "UNDEFINED";
    }
    return str + "(status code:" + status + ")";
  }

  /***********************************************************************
   * Noah コールバック関数 END
   **********************************************************************/
}
