/*
 * Constants for response handling: JSON key names, the string forms of booleans, numeric error
 * codes and two fixed error message texts.
 */
package jp.co.lorneto.cropro.entity;

public class CommonResponse {

    public static final String FALSE = "false";
    public static final String TRUE = "true";

    public static final String SUCCEED = "succeed";
    public static final String MESSAGE = "message";

    /**
     * Error codes run from 0 to 9 with no gaps, and only ERROR_CODE_SUCCESS is 0.
     */
    public static final int ERROR_CODE_SUCCESS = 0;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 1;
    public static final int ERROR_CODE_PARAM = 2;
    public static final int ERROR_CODE_SIGNATURE = 3;
    public static final int ERROR_CODE_METHOD = 4;
    public static final int ERROR_CODE_REQUEST_NAME = 5;
    public static final int ERROR_CODE_CPN = 6;
    public static final int ERROR_CODE_NO_CAMPAIGN = 7;
    public static final int ERROR_CODE_NETWORK = 8;
    public static final int ERROR_CODE_ADVERTISION_ID = 9;

    public static final String ERROR_CODE = "error_code";

    /**
     * Message texts paired by name with ERROR_CODE_NETWORK and ERROR_CODE_ADVERTISION_ID.
     */
    public static final String ERROR_MESSAGE_NETWORK = "ネットワークに繋がってない";
    public static final String ERROR_MESSAGE_ADVERTISION_ID = "オプトアウト設定がONになっています";
}
