/*
 * Drives the search-server services with the default store setting. Events saved through
 * saveTerminalEventES are enriched and decoded, then found by device, as the last event per
 * device, and in the CSV export. Parsed data points are saved as objects or raw JSON and paged or
 * looked up the same way. Stream-resolved data is seeded straight into indices named
 * idx<spec>_<eventSpec> and batch<spec>_<eventSpec> through EsService, then read as key, name and
 * value entries.
 */
package com.ai.bss.terminal.event;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.abc.exception.BaseException;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventExportService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/** The service jobs on the search server: events, parsed data, stream-resolved data and the CSV download. */
public class SearchServerJobsTest extends ServerTestBase {
    @Autowired
    TerminalEventESService terminalEventESService;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    @Autowired
    TerminalEventExportService terminalEventExportService;

    @Autowired
    EsService esService;

    @Test
    public void savedEventIsEnrichedDecodedAndIndexed() {
        long[] product = product(null);
        String device = unique("es");
        TerminalEvent event = event(device, product[0], "uploadInfo", base64("{\"temp\":21}"));
        event.setImei("860001");
        // Saving assigns an id and an event time string with milliseconds. It fills spec name and
        // id from the "uploadInfo" topic, decodes the base64 detail, and copies the imei into
        // terminalSN.
        TerminalEvent saved = terminalEventESService.saveTerminalEventES(event);
        assertNotNull(saved.getTerminalEventId());
        assertTrue(saved.getEventTimeStr().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}"));
        assertEquals("属性上报", saved.getEventSpecName());
        assertEquals(String.valueOf(product[2]), saved.getEventSpecId());
        assertEquals("{\"temp\":21}", saved.getDetailInfo());
        assertEquals("860001", saved.getTerminalSN());

        List<?> found = (List<?>) terminalEventESService.findTerminalEventESDetail(dto(device)).getResult();
        assertEquals(1, found.size());
        assertEquals(saved.getTerminalEventId(), ((JSONObject) found.get(0)).getString("terminalEventId"));

        // A topic with no matching spec is rejected with a BaseException carrying this exact
        // message.
        try {
            terminalEventESService.saveTerminalEventES(event(device, product[0], "noSuchTopic", base64("{\"temp\":21}")));
            fail("an unknown topic was saved");
        } catch (BaseException expected) {
            assertEquals("messageTopic或eventSpecId不正确！", expected.getMessage());
        }
    }

    @Test
    public void lastEventOfEachListedDevice() {
        String first = unique("last");
        String second = unique("last");
        saveEvent(first, "2025-05-01 10:00:00");
        saveEvent(first, "2025-05-02 10:00:00");
        saveEvent(second, "2025-05-01 09:00:00");
        TerminalEventDto dto = new TerminalEventDto();
        dto.setResourceIdInArr(asList(first, second, unique("silent")));
        // Three devices are listed but only two have events, so two rows come back. The first
        // device's row is its 05-02 event, with eventTime as epoch milliseconds.
        JSONArray last = terminalEventESService.findTerminalEventESInResourceIdsLastData(dto);
        assertEquals(2, last.size());
        assertEquals(first, last.getJSONObject(0).getString("resourceId"));
        assertEquals(Timestamp.valueOf("2025-05-02 10:00:00").getTime(), last.getJSONObject(0).getLongValue("eventTime"));
        assertEquals(second, last.getJSONObject(1).getString("resourceId"));
    }

    @Test
    public void parsedEventData() {
        String device = unique("parsed");
        TerminalDataPoint dataPoint = new TerminalDataPoint();
        dataPoint.setDataPointId(unique("dp"));
        dataPoint.setResourceId(device);
        dataPoint.setEventSpecId("p1");
        // The save accepts both a TerminalDataPoint object and a plain JSONObject. This object has
        // no eventTime, while the two JSON rows do.
        terminalEventParseESService.saveTerminalEventDataParseForES(dataPoint);
        for (String time : new String[]{"2025-05-01 10:00:00", "2025-05-03 10:00:00"}) {
            terminalEventParseESService.saveTerminalEventDataParseForES(new JSONObject().fluentPut("resourceId", device)
                    .fluentPut("eventSpecId", "p1").fluentPut("eventTime", Timestamp.valueOf(time).getTime()));
        }
        TerminalDataPointDto dto = new TerminalDataPointDto();
        dto.setResourceId(device);
        dto.setEventSpecId("p1");
        // All three saved rows match, so total is 3. A page of size 2 starts with the newest time,
        // 05-03.
        ResponseResult page = terminalEventParseESService.findTerminalEventDataParse(dto, new PageInfo(0, 2));
        assertEquals(3L, (long) page.getTotal());
        List<?> rows = (List<?>) page.getResult();
        assertEquals(2, rows.size());
        assertEquals(Timestamp.valueOf("2025-05-03 10:00:00").getTime(), ((JSONObject) rows.get(0)).getLongValue("eventTime"));

        TerminalDataPointDto byDataPoint = new TerminalDataPointDto();
        byDataPoint.setDataPointId(dataPoint.getDataPointId());
        assertEquals(1, ((List<?>) terminalEventParseESService.findTerminalDataPointESDetail(byDataPoint).getResult()).size());

        TerminalDataPointDto devices = new TerminalDataPointDto();
        devices.setResourceIdInArr(asList(device, unique("silent")));
        // Only the device with data gives a row, holding its latest time.
        JSONArray last = terminalEventParseESService.findTerminalEventDataParseInResourceIdsLastData(devices);
        assertEquals(1, last.size());
        assertEquals(Timestamp.valueOf("2025-05-03 10:00:00").getTime(), last.getJSONObject(0).getLongValue("eventTime"));
    }

    @Test
    public void streamResolvedDataOfTheSpecIndexes() throws Exception {
        // nextId gives a number so that idx<spec>_7 and batch<spec>_7 name indices for this test.
        long spec = nextId();
        String terminalEventId = unique("");
        // keyName lists key:name pairs. The detail expands them into one entry per key, in the
        // listed order, with the value of that field.
        index("idx" + spec + "_7", new JSONObject().fluentPut("terminalEventId", terminalEventId)
                .fluentPut("keyName", "temp:温度,hum:湿度").fluentPut("temp", "21.5").fluentPut("hum", "40"));
        TerminalEventDto detail = new TerminalEventDto();
        detail.setResourceSpecId(String.valueOf(spec));
        detail.setEventSpecId("7");
        detail.setTerminalEventId(terminalEventId);
        assertEquals("[{\"key\":\"temp\",\"name\":\"温度\",\"value\":\"21.5\"}, {\"key\":\"hum\",\"name\":\"湿度\",\"value\":\"40\"}]",
                entries(terminalEventParseESService.findTerminalDataStreamResolveDetail(detail)));

        String device = unique("batch");
        // The 10:00 hum value is "NaN" and the 12:00 document is flagged "max". The expected
        // result has three entries: both fields from 11:00, then only temp from 10:00, newest
        // first.
        batch(spec, device, "avg", "2025-05-01 10:00:00", "20", "NaN");
        batch(spec, device, "avg", "2025-05-01 11:00:00", "22", "41");
        batch(spec, device, "max", "2025-05-01 12:00:00", "30", "50");
        TerminalEventDto batch = new TerminalEventDto();
        batch.setResourceSpecId(String.valueOf(spec));
        batch.setEventSpecId("7");
        batch.setResourceId(device);
        assertEquals("[{\"key\":\"temp\",\"name\":\"温度\",\"times\":\"2025-05-01 11:00:00\",\"value\":\"22\"}, "
                        + "{\"key\":\"hum\",\"name\":\"湿度\",\"times\":\"2025-05-01 11:00:00\",\"value\":\"41\"}, "
                        + "{\"key\":\"temp\",\"name\":\"温度\",\"times\":\"2025-05-01 10:00:00\",\"value\":\"20\"}]",
                entries(terminalEventParseESService.findTerminalDataBatchStreamResolve(batch)));
        // The list form pages whole documents. Two avg documents match, and page 0 of size 1 holds
        // the newest, with temp 22.
        ResponseResult page = terminalEventParseESService.findTerminalDataListBatchStreamResolve(batch, new PageInfo(0, 1));
        assertEquals(2L, (long) page.getTotal());
        assertEquals("22", ((JSONObject) ((List<?>) page.getResult()).get(0)).getString("temp"));
    }

    @Test
    public void csvDownloadHasTheTitleAndOneLinePerEvent() throws Exception {
        String device = unique("csv");
        saveEvent(device, "2025-05-01 10:00:00");
        saveEvent(device, "2025-05-02 10:00:00");
        MockHttpServletResponse response = new MockHttpServletResponse();
        terminalEventExportService.downloadTerminalEventInfo(dto(device), response);
        String[] lines = response.getContentAsString().split("\r\n");
        assertEquals("消息时间,消息类型,事件,消息ID,消息内容", lines[0]);
        assertEquals(3, lines.length);
        // The payload is the last column and each line ends with a trailing comma.
        assertTrue(lines[1].endsWith(",payload,"));

        String quoted = unique("csv");
        TerminalEvent event = new TerminalEvent();
        event.setResourceId(quoted);
        event.setDetailInfo("a,\"b\"c");
        terminalEventESService.saveTerminalEventForES(event);
        MockHttpServletResponse one = new MockHttpServletResponse();
        terminalEventExportService.downloadTerminalEventInfo(dto(quoted), one);
        // An event with no time, type or spec leaves those columns empty and prints its id as
        // "null". The content, holding a comma and quotes, is wrapped in quotes with each inner
        // quote doubled.
        assertEquals("消息时间,消息类型,事件,消息ID,消息内容\r\n,,,null,\"a,\"\"b\"\"c\",\r\n", one.getContentAsString());

        MockHttpServletResponse none = new MockHttpServletResponse();
        terminalEventExportService.downloadTerminalEventInfo(dto(unique("silent")), none);
        // A device with no events gives an empty body and no Content-Disposition header.
        assertEquals("", none.getContentAsString());
        assertNull(none.getHeader("Content-Disposition"));
    }

    /**
     * Stores a bare event with the fixed payload "payload" through saveTerminalEventForES, with
     * the time set both as a Timestamp and as its string.
     */
    private void saveEvent(String device, String time) {
        TerminalEvent event = new TerminalEvent();
        event.setTerminalEventId(unique(""));
        event.setResourceId(device);
        event.setEventTime(Timestamp.valueOf(time));
        event.setEventTimeStr(time);
        event.setDetailInfo("payload");
        terminalEventESService.saveTerminalEventForES(event);
    }

    private void batch(long spec, String device, String flag, String time, String temp, String hum) throws Exception {
        // Each batch document carries its time as epoch milliseconds in dt and as text in
        // eventTimeStr, together with the same keyName mapping as the detail test.
        index("batch" + spec + "_7", new JSONObject().fluentPut("resourceId", device).fluentPut("batchFlag", flag)
                .fluentPut("dt", Timestamp.valueOf(time).getTime()).fluentPut("eventTimeStr", time)
                .fluentPut("keyName", "temp:温度,hum:湿度").fluentPut("temp", temp).fluentPut("hum", hum));
    }

    /**
     * Writes one raw JSON document into the named index through EsService.
     */
    private void index(String index, JSONObject document) throws Exception {
        RequestEntity requestEntity = new RequestEntity();
        requestEntity.setTableName(index);
        requestEntity.setEntity(document.toJSONString());
        esService.saveEsEntity(requestEntity);
    }

    /** The entries with their keys in a fixed order. */
    private static String entries(ResponseResult result) {
        // Each entry is copied into a TreeMap so its keys serialize alphabetically, making the
        // string comparison independent of the map order the service returns.
        return ((List<?>) result.getResult()).stream().map(entry -> JSON.toJSONString(new TreeMap<>((Map<?, ?>) entry)))
                .collect(Collectors.toList()).toString();
    }
}
