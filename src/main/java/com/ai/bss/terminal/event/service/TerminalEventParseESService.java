/*
 * Contract for decoded event data in the search server. It covers saving that data from a data
 * point or from a map, two paged query methods, the stream-resolve details of one event, batch
 * stream-resolve queries (paged or whole), data point details, and the latest parsed data for
 * several resources as a JSON array. Query answers come back as ResponseResult.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.alibaba.fastjson.JSONArray;

import java.util.Map;

public interface TerminalEventParseESService {
    void saveTerminalEventDataParseForES(TerminalDataPoint terminalDataPoint);

    void saveTerminalEventDataParseForES(Map terminalDataPointMap);

    ResponseResult findTerminalEventDataParse(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo);

    ResponseResult findTerminalEventDataParseES(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo);

    ResponseResult findTerminalDataStreamResolveDetail(TerminalEventDto terminalEventDto);

    ResponseResult findTerminalDataListBatchStreamResolve(TerminalEventDto terminalEventDto, PageInfo page);

    ResponseResult findTerminalDataBatchStreamResolve(TerminalEventDto terminalEventDto);

    ResponseResult findTerminalDataPointESDetail(TerminalDataPointDto terminalDataPointDto);

    JSONArray findTerminalEventDataParseInResourceIdsLastData(TerminalDataPointDto terminalDataPointDto);
}
