/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class ResponseResult<T> {
    private boolean success;
    private String resultMsg;
    private Long total;
    private T result;

    public static <T> ResponseResult<T> sucess() {
        ResponseResult<T> response = new ResponseResult<>();
        response.setSuccess(true);
        return response;
    }

    public static <T> ResponseResult<T> sucess(T result) {
        ResponseResult<T> response = sucess();
        response.setResult(result);
        return response;
    }

    public static <T> ResponseResult<T> sucess(long total, T result) {
        ResponseResult<T> response = sucess(result);
        response.setTotal(total);
        return response;
    }

    public static <T> ResponseResult<T> error() {
        return error("error");
    }

    public static <T> ResponseResult<T> error(String msg) {
        ResponseResult<T> response = new ResponseResult<>();
        response.setResultMsg(msg);
        return response;
    }
}
