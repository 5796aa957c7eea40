/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.constant;

public class ExceptionMsgConsts {
    public static String paramNotNull(String name) {
        return name + "不能为空";
    }

    public static String illegalParam(String name) {
        return name + "不合法";
    }
}
