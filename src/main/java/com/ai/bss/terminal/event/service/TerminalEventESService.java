/*
 * Contract for terminal events in the search server: two save methods, one of which returns the
 * event, paged list and detail queries answered as ResponseResult, and the latest data for several
 * resources as a JSON array. A failed index write surfaces as a BaseException with code 10010.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.alibaba.fastjson.JSONArray;

public interface TerminalEventESService {
    TerminalEvent saveTerminalEventES(TerminalEvent terminalEvent);

    void saveTerminalEventForES(TerminalEvent terminalEvent);

    ResponseResult findTerminalEvent(TerminalEventDto terminalEventDto, PageInfo pageInfo);

    ResponseResult findTerminalEventES(TerminalEventDto terminalEventDto, PageInfo pageInfo);

    ResponseResult findTerminalEventESDetail(TerminalEventDto terminalEventDto);

    JSONArray findTerminalEventESInResourceIdsLastData(TerminalEventDto terminalEventDto);
}
