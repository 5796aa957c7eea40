/*
 * Reads, pages, counts and deletes TerminalEvent records in an InfluxDB bucket through the
 * injected InfluxDBClient. Each read method builds Flux query text from a TerminalEventDto (a time
 * range plus optional id or topic filters), runs it with the query API and maps the rows onto
 * TerminalEventInfluxDb or TerminalEvent. Row queries pivot each event's per-field rows into one
 * row per event and page either in memory or with a Flux limit, while the stat queries count
 * terminalEventId fields per group column. Deletion builds an InfluxDB delete predicate from the
 * same ids. Every caller-supplied string placed inside a Flux string literal passes through
 * escapeFluxString first.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.DateUtils;
import com.ai.bss.infrastructure.util.OffsetDateTimeUtils;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.model.TerminalEventInfluxDb;
import com.ai.bss.terminal.event.service.TerminalEventInFluxDbService;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.influxdb.client.InfluxDBClient;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TerminalEventInFluxDbServiceImpl implements TerminalEventInFluxDbService {
    private static final Logger log = LoggerFactory.getLogger(TerminalEventInFluxDbServiceImpl.class);

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;

    @Autowired
    ResourceSpecService resourceSpecService;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    @Autowired
    MessageParsingService messageParsingService;

    @Resource
    private RedisCacheUtil redisCacheUtil;

    /**
     * Shared by every query and by the delete; the service keeps no other per-call state, so calls
     * need no order.
     */
    @Autowired
    private InfluxDBClient influxDBClient;

    /**
     * Organisation used by the delete whenever the caller passes an empty orgId.
     */
    @Value("${influx.org}")
    private String influxOrg;

    // Escapes a value for use inside a double-quoted Flux string literal
    private static String escapeFluxString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b\ becomes a\"b\\. In the other order a"b\ would give a\\"b\\, and
        // the quote would end the literal.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns null for a null DTO or when no id is set and resourceIdInArr is null or empty;
     * otherwise it creates one TerminalEvent on the first id found and copies each non-null id
     * onto it.
     */
    private TerminalEvent transformationParametersForTerminalEventDto(TerminalEventDto terminalEventDto) {
        TerminalEvent terminalEvent = null;
        if (terminalEventDto != null) {
            if (terminalEventDto.getTerminalEventId() != null) {
                if (terminalEvent == null) {
                    terminalEvent = new TerminalEvent();
                }
                terminalEvent.setTerminalEventId(terminalEventDto.getTerminalEventId());
            }
            if (terminalEventDto.getResourceId() != null) {
                if (terminalEvent == null) {
                    terminalEvent = new TerminalEvent();
                }
                terminalEvent.setResourceId(terminalEventDto.getResourceId());
            }
            if (terminalEventDto.getEventSpecId() != null) {
                if (terminalEvent == null) {
                    terminalEvent = new TerminalEvent();
                }
                terminalEvent.setEventSpecId(terminalEventDto.getEventSpecId());
            }
            if (terminalEventDto.getMessageTypeId() != null) {
                if (terminalEvent == null) {
                    terminalEvent = new TerminalEvent();
                }
                terminalEvent.setMessageTypeId(terminalEventDto.getMessageTypeId());
            }
            // A non-empty id list only forces creation of the event; the list itself is never
            // copied here and is put into the map by the callers.
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    if (terminalEvent == null) {
                        terminalEvent = new TerminalEvent();
                    }
                }
            }
        }
        return terminalEvent;
    }

    @Override
    public void deleteTerminalEventFromInFluxDb(TerminalEventDto terminalEventDto, String orgId, String bucketId) throws Exception {
        // A null terminalEvent leaves the map null; when built, a non-empty resourceIdInArr
        // replaces the map's resourceId entry with the list.
        TerminalEvent terminalEvent = transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
                }
            }
        }
        //过滤时间
        String startTimeStr = terminalEventDto.getStartTime();
        String endTimeStr = terminalEventDto.getEndTime();
        //封装时间
        OffsetDateTime startOffSetTime = null;
        OffsetDateTime endOffSetTime = null;
        //设置时间
        if (StringUtils.isEmpty(startTimeStr)) {
        } else {
            // Only year through second are passed on to OffsetDateTimeUtils, so any sub-second
            // part of the parsed date is not carried into the delete bound.
            Date startTime = DateUtils.convertDate(startTimeStr);

            int year = DateUtils.getYear(startTime);
            int month = DateUtils.getMonth(startTime);
            int day = DateUtils.getDay(startTime);
            int hour = DateUtils.getHour(startTime);
            int minute = DateUtils.getMinute(startTime);
            int second = DateUtils.getSecond(startTime);

            startOffSetTime = OffsetDateTimeUtils.getDateTime(year, month, day, hour, minute, second);
        }
        if (StringUtils.isEmpty(endTimeStr)) {
        } else {
            Date endTime = DateUtils.convertDate(endTimeStr);

            int year = DateUtils.getYear(endTime);
            int month = DateUtils.getMonth(endTime);
            int day = DateUtils.getDay(endTime);
            int hour = DateUtils.getHour(endTime);
            int minute = DateUtils.getMinute(endTime);
            int second = DateUtils.getSecond(endTime);

            endOffSetTime = OffsetDateTimeUtils.getDateTime(year, month, day, hour, minute, second);

        }
        // The start and end times stay null when their strings are empty. Each id given narrows the
        // delete to its tag, as in the find query's filters; with none, the predicate is empty.
        // Empty ids mean the bucket every query here reads and the configured org.
        String predicate = "";
        // Each clause starts with " AND "; with messageTypeId m1 and resourceId r1 the text is "
        // AND messageTypeId=\"m1\" AND resourceId=\"r1\"", and removeStart below strips only the
        // first " AND ".
        if (!StringUtils.isEmpty(terminalEventDto.getMessageTypeId())) {
            predicate += " AND messageTypeId=\"" + escapeFluxString(terminalEventDto.getMessageTypeId()) + "\"";
        }
        if (!StringUtils.isEmpty(terminalEventDto.getEventSpecId())) {
            predicate += " AND eventSpecId=\"" + escapeFluxString(terminalEventDto.getEventSpecId()) + "\"";
        }
        if (!StringUtils.isEmpty(terminalEventDto.getResourceId())) {
            predicate += " AND resourceId=\"" + escapeFluxString(terminalEventDto.getResourceId()) + "\"";
        }
        // The bucket falls back to the literal aiot and the org to the configured influxOrg;
        // resourceIdInArr plays no part in the predicate.
        influxDBClient.getDeleteApi().delete(startOffSetTime, endOffSetTime, StringUtils.removeStart(predicate, " AND "),
                StringUtils.isEmpty(bucketId) ? "aiot" : bucketId, StringUtils.isEmpty(orgId) ? influxOrg : orgId);
    }

    @Override
    public List<TerminalEventInfluxDb> findTerminalEventFromInFluxDb(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        TerminalEvent terminalEvent = transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
                }
            }
        }
        //过滤时间
        String startTimeStr = terminalEventDto.getStartTime();
        String endTimeStr = terminalEventDto.getEndTime();
        //封装时间
        Instant startInstant = Instant.now();
        Instant endInstant = Instant.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime ldt = null;
        //设置时间
        if (StringUtils.isEmpty(startTimeStr)) {
            // With no start time given, the start is the same fixed literal that the stat queries
            // below start from, so the window spans every stored event up to the end.
            ldt = LocalDateTime.parse("2021-04-12 17:07:05", df);
            startInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        } else {
            // Only the first 19 characters, the yyyy-MM-dd HH:mm:ss part, are parsed, so a
            // trailing fraction or zone is dropped; a shorter string throws before parsing. The
            // local time is read in the JVM's default zone.
            ldt = LocalDateTime.parse(startTimeStr.substring(0, 19), df);

            startInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        }
        // An empty end string means the window closes at the current instant.
        if (StringUtils.isEmpty(endTimeStr)) {
            endInstant = Instant.now();
        } else {
            ldt = LocalDateTime.parse(endTimeStr.substring(0, 19), df);
            endInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        }
        //封装消息类型ID 和 事件规格ID
        String messageTypeId = terminalEventDto.getMessageTypeId();
        String resourceId = terminalEventDto.getResourceId();
        String eventSpecId = terminalEventDto.getEventSpecId();

        // Instant.toString gives an ISO-8601 UTC timestamp, which Flux reads as a time literal
        // without quotes; the bucket is always aiot here, whatever the DTO holds.
        String fluxQuery = "from(bucket: \"" + "aiot" + "\")\n"
                + "|> range(start: " + startInstant + ", stop: " + endInstant + ")\n";
        fluxQuery += "  |> filter(fn: (r) => r[\"_measurement\"] == \"TerminalEvent\")";

        // Each set id adds its own filter stage, so the stages narrow the rows together; an empty
        // id adds nothing.
        if (!StringUtils.isEmpty(messageTypeId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"messageTypeId\"] == \"" + escapeFluxString(messageTypeId) + "\")";
        }
        if (!StringUtils.isEmpty(eventSpecId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"eventSpecId\"] == \"" + escapeFluxString(eventSpecId) + "\")";
        }
        if (!StringUtils.isEmpty(resourceId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"resourceId\"] == \"" + escapeFluxString(resourceId) + "\")";
        }
        // Each stored event is one row per field; the pivot joins them into one row per event time.
        fluxQuery += " |> pivot(rowKey: [\"_time\"], columnKey: [\"_field\"], valueColumn: \"_value\")";
        if (pageInfo != null) {
            // The events are joined into one table, so the page and the total, written back into
            // the caller's pageInfo, count every matching event.
            fluxQuery += " |> group()";
        }
        // The pivoted rows, one per event with every field a column, are mapped onto
        // TerminalEventInfluxDb by the client's annotation-based mapping.
        List<TerminalEventInfluxDb> mems = influxDBClient.getQueryApi().query(fluxQuery, TerminalEventInfluxDb.class);
        if (pageInfo != null) {
            // One query gives the total and the page. Page numbers are 0-based, as in PageInfo:
            // page 2 with size 20 gives rows 40 to 59.
            pageInfo.setTotalNumber(mems.size());
            // The start is clamped to the row count, so a page past the end gives an empty list:
            // with 45 rows and size 20, page 2 gives rows 40 to 44 and page 3 starts at 45 and is
            // empty.
            int from = Math.min(pageInfo.getPageNumber() * pageInfo.getPageSize(), mems.size());
            mems = mems.subList(from, Math.min(from + pageInfo.getPageSize(), mems.size()));
        }
        log.debug(String.valueOf(mems.size()));
        return mems;
    }

    /**
     * Unlike the find method, paging happens in Flux and pageInfo's total is never set, so only
     * one page of rows is ever fetched.
     */
    public List<TerminalEvent> countTerminalEventFromInFluxDb(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        TerminalEvent terminalEvent = transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
                }
            }
        }
        //过滤时间
        String startTimeStr = terminalEventDto.getStartTime();
        String endTimeStr = terminalEventDto.getEndTime();
        //封装时间
        Instant startInstant = Instant.now();
        Instant endInstant = Instant.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime ldt = null;
        //设置时间
        if (StringUtils.isEmpty(startTimeStr)) {
            ldt = LocalDateTime.parse("2021-04-12 17:07:05", df);
            startInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        } else {
            ldt = LocalDateTime.parse(startTimeStr.substring(0, 19), df);

            startInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        }
        if (StringUtils.isEmpty(endTimeStr)) {
            endInstant = Instant.now();
        } else {
            ldt = LocalDateTime.parse(endTimeStr.substring(0, 19), df);
            endInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        }
        //封装消息类型ID 和 事件规格ID
        String messageTypeId = terminalEventDto.getMessageTypeId();
        String resourceId = terminalEventDto.getResourceId();
        String eventSpecId = terminalEventDto.getEventSpecId();

        String fluxQuery = "from(bucket: \"" + "aiot" + "\")\n"
                + "|> range(start: " + startInstant + ", stop: " + endInstant + ")\n";
        fluxQuery += "  |> filter(fn: (r) => r[\"_measurement\"] == \"TerminalEvent\")";
        if (!StringUtils.isEmpty(messageTypeId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"messageTypeId\"] == \"" + escapeFluxString(messageTypeId) + "\")";
        }
        if (!StringUtils.isEmpty(eventSpecId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"eventSpecId\"] == \"" + escapeFluxString(eventSpecId) + "\")";
        }
        if (!StringUtils.isEmpty(resourceId)) {
            fluxQuery += "|> filter(fn: (r) => r[\"resourceId\"] == \"" + escapeFluxString(resourceId) + "\")";
        }
        // Each stored event is one row per field; the pivot joins them into one row per event time.
        fluxQuery += " |> pivot(rowKey: [\"_time\"], columnKey: [\"_field\"], valueColumn: \"_value\")";
        if (pageInfo != null) {
            // limit skips pageNumber times pageSize rows and keeps pageSize: page 2 with size 20
            // gives limit(n:20, offset: 40).
            fluxQuery += " |> group() |> limit(n:" + pageInfo.getPageSize() + ", offset: " + (pageInfo.getPageNumber() * pageInfo.getPageSize()) + ")";
        }
        // Despite the method name, this runs the same paged row query as the find method and maps
        // the pivoted rows, one per event, onto TerminalEvent; it does not count them.
        List<TerminalEvent> mems = influxDBClient.getQueryApi().query(fluxQuery, TerminalEvent.class);
        log.debug(String.valueOf(mems.size()));
        return mems;
    }

    @Override
    public List<TerminalEvent> findIotProductEventStatByUpTimeAfter(TerminalEventDto terminalEventDto) {
        TerminalEvent terminalEvent = transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
                }
            }
        }
        //封装时间
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The current time is formatted only for the debug log below and does not affect the
        // query.
        LocalDateTime time = LocalDateTime.now();
        String localTime = df.format(time);
        LocalDateTime ldt = null;
        ldt = LocalDateTime.parse("2021-04-12 17:07:05", df);
        log.debug("LocalDateTime转成String类型的时间：" + localTime);
        log.debug("String类型的时间转成LocalDateTime：" + ldt);

        // LocalDateTime -> Instant
        Instant localDateTimeToInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        String fluxQuery = "from(bucket: \"" + "aiot" + "\")\n"
                + "|> range(start: " + localDateTimeToInstant + ", stop: "
                + Instant.now() + ")\n";

        fluxQuery += "|> filter(fn: (r) => r[\"_measurement\"] == \"TerminalEvent\")";

        if (!StringUtils.isEmpty(terminalEventDto.getMessageTopic())) {
            // The topic is compared with the topic column of each row, which must be a tag or a
            // column present before the pivot-free count.
            fluxQuery += "|> filter(fn: (r) => r[\"topic\"] == \"" + escapeFluxString(terminalEventDto.getMessageTopic()) + "\")";
        }
        // Every event stores one terminalEventId field, so after grouping, count() leaves one row
        // per resourceSpecId, with the number of its events in _value.
        fluxQuery += "|> filter(fn: (r) => r[\"_field\"] == \"terminalEventId\")";
        fluxQuery += "|> group(columns: [\"resourceSpecId\"])" + "|> count(column: \"_value\")";

        List<TerminalEvent> mems = influxDBClient.getQueryApi().query(fluxQuery, TerminalEvent.class);
        log.debug(String.valueOf(mems.size()));
        return mems;
    }

    @Override
    public List<TerminalEvent> findIotProductEventStatGroupByUpTimeAfter(TerminalEventDto terminalEventDto) {
        TerminalEvent terminalEvent = transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null) {
                if (terminalEventDto.getResourceIdInArr().size() != 0) {
                    terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
                }
            }
        }
        //封装时间
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime time = LocalDateTime.now();
        String localTime = df.format(time);
        LocalDateTime ldt = null;
        ldt = LocalDateTime.parse("2021-04-12 17:07:05", df);
        log.debug("LocalDateTime转成String类型的时间：" + localTime);
        log.debug("String类型的时间转成LocalDateTime：" + ldt);

        // LocalDateTime -> Instant
        Instant localDateTimeToInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        String fluxQuery = "from(bucket: \"" + "aiot" + "\")\n"
                + "|> range(start: " + localDateTimeToInstant + ", stop: "
                + Instant.now() + ")\n";

        fluxQuery += "|> filter(fn: (r) => r[\"_measurement\"] == \"TerminalEvent\")";

        if (!StringUtils.isEmpty(terminalEventDto.getMessageTopic())) {
            fluxQuery += "|> filter(fn: (r) => r[\"topic\"] == \"" + escapeFluxString(terminalEventDto.getMessageTopic()) + "\")";
        }
        // This groups the terminalEventId fields by the upTime column instead, giving one row per
        // distinct upTime value with the number of its events.
        fluxQuery += "|> filter(fn: (r) => r[\"_field\"] == \"terminalEventId\")";
        fluxQuery += "|> group(columns: [\"upTime\"])" + "|> count(column: \"_value\")";

        List<TerminalEvent> mems = influxDBClient.getQueryApi().query(fluxQuery, TerminalEvent.class);
        log.debug(String.valueOf(mems.size()));
        return mems;
    }

    @Override
    public List<TerminalEvent> findTerminalEventCountByGroup(TerminalEventDto terminalEventDto, String groupFilter, Date startTime, Date endTime) {
        //封装时间
        Instant startInstant = Instant.now();
        Instant endInstant = Instant.now();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime ldt = null;
        // A null start falls back to the same fixed literal start as the other queries, and a null
        // end to the current instant.
        if (startTime == null) {
            ldt = LocalDateTime.parse("2021-04-12 17:07:05", df);
            startInstant = ldt.atZone(ZoneId.systemDefault()).toInstant();
        } else {
            startInstant = startTime.toInstant();
        }
        if (endTime == null) {
            endInstant = Instant.now();
        } else {
            endInstant = endTime.toInstant();
        }

        String fluxQuery = "from(bucket: \"" + "aiot" + "\")\n"
                + "|> range(start: " + startInstant + ", stop: "
                + endInstant + ")\n";

        fluxQuery += "|> filter(fn: (r) => r[\"_measurement\"] == \"TerminalEvent\")";

        if (!StringUtils.isEmpty(terminalEventDto.getResourceId())) {
            fluxQuery += "|> filter(fn: (r) => r[\"resourceId\"] == \"" + escapeFluxString(terminalEventDto.getResourceId()) + "\")";
        }
        // Without a groupFilter no count is done, and the raw per-field rows, one per stored
        // field, are mapped onto TerminalEvent without a pivot.
        if (!StringUtils.isEmpty(groupFilter)) {
            // With one, each event's one terminalEventId field is counted per group value.
            fluxQuery += "|> filter(fn: (r) => r[\"_field\"] == \"terminalEventId\")";
            // groupFilter names the column to group by and is escaped because it is placed inside
            // a quoted column name.
            fluxQuery += "|> group(columns: [\"" + escapeFluxString(groupFilter) + "\"])" + "|> count(column: \"_value\")";
        }
        // The result is returned as mapped, with no paging and no debug log of its size.
        List<TerminalEvent> mems = influxDBClient.getQueryApi().query(fluxQuery, TerminalEvent.class);
        return mems;
    }
}
