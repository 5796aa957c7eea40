/*
 * Contract for parsed event rows in the relational store: lookup by a terminal event id given as
 * text, paged queries by data point conditions, saving a row and counting events.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.ResTerminalEventParsing;

import java.util.List;

public interface ResTerminalEventParsingService {
    ResTerminalEventParsing findResTerminalEventParsing(String terminalEventId);

    List<ResTerminalEventParsing> findResTerminalEventParsingList(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo);

    ResTerminalEventParsing saveResTerminalEventParsing(ResTerminalEventParsing resTerminalEventParsing);

    long countEvent();
}
