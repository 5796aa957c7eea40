/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.abc.exception;

public class BaseException extends RuntimeException {
    private String code;

    public BaseException(String msg) {
        super(msg);
    }

    public BaseException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public BaseException(String code, Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
