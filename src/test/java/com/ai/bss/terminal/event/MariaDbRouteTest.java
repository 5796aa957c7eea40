/*
 * Covers the MariaDB route, selected with the persistence type mysql. Events and parsed data are
 * saved through the table services and read back through the ES-named search and export services,
 * which in this context page the table. Row counts are checked as a difference from countEvent
 * taken before saving, so rows left by other tests do not matter. Paging and CSV output are both
 * expected newest first.
 */
package com.ai.bss.terminal.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.ResTerminalEvent;
import com.ai.bss.terminal.event.model.ResTerminalEventParsing;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.ResTerminalEventParsingService;
import com.ai.bss.terminal.event.service.ResTerminalEventService;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventExportService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.event.service.TerminalEventService;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The MariaDB route: setting termianl.eventdata.persistence.type=mysql. */
@SpringBootTest(properties = "termianl.eventdata.persistence.type=mysql")
public class MariaDbRouteTest extends ServerTestBase {
    @Autowired
    TerminalEventService terminalEventService;

    @Autowired
    TerminalEventESService terminalEventESService;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    @Autowired
    ResTerminalEventService resTerminalEventService;

    @Autowired
    TerminalEventExportService terminalEventExportService;

    @Autowired
    ResTerminalEventParsingService resTerminalEventParsingService;

    @Test
    public void savedEventsArePagedFromTheTableNewestFirst() {
        long[] product = product(null);
        String device = unique("maria");
        // The table may already hold rows, so the test checks the increase of 3 rather than an
        // absolute count.
        long before = resTerminalEventService.countEvent();
        for (String time : new String[]{"2025-01-01 10:00:00", "2025-01-02 10:00:00", "2025-01-03 10:00:00"}) {
            // The detail is sent base64-encoded and read back as plain JSON text.
            TerminalEvent event = event(device, product[0], "uploadInfo", base64("{\"temp\":1}"));
            event.setEventTime(Timestamp.valueOf(time));
            terminalEventService.saveTerminalEvent(event);
        }
        assertEquals(before + 3, resTerminalEventService.countEvent());

        TerminalEventDto dto = new TerminalEventDto();
        dto.setResourceId(device);
        dto.setEventSpecId(String.valueOf(product[2]));
        dto.setStartTime("2025-01-01 00:00:00");
        dto.setEndTime("2025-01-02 23:59:59");
        // The range 01-01 to 01-02 23:59:59 matches two of the three rows. PageInfo(0, 1) returns
        // the first page of size 1, which holds the newest of those, 01-02.
        ResponseResult page = terminalEventESService.findTerminalEvent(dto, new PageInfo(0, 1));
        assertEquals(2L, (long) page.getTotal());
        List<ResTerminalEvent> rows = (List<ResTerminalEvent>) page.getResult();
        assertEquals(1, rows.size());
        assertEquals(Timestamp.valueOf("2025-01-02 10:00:00"), rows.get(0).getEventTime());
        assertEquals("{\"temp\":1}", rows.get(0).getDetailInfo());
        assertEquals("属性上报", rows.get(0).getEventSpecName());
    }

    @Test
    public void csvDownloadListsEverySavedEventNewestFirst() throws Exception {
        long[] product = product(null);
        String device = unique("mariaCsv");
        for (String time : new String[]{"2025-02-01 10:00:00", "2025-02-02 10:00:00"}) {
            // Each payload is the base64 of its own time string, so the decoded content column of
            // a line repeats its time.
            TerminalEvent event = event(device, product[0], "uploadInfo", base64(time));
            event.setEventTime(Timestamp.valueOf(time));
            terminalEventService.saveTerminalEvent(event);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        terminalEventExportService.downloadTerminalEventInfo(dto(device), response);
        String[] lines = response.getContentAsString().split("\r\n");
        assertEquals(3, lines.length);
        assertEquals("消息时间,消息类型,事件,消息ID,消息内容", lines[0]);
        assertTrue(lines[1].startsWith("2025-02-02 10:00:00") && lines[1].contains(",2025-02-02 10:00:00,"));
        assertTrue(lines[2].startsWith("2025-02-01 10:00:00"));
    }

    @Test
    public void eventRowsAreFoundByTheirEventId() {
        ResTerminalEvent event = new ResTerminalEvent();
        event.setTerminalEventId(nextId());
        event.setResourceId(unique("byId"));
        resTerminalEventService.saveResTerminalEvent(event);
        assertEquals(event.getResourceId(), resTerminalEventService.findResTerminalEvent(String.valueOf(event.getTerminalEventId())).getResourceId());
        // A null id yields null rather than an exception.
        assertNull(resTerminalEventService.findResTerminalEvent(null));
    }

    @Test
    public void parsedDataIsPagedFromTheTableAndFoundById() {
        String device = unique("parsing");
        long before = resTerminalEventParsingService.countEvent();
        long lastId = 0;
        for (String time : new String[]{"2025-01-01 10:00:00", "2025-01-02 10:00:00", "2025-01-03 10:00:00"}) {
            ResTerminalEventParsing parsing = new ResTerminalEventParsing();
            // lastId keeps the id of the final row, the 01-03 one, for the lookup below.
            parsing.setTerminalEventId(lastId = nextId());
            parsing.setResourceId(device);
            parsing.setEventSpecId("p1");
            parsing.setEventTime(Timestamp.valueOf(time));
            resTerminalEventParsingService.saveResTerminalEventParsing(parsing);
        }
        assertEquals(before + 3, resTerminalEventParsingService.countEvent());
        assertEquals(Timestamp.valueOf("2025-01-03 10:00:00"),
                resTerminalEventParsingService.findResTerminalEventParsing(String.valueOf(lastId)).getEventTime());

        TerminalDataPointDto dto = new TerminalDataPointDto();
        dto.setResourceId(device);
        dto.setEventSpecId("p1");
        // All three rows match device and spec, so total is 3. Page size 2 returns two rows,
        // starting with the newest, 01-03.
        ResponseResult page = terminalEventParseESService.findTerminalEventDataParse(dto, new PageInfo(0, 2));
        assertEquals(3L, (long) page.getTotal());
        List<ResTerminalEventParsing> rows = (List<ResTerminalEventParsing>) page.getResult();
        assertEquals(2, rows.size());
        assertEquals(Timestamp.valueOf("2025-01-03 10:00:00"), rows.get(0).getEventTime());
    }
}
