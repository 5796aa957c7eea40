/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.resource.spec.dto;

import java.util.List;

import lombok.Data;

@Data
public class TerminalMessageSpecDto {
    private List<CharacteristicSpecDto> eventOutputParams;
}
