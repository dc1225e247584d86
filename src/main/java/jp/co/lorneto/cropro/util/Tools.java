package jp.co.lorneto.cropro.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Tools {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A fresh client nonce for each request: 128 random bits as 32 hex digits.
     */
    public static String calcCnonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }
}
