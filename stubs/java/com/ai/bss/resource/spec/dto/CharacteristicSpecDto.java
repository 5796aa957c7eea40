/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.resource.spec.dto;

import lombok.Data;

@Data
public class CharacteristicSpecDto {
    private String charSpecCode;
    private String charSpecName;
}
