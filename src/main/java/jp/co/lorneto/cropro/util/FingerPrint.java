package jp.co.lorneto.cropro.util;

import android.content.Context;

public class FingerPrint {
    public static String getFingerPrint(Context context) { throw new UnsupportedOperationException("TODO"); }
}
