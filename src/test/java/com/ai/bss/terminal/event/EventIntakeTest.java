/*
 * Integration tests for event intake with the search-server store. Saving an event fills its spec,
 * message type and decoded payload, indexes it and posts it to the linkage listener. Unknown
 * topics or products and failed index writes raise BaseException, and subscriber data types set
 * the event's flags. A gateway save stores a copy for each terminal in the chain, and API
 * subscriber lookup follows topic rules and checks its arguments. Each test uses fresh products
 * and unique device ids, so tests do not see each other's rows.
 */
package com.ai.bss.terminal.event;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.abc.exception.BaseException;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.event.service.TerminalSubscribeService;
import com.ai.bss.terminal.event.service.impl.TerminalEventServiceImpl;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** How the rest of the platform hands events to this service, with the default store (the search server). */
public class EventIntakeTest extends ServerTestBase {
    @Autowired
    TerminalEventService terminalEventService;

    /**
     * Injected as the implementation class because saveGatewayEventData is not on the
     * TerminalEventService interface.
     */
    @Autowired
    TerminalEventServiceImpl terminalEventServiceImpl;

    @Autowired
    TerminalEventESService terminalEventESService;

    @Autowired
    TerminalSubscribeService terminalSubscribeService;

    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    /**
     * Shared search service whose esServer field failedIndexWriteReachesTheCaller swaps out and
     * then restores.
     */
    @Autowired
    EsService esService;

    /**
     * The assertions read product(...) as [0] the product, [1] its message type id and [2] its
     * event spec id; saving turns the encoded payload back into the JSON text.
     */
    @Test
    public void savedEventIsEnrichedDecodedStoredAndForwarded() throws Exception {
        long[] product = product(null);
        String device = unique("intake");
        TerminalEvent saved = terminalEventService.saveTerminalEvent(event(device, product[0], "uploadInfo", base64("{\"temp\":21}")));
        assertEquals(String.valueOf(product[2]), saved.getEventSpecId());
        assertEquals("属性上报", saved.getEventSpecName());
        assertEquals(String.valueOf(product[1]), saved.getMessageTypeId());
        assertEquals("上行消息", saved.getEventTypeName());
        assertEquals("uploadUp", saved.getMessageType());
        assertEquals("{\"temp\":21}", saved.getDetailInfo());
        // No subscriber exists for this device or product, so both flags are "0".
        assertEquals("0", saved.getSubcriberPush());
        assertEquals("0", saved.getSubscriberDataType());

        List<?> stored = (List<?>) terminalEventESService.findTerminalEvent(dto(device), new PageInfo(0, 10)).getResult();
        assertEquals(1, stored.size());
        JSONObject row = (JSONObject) stored.get(0);
        assertEquals(saved.getTerminalEventId(), row.getString("terminalEventId"));
        // The index row's upTime holds the saved event's time text.
        assertEquals(saved.getEventTimeStr(), row.getString("upTime"));

        // the product's protocol code is "String": the event is posted to the linkage listener
        long deadline = System.currentTimeMillis() + 10000;
        String post;
        do {
            post = LINKAGE_POSTS.poll(1, TimeUnit.SECONDS);
        } while ((post == null || !post.contains(saved.getTerminalEventId())) && System.currentTimeMillis() < deadline);
        assertEquals(device, JSONObject.parseObject(post).getString("resourceId"));
    }

    /**
     * A null topic is stored as uploadInfo on both the returned event and the index row, and it
     * resolves to the product's event spec.
     */
    @Test
    public void eventWithoutTopicIsSavedAsUploadInfo() {
        long[] product = product(null);
        String device = unique("noTopic");
        TerminalEvent saved = terminalEventService.saveTerminalEvent(event(device, product[0], null, base64("x")));
        assertEquals("uploadInfo", saved.getMessageTopic());
        List<?> stored = (List<?>) terminalEventESService.findTerminalEvent(dto(device), new PageInfo(0, 10)).getResult();
        assertEquals(1, stored.size());
        assertEquals("uploadInfo", ((JSONObject) stored.get(0)).getString("messageTopic"));
        assertEquals(String.valueOf(product[2]), ((JSONObject) stored.get(0)).getString("eventSpecId"));
    }

    @Test
    public void failedIndexWriteReachesTheCaller() {
        long[] product = product(null);
        Object server = ReflectionTestUtils.getField(esService, "esServer");
        ReflectionTestUtils.setField(esService, "esServer", "127.0.0.1:1");
        try {
            assertWriteFails(() -> terminalEventService.saveTerminalEvent(event(unique("down"), product[0], "uploadInfo", base64("x"))));
            assertWriteFails(() -> terminalEventESService.saveTerminalEventES(event(unique("down"), product[0], "uploadInfo", base64("x"))));
        } finally {
            ReflectionTestUtils.setField(esService, "esServer", server);
        }
    }

    /**
     * fail throws AssertionError, not BaseException, so the catch does not swallow a save that
     * returns normally.
     */
    private static void assertWriteFails(Runnable save) {
        try {
            save.run();
            fail("an event the search server never stored was taken for saved");
        } catch (BaseException expected) {
            assertEquals("10010", expected.getCode());
        }
    }

    /**
     * The same encoded payload yields a different detailInfo under each of three product ids. Text
     * that is not base64 is kept as sent. A child-terminal upload keeps its encoded payload, and
     * so does a status-type uploadOnline message.
     */
    @Test
    public void payloadIsDecodedByTheProductProtocol() {
        assertEquals("e6b8a9e5baa6", save(product(701002002L), "uploadInfo", base64("温度"), null));
        assertEquals("温度", save(product(701002003L), "uploadInfo", base64("温度"), null));
        assertEquals("not base64!", save(product(701002001L), "uploadInfo", "not base64!", null));
        assertEquals(base64("温度"), save(product(701002001L), "uploadInfo", base64("温度"), true));

        long[] product = product(701002001L);
        messageSpec(nextId(), "上线", "uploadOnline", "MESSAGE_TYPE_UP_STATUS", product[0], product[1]);
        assertEquals(base64("online"), save(product, "uploadOnline", base64("online"), null));
    }

    @Test
    public void unknownTopicOrProductIsRefused() {
        long[] product = product(null);
        assertRefused(event(unique("d"), product[0], "noSuchTopic", base64("x")), "messageTopic或eventSpecId不正确！");
        // This id has an uploadInfo message spec but no product, so the topic resolves and the
        // product lookup refuses the event.
        long noProduct = nextId();
        messageSpec(nextId(), "属性上报", "uploadInfo", "MESSAGE_TYPE_INFO", noProduct, null);
        assertRefused(event(unique("d"), noProduct, "uploadInfo", base64("x")), "该设备无产品信息！");
    }

    /**
     * "1" marks that some subscriber matched; data type 1 from the device and type 2 from the
     * product combine to "3".
     */
    @Test
    public void subscriberFlagsFollowTheDataTypesOfTheSubscribers() {
        long[] product = product(null);
        String device = unique("subscribed");
        subscriber(device, "uploadInfo", null, "1");
        subscriber(String.valueOf(product[0]), "uploadInfo", null, "2");
        TerminalEvent both = terminalEventService.saveTerminalEvent(event(device, product[0], "uploadInfo", base64("x")));
        assertEquals("1", both.getSubcriberPush());
        assertEquals("3", both.getSubscriberDataType());

        // The product-level subscriber belongs to the first product, so only the device
        // subscriber's type 1 applies here.
        long[] other = product(null);
        String originalOnly = unique("subscribed");
        subscriber(originalOnly, "uploadInfo", null, "1");
        assertEquals("1", terminalEventService.saveTerminalEvent(event(originalOnly, other[0], "uploadInfo", base64("x"))).getSubscriberDataType());
    }

    /**
     * The relations link top to gateway and gateway to child. One save for the child stores a row
     * for each of the three terminals, each with its own name, imei and spec and the same raw
     * detail.
     */
    @Test
    public void gatewayChainSavesTheDeviceAndEachParent() {
        long[] product = product(null);
        String child = unique("child");
        String gateway = unique("gateway");
        String top = unique("top");
        for (String terminal : asList(child, gateway, top)) {
            jdbcTemplate.update("insert into res_terminal (resource_id, resource_name, spec_id, imei) values (?, ?, ?, ?)",
                    terminal, "name of " + terminal, product[0], "imei of " + terminal);
        }
        jdbcTemplate.update("insert into res_terminal_rela (resource_id, rel_resource_id) values (?, ?), (?, ?)", gateway, child, top, gateway);
        TerminalEvent event = new TerminalEvent();
        event.setResourceId(child);
        event.setMessageTopic("uploadInfo");
        event.setDetailInfo("raw");
        event.setEventTime(new java.sql.Timestamp(System.currentTimeMillis()));
        terminalEventServiceImpl.saveGatewayEventData(event, child, "platform");
        for (String terminal : asList(child, gateway, top)) {
            List<?> stored = (List<?>) terminalEventESService.findTerminalEvent(dto(terminal), new PageInfo(0, 10)).getResult();
            assertEquals(terminal, 1, stored.size());
            JSONObject row = (JSONObject) stored.get(0);
            assertEquals("name of " + terminal, row.getString("resourceName"));
            assertEquals("imei of " + terminal, row.getString("imei"));
            assertEquals(String.valueOf(product[0]), row.getString("resourceSpecId"));
            assertEquals("raw", row.getString("detailInfo"));
        }
        // A device with no terminal row is refused with code 21101.
        try {
            terminalEventServiceImpl.saveGatewayEventData(new TerminalEvent(), unique("missing"), "platform");
            fail("an unknown device was saved");
        } catch (BaseException expected) {
            assertEquals("21101", expected.getCode());
        }
    }

    /**
     * The device subscribes to uploadInfo, to uploadFault limited to apiIds t1 and t2, and to
     * uploadDevice; the product adds uploadAlarm. For uploadAlarm, uploadFault appears only when
     * the topic is in its list (t2 but not t3), and uploadDevice never appears. For
     * online-offline, all four appear even with t3.
     */
    @Test
    public void apiSubscribersFollowTheirTopicRules() {
        String device = unique("sub");
        String product = String.valueOf(nextId());
        subscriber(device, "uploadInfo", null, "1");
        subscriber(device, "uploadFault", "t1,t2", "1");
        subscriber(device, "uploadDevice", null, "1");
        subscriber(product, "uploadAlarm", null, "2");
        assertEquals(new TreeSet<>(asList("uploadInfo", "uploadFault", "uploadAlarm")), apiNames(device, product, "uploadAlarm", "t2"));
        assertEquals(new TreeSet<>(asList("uploadInfo", "uploadAlarm")), apiNames(device, product, "uploadAlarm", "t3"));
        assertEquals(new TreeSet<>(asList("uploadInfo", "uploadFault", "uploadDevice", "uploadAlarm")), apiNames(device, product, "online-offline", "t3"));

        // Both finders match the single row stored for that value and API name.
        assertEquals(1, terminalSubscribeService.findBySubTargetAndTargetValueAndApiNameAndType("device", device, "uploadFault", "HTTP").size());
        assertEquals(1, terminalSubscribeService.findByParamsAndApiName(product, "uploadAlarm").size());
    }

    /**
     * Each case breaks exactly one rule (empty device, empty product, non-numeric product or empty
     * event type) and expects that rule's message.
     */
    @Test
    public void apiSubscriberParametersAreChecked() {
        assertSubscribersRefused("", "1", "uploadInfo", "设备ID不能为空");
        assertSubscribersRefused("d", "", "uploadInfo", "产品ID不能为空");
        assertSubscribersRefused("d", "p1", "uploadInfo", "产品ID不合法");
        assertSubscribersRefused("d", "1", "", "事件类型不能为空");
    }

    private void assertSubscribersRefused(String device, String product, String apiName, String message) {
        try {
            terminalSubscribeService.getAPISubscribers(device, product, apiName, null);
            fail("accepted " + device + "/" + product + "/" + apiName);
        } catch (BaseException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * A TreeSet makes the comparison ignore order and repeated names.
     */
    private Set<String> apiNames(String device, String product, String apiName, String topic) {
        return terminalSubscribeService.getAPISubscribers(device, product, apiName, topic).stream().map(APISubscriber::getApiName)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Every subscription uses target device and type HTTP, even when the value is a product id.
     */
    private void subscriber(String targetValue, String apiName, String apiId, String dataType) {
        APISubscriber subscriber = new APISubscriber();
        subscriber.setSubscribeTarget("device");
        subscriber.setTargetValue(targetValue);
        subscriber.setApiName(apiName);
        subscriber.setApiId(apiId);
        subscriber.setType("HTTP");
        subscriber.setSubscriberDataType(dataType);
        apiSubscriberRepository.save(subscriber);
    }

    /**
     * Requires a BaseException whose message matches exactly; a save that succeeds fails the test.
     */
    private void assertRefused(TerminalEvent event, String message) {
        try {
            terminalEventService.saveTerminalEvent(event);
            fail("saved " + event);
        } catch (BaseException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Saves an event for a fresh device of the product with the given topic, payload and child
     * flag, and returns the detailInfo that saving produced.
     */
    private String save(long[] product, String topic, String detailInfo, Boolean childTerminalUpload) {
        TerminalEvent event = event(unique("decode"), product[0], topic, detailInfo);
        event.setChildTerminalUpload(childTerminalUpload);
        return terminalEventService.saveTerminalEvent(event).getDetailInfo();
    }
}
