/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.protocol;

import lombok.Data;

@Data
public class PageInfo {
    /** Counted from 0. */
    private int pageNumber;
    private int pageSize;
    private long totalNumber;

    public PageInfo(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
}
