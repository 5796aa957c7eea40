/*
 * Stores terminal events in an Elasticsearch index through EsService and reads them back.
 * saveTerminalEventES fills in the time, id and event spec, decodes the Base64 detail text and
 * sets fixed protocol fields, then hands the event to saveTerminalEventForES, which writes it as
 * JSON. findTerminalEvent chooses a backend from the configured persistence type: "mysql" goes to
 * ResTerminalEventService, any other non-empty value except "es" returns an empty success, and an
 * empty value or "es" uses findTerminalEventES. Each query method turns the DTO into a bean with
 * TerminalEventDtoUtil and flattens that bean into the map sent as the JSON filter. The
 * per-resource "last data" search asks for one hit, sorted by eventTime descending, for each
 * resource id.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.model.ResTerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.ResTerminalEventService;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.utils.TerminalEventDtoUtil;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalEventESServiceImpl implements TerminalEventESService {

    private static final Logger log = LoggerFactory.getLogger(TerminalEventESServiceImpl.class);

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;

    @Autowired
    ResourceSpecService resourceSpecService;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    @Autowired
    MessageParsingService messageParsingService;

    @Autowired
    ResTerminalEventService resTerminalEventService;

    @Resource
    private RedisCacheUtil redisCacheUtil;

    @Autowired
    EsService esService;

    /**
     * Defaults to "es" when the property is absent; only findTerminalEvent reads it to pick the
     * query backend.
     */
    @Value("${termianl.eventdata.persistence.type:es}")
    private String terminalEventdataPersistenceType;
    /**
     * The pattern keeps milliseconds so events written within the same second still sort apart.
     * DateTimeFormatter is immutable, so this one instance serves concurrent saves safely.
     */
    private static final DateTimeFormatter sssDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");

    /**
     * Fills in the passed event and returns that same instance after the write. The time must be
     * set before eventTimeStr is formatted from it. resourceSpecId must parse as a long, because
     * Long.valueOf throws on null or non-numeric text before the spec lookup runs.
     */
    @Override
    public TerminalEvent saveTerminalEventES(TerminalEvent terminalEvent) {
        Timestamp eventTime = null;
        // A time supplied by the caller is kept; only a missing one is replaced with the current
        // clock time.
        if (terminalEvent.getEventTime() == null) {
            eventTime = new Timestamp(System.currentTimeMillis());
            terminalEvent.setEventTime(eventTime);
        }

        // The milliseconds follow a space, not a dot, so 3 seconds and 42 ms render as "03 042".
        terminalEvent.setEventTimeStr(sssDateFormat.format(terminalEvent.getEventTime().toLocalDateTime()));
        try {
            // The id comes from a Redis sequence; if that call throws anything, a random number is
            // used instead, so the save still goes ahead.
            terminalEvent.setTerminalEventId(String.valueOf(redisCacheUtil.getRedisTerminalEventIdSeq()));
        } catch (Exception e) {
            terminalEvent.setTerminalEventId(String.valueOf(CommonUtils.getRandomNumber()));
        }

        //通过messageTopic和资源规格id查询事件规格id和名字
        TerminalMessageSpec terminalMessageSpec =
        terminalMessageSpecService.findByMessageTopicAndResoureSpecId(terminalEvent.getMessageTopic(), Long.valueOf(terminalEvent.getResourceSpecId()));

        // An unknown topic and resource spec pair stops the save before anything is written to the
        // index.
        if (terminalMessageSpec == null) {
            throw new BaseException("messageTopic或eventSpecId不正确！");
        }

        terminalEvent.setEventSpecName(terminalMessageSpec.getSpecName());
        terminalEvent.setEventSpecId(String.valueOf(terminalMessageSpec.getSpecId()));

        try {
            // detailInfo arrives Base64-encoded and is replaced by its decoded UTF-8 text.
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which this catch
            // does not handle. Every JVM supports UTF-8, so the catch is not reached in practice.
            terminalEvent.setDetailInfo(new String(Base64.getDecoder().decode(terminalEvent.getDetailInfo()), "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            log.error("事件数据存入ES数据库失败" + e1.getMessage());
        }
        //固定值
        terminalEvent.setDataExchangeProtocol("String");
        terminalEvent.setPhysicalProtocol("MQTT");

        // The IMEI fills the serial-number field only when no serial number was given, so an
        // explicit serial number always wins.
        if (terminalEvent.getTerminalSN() == null && terminalEvent.getImei() != null) {
            terminalEvent.setTerminalSN(terminalEvent.getImei());
        }

        // A failed index write is logged and rethrown, so callers never get the event back as
        // stored when it was not.
        saveTerminalEventForES(terminalEvent);
        return terminalEvent;
    }

    /**
     * fastjson serializes the whole event, so the stored field names follow the bean's getters.
     * Any exception from building or sending the request becomes a BaseException with code
     * "10010".
     */
    @Override
    public void saveTerminalEventForES(TerminalEvent terminalEvent) {
        try {
        	RequestEntity requestEntity = new RequestEntity();
        	requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT);
        	requestEntity.setType("");
        	requestEntity.setEntity(JSONObject.toJSONString(terminalEvent));
        	esService.saveEsEntity(requestEntity);
        } catch (Exception e) {
        	log.error("事件数据存入ES数据库失败" + e.getMessage());
        	throw new BaseException("10010", e.getMessage());
        }
    }

    @Override
    public ResponseResult findTerminalEvent(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        // An empty type and "es" both fall through to the Elasticsearch query in the else branch.
        if (!StringUtils.isEmpty(terminalEventdataPersistenceType) && !terminalEventdataPersistenceType.equals("es")) {

            if (terminalEventdataPersistenceType.equals("mysql")) {
                List<ResTerminalEvent> resTerminalEventList = resTerminalEventService.findTerminalEventByStartTimeAndEndTime(terminalEventDto, pageInfo);


                // The total is read from pageInfo after the service call, so it reflects whatever
                // that call left in pageInfo.
                if (pageInfo == null) {
                    return ResponseResult.sucess(resTerminalEventList);
                } else {
                    return ResponseResult.sucess(pageInfo.getTotalNumber(), resTerminalEventList);
                }
            } else {
                // Any persistence type other than "mysql" or "es" yields a success with no data
                // rather than an error.
                return ResponseResult.sucess();
            }
        } else {
            return findTerminalEventES(terminalEventDto, pageInfo);

        }
    }

    /**
     * Failures here are logged and returned as an error result, not thrown.
     * findTerminalEventESDetail rethrows instead, so callers of the two methods must handle errors
     * differently.
     */
    @Override
    public ResponseResult findTerminalEventES(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        TerminalEvent terminalEvent = TerminalEventDtoUtil.transformationParametersForTerminalEventDto(terminalEventDto);

        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            // A non-empty id list replaces any single resourceId in the filter, so events from any
            // of the listed resources match.
            if (terminalEventDto.getResourceIdInArr() != null && terminalEventDto.getResourceIdInArr().size() != 0) {
                //按输入的资源id列表查询
                terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
            }
        }
        Timestamp ts = null;
        Timestamp te = null;
        // Each bound is converted to epoch milliseconds, and either bound may be omitted. The time
        // field name is set whenever at least one bound exists, which allows an open-ended range
        // such as "from start onward".
        if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getStartTime())) {
            ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getEndTime())) {
            te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());
        }

        try {
        	RequestEntity requestEntity = new RequestEntity();
        	requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT);
        	requestEntity.setType("");
        	requestEntity.setMethods("");
        	requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            if (ts != null) {
                requestEntity.setStartTime(ts.getTime() + "");
            }
            if (te != null) {
                requestEntity.setEndTime(te.getTime() + "");
            }
            if (ts != null || te != null) {
            	requestEntity.setTimeFieldName("eventTime");
            }
            // The page number from pageInfo is passed through as the start number, unchanged; a
            // null pageInfo asks for every match.
            if (pageInfo != null) {
            requestEntity.setStartNumber(pageInfo.getPageNumber());
            requestEntity.setPageSize(pageInfo.getPageSize());
            }
            requestEntity.setSortFieldName("eventTime");
            requestEntity.setSortType("desc");
            log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            return esService.findEsEntityList(requestEntity);
        } catch (Exception e) {
            log.error(e.getMessage());
            return ResponseResult.error("查询数据异常！" + e.getMessage());
        }
    }

    /**
     * Unlike the list query, this sends no time range, paging or sort, so the match rests on the
     * bean fields and resource ids alone. Errors are rethrown with code "10010".
     */
    @Override
    public ResponseResult findTerminalEventESDetail(TerminalEventDto terminalEventDto) {
        TerminalEvent terminalEvent = TerminalEventDtoUtil.transformationParametersForTerminalEventDto(terminalEventDto);
        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            if (terminalEventDto.getResourceIdInArr() != null && terminalEventDto.getResourceIdInArr().size() != 0) {
                //按输入的资源id列表查询
                terminalEventMap.put("resourceId", terminalEventDto.getResourceIdInArr());
            }
        }
        try {
        	RequestEntity requestEntity = new RequestEntity();
        	requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT);
        	requestEntity.setType("");
        	requestEntity.setMethods("");
        	requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
        	log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            return esService.findEsEntityList(requestEntity);
            
        } catch (BaseException | IOException e) {
            throw new BaseException("10010", e.getMessage());
        }
    }

    /**
     * Runs one single-hit search for each resource id and concatenates the results. For example,
     * ids [7, 9] give two queries and at most two elements. A null list returns an empty array.
     */
    @Override
    public JSONArray findTerminalEventESInResourceIdsLastData(TerminalEventDto terminalEventDto) {

        List resourceIdInArr =
                terminalEventDto.getResourceIdInArr();
        JSONArray returnJsonArr = new JSONArray();
        if (resourceIdInArr != null) {
            for (int i = 0; i < resourceIdInArr.size(); i++) {
                // The caller's DTO is modified: after the loop its resourceId holds the last id in
                // the list.
                terminalEventDto.setResourceId(resourceIdInArr.get(i).toString());
                returnJsonArr.addAll(searchLastTerminalEventData(terminalEventDto));
            }
        }

        return returnJsonArr;
    }

    /**
     * Returns the newest event in the time range that matches the filters, as an array of at most
     * one element. If the DTO converts to null, no query runs and the array is empty.
     */
    private JSONArray searchLastTerminalEventData(TerminalEventDto terminalEventDto) {
        TerminalEvent terminalEvent = TerminalEventDtoUtil.transformationParametersForTerminalEventDto(terminalEventDto);
        JSONArray returnJsonArr = new JSONArray();
        Map<String, Object> terminalEventMap = null;
        if (terminalEvent != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalEvent);
            // These puts are made after the bean map is built, so the DTO's values override
            // whatever the bean map held under the same keys.
            if (terminalEventDto.getResourceId() != null) {
                terminalEventMap.put("resourceId", terminalEventDto.getResourceId());
            }

            if (terminalEventDto.getMessageTypeId() != null) {
                terminalEventMap.put("messageTypeId",
                        terminalEventDto.getMessageTypeId());
            }

            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getMessageTopic())) {
                terminalEventMap.put("messageTopic", terminalEventDto.getMessageTopic());
            }

            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getEventSpecId())) {
                terminalEventMap.put("eventSpecId", terminalEventDto.getEventSpecId());
            }

            Timestamp ts = null;
            Timestamp te = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getStartTime())) {
                ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getEndTime())) {
                te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());
            }
            try {
            	RequestEntity requestEntity = new RequestEntity();
            	requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT);
            	requestEntity.setType("");
            	requestEntity.setMethods("");
            	requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
                if (ts != null) {
                    requestEntity.setStartTime(ts.getTime() + "");
                }
                if (te != null) {
                    requestEntity.setEndTime(te.getTime() + "");
                }
                if (ts != null || te != null) {
                	requestEntity.setTimeFieldName("eventTime");
                }
                // A page size of 1 with the descending eventTime sort keeps only the latest event.
                // No start number is set.
                requestEntity.setPageSize(1);
                requestEntity.setSortFieldName("eventTime");
                requestEntity.setSortType("desc");
                log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
                ResponseResult responseResult = esService.findEsEntityList(requestEntity);
                if (responseResult != null && responseResult.getResult() != null) {
                    // The result is round-tripped through JSON so that it can be parsed as an
                    // array, which only works when the result is a list or an array.
                    returnJsonArr.addAll(JSONArray.parseArray(JSONObject.toJSONString(responseResult.getResult())));
                }
            } catch (Exception e) {
                throw new BaseException("10010", e);
            }
        }
        return returnJsonArr;
    }

}
