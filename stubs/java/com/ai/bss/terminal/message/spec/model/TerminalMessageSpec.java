/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.terminal.message.spec.model;

import lombok.Data;

@Data
public class TerminalMessageSpec {
    private Long specId;
    private String specName;
    private String messageTopic;
    private String messageCode;
    private Long resourceSpecId;
    private Long upSpecId;
}
