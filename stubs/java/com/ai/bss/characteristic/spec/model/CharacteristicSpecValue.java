/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.characteristic.spec.model;

import lombok.Data;

@Data
public class CharacteristicSpecValue {
    private Long charSpecValueId;
    private String code;
}
