/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.archive.model;

import lombok.Data;

@Data
public class ArchiveLog {
    private String archiveName;
    private String archiveType;
    private String archiveFormat;
    private String archiveFileUrl;
    private Integer archiveCount;
}
