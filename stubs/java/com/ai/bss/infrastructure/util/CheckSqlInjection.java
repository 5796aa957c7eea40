/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;

import java.util.regex.Pattern;

public class CheckSqlInjection {
    private static final Pattern SQL = Pattern.compile(
            "('|\"|;|--|/\\*|\\*/|\\b(select|insert|update|delete|drop|truncate|alter|create|exec|union|or|and|sleep)\\b)",
            Pattern.CASE_INSENSITIVE);

    /** Rejects a value whose text carries SQL: quotes, statement separators, comments or SQL keywords. */
    public static void checkObject(Object value) {
        if (value != null && SQL.matcher(value.toString()).find()) {
            throw new BaseException("参数含有非法字符：" + value);
        }
    }
}
