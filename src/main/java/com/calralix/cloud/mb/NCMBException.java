package com.calralix.cloud.mb;

/**
 * このオブジェクトはエラーレスポンスから返されるオブジェクトです
 */
public class NCMBException extends Exception {
    private String code;

    /**
     * Constructor
     *
     * @param code error code
     * @param message error message
     */
    public NCMBException(String code, String message) {
        // Code and message come from the server error response, or are built locally.
        super(message);
        this.code = code;
    }

    /**
     * Constructor
     */
    public NCMBException(Throwable throwable) {
        super(throwable);
        // A wrapped throwable gets an empty code, so checks on a specific code such as E404001
        // never match it.
        this.code = "";
    }

    /**
     * Get error code
     *
     * @return error code
     */
    public String getCode() {
        return code;
    }
}
