package jp.co.lorneto.cropro;

public class Logger {
    public static void v(String msg) { throw new UnsupportedOperationException("TODO"); }
    public static void w(String msg) { throw new UnsupportedOperationException("TODO"); }
}
