package jp.co.lorneto.cropro.util;

public class Tools {
    public static String calcCnonce() { throw new UnsupportedOperationException("TODO"); }
}
