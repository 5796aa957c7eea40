/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class CommonUtils {
    /** The bean's readable properties that are not null. */
    public static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                Object value = property.getReadMethod() == null ? null : property.getReadMethod().invoke(bean);
                if (value != null) {
                    map.put(property.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    public static long getRandomNumber() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    public static boolean isInteger(String value) {
        return value != null && value.matches("-?\\d+");
    }
}
