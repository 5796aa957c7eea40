/*
 * Builds an Elasticsearch search body for one device's events of one event spec over a time range,
 * sends it to an index's _search endpoint, and turns the returned date-histogram buckets into
 * line-chart data. A caller passes an EventParam to constructQueryString, passes the resulting
 * string to queryData along with an index name, and then hands the bucket array from the response
 * to converter. esUrl, the host and port used by queryData, is the only state shared between
 * calls.
 */
package com.ai.bss.terminal.event.service.utils;

import com.ai.abc.exception.BaseException;
import com.ai.bss.terminal.event.dto.ChartVo;
import com.ai.bss.terminal.event.dto.EventParam;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.mzlion.easyokhttp.HttpClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EventQueryUtils {
    private static final Logger log = LoggerFactory.getLogger(EventQueryUtils.class);
    @Value("${es.server:203.0.113.1:10021}")
    private String esUrl = "203.0.113.1:10021";

    public String constructQueryString(EventParam eventParam) {
        // The template asks for no plain hits ("size" 0) and groups matches into eventTime buckets
        // of the given interval, each carrying up to ${size} top hits with only the event data
        // field in _source. The range includes from and excludes to, and both are read as
        // "yyyy-MM-dd HH:mm:ss" in Asia/Shanghai. extended_bounds also yields empty buckets across
        // the whole range.
        String srcStr = "{\"query\":{\"bool\":{\"must\":[{\"range\":{\"eventTime\":{\"from\":\"${from}\",\"to\":\"${to}\",\"format\":\"yyyy-MM-dd HH:mm:ss\",\"include_lower\":true,\"include_upper\":false,\"boost\":1,\"time_zone\": \"Asia/Shanghai\"}}},{\"term\":{\"resourceId\":{\"value\":\"${resourceId}\"}}},{\"term\":{\"eventSpecId\":{\"value\":\"${eventSpecId}\"}}}],\"adjust_pure_negative\":true,\"boost\":1}},\"size\":\"0\",\"aggs\":{\"agg1\":{\"date_histogram\":{\"field\":\"eventTime\",\"interval\":\"${interval}\", \"format\": \"yyyy-MM-dd HH:mm:ss\",\"time_zone\": \"Asia/Shanghai\",\"extended_bounds\": {\"min\": \"${from}\",\"max\": \"${to}\"}},\"aggs\":{\"agg2\":{ \"top_hits\": {\"size\": ${size},\"_source\": [\"${eventDataField}\"]}}}}}}";
        // Each required value is checked just before it is substituted, so the first missing one
        // raises BaseException and no query is returned.
        if (StringUtils.isEmpty(eventParam.getFrom())|| StringUtils.isEmpty(eventParam.getTo()) ) {
            throw new BaseException("开始或结束时间不能为空");
        }
        srcStr = srcStr.replace("${from}", jsonText(eventParam.getFrom()));
        srcStr = srcStr.replace("${to}", jsonText(eventParam.getTo()));
        if (StringUtils.isEmpty(eventParam.getDeviceId()) ) {
            throw new BaseException("设备ID不能为空");
        }

        srcStr = srcStr.replace("${resourceId}", jsonText(eventParam.getDeviceId()));
        if (StringUtils.isEmpty(eventParam.getEventSpecId()) ) {
            throw new BaseException("事件ID不能为空");
        }

        srcStr = srcStr.replace("${eventSpecId}", jsonText(eventParam.getEventSpecId()));
        // A blank size falls back to 100. Otherwise the value is trimmed and re-rendered as an
        // int, for example " 20 " becomes 20, because it goes into the template unquoted.
        // Non-numeric text throws NumberFormatException.
        if (StringUtils.isBlank(eventParam.getSize()) ) {
            srcStr = srcStr.replace("${size}", "100");
        } else {
            srcStr = srcStr.replace("${size}", String.valueOf(Integer.parseInt(eventParam.getSize().trim())));
        }

        if (StringUtils.isEmpty(eventParam.getInterval()) ) {
            throw new BaseException("聚合类型不能为空");
        }

        srcStr = srcStr.replace("${interval}", jsonText(eventParam.getInterval()));
        if (StringUtils.isEmpty(eventParam.getCalField()) ) {
            throw new BaseException("统计数据项不能为空");
        }

        srcStr = srcStr.replace("${calField}", jsonText(eventParam.getCalField()));
        log.debug("query es string:" + srcStr);
        return srcStr;
    }

    /**
     * Serialising a String with fastjson gives a quoted, escaped literal, and cutting off the
     * outer quotes leaves text that can sit inside the template's own quotes. For example, a"b
     * becomes "a\"b" and then a\"b. Callers only pass values already checked as non-empty.
     */
    private static String jsonText(String value) {
        String quoted = JSON.toJSONString(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public JSONObject queryData(String indexName, String queryStr) {
        try {
            String url = "http://" + esUrl + "/" + indexName + "/_search?pretty";
            log.error("event server url:" + url);
            String responseData = HttpClient.textBody(url)
                    .json(queryStr).asString();
            JSONObject jsonObject = JSON.parseObject(responseData);
            log.debug("es result:" + jsonObject.toJSONString());
            return jsonObject;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Each bucket adds exactly one axis label and one value, so axisList and values stay
     * index-aligned for the chart.
     */
    public ChartVo converter(JSONArray arr, EventParam eventParam, String eventDataField) {
        List<String> axisList = Lists.newArrayList();
        List<Double> values = Lists.newArrayList();
        List<JSONObject> series = Lists.newArrayList();
        JSONObject json = new JSONObject();
        if (Objects.nonNull(arr) && arr.size() > 0) {
            arr.forEach(t -> {
                JSONObject tp = (JSONObject) t;
                // For a key_as_string of "yyyy-MM-dd HH:mm:ss", characters 5 to 15 give "MM-dd
                // HH:mm". Buckets without it use their key, or "其他" when the key is blank.
                if (tp.containsKey("key_as_string")) {
                    // keep only the "MM-dd HH:mm" part of the bucket time
                    axisList.add(tp.getString("key_as_string").replace("T", " ").substring(5, 16));
                } else {
                    if (StringUtils.isBlank(tp.getString("key"))) {
                        axisList.add("其他");
                    }else {
                        axisList.add(tp.getString("key"));
                    }
                }
                double d = 0.0;
                try {
                    // The divisor is the bucket's total hit count from agg2, not the number of
                    // hits returned. For example, returned values 1, 2 and 4 with a total of 3
                    // give 7/3 = 2.33.
                    BigDecimal totalHits = tp.getJSONObject("agg2").getJSONObject("hits").getJSONObject("total").getBigDecimal("value");
                    if (totalHits != null && totalHits.intValue() > 0) {
                        JSONArray jsonArray = tp.getJSONObject("agg2").getJSONObject("hits").getJSONArray("hits");
                        BigDecimal b = BigDecimal.ZERO;
                        for (Object obj : jsonArray) {
                            JSONObject json1 = (JSONObject) obj;
                            if (json1.containsKey("_source")) {
                                // Each hit is read at _source.<eventDataField>.data.<calField>,
                                // and hits lacking this value are skipped.
                                BigDecimal v = json1.getJSONObject("_source").getJSONObject(eventDataField).getJSONObject("data").getBigDecimal(eventParam.getCalField());
                                if (Objects.nonNull(v)) {
                                    b = b.add(v);
                                }

                            }

                        }

                        // average of the summed values over the bucket's total hits
                        d = b.divide(totalHits, 2, RoundingMode.HALF_UP).doubleValue();
                    }
                } catch (Exception e) {
                    // Any missing level in the bucket's JSON path, or any other error while
                    // reading it, plots the bucket as 0.0.
                    d = 0.0;
                }
                values.add(d);
            });
        }

        // All values go into a single line series named after eventParam's name.
        json.put("data", values);
        json.put("type", "line");
        json.putIfAbsent("name", eventParam.getName());
        series.add(json);
        log.debug("axisList:" + JSON.toJSONString(axisList));
        log.debug("series:" + JSON.toJSONString(series));
        ChartVo chartVo = ChartVo.builder().axisDatas(axisList).series(series).build();
        return chartVo;
    }
}
