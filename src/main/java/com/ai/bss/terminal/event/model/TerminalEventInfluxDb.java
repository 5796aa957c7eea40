/*
 * Point class that the InfluxDB client maps to and from the TerminalEvent measurement. Fields
 * marked tag=true become indexed tags that queries filter and group on. The other @Column fields
 * are stored as field values, and eventTime is the point's timestamp under the column named time.
 */
package com.ai.bss.terminal.event.model;

import com.influxdb.annotations.Column;
import com.influxdb.annotations.Measurement;

import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * 终端事件的InfluxDB点，查询按标签列过滤和分组
 */
@Data
@Measurement(name = "TerminalEvent")
public class TerminalEventInfluxDb {
    @Column
    private String terminalEventId;
    @Column(tag = true)
    private String resourceId;
    @Column(tag = true)
    private String resourceSpecId;
    @Column
    private String resourceName;
    @Column(tag = true)
    private String eventSpecId;
    @Column
    private String eventSpecName;
    @Column
    private String eventTypeName;
    @Column(tag = true)
    private String messageTypeId;
    @Column
    private String messageType;
    @Column
    private String messageTopic;
    @Column(tag = true)
    private String topic;
    @Column(name = "time", timestamp = true)
    private Instant eventTime;
    @Column
    private String eventTimeStr;
    /**
     * upTime is a tag, so each distinct value starts a new series in InfluxDB.
     */
    @Column(tag = true)
    private String upTime;
    @Column
    private String detailInfo;
    @Column
    private String dataExchangeProtocol;
    @Column
    private String physicalProtocol;
    @Column
    private String terminalSN;
    @Column
    private String imei;
    @Column
    private Long customerId;
    @Column
    private String positionId;
    @Column
    private String eventPosition;
    @Column
    private String eventState;
    @Column
    private String eventStateDisplay;
    @Column
    private Boolean childTerminalUpload;
    private List<EventDataDto> eventDataParseList;
    @Column
    private String subcriberPush;
    @Column
    private String subscriberDataType;
}
