/*
 * Unit tests of EventQueryUtils without Spring. constructQueryString checks an EventParam and
 * builds the query text, and converter turns aggregation buckets into a ChartVo. param fills every
 * field in one call, and assertRefused expects a BaseException with an exact message.
 */
package com.ai.bss.terminal.event.service.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.abc.exception.BaseException;
import com.ai.bss.terminal.event.dto.ChartVo;
import com.ai.bss.terminal.event.dto.EventParam;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

/** The rules of the chart query and of the conversion of its buckets. */
public class EventQueryUtilsTest {
    private final EventQueryUtils eventQueryUtils = new EventQueryUtils();

    private static EventParam param(String from, String to, String deviceId, String eventSpecId, String size, String interval, String calField) {
        EventParam eventParam = new EventParam();
        eventParam.setFrom(from);
        eventParam.setTo(to);
        eventParam.setDeviceId(deviceId);
        eventParam.setEventSpecId(eventSpecId);
        eventParam.setSize(size);
        eventParam.setInterval(interval);
        eventParam.setCalField(calField);
        return eventParam;
    }

    private void assertRefused(EventParam eventParam, String message) {
        // fail raises an AssertionError, which the BaseException catch does not take, so an
        // accepted parameter fails the test.
        try {
            eventQueryUtils.constructQueryString(eventParam);
            fail("accepted: " + JSON.toJSONString(eventParam));
        } catch (BaseException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void queryChecksTheFieldsInTemplateOrder() {
        // Each case fills only the fields checked before the one under test. Passing tests
        // therefore show the order: times, device, event, interval, then calField.
        assertRefused(param("2025-01-01 00:00:00", null, null, null, null, null, null), "开始或结束时间不能为空");
        assertRefused(param("a", "b", "", "", null, null, null), "设备ID不能为空");
        assertRefused(param("a", "b", "d", "", null, null, null), "事件ID不能为空");
        // An empty size is not refused; only the empty interval is.
        assertRefused(param("a", "b", "d", "e", "", "", ""), "聚合类型不能为空");
        assertRefused(param("a", "b", "d", "e", "", "1h", ""), "统计数据项不能为空");
    }

    @Test
    public void querySizeDefaultsTo100AndIsTrimmed() {
        // A blank size falls back to 100, and " 20 " is trimmed to 20.
        assertTrue(eventQueryUtils.constructQueryString(param("a", "b", "d", "e", " ", "1h", "temp")).contains("\"size\": 100,"));
        assertTrue(eventQueryUtils.constructQueryString(param("a", "b", "d", "e", " 20 ", "1h", "temp")).contains("\"size\": 20,"));
        try {
            // A non-numeric size fails with NumberFormatException, not BaseException.
            eventQueryUtils.constructQueryString(param("a", "b", "d", "e", "many", "1h", "temp"));
            fail("a size that is not a number was accepted");
        } catch (NumberFormatException expected) {
            // the size goes into the query unquoted
        }
    }

    @Test
    public void queryKeepsQuotesInsideItsStrings() {
        // A quote inside the device id must stay escaped for the query to parse as JSON. The
        // ${eventDataField} placeholder is replaced first so that the text parses.
        String query = eventQueryUtils.constructQueryString(param("a", "b", "dev\"1", "e", "", "1h", "temp"));
        assertEquals("dev\"1", JSON.parseObject(query.replace("${eventDataField}", "detailInfo"))
                .getJSONObject("query").getJSONObject("bool").getJSONArray("must").getJSONObject(1)
                .getJSONObject("term").getJSONObject("resourceId").getString("value"));
    }

    @Test
    public void converterAveragesOverTheBucketTotalAndLabelsBlankKeys() {
        // The first bucket reports a total of 3 with temps 4 and 6, and its third hit has no temp.
        // 10 over the total 3 gives 3.33. The empty key and the bucket without agg2 both give 0.0.
        JSONArray buckets = JSON.parseArray("["
                + "{\"key_as_string\":\"2025-06-01 10:00:00\",\"agg2\":{\"hits\":{\"total\":{\"value\":3},\"hits\":["
                + "{\"_source\":{\"detailInfo\":{\"data\":{\"temp\":4}}}},{\"_source\":{\"detailInfo\":{\"data\":{\"temp\":6}}}},"
                + "{\"_source\":{\"detailInfo\":{\"data\":{\"hum\":50}}}}]}}},"
                + "{\"key\":\"\",\"agg2\":{\"hits\":{\"total\":{\"value\":0},\"hits\":[]}}},"
                + "{\"key\":\"gw-1\"}]");
        EventParam eventParam = param(null, null, null, null, null, null, "temp");
        eventParam.setName("温度");
        ChartVo chart = eventQueryUtils.converter(buckets, eventParam, "detailInfo");
        // key_as_string becomes MM-dd HH:mm, a blank key gets the fixed label, and otherwise the
        // key is used as it stands.
        assertEquals(asList("06-01 10:00", "其他", "gw-1"), chart.getAxisDatas());
        assertEquals(asList(3.33, 0.0, 0.0), chart.getSeries().get(0).get("data"));
        assertEquals("温度", chart.getSeries().get(0).get("name"));
        // Null buckets still yield one series.
        assertEquals(1, eventQueryUtils.converter(null, eventParam, "detailInfo").getSeries().size());
    }
}
