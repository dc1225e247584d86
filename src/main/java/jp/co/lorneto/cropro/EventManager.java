package jp.co.lorneto.cropro;

import android.content.Context;

public class EventManager {
    public static void createInstance(Context context) { throw new UnsupportedOperationException("TODO"); }
    public static EventManager getInstance() { throw new UnsupportedOperationException("TODO"); }
    public void sendEvent() { throw new UnsupportedOperationException("TODO"); }
}
