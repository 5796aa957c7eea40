/*
 * Lombok bean of string identifiers used to select parsed event data points.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

/**
 * 解析后的事件数据查询条件
 */
@Data
public class TerminalDataPoint {
    private String dataPointId;
    private String terminalEventId;
    private String resourceId;
    private String eventSpecId;
    private String messageTypeId;
}
