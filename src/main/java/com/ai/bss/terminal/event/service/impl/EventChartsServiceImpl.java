/*
 * Builds a chart option in four steps. The query utility turns the parameters into a search query,
 * the event data field placeholder is filled in, the query runs against the parsed event data
 * index, and the agg1 aggregation buckets are converted into a ChartVo that is serialized as JSON.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.dto.ChartVo;
import com.ai.bss.terminal.event.dto.EventParam;
import com.ai.bss.terminal.event.service.EventChartsService;
import com.ai.bss.terminal.event.service.utils.EventQueryUtils;
import com.alibaba.fastjson.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 事件图表：按时间间隔聚合解析后事件数据，求统计项的平均值
 */
@Service
public class EventChartsServiceImpl implements EventChartsService {
    /**
     * 解析后事件数据中存放data对象的字段
     */
    private static final String EVENT_DATA_FIELD = "detailInfo";

    @Autowired
    EventQueryUtils eventQueryUtils;

    @Override
    public String getEventChartsOption(EventParam eventParam) {
        // replace fills every ${eventDataField} occurrence, and the converter receives the same
        // field name, so building the query and reading the result agree.
        String query = eventQueryUtils.constructQueryString(eventParam).replace("${eventDataField}", EVENT_DATA_FIELD);
        JSONObject result = eventQueryUtils.queryData(TerminalEventConsts.ES_TERMINAL_EVENT_DATA_PARSE, query);
        // The response must contain aggregations.agg1.buckets; if a level is missing,
        // getJSONObject returns null and the chained call throws.
        ChartVo chartVo = eventQueryUtils.converter(result.getJSONObject("aggregations").getJSONObject("agg1").getJSONArray("buckets"),
                eventParam, EVENT_DATA_FIELD);
        return JSONObject.toJSONString(chartVo);
    }
}
