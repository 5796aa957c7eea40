/*
 * JPA entity for res_terminal_event, holding one terminal event in the relational store. Its key
 * id is generated by the database and is separate from terminalEventId, the value the repository
 * looks rows up by. The event time is stored twice, as a Timestamp and as the text eventTimeStr.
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
 * 终端事件(MariaDB存储)
 */
@Data
@Entity
@Table(name = "res_terminal_event")
public class ResTerminalEvent {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long terminalEventId;
    private String resourceId;
    private String resourceSpecId;
    private String eventSpecId;
    private String eventSpecName;
    private String eventTypeName;
    private String messageTypeId;
    private String messageType;
    private String messageTopic;
    private String topic;
    private Timestamp eventTime;
    private String eventTimeStr;
    private String detailInfo;
    private String terminalSN;
    private String imei;
    private Long customerId;
    private String positionId;
}
