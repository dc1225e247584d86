package jp.co.lorneto.eof.purchase;

import org.apache.http.client.CookieStore;

import jp.co.lorneto.eof.GameActivity;

public class GooglePlayBillingLibrary {
    public GooglePlayBillingLibrary(GameActivity activity) {
    }

    public void buy(String productId, CookieStore cookieStore) { throw new UnsupportedOperationException("TODO"); }

    public void fetch(CookieStore cookieStore) { throw new UnsupportedOperationException("TODO"); }
}
