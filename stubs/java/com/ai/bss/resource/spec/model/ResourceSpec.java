/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.resource.spec.model;

import lombok.Data;

@Data
public class ResourceSpec {
    private Long specId;
    private Long dataExchangeProtocol;
    private Long physicalProtocol;
}
