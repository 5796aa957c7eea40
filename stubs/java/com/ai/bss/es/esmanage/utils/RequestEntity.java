/* Stand-in for the maker's search-module class of this name (not served by any registry): the fields its callers set. */
package com.ai.bss.es.esmanage.utils;

import lombok.Data;

@Data
public class RequestEntity {
    /** The index. */
    private String tableName;
    private String type;
    private String methods;
    /** JSON object of the field values to match; a list value matches any of its items. */
    private String entity;
    private String timeFieldName;
    /** Epoch milliseconds or "yyyy-MM-dd HH:mm:ss". */
    private String startTime;
    private String endTime;
    /** Page number, counted from 0. */
    private Integer startNumber;
    private Integer pageSize;
    private String sortFieldName;
    private String sortType;
    private String fileName;
}
