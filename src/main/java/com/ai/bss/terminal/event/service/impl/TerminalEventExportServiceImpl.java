/*
 * Exports terminal events in two ways. downloadTerminalEventInfo fetches every matching event
 * through TerminalEventESService.findTerminalEvent with no paging, so the configured backend
 * applies, and streams CSV rows to the HTTP response through ExportCsvUtils. exportTerminalEvent
 * builds an Elasticsearch request with a time range and equality filters and lets EsService
 * produce the file and fill in the ExportLog it returns.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.business.spec.service.BusinessExportLogService;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.infrastructure.util.DateUtils;
import com.ai.bss.infrastructure.util.ExportCsvUtils;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventExportService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalEventExportServiceImpl implements TerminalEventExportService {

    private static final Logger log = LoggerFactory.getLogger(TerminalEventExportServiceImpl.class);

    @Autowired
    TerminalEventESService terminalEventESService;
    @Autowired
    EsService esService;
    @Autowired
    BusinessExportLogService businessExportLogService;


    /**
     * A null response or an empty result returns without writing anything to the response. Each
     * element of the result is cast to JSONObject, so the backend must return plain objects.
     */
    @Override
    public void downloadTerminalEventInfo(TerminalEventDto terminalEventDto, HttpServletResponse response) {

        ResponseResult responseResult = terminalEventESService.findTerminalEvent(terminalEventDto, null);
        if (responseResult == null) {
            return;
        }
        JSONArray resultList = JSONArray.parseArray(JSONObject.toJSONString(responseResult.getResult()));

        if (resultList == null || resultList.size() == 0) {
            return;
        }

        TerminalEvent terminalEvent = null;
        List<String> csvList = new ArrayList<>();
        for (int i = 0; i < resultList.size(); i++) {
            terminalEvent = JSONObject.toJavaObject(((JSONObject) resultList.get(i)), TerminalEvent.class);
            // Fields are joined with commas; a text field holding a comma, quote or line break is
            // quoted, so it stays one column. Every line ends with a trailing comma. A null
            // terminalEventId is appended as the text "null".
            StringBuffer lineData = new StringBuffer().append((terminalEvent.getEventTimeStr() == null) ? "" : terminalEvent.getEventTimeStr())
                    .append(",")
                    .append(csvField((terminalEvent.getEventTypeName() == null) ? "" : terminalEvent.getEventTypeName()))
                    .append(",")
                    .append(csvField((terminalEvent.getEventSpecName() == null) ? "" : terminalEvent.getEventSpecName()))
                    .append(",")
                    .append(terminalEvent.getTerminalEventId())
                    .append(",")
                    .append(csvField((terminalEvent.getDetailInfo() == null) ? "" : terminalEvent.getDetailInfo()))
                    .append(",");
            csvList.add(lineData.toString());
        }

        // Five header columns match the five fields per row; the trailing comma on each row adds
        // an empty sixth column.
        String sTitle = "消息时间,消息类型,事件,消息ID,消息内容";
        String fileName = "设备事件跟踪导出结果_" + DateUtils.getCurFullDateString() + ".csv";

        //创建CSV文件对象
        boolean result = ExportCsvUtils.exportFile(fileName, sTitle, csvList, 1000000, response);

        // A failure is only logged; the caller gets no return value or exception signalling it.
        if (!result) {
            log.error("生成csv文件失败");
        }
    }

    /**
     * The start and end times are passed through as raw strings, not converted to milliseconds as
     * in the list query. A filter is added only when its DTO value is non-empty, and the time
     * field is always set to eventTime.
     */
    @Override
    public ExportLog exportTerminalEvent(TerminalEventDto terminalEventDto, String fileType) throws Exception {

        RequestEntity requestEntity = new RequestEntity();
        requestEntity.setTableName(TerminalEventConsts.ES_TERMINAL_EVENT);

        requestEntity.setFileName(terminalEventDto.getFileName());
        requestEntity.setStartTime(terminalEventDto.getStartTime());
        requestEntity.setEndTime(terminalEventDto.getEndTime());
        requestEntity.setTimeFieldName("eventTime");
        Map entityMap = new HashMap<>();
        if (!StringUtils.isEmpty(terminalEventDto.getResourceId())) {
            entityMap.put("resourceId", terminalEventDto.getResourceId());
        }
        if (!StringUtils.isEmpty(terminalEventDto.getResourceSpecId())) {
            entityMap.put("resourceSpecId", terminalEventDto.getResourceSpecId());
        }
        if (!StringUtils.isEmpty(terminalEventDto.getEventSpecId())) {
            entityMap.put("eventSpecId", terminalEventDto.getEventSpecId());
        }
        if (!StringUtils.isEmpty(terminalEventDto.getMessageTypeId())) {
            entityMap.put("messageTypeId", terminalEventDto.getMessageTypeId());
        }
        requestEntity.setEntity(JSONObject.toJSONString(entityMap));

        ExportLog exportLog = new ExportLog();
       
        // The file type defaults to "xls". The file name is the DTO name plus the type, so
        // "events" with "csv" becomes "events.csv".
        if (fileType == null) {
            fileType = "xls";
        }
        exportLog.setExportFileType((fileType == null) ? "xls" : fileType);
        exportLog.setExportFileName(terminalEventDto.getFileName() + "." + fileType);
       
        exportLog = esService.findEsEntityDataListUpladMino(requestEntity, fileType, exportLog);
        return exportLog;
    }

    /**
     * A CSV field: quoted, with its quotes doubled, when it holds a comma, quote or line break.
     */
    private static String csvField(String value) {
        // Without a special character the value is returned unchanged. For example, x,y becomes
        // "x,y" and a"b becomes "a""b".
        return StringUtils.containsAny(value, ",\"\r\n") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
