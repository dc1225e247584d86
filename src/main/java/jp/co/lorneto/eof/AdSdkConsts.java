/*
 * Holds the app id, secret key, offer id and debug switch that NoahManager hands to the Noah SDK.
 */
package jp.co.lorneto.eof;

public class AdSdkConsts {
  public static final String NOAH_APP_ID = "YOUR_NOAH_APP_ID";

  public static final String NOAH_SECRET_KEY = "YOUR_NOAH_SECRET_KEY";

  public static final String NOAH_OFFER_ID = "YOUR_NOAH_OFFER_ID";

  public static final boolean NOAH_DEBUG = false;
}
