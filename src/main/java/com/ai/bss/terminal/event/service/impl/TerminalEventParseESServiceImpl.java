/*
 * Stores parsed terminal event data in Elasticsearch through EsService and answers queries against
 * it, with one list query that can be switched to a MySQL-backed service by configuration. Each
 * query method builds a filter map from the incoming DTO and serializes it with fastjson into a
 * RequestEntity. It then adds the index name, an optional time range in epoch milliseconds, paging
 * and sort before handing the request to EsService. Filters from TerminalDataPointDto pass through
 * a private converter to TerminalDataPoint and then into a map. The aggregated and preprocessed
 * queries build their map directly and pick an index named from the resource and event spec ids.
 * Some methods return EsService's response as is, others reshape the returned documents into
 * key/value/name entries driven by each document's keyName field, and any exception inside a try
 * block is rethrown as BaseException with code 10010.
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
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.model.ResTerminalEventParsing;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.ResTerminalEventParsingService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton bean. The injected services are shared by all callers, and the class itself
 * keeps no per-request state.
 */
@Service
public class TerminalEventParseESServiceImpl implements TerminalEventParseESService {
    private static final Logger log = LoggerFactory.getLogger(TerminalEventParseESServiceImpl.class);
    @Autowired
    ResTerminalEventParsingService resTerminalEventParsingService;
    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;
    @Autowired
    ResourceSpecService resourceSpecService;
    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;
    @Autowired
    MessageParsingService messageParsingService;
    /**
     * Every Elasticsearch read and write in this class goes through this service, and each call is
     * described by a RequestEntity.
     */
    @Autowired
    EsService esService;


    /**
     * Defaults to "es" when the property is absent. findTerminalEventDataParse compares this value
     * against "es" and "mysql" to choose the backend.
     */
    @Value("${termianl.eventdata.persistence.type:es}")
    private String terminalEventdataPersistenceType;//终端事件数据存储类型配置

    /**
     * 解析后的事件数据存入ES数据库
     *
     * @param terminalDataPoint
     */
    @Override
    public void saveTerminalEventDataParseForES(TerminalDataPoint terminalDataPoint) {
        // The whole TerminalDataPoint is serialized by fastjson, and its properties become the
        // fields of the document written to the parsed-event index.
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE);
            requestEntity.setType("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalDataPoint));
            esService.saveEsEntity(requestEntity);
        } catch (Exception e) {
            // Any failure in building or saving the request is logged and turned into
            // BaseException "10010", so callers never see the raw exception type.
            log.error("解析后事件数据存入ES数据库失败"+e);
            throw new BaseException("10010", e.getMessage());
        }
    }

    /**
     * 解析后的事件数据存入ES数据库   传入参数为Map，不检查入参的数据结构，灵活
     *
     * @param terminalDataPointMap
     */
    @Override
    public void saveTerminalEventDataParseForES(Map terminalDataPointMap) {
        // Same write path as the TerminalDataPoint overload. The map keys are written as document
        // fields unchanged, so the caller decides the document layout.
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE);
            requestEntity.setType("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalDataPointMap));
            esService.saveEsEntity(requestEntity);
        } catch (Exception e) {
            log.error("解析后事件数据存入ES数据库失败" + e.getMessage());
            throw new BaseException("10010", e.getMessage());
        }
    }



    /**
     * TerminalDataPointDto转TerminalDataPoint
     * @param terminalDataPointDto
     * @return
     */
    private TerminalDataPoint transformationParametersForTerminalDataPointDto(TerminalDataPointDto terminalDataPointDto) {
        // Stays null unless at least one of the checked DTO fields is non-null or resourceIdInArr
        // is non-empty. The point is created lazily by the first field that qualifies, so a null
        // or empty DTO yields null and callers then send no filter map.
        TerminalDataPoint terminalDataPoint = null;
        if (terminalDataPointDto != null) {
            if (terminalDataPointDto.getDataPointId() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setDataPointId(terminalDataPointDto.getDataPointId());
            }
            if (terminalDataPointDto.getTerminalEventId() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setTerminalEventId(terminalDataPointDto.getTerminalEventId());
            }
            if (terminalDataPointDto.getResourceId() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setResourceId(terminalDataPointDto.getResourceId());
            }
            if (terminalDataPointDto.getEventSpecId() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setEventSpecId(terminalDataPointDto.getEventSpecId());
            }
            if (terminalDataPointDto.getMessageTypeId() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setMessageTypeId(terminalDataPointDto.getMessageTypeId());
            }
            if (terminalDataPointDto.getMessageTopic() != null) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
                terminalDataPoint.setMessageTypeId(terminalDataPointDto.getMessageTypeId());
            }
            // An empty point is created only so that callers still get a non-null result and build
            // a filter map. They then put the resourceIdInArr list into that map themselves; the
            // list is not copied here.
            if (terminalDataPointDto.getResourceIdInArr() != null && terminalDataPointDto.getResourceIdInArr().size() != 0) {
                if (terminalDataPoint == null) {
                    terminalDataPoint = new TerminalDataPoint();
                }
            }
        }
        return terminalDataPoint;
    }

    /**
     * 查询事件解析后数据  mysql和ES数据查询功能切换
     *
     * @param terminalDataPointDto
     * @param pageInfo
     * @return
     */
    @Override
    public ResponseResult findTerminalEventDataParse(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo) {
        // Spring's isEmpty treats null and "" alike, so an empty property also falls through to
        // ES. A value other than es or mysql returns a success result with no data.
        if (StringUtils.isEmpty(terminalEventdataPersistenceType) || terminalEventdataPersistenceType.equals("es")) {//默认查ES数据库
            return findTerminalEventDataParseES(terminalDataPointDto, pageInfo);
        } else if (terminalEventdataPersistenceType.equals("mysql")) {
            // The mysql branch passes the DTO and page straight to the relational service without
            // the converter used for ES.
            List<ResTerminalEventParsing> resTerminalEventList = resTerminalEventParsingService.findResTerminalEventParsingList(terminalDataPointDto, pageInfo);
            if (pageInfo == null) {
                return ResponseResult.sucess(resTerminalEventList);
            }
            // The total is read from pageInfo only after the query has run and is returned
            // together with the page of rows.
            return ResponseResult.sucess(pageInfo.getTotalNumber(), resTerminalEventList);
        }
        return ResponseResult.sucess();
    }



    /**
     * 查询ES事件解析后数据
     *
     * @param terminalDataPointDto
     * @param pageInfo
     * @return
     */


    @Override
    public ResponseResult findTerminalEventDataParseES(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo) {
        // A null result from the converter leaves terminalEventMap null, so the entity sent to ES
        // is the serialized null map rather than a field filter.
        TerminalDataPoint terminalDataPoint = transformationParametersForTerminalDataPointDto(terminalDataPointDto);
        Map<String, Object> terminalEventMap = null;
        if (terminalDataPoint != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalDataPoint);
            // The list of resource ids replaces any single resourceId that beanToMap copied. For
            // example, ids [a, b] are written as resourceId: [a, b].
            if (terminalDataPointDto.getResourceIdInArr() != null && terminalDataPointDto.getResourceIdInArr().size() != 0) {
                terminalEventMap.put("resourceId", terminalDataPointDto.getResourceIdInArr());
            }
        }
        Timestamp ts = null;
        Timestamp te = null;
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE);
            requestEntity.setType("");
            requestEntity.setMethods("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalDataPointDto.getStartTime())) {
                ts = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getStartTime());
                // Timestamp.getTime gives milliseconds since the epoch, and RequestEntity carries
                // that number as decimal text.
                requestEntity.setStartTime(ts.getTime() + "");
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalDataPointDto.getEndTime())) {
                te = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getEndTime());
                requestEntity.setEndTime(te.getTime() + "");
            }
            // The time field is named only when at least one bound was given, so a query without a
            // range puts no constraint on eventTime.
            if (ts != null || te != null) {
                requestEntity.setTimeFieldName("eventTime");
            }
            // A null pageInfo asks for every match, as in the mysql branch.
            if (pageInfo != null) {
            // pageNumber is passed through unchanged as startNumber; no conversion to an offset
            // happens here.
            requestEntity.setStartNumber(pageInfo.getPageNumber());
            requestEntity.setPageSize(pageInfo.getPageSize());
            }
            // Newest events come first, ordered by eventTime descending.
            requestEntity.setSortFieldName("eventTime");
            requestEntity.setSortType("desc");
            log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            return esService.findEsEntityList(requestEntity);
        } catch (Exception e) {
            throw new BaseException("10010", e.getMessage());
        }
    }

    /**
     * 查询事件预处理数据详情，取第一条
     *
     * @param terminalEventDto
     * @return
     */

    @Override
    public ResponseResult findTerminalDataStreamResolveDetail(TerminalEventDto terminalEventDto) {
        String resourceSpecId = terminalEventDto.getResourceSpecId();
        String eventSpecId = terminalEventDto.getEventSpecId();
        String terminalEventId = terminalEventDto.getTerminalEventId();
        // Only terminalEventId is used as a filter. The resource and event spec ids select the
        // index instead of filtering documents.
        Map<String, Object> terminalEventMap = null;
        if (terminalEventDto != null) {
            terminalEventMap = new HashMap<String, Object>();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventId)) {
                terminalEventMap.put("terminalEventId", terminalEventId);
            }
        }
        try {
            RequestEntity requestEntity = new RequestEntity();
            // The index name is built for each spec pair. For example, resourceSpecId "12" and
            // eventSpecId "7" give index "idx12_7".
            requestEntity.setTableName("idx" + resourceSpecId + "_" + eventSpecId);//不可以固定，需要动态拼装
            requestEntity.setType("");
            requestEntity.setMethods("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            // A page size of 1 with no sort field means the single document returned is whatever
            // EsService ranks first.
            requestEntity.setPageSize(1);
            log.debug("查询事件预处理数据详情请求参数 requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            ResponseResult responseResult = esService.findEsEntityList(requestEntity);
            log.debug("查询事件预处理数据详情返回数据 responseResult:\n" + JSONObject.toJSONString(responseResult));
            List parseList = new ArrayList<>();
            Map<String, Object> parseValueMap = new HashMap<String, Object>();
            if (responseResult != null) {
                // The result is expected to be a List whose elements are fastjson JSONObjects,
                // because the first element is cast to one.
                List resultJsonobj = (List) responseResult.getResult();
                if (resultJsonobj.size() != 0) {//有返回数据
                    JSONObject resultObj = (JSONObject) resultJsonobj.get(0);
                    String keyNameStr = resultObj.getString("keyName");
                    // keyName holds comma-separated "field:label" pairs. For example,
                    // "t:Temp,h:Humidity" yields two entries: {key t, value of field t, name Temp}
                    // and {key h, value of field h, name Humidity}.
                    String[] keyNameArr = keyNameStr.split(",");
                    for (int i = 0; i < keyNameArr.length; i++) {
                        parseValueMap = new HashMap<String, Object>();
                        String keyName = keyNameArr[i];
                        String[] keyArr = keyName.split(":");
                        // The value is looked up in the same document under the field name taken
                        // from the pair, and it is read as a string.
                        String value = resultObj.getString(keyArr[0]);
                        parseValueMap.put("key", keyArr[0]);
                        parseValueMap.put("value", value);
                        parseValueMap.put("name", keyArr[1]);
                        parseList.add(parseValueMap);
                    }
                }
            }
            // When no document matches, the result is an empty list rather than null.
            return ResponseResult.sucess(parseList);
        } catch (Exception e) {
            log.error("查询事件预处理数据详情请求参数"+e.getMessage());
            throw new BaseException("10010", e.getMessage());
        }
    }

    /**
     * 根据终端id、事件id和时间区间查询终端运行数据批量聚合后的数据列表
     *
     * @param terminalEventDto
     * @return
     */

    @Override
    public ResponseResult findTerminalDataListBatchStreamResolve(TerminalEventDto terminalEventDto, PageInfo page) {
        // Reads paged rows of batch-aggregated data from an index named "batch" + resourceSpecId +
        // "_" + eventSpecId, for example "batch12_7". The EsService response is returned
        // unchanged.
        String resourceSpecId = terminalEventDto.getResourceSpecId();
        String eventSpecId = terminalEventDto.getEventSpecId();
        String resourceId = terminalEventDto.getResourceId();
        String batchFlag = terminalEventDto.getBatchFlag();
        Map<String, Object> terminalEventMap = null;
        if (terminalEventDto != null) {
            terminalEventMap = new HashMap<String, Object>();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceId)) {
                terminalEventMap.put("resourceId", resourceId);
            }
            //未传批量标识时默认按avg查询
            if (!org.apache.commons.lang3.StringUtils.isEmpty(batchFlag)) {
                terminalEventMap.put("batchFlag", batchFlag);
            } else {
                terminalEventMap.put("batchFlag", "avg");
            }
        }
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName("batch" + resourceSpecId + "_" + eventSpecId);//不可以固定，需要动态拼装
            requestEntity.setType("");
            requestEntity.setMethods("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            Timestamp ts = null;
            Timestamp te = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getStartTime())) {
                ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());
                requestEntity.setStartTime(ts.getTime() + "");
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getEndTime())) {
                te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());
                requestEntity.setEndTime(te.getTime() + "");
            }
            if (ts != null || te != null) {
                // Aggregated rows keep their time in field dt, not eventTime, so both the range
                // and the sort use dt.
                requestEntity.setTimeFieldName("dt");
            }
            // page is dereferenced with no null check here, so callers must always supply it.
            requestEntity.setStartNumber(page.getPageNumber());
            requestEntity.setPageSize(page.getPageSize());
            requestEntity.setSortFieldName("dt");
            requestEntity.setSortType("desc");
            log.debug("查询事件预处理数据详情请求参数 requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            ResponseResult responseResult = esService.findEsEntityList(requestEntity);
            log.debug("查询事件预处理数据详情返回数据 responseResult:\n" + JSONObject.toJSONString(responseResult));
            return responseResult;
        } catch (Exception e) {
            log.error("查询事件预处理数据列表请求参数"+e.getMessage());
            throw new BaseException("10010", e.getMessage());
        }
    }


    /**
     * 根据终端id、事件id和时间区间查询终端运行数据批量聚合后的数据
     *
     * @param terminalEventDto
     * @return
     */
    @Override
    public ResponseResult findTerminalDataBatchStreamResolve(TerminalEventDto terminalEventDto) {
        // Runs the same aggregated query as the list method, but with a fixed page size of 100 and
        // no start number. It then flattens every returned row into key/value/name/times entries.
        String resourceSpecId = terminalEventDto.getResourceSpecId();
        String eventSpecId = terminalEventDto.getEventSpecId();
        String resourceId = terminalEventDto.getResourceId();
        String batchFlag = terminalEventDto.getBatchFlag();
        Map<String, Object> terminalEventMap = null;
        if (terminalEventDto != null) {
            terminalEventMap = new HashMap<String, Object>();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceId)) {
                terminalEventMap.put("resourceId", resourceId);
            }
            //未传批量标识时默认按avg查询
            if (!org.apache.commons.lang3.StringUtils.isEmpty(batchFlag)) {
                terminalEventMap.put("batchFlag", batchFlag);
            } else {
                terminalEventMap.put("batchFlag", "avg");
            }
        }
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName("batch" + resourceSpecId + "_" + eventSpecId);//不可以固定，需要动态拼装
            requestEntity.setType("");
            requestEntity.setMethods("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            Timestamp ts = null;
            Timestamp te = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getStartTime())) {
                ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());
                requestEntity.setStartTime(ts.getTime() + "");
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalEventDto.getEndTime())) {
                te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());
                requestEntity.setEndTime(te.getTime() + "");
            }
            if (ts != null || te != null) {
                requestEntity.setTimeFieldName("dt");
            }
            // At most 100 aggregated rows are read, newest dt first. Older rows in the range are
            // not returned.
            requestEntity.setPageSize(100);
            requestEntity.setSortFieldName("dt");
            requestEntity.setSortType("desc");
            log.debug("查询事件预处理数据详情请求参数 requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            ResponseResult responseResult = esService.findEsEntityList(requestEntity);
            log.debug("查询事件预处理数据详情返回数据 responseResult:\n" + JSONObject.toJSONString(responseResult));
            List parseList = new ArrayList<>();
            if (responseResult != null) {
                List resultJsonobj = (List) responseResult.getResult();
                if (resultJsonobj.size() != 0) {//有返回数据
                    for (int k = 0; k < resultJsonobj.size(); k++) {
                        JSONObject resultObj = (JSONObject) resultJsonobj.get(k);
                        String keyNameStr = resultObj.getString("keyName");
                        // eventTimeStr is copied into every entry of its row as "times", so each
                        // entry can be placed on a time axis.
                        String times = resultObj.getString("eventTimeStr");
                        String[] keyNameArr = keyNameStr.split(",");
                        for (int i = 0; i < keyNameArr.length; i++) {
                            String keyName = keyNameArr[i];
                            String[] keyArr = keyName.split(":");
                            String value = resultObj.getString(keyArr[0]);
                            // Entries whose value is the text "NaN" are dropped. For example, two
                            // rows with keyName "t:Temp,h:Hum" where the second row has h = "NaN"
                            // give three entries.
                            if (!value.equals("NaN")) {
                                Map<String, Object> parseValueMap = new HashMap<String, Object>();
                                parseValueMap.put("key", keyArr[0]);
                                parseValueMap.put("value", value);
                                parseValueMap.put("name", keyArr[1]);
                                parseValueMap.put("times", times);
                                parseList.add(parseValueMap);
                            }
                        }
                    }
                }
            }
            return ResponseResult.sucess(parseList);
        } catch (Exception e) {
            log.error("查询事件预处理数据详情请求参数"+e.getMessage());
            throw new BaseException("10010", e.getMessage());
        }
    }

    /**
     * 查询解析后事件数据详情
     *
     * @param terminalDataPointDto
     * @return
     */
    @Override
    public ResponseResult findTerminalDataPointESDetail(TerminalDataPointDto terminalDataPointDto) {
        // Uses the same filter construction as findTerminalEventDataParseES but sets no time
        // range, paging or sort. What comes back depends on EsService's defaults.
        TerminalDataPoint terminalDataPoint = transformationParametersForTerminalDataPointDto(terminalDataPointDto);
        Map<String, Object> terminalEventMap = null;
        if (terminalDataPoint != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalDataPoint);
            if (terminalDataPointDto.getResourceIdInArr() != null && terminalDataPointDto.getResourceIdInArr().size() != 0) {
                terminalEventMap.put("resourceId", terminalDataPointDto.getResourceIdInArr());
            }
        }
        try {
            RequestEntity requestEntity = new RequestEntity();
            requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE);
            requestEntity.setType("");
            requestEntity.setMethods("");
            requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
            log.debug("查询解析后事件数据详情请求参数 requestEntity:\n" + JSONObject.toJSONString(requestEntity));
            return esService.findEsEntityList(requestEntity);
        } catch (Exception e) {
            log.error("查询解析后事件数据详情异常"+e.getMessage());
            throw new BaseException("10010", e.getMessage());
        }

    }

    /**
     * 批量查询设备最新值
     */

    @Override
    public JSONArray findTerminalEventDataParseInResourceIdsLastData(TerminalDataPointDto terminalDataPointDto) {
        // Gets the latest parsed document for each resource id by running one ES query per id.
        // Each query uses page size 1 and sorts by eventTime descending.
        TerminalDataPoint terminalDataPoint = transformationParametersForTerminalDataPointDto(terminalDataPointDto);
        List resourceIdInArr = terminalDataPointDto.getResourceIdInArr();
        JSONArray returnJsonArr = new JSONArray();
        Map<String, Object> terminalEventMap = null;
        RequestEntity requestEntity = null;
        // A non-empty resourceIdInArr always makes the converter return a point. With an empty
        // list the loop below runs zero times and an empty array is returned.
        if (terminalDataPoint != null) {
            terminalEventMap = CommonUtils.beanToMap(terminalDataPoint);
            if (resourceIdInArr != null) {
                for (int i = 0; i < resourceIdInArr.size(); i++) {
                    // The same map is reused for every id. Only resourceId is overwritten each
                    // time, and the other filters from the DTO stay in place.
                    terminalEventMap.put("resourceId", resourceIdInArr.get(i));
                    Timestamp ts = null;
                    Timestamp te = null;
                    try {
                        // A new RequestEntity is built per id so that no settings carry over from
                        // the previous query.
                        requestEntity = new RequestEntity();
                        requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE);
                        requestEntity.setType("");
                        requestEntity.setMethods("");
                        requestEntity.setEntity(JSONObject.toJSONString(terminalEventMap));
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalDataPointDto.getStartTime())) {
                            ts = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getStartTime());
                            requestEntity.setStartTime(ts.getTime() + "");
                        }
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(terminalDataPointDto.getEndTime())) {
                            te = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getEndTime());
                            requestEntity.setEndTime(te.getTime() + "");
                        }
                        if (ts != null || te != null) {
                            requestEntity.setTimeFieldName("eventTime");
                        }
                        requestEntity.setPageSize(1);
                        requestEntity.setSortFieldName("eventTime");
                        requestEntity.setSortType("desc");
                        log.debug("requestEntity:\n" + JSONObject.toJSONString(requestEntity));
                        ResponseResult responseResult = esService.findEsEntityList(requestEntity);
                        if (responseResult != null && responseResult.getResult() != null) {
                            // The result is serialized and parsed back into a JSONArray so its
                            // elements can be appended. An id with no match adds nothing, so ids
                            // [a, b, c] with no data for b give an array of two documents, not
                            // three.
                            returnJsonArr.addAll(JSONArray.parseArray(JSONObject.toJSONString(responseResult.getResult())));
                        }
                    } catch (Exception e) {
                        // A failure for any id aborts the whole call, and the documents already
                        // collected for earlier ids are discarded.
                        throw new BaseException("10010", e.getMessage());
                    }
                }
            }
        }
        return returnJsonArr;
    }

}
