/*
 * Carries one reported terminal event through intake, storage and queries: identifiers, message
 * topic and type, time as Timestamp and text, detailInfo, device identity, decoded items and
 * subscriber flags, which saving fills in.
 */
package com.ai.bss.terminal.event.model;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;

/**
 * 终端上报的事件
 */
@Data
public class TerminalEvent {
    private String terminalEventId;
    private String resourceId;
    private String resourceSpecId;
    private String resourceName;
    private String eventSpecId;
    private String eventSpecName;
    private String eventTypeName;
    private String messageTypeId;
    private String messageType;
    private String messageTopic;
    private String topic;
    private Timestamp eventTime;
    private String eventTimeStr;
    private String upTime;
    private String detailInfo;
    private String dataExchangeProtocol;
    private String physicalProtocol;
    private String terminalSN;
    private String imei;
    private Long customerId;
    private String positionId;
    private String eventPosition;
    private String eventState;
    private String eventStateDisplay;
    /**
     * This is a Boolean, so it may be null; the intake test shows that true keeps an encoded
     * payload as it was sent.
     */
    private Boolean childTerminalUpload;
    private List<EventDataDto> eventDataParseList;
    private String subcriberPush;
    /**
     * In the intake test this is "0" with no subscribers, "1" with one device subscriber of type
     * 1, and "3" when types 1 and 2 both match.
     */
    private String subscriberDataType;
    private String flinkConfig;
    /** Filled from _value by the InfluxDB client's mapping: the count of a statistics row, or a raw row's field value. */
    private Object value;
}
