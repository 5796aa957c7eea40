/*
 * Exercises the InfluxDB storage path for terminal events. Events go in through
 * saveTerminalEventObj, the injected WriteApi is flushed, and the rows are read back through the
 * paged-search and delete endpoints and through the statistics methods of the InfluxDB service.
 * Each test builds its own product and device names and asserts only on rows carrying them. Bucket
 * administration runs entirely through the influxdbConfig endpoints and is checked by reading the
 * bucket list again after each call. Writes must be flushed before any query in the same test.
 */
package com.ai.bss.terminal.event;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventInFluxDbService;
import com.ai.bss.terminal.event.service.TerminalEventProcessService;
import com.ai.bss.terminal.event.service.impl.TerminalEventInFluxDbServiceImpl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.influxdb.client.WriteApi;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The InfluxDB jobs: events written as the program writes them (any store setting but es and mysql). */
@SpringBootTest(properties = "termianl.eventdata.persistence.type=influxdb")
public class InfluxDbJobsTest extends ServerTestBase {
    @Autowired
    TerminalEventProcessService terminalEventProcessService;

    @Autowired
    TerminalEventInFluxDbService terminalEventInFluxDbService;

    @Autowired
    TerminalEventInFluxDbServiceImpl terminalEventInFluxDbServiceImpl;

    /**
     * Injected only so tests can call flush. The InfluxDB client's write API batches points, so
     * unflushed events may not be visible to the next query.
     */
    @Autowired
    WriteApi writeApi;

    @Test
    public void eventQueryFiltersByTypeSpecDeviceAndTime() throws Exception {
        // product(...) yields three ids, used here as [0] resourceSpecId, [1] messageTypeId and
        // [2] eventSpecId.
        long[] product = product(null);
        String device = unique("influx");
        write(product, device, "2024-02-01 10:00:00", null, null);
        write(product, device, "2024-02-02 10:00:00", null, null);
        // This row shares the device and day with the first one but carries another eventSpecId,
        // so the spec filter must drop it.
        write(product, device, "2024-02-01 11:00:00", "otherSpec", null);
        write(product, unique("other"), "2024-02-01 12:00:00", null, null);
        // A device id holding a double quote and a backslash checks that the filter value is
        // escaped inside the database query. Its single row must still match.
        String quoted = unique("q\"\\");
        write(product, quoted, "2024-02-01 10:00:00", null, null);
        writeApi.flush();

        // Filtering on device, spec, message type and the day 2024-02-01 leaves one row. The 02-02
        // row is outside the range, the 11:00 row has otherSpec and the 12:00 row belongs to
        // another device.
        JSONArray rows = query(device, String.valueOf(product[2]), String.valueOf(product[1]), "2024-02-01 00:00:00", "2024-02-01 23:59:59");
        assertEquals(asList("2024-02-01 10:00:00"), payloads(rows));
        JSONObject row = rows.getJSONObject(0);
        assertEquals(device, row.getString("resourceId"));
        assertEquals(String.valueOf(product[2]), row.getString("eventSpecId"));
        assertEquals("payload", row.getString("detailInfo"));
        assertEquals("属性上报", row.getString("eventSpecName"));
        assertEquals(asList("2024-02-01 10:00:00"), payloads(query(quoted, null, null, "2024-02-01 00:00:00", "2024-02-01 23:59:59")));
        // With no start time and no spec filter, both 2024-02-01 rows of the device come back,
        // including the otherSpec one. The end time still cuts off 02-02.
        assertEquals(asList("2024-02-01 10:00:00", "2024-02-01 11:00:00"), payloads(query(device, null, null, null, "2024-02-01 23:59:59")));

        // The range 02-01 to 02-03 holds three rows for the device: 10:00, 11:00 and 02-02. With
        // pageSize 2, page 2 carries the single remaining row while total still reports 3.
        JSONObject page = JSON.parseObject(call(post("/dmp/terminalEvent/findTerminalEventFromInfluxDbForPage"), "{\"businessParams\":{\"resourceId\":\""
                + device + "\",\"startTime\":\"2024-02-01 00:00:00\",\"endTime\":\"2024-02-03 00:00:00\"},\"pageNumber\":2,\"pageSize\":2}"));
        assertEquals(3, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("result").size());
    }

    @Test
    public void deleteRemovesTheEventsOfTheRangeOnly() throws Exception {
        long[] product = product(null);
        String device = unique("delete");
        String other = unique("delete");
        write(product, device, "2023-03-01 10:00:00", null, null);
        write(product, device, "2023-03-02 10:00:00", null, null);
        write(product, other, "2023-03-01 10:00:00", null, null);
        writeApi.flush();
        // The delete names one device and one day. The device's 03-02 row and the other device's
        // row on the same day must both survive.
        JSONObject reply = JSON.parseObject(call(post("/dmp/terminalEvent/deleteTerminalEventFromInFluxDb"),
                "{\"resourceId\":\"" + device + "\",\"startTime\":\"2023-03-01 00:00:00\",\"endTime\":\"2023-03-01 23:59:59\"}"));
        assertTrue(reply.getBooleanValue("success"));
        assertEquals(asList("2023-03-02 10:00:00"), payloads(query(device, null, null, "2023-03-01 00:00:00", "2023-03-03 00:00:00")));
        assertEquals(asList("2023-03-01 10:00:00"), payloads(query(other, null, null, "2023-03-01 00:00:00", "2023-03-03 00:00:00")));
    }

    @Test
    public void statisticsCountByProductUpTimeAndGroup() {
        long[] product = product(null);
        long[] otherProduct = product(null);
        String topic = unique("topic");
        String device = unique("stat");
        write(product, device, "2024-04-01 10:00:00", null, topic);
        write(product, device, "2024-04-01 11:00:00", null, topic);
        write(otherProduct, unique("stat"), "2024-04-01 12:00:00", null, topic);
        writeApi.flush();
        TerminalEventDto byTopic = new TerminalEventDto();
        byTopic.setMessageTopic(topic);
        // Counts are grouped by resourceSpecId for the topic: 2 for product and 1 for
        // otherProduct. Collectors.toMap throws on a repeated key, so this also checks that each
        // product comes back once. getValue holds the count as a Long.
        Map<String, Long> perProduct = terminalEventInFluxDbService.findIotProductEventStatByUpTimeAfter(byTopic).stream()
                .collect(Collectors.toMap(TerminalEvent::getResourceSpecId, row -> (Long) row.getValue()));
        assertEquals(new TreeSet<>(asList(String.valueOf(product[0]), String.valueOf(otherProduct[0]))), perProduct.keySet());
        assertEquals(2L, (long) perProduct.get(String.valueOf(product[0])));
        assertEquals(1L, (long) perProduct.get(String.valueOf(otherProduct[0])));
        // Grouping by upTime for the topic gives one time per written event, across both products.
        assertEquals(new TreeSet<>(asList("2024-04-01 10:00:00", "2024-04-01 11:00:00", "2024-04-01 12:00:00")),
                values(terminalEventInFluxDbService.findIotProductEventStatGroupByUpTimeAfter(byTopic), TerminalEvent::getUpTime));

        TerminalEventDto byDevice = new TerminalEventDto();
        byDevice.setResourceId(device);
        // Grouping on eventSpecId collapses the device's two rows into one row with count 2.
        List<TerminalEvent> perSpec = terminalEventInFluxDbService.findTerminalEventCountByGroup(byDevice, "eventSpecId", null, null);
        assertEquals(1, perSpec.size());
        assertEquals(String.valueOf(product[2]), perSpec.get(0).getEventSpecId());
        assertEquals(2L, perSpec.get(0).getValue());
        // An empty group column returns ungrouped rows, so the two event times of the device
        // appear.
        List<TerminalEvent> raw = terminalEventInFluxDbService.findTerminalEventCountByGroup(byDevice, "", null, null);
        assertEquals(new TreeSet<>(asList("2024-04-01 10:00:00", "2024-04-01 11:00:00")), values(raw, TerminalEvent::getUpTime));

        // A start of 10:30 excludes the 10:00 row, leaving only the 11:00 event with its device
        // and payload.
        byDevice.setStartTime("2024-04-01 10:30:00");
        byDevice.setEndTime("2024-04-02 00:00:00");
        List<TerminalEvent> rows = terminalEventInFluxDbServiceImpl.countTerminalEventFromInFluxDb(byDevice, null);
        assertEquals(1, rows.size());
        assertEquals("2024-04-01 11:00:00", rows.get(0).getUpTime());
        assertEquals(device, rows.get(0).getResourceId());
        assertEquals("payload", rows.get(0).getDetailInfo());
        // Clearing the start time lifts the lower bound, so both rows of the device return.
        byDevice.setStartTime(null);
        assertEquals(2, terminalEventInFluxDbServiceImpl.countTerminalEventFromInFluxDb(byDevice, null).size());
    }

    @Test
    public void bucketAdministration() throws Exception {
        String name = unique("bucket");
        call(post("/influxdbConfig/createBucketFromInFluxDb?bucketName=" + name), "");
        JSONObject bucket = bucket(name);
        // A bucket created with only a name reports duration 0.
        assertEquals(0, bucket.getIntValue("duration"));

        // Update sets both the retention duration and the shard group duration in seconds, and
        // both are read back from the bucket list.
        call(post("/influxdbConfig/updateInfluxdbBucketRetentionRules"),
                "{\"bucketId\":\"" + bucket.getString("bucketId") + "\",\"duration\":3600,\"shardGroupDuration\":1800}");
        assertEquals(3600, bucket(name).getIntValue("duration"));
        assertEquals(1800, bucket(name).getIntValue("shardGroupDuration"));
        // findDataStorageTime maps each bucket name to its retention duration, here 3600 for the
        // new bucket.
        assertEquals(3600, JSON.parseObject(call(post("/influxdbConfig/findDataStorageTime"), "")).getJSONObject("result").getIntValue(name));

        // Reset is sent a duration of 60, yet the bucket reads back 0 afterwards, so the reset
        // does not apply the duration given in the body.
        call(post("/influxdbConfig/resetInfluxdbBucketRetentionRules"), "{\"bucketId\":\"" + bucket.getString("bucketId") + "\",\"duration\":60}");
        assertEquals(0, bucket(name).getIntValue("duration"));

        call(post("/influxdbConfig/deleteBucketFromInFluxDb?bucketName=" + name), "");
        assertFalse(bucketNames().contains(name));

        String another = unique("bucket");
        // Second round: the bucket is created under an explicit orgName and deleted by its id
        // instead of its name.
        call(post("/influxdbConfig/createBucketFromInFluxDb?orgName=aiot&bucketName=" + another), "");
        call(post("/influxdbConfig/deleteBucketFromInFluxDb?bucketId=" + bucket(another).getString("bucketId")), "");
        assertFalse(bucketNames().contains(another));
    }

    /**
     * Writes one event for the product with the fixed payload "payload". eventSpecId defaults to
     * product[2], messageTypeId is product[1], and the time is set both as a Timestamp and as its
     * string. topic may be null.
     */
    private void write(long[] product, String device, String time, String eventSpecId, String topic) {
        TerminalEvent event = event(device, product[0], "uploadInfo", "payload");
        event.setEventSpecId(eventSpecId == null ? String.valueOf(product[2]) : eventSpecId);
        event.setEventSpecName("属性上报");
        event.setMessageTypeId(String.valueOf(product[1]));
        event.setEventTime(Timestamp.valueOf(time));
        event.setEventTimeStr(time);
        event.setTopic(topic);
        // as the intake stores them: an id and a boolean childTerminalUpload beside the string fields
        event.setTerminalEventId(unique("id"));
        event.setChildTerminalUpload(false);
        terminalEventProcessService.saveTerminalEventObj(event);
    }

    /**
     * fastjson leaves null fields out of toJSONString by default, so any null argument drops that
     * filter from the request instead of sending a null.
     */
    private JSONArray query(String device, String eventSpecId, String messageTypeId, String start, String end) throws Exception {
        JSONObject filter = new JSONObject().fluentPut("resourceId", device).fluentPut("eventSpecId", eventSpecId)
                .fluentPut("messageTypeId", messageTypeId).fluentPut("startTime", start).fluentPut("endTime", end);
        JSONObject reply = JSON.parseObject(call(post("/dmp/terminalEvent/findTerminalEventFromInfluxDbForPage"),
                new JSONObject().fluentPut("businessParams", filter).toJSONString()));
        // The whole reply is the failure message, so a rejected query shows the server's answer.
        assertTrue(reply.toJSONString(), reply.getBooleanValue("success"));
        return reply.getJSONArray("result");
    }

    /** The events of the rows (one row an event), by their upTime tag: the event time. */
    private static List<String> payloads(JSONArray rows) {
        // Sorting makes the result independent of the order the server returns rows in.
        return rows.stream().map(row -> ((JSONObject) row).getString("upTime")).sorted().collect(Collectors.toList());
    }

    private static Set<String> values(List<TerminalEvent> rows, java.util.function.Function<TerminalEvent, String> column) {
        // Null column values are dropped, and the TreeSet removes duplicates and sorts, so group
        // rows lacking the column do not affect the comparison.
        return rows.stream().map(column).filter(value -> value != null).collect(Collectors.toCollection(TreeSet::new));
    }

    private JSONObject bucket(String name) throws Exception {
        // The bucket list is fetched again on every call, so it reflects the latest change.
        // findFirst().get() throws NoSuchElementException when no bucket has the name.
        return JSON.parseObject(call(post("/influxdbConfig/findBucketList"), "")).getJSONArray("result").stream()
                .map(JSONObject.class::cast).filter(bucket -> name.equals(bucket.getString("bucketName"))).findFirst().get();
    }

    private Set<String> bucketNames() throws Exception {
        // Collects the names of all listed buckets, used to confirm a delete.
        return JSON.parseObject(call(post("/influxdbConfig/findBucketList"), "")).getJSONArray("result").stream()
                .map(bucket -> ((JSONObject) bucket).getString("bucketName")).collect(Collectors.toSet());
    }
}
