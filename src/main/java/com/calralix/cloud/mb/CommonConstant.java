package com.calralix.cloud.mb;

/**
 * Constants of the backend connection.
 */
public class CommonConstant {
    /**
     * The HTTP method of a request.
     */
    public enum ConnectType {
        GET, POST, PUT
    }
}
