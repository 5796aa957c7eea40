/*
 * Conditions for querying parsed event data. Every field is a string except resourceIdInArr, an
 * untyped list of resource ids, and the time window is kept as text.
 */
package com.ai.bss.terminal.event.dto;

import java.util.List;

import lombok.Data;

/**
 * 解析后事件数据查询条件
 */
@Data
public class TerminalDataPointDto {
    private String dataPointId;
    private String terminalEventId;
    private String resourceId;
    private String resourceSpecId;
    private String eventSpecId;
    private String messageTypeId;
    private String messageTopic;
    private List resourceIdInArr;
    private String startTime;
    private String endTime;
}
