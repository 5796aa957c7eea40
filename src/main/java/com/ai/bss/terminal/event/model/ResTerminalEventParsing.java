/*
 * JPA entity for res_terminal_event_parsing: one parsed event with a database-generated id, the
 * terminalEventId it came from, resource and spec ids, the event time and the detail text.
 */
package com.ai.bss.terminal.event.model;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 原始数据解析后的事件(MariaDB存储)
 */
@Data
@Entity
@Table(name = "res_terminal_event_parsing")
public class ResTerminalEventParsing {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long terminalEventId;
    private String resourceId;
    private String resourceSpecId;
    private String eventSpecId;
    private Timestamp eventTime;
    private String detailInfo;
}
