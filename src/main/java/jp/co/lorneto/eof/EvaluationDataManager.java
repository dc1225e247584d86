package jp.co.lorneto.eof;

import android.app.Activity;

import jp.co.lorneto.eof.lib.Analytics;

public class EvaluationDataManager {
    public EvaluationDataManager(Activity activity, String prefsName, Analytics analytics) {
    }

    public void sendEvaluationData() { throw new UnsupportedOperationException("TODO"); }
    public void addPageData(String url) { throw new UnsupportedOperationException("TODO"); }
    public void setLifeTime() { throw new UnsupportedOperationException("TODO"); }
    public void setResumeTime() { throw new UnsupportedOperationException("TODO"); }
    public void setEndData() { throw new UnsupportedOperationException("TODO"); }
    public void setUserID(String userId) { throw new UnsupportedOperationException("TODO"); }
}
