package jp.co.lorneto.eof;

import android.app.Activity;

import jp.co.lorneto.crossborder.lib.Storage;

public class RelationApp {
    public RelationApp(Activity activity, String packageName, Storage local, Storage share) {
    }

    public void setMyAppUsrId(String id) { throw new UnsupportedOperationException("TODO"); }

    public String getFriendAppUsrId(String packageName) { throw new UnsupportedOperationException("TODO"); }
}
