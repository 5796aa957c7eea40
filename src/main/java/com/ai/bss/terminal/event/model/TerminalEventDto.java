/*
 * Query conditions for terminal events: a text time window, customer, spec, message, resource and
 * device filters, and an untyped list of resource ids. It also holds fileName, which archiving
 * fills with the archive name, and batchFlag.
 */
package com.ai.bss.terminal.event.model;

import java.util.List;

import lombok.Data;

/**
 * 终端事件查询条件
 */
@Data
public class TerminalEventDto {
    private String startTime;
    private String endTime;
    private Long customerId;
    private String eventSpecId;
    private String messageTypeId;
    private String messageTypeCode;
    private String messageTopic;
    private String resourceId;
    private String resourceSpecId;
    private String resourceName;
    private String imei;
    private String parentTerminalId;
    private String terminalEventId;
    private List resourceIdInArr;
    private String fileName;
    private String batchFlag;
}
