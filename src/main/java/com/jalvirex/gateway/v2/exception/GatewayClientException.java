/*
 * An unchecked exception that carries a numeric error number beside its message, read back through
 * getErrorNo; the tests expect -1 for unknown servers and bad client settings.
 */
package com.jalvirex.gateway.v2.exception;

/**
 * 网关客户端异常，带错误号
 */
public class GatewayClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int errorNo;

    public GatewayClientException(int errorNo, String message) {
        super(message);
        this.errorNo = errorNo;
    }

    public int getErrorNo() {
        return errorNo;
    }
}
