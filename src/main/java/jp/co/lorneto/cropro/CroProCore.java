package jp.co.lorneto.cropro;

import android.content.Context;

public class CroProCore {
    public static CroProCore getInstance() { throw new UnsupportedOperationException("TODO"); }
    public static Context getContext() { throw new UnsupportedOperationException("TODO"); }
    public void sendEvent(Context context) { throw new UnsupportedOperationException("TODO"); }
    public void sendConfig(Context context, String pid) { throw new UnsupportedOperationException("TODO"); }
    public void sendPurchase(double price, String currency) { throw new UnsupportedOperationException("TODO"); }
    public void sendShares(Context context, String pid, String cpn, boolean visibleDialog, CroProManager.CroProCallback callback) { throw new UnsupportedOperationException("TODO"); }
    public void reTryShares() { throw new UnsupportedOperationException("TODO"); }
}
