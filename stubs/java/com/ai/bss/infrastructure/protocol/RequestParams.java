/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class RequestParams<T> {
    private T businessParams;
    /** Counted from 1. */
    private Integer pageNumber;
    private Integer pageSize;
}
