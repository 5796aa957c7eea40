/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.business.spec.model;

import lombok.Data;

@Data
public class ExportLog {
    private String exportFileName;
    private String exportFileType;
    /** Where the file was stored (the local folder that stands in for the object store). */
    private String exportFileUrl;
    private Integer exportCount;
}
