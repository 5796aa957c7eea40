/*
 * Drives the terminal event endpoints and services through MockMvc against the running context:
 * video URL posting, chart averages, paged lists, device detail, xls and csv export, and the
 * archive. Each test writes its own documents with the private helpers, using devices named by
 * unique(). The queries then filter on those names, so other tests' data stays out of the counts.
 * The archive test is the exception, and it compares against the index total instead.
 */
package com.ai.bss.terminal.event;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventExportService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** The HTTP jobs of the controllers, on the search server (the default store). */
public class TerminalEventHttpTest extends ServerTestBase {
    @Autowired
    TerminalEventESService terminalEventESService;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    @Autowired
    TerminalEventExportService terminalEventExportService;

    @Test
    public void postVideoUrlKeepsTheLatestUrlAndItsReceiveTime() throws Exception {
        // Taken before the post so that the stored tag can be checked as a time no earlier than
        // the request.
        long before = System.currentTimeMillis();
        mockMvc.perform(post("/dmp/terminalEvent/postVideoUrl").contentType(MediaType.TEXT_PLAIN).content("rtmp://cam/1"))
                .andExpect(jsonPath("$.success").value(true));
        // The URL and its tag are read straight from the static map that the endpoint writes.
        assertEquals("rtmp://cam/1", TerminalEventConsts.videoUrlMap.get("url"));
        long tag = (Long) TerminalEventConsts.videoUrlMap.get("tag");
        assertTrue(tag >= before);
        // Two milliseconds apart, so the second tag must be strictly greater than the first rather
        // than equal.
        Thread.sleep(2);
        mockMvc.perform(post("/dmp/terminalEvent/postVideoUrl").contentType(MediaType.TEXT_PLAIN).content("rtmp://cam/2"));
        assertEquals("rtmp://cam/2", TerminalEventConsts.videoUrlMap.get("url"));
        assertTrue((Long) TerminalEventConsts.videoUrlMap.get("tag") > tag);
    }

    @Test
    public void eventChartsAverageTheFieldPerInterval() throws Exception {
        String device = unique("chart");
        // Hourly buckets hold 20 and 30 at 10:00 (average 25) and 21 at 11:00, and 12:00 is empty
        // (0.0). The other device's 90 is left out by deviceId.
        saveParsedTemperature(device, "2025-06-01T10:10", 20);
        saveParsedTemperature(device, "2025-06-01T10:40", 30);
        saveParsedTemperature(device, "2025-06-01T11:20", 21);
        saveParsedTemperature(unique("other"), "2025-06-01T11:30", 90);
        String chartParam = "{\"from\":\"2025-06-01 10:00:00\",\"to\":\"2025-06-01 12:00:00\",\"deviceId\":\"" + device
                + "\",\"eventSpecId\":\"temperature\",\"interval\":\"1h\",\"calField\":\"temp\"}";
        JSONObject chart = JSON.parseObject(JSON.parseObject(call(post("/dmp/terminalEvent/getEventCharts"), chartParam)).getString("result"));
        // Buckets run from 10:00 up to and including 12:00 and are labelled MM-dd HH:mm.
        assertEquals(asList("06-01 10:00", "06-01 11:00", "06-01 12:00"), chart.getJSONArray("axisDatas").toJavaList(String.class));
        assertEquals(asList(25.0, 21.0, 0.0), chart.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJavaList(Double.class));

        // Renaming "to" leaves the end time unset, so the request is refused with success false.
        mockMvc.perform(post("/dmp/terminalEvent/getEventCharts").contentType(MediaType.APPLICATION_JSON).content(chartParam.replace("\"to\"", "\"till\"")))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    public void eventListIsFilteredPagedAndNewestFirst() throws Exception {
        String device = unique("list");
        // Only the events of 01-01 and 01-02 match spec s1 within the range. The 01-03 event is
        // past endTime, the s2 event has the wrong spec, and the other device is filtered out.
        saveEvent(device, "s1", "2025-01-01 10:00:00");
        saveEvent(device, "s1", "2025-01-02 10:00:00");
        saveEvent(device, "s1", "2025-01-03 10:00:00");
        saveEvent(device, "s2", "2025-01-02 11:00:00");
        saveEvent(unique("other"), "s1", "2025-01-02 11:00:00");
        String filter = "{\"businessParams\":{\"resourceId\":\"" + device + "\",\"eventSpecId\":\"s1\",\"startTime\":\"2025-01-01 00:00:00\","
                + "\"endTime\":\"2025-01-02 23:59:59\"},\"pageSize\":1,\"pageNumber\":";
        // With pageSize 1 and pageNumber 1, newest first, the first page holds the 01-02 event,
        // and page 2 holds the 01-01 one.
        JSONObject first = JSON.parseObject(call(post("/dmp/terminalEvent/findTerminalEventForPage"), filter + "1}"));
        assertEquals(2, first.getIntValue("total"));
        assertEquals(1, first.getJSONArray("result").size());
        // eventTime comes back as epoch milliseconds in the JVM default zone, the same zone
        // Timestamp.valueOf used when the event was saved.
        assertEquals(Timestamp.valueOf("2025-01-02 10:00:00").getTime(), first.getJSONArray("result").getJSONObject(0).getLongValue("eventTime"));
        JSONObject second = JSON.parseObject(call(post("/dmp/terminalEvent/findTerminalEventForPage"), filter + "2}"));
        assertEquals(Timestamp.valueOf("2025-01-01 10:00:00").getTime(), second.getJSONArray("result").getJSONObject(0).getLongValue("eventTime"));
    }

    @Test
    public void eventDetailAnswersTheEventsOfTheDevice() throws Exception {
        String device = unique("detail");
        saveEvent(device, "s1", "2025-02-01 10:00:00");
        saveEvent(unique("other"), "s1", "2025-02-01 10:00:00");
        JSONArray events = JSON.parseObject(call(post("/dmp/terminalEvent/findTerminalEventDetail"), "{\"resourceId\":\"" + device + "\"}"))
                .getJSONArray("result");
        // The other device's event at the same time must not appear.
        assertEquals(1, events.size());
        assertEquals("payload of " + device, events.getJSONObject(0).getString("detailInfo"));
    }

    @Test
    public void exportWritesExactlyTheMatchingEventsAsXlsOrCsv() throws Exception {
        String device = unique("export");
        saveEvent(device, "s1", "2025-03-01 10:00:00");
        saveEvent(device, "s2", "2025-03-02 10:00:00");
        saveEvent(unique("other"), "s1", "2025-03-01 10:00:00");
        // Without a fileType the export is xls, and a resourceId filter alone takes both events of
        // the device.
        JSONObject xls = JSON.parseObject(call(get("/dmp/terminalEvent/downloadTerminalEventInfo?fileName=" + device + "&resourceId=" + device), ""))
                .getJSONObject("result");
        assertEquals("xls", xls.getString("exportFileType"));
        assertEquals(2, xls.getIntValue("exportCount"));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls.getString("exportFileUrl")))) {
            // getLastRowNum counts from zero, so 2 means three rows, one more than exportCount.
            assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
        }
        // Spec s2 and the 03-02 window leave one event, so the file has two lines, with the spec
        // written quoted.
        JSONObject csv = JSON.parseObject(call(get("/dmp/terminalEvent/downloadTerminalEventInfo?fileName=" + device
                + "&fileType=csv&resourceId=" + device + "&eventSpecId=s2&startTime=2025-03-02 00:00:00&endTime=2025-03-02 23:00:00"), ""))
                .getJSONObject("result");
        List<String> lines = Files.readAllLines(new File(csv.getString("exportFileUrl")).toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains(device) && lines.get(1).contains("\"s2\""));

        // saveEvent sets the resource spec to "spec" plus the device, so this filter finds exactly
        // that device's two events.
        TerminalEventDto bySpec = new TerminalEventDto();
        bySpec.setResourceSpecId("spec" + device);
        bySpec.setFileName(device + "spec");
        assertEquals(2, (int) terminalEventExportService.exportTerminalEvent(bySpec, "csv").getExportCount());
    }

    @Test
    public void archiveHoldsEveryEventOfTheIndex() throws Exception {
        saveEvent(unique("archive"), "s1", "2025-04-01 10:00:00");
        // An empty filter counts every event in the index, and a one-row page is enough to read
        // the total.
        long total = terminalEventESService.findTerminalEvent(new TerminalEventDto(), new PageInfo(0, 1)).getTotal();
        String name = unique("archive");
        JSONObject archive = JSON.parseObject(call(get("/archive/archiveTerminalEvent?archiveName=" + name + "&archiveType=month&archiveFormat=csv"), ""))
                .getJSONObject("result");
        assertEquals(name, archive.getString("archiveName"));
        assertEquals("month", archive.getString("archiveType"));
        assertEquals("csv", archive.getString("archiveFormat"));
        // The archive must hold the same number of events as the index total read just before.
        assertEquals(total, archive.getLongValue("archiveCount"));
        // The file has one line more than the count.
        assertEquals(total + 1, Files.readAllLines(new File(archive.getString("archiveFileUrl")).toPath()).size());
    }

    private void saveEvent(String device, String eventSpecId, String time) {
        TerminalEvent event = new TerminalEvent();
        // An empty prefix gives a purely numeric id.
        event.setTerminalEventId(unique(""));
        event.setResourceId(device);
        event.setEventSpecId(eventSpecId);
        event.setResourceSpecId("spec" + device);
        event.setEventTime(Timestamp.valueOf(time));
        event.setDetailInfo("payload of " + device);
        terminalEventESService.saveTerminalEventForES(event);
    }

    private void saveParsedTemperature(String device, String shanghaiTime, int temp) {
        JSONObject document = new JSONObject();
        document.put("resourceId", device);
        document.put("eventSpecId", "temperature");
        // The time is written as Asia/Shanghai local time, so the epoch value lines up with the
        // chart's from/to strings and its labels.
        document.put("eventTime", LocalDateTime.parse(shanghaiTime).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli());
        // The value sits at detailInfo.data.temp, which is where calField temp is read.
        document.put("detailInfo", new JSONObject().fluentPut("data", new JSONObject().fluentPut("temp", temp)));
        terminalEventParseESService.saveTerminalEventDataParseForES(document);
    }
}
