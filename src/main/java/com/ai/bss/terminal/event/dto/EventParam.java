/*
 * Chart query inputs, all kept as strings: time range, device, event spec, size, interval,
 * calculated field and name.
 */
package com.ai.bss.terminal.event.dto;

import lombok.Data;

/**
 * 事件图表查询参数
 */
@Data
public class EventParam {
    private String from;
    private String to;
    private String deviceId;
    private String eventSpecId;
    private String size;
    private String interval;
    private String calField;
    private String name;
}
