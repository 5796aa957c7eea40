/*
 * Serves terminal event queries under /dmp/terminalEvent. It offers paged search through the ES
 * service, paged search and deletion in InfluxDB, a detail lookup, chart options, and receipt of a
 * live video url. The paged handlers turn the client's one-based page number into a zero-based
 * PageInfo, using page 0 and size 10 when these are absent. postVideoUrl is the only handler that
 * writes shared state, the static TerminalEventConsts.videoUrlMap.
 */
package com.ai.bss.terminal.event.controller;

import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.dto.EventParam;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.model.TerminalEventInfluxDb;
import com.ai.bss.terminal.event.service.EventChartsService;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventInFluxDbService;
import com.ai.bss.terminal.event.service.TerminalEventService;

import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalEvent")
/**
 * 终端事件查询
 */
public class TerminalEventController {
    private static final Logger log = LoggerFactory.getLogger(TerminalEventController.class);

    @Autowired
    TerminalEventService terminalEventService;
    @Autowired
    private EventChartsService eventChartsService;

    @Autowired
    TerminalEventInFluxDbService terminalEventInFluxDbService;
    @Autowired
    TerminalEventESService terminalEventESService;

    /**
     * Page size used when a paged request does not give one.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;


    @ResponseBody
    @RequestMapping(value = "/findTerminalEventForPage", method = RequestMethod.POST)
    public ResponseResult findTerminalEventForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        Timestamp ts = null;
        Timestamp te = null;
        // The business params must be present, because their time getters are called right away
        // and a null DTO would throw a NullPointerException.
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();

        if (!StringUtils.isEmpty(terminalEventDto.getStartTime()))
            ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());

        if (!StringUtils.isEmpty(terminalEventDto.getEndTime()))
            te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());

        // Clients count pages from 1 and PageInfo counts from 0. A sent page 3 becomes 2, and a
        // missing page number becomes 0.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1;
        // A missing page size falls back to 10; a given size is used as it stands.
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        // The ES service builds the whole ResponseResult, including paging data, so this handler
        // returns it unchanged.
        return terminalEventESService.findTerminalEvent(terminalEventDto, new PageInfo(pageNumber, pageSize));
    }


    @ResponseBody
    @RequestMapping(value = "/findTerminalEventFromInfluxDbForPage", method = RequestMethod.POST)
    public ResponseResult findTerminalEventFromInfluxDbForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        Timestamp ts = null;
        Timestamp te = null;
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();

        if (!StringUtils.isEmpty(terminalEventDto.getStartTime()))
            ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());

        if (!StringUtils.isEmpty(terminalEventDto.getEndTime()))
            te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());


        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);//从0开始

        // The service reads the time range from the DTO's own strings, pages the events and writes
        // the total of the query into the page.
        List<TerminalEventInfluxDb> terminalEventList = terminalEventInFluxDbService.findTerminalEventFromInFluxDb(terminalEventDto, page);


        // The response carries the overall count together with only the events of the requested
        // page, so a client can work out how many pages there are.
        return ResponseResult.sucess(page.getTotalNumber(), terminalEventList);


    }


    @ResponseBody
    @RequestMapping(value = "/deleteTerminalEventFromInFluxDb", method = RequestMethod.POST)
    public ResponseResult deleteTerminalEventFromInFluxDb(@RequestBody TerminalEventDto terminalEventDto) throws Exception {
        Timestamp ts = null;
        Timestamp te = null;

        if (!StringUtils.isEmpty(terminalEventDto.getStartTime()))
            ts = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());

        if (!StringUtils.isEmpty(terminalEventDto.getEndTime()))
            te = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());

        String orgId ="";
        String bucketId ="";
        terminalEventInFluxDbService.deleteTerminalEventFromInFluxDb(terminalEventDto, orgId, bucketId);


        return ResponseResult.sucess();
    }


    /**
     * web 前台详情点击
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalEventDetail", method = RequestMethod.POST)
    public ResponseResult findTerminalEventDetail(@RequestBody TerminalEventDto terminalEventDto) {
        // The ES service returns the complete response for the detail view, and this handler
        // passes it through.
        return terminalEventESService.findTerminalEventESDetail(terminalEventDto);
    }

    /**
     * web 前台点击查询，返回图表信息
     *
     * @param eventParam
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/getEventCharts", method = RequestMethod.POST)
    public ResponseResult getEventCharts(@RequestBody EventParam eventParam) {
        // Unlike the other handlers, failures here are caught and logged. The client then gets
        // ResponseResult.error() instead of an exception.
        try {
            String eventChartsOption = eventChartsService.getEventChartsOption(eventParam);
            ResponseResult<Object> success = ResponseResult.sucess();
            // The chart option string is set as the result of an otherwise empty success response.
            success.setResult(eventChartsOption);
            return success;
        } catch (Exception e) {
            log.error("获得事件的图表数据错误", e);

            return ResponseResult.error();

        }

    }

    /**
     * 接收并保存直播视频url
     *
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/postVideoUrl", method = RequestMethod.POST)
    public ResponseResult postVideoUrl(@RequestBody String videoUrl) {
        // The whole raw request body is bound as the url string. It is logged at debug level and
        // stored without any parsing.
        log.debug("收到直播信号======"+videoUrl);
        // The tag holds the receive time in epoch milliseconds, e.g. 1700000000000; each call
        // overwrites both entries together, under the map's lock, so a tag stays with its url.
        synchronized (TerminalEventConsts.videoUrlMap) {
        TerminalEventConsts.videoUrlMap.put("tag", System.currentTimeMillis());
        TerminalEventConsts.videoUrlMap.put("url", videoUrl);
        }
        return ResponseResult.sucess();
    }


}
