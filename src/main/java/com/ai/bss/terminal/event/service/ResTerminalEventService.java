/*
 * Contract for terminal event rows in the relational store: lookup by a terminal event id given as
 * text, paged queries within a time window, saving a row and counting events.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.ResTerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;

import java.util.List;

public interface ResTerminalEventService {
    ResTerminalEvent findResTerminalEvent(String terminalEventId);

    List<ResTerminalEvent> findTerminalEventByStartTimeAndEndTime(TerminalEventDto terminalEventDto, PageInfo pageInfo);

    ResTerminalEvent saveResTerminalEvent(ResTerminalEvent resTerminalEvent);

    long countEvent();
}
