/*
 * One decoded item of event data: its code, display name and value, all kept as strings.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

/**
 * 按物模型解析出的一项事件数据
 */
@Data
public class EventDataDto {
    private String code;
    private String name;
    private String value;
}
