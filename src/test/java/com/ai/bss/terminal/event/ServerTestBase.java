/*
 * Gives Spring Boot integration tests one base: a full application context with MockMvc and
 * JdbcTemplate, a local HTTP listener that collects every body posted to the linkage URL, and
 * helpers that make fresh ids, database rows and request objects. The static block runs when the
 * class loads. Before each test, characteristicValues makes sure the three characteristic-value
 * rows exist. product and messageSpec then insert spec rows keyed by ids from the one shared
 * counter.
 */
package com.ai.bss.terminal.event;

import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The program as it starts, against the servers of stubs/start.sh. Test rows and documents carry ids that are new
 * in each run, so runs do not see each other's data.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ServerTestBase {
    /**
     * Seeded from the clock so that each run starts elsewhere: 1_700_000_123_456 ms mod 10^9 is
     * 123_456, times 1000 gives 123_456_000, so the first id is 123_456_001.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000);

    /** Bodies posted to linkage.handleTerminalEvent.url, which points at this listener. */
    protected static final BlockingQueue<String> LINKAGE_POSTS = new LinkedBlockingQueue<>();

    static {
        try {
            // Port 0 lets the system pick a free port, and the real port is read back for the URL
            // below.
            HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            listener.createContext("/linkage", exchange -> {
                // The context matches every path under /linkage and any method, and it stores the
                // body as UTF-8 text for the tests to take from the queue.
                LINKAGE_POSTS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Length -1 sends the 200 with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            listener.start();
            System.setProperty("linkage.handleTerminalEvent.url", "http://127.0.0.1:" + listener.getAddress().getPort() + "/linkage");
        } catch (IOException e) {
            // Wrapped because a static initializer cannot throw a checked IOException; the class
            // then fails to load.
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Before
    public void characteristicValues() {
        // The ids are fixed, so insert ignore lets every test and every run repeat this without a
        // duplicate-key error.
        jdbcTemplate.update("insert ignore into cb_char_spec_value (char_spec_value_id, code) values (701002001, 'String'), (701002002, 'Hex'), (701002003, 'Json')");
    }

    /**
     * The counter is atomic and shared by all subclasses, so ids are unique across tests in one
     * JVM.
     */
    protected static long nextId() {
        return SEQ.incrementAndGet();
    }

    protected static String unique(String prefix) {
        return prefix + nextId();
    }

    /** A product with an up message spec and an uploadInfo message spec under it: {product, up spec, uploadInfo spec}. */
    protected long[] product(Long dataExchangeProtocol) {
        // Three ids are taken in this order, and the array returns them as product, up and info.
        long product = nextId();
        long up = nextId();
        long info = nextId();
        // The product key is "pk" plus the id, and the protocol may be null.
        jdbcTemplate.update("insert into res_resource_spec (spec_id, product_key, data_exchange_protocol) values (?, ?, ?)", product, "pk" + product, dataExchangeProtocol);
        messageSpec(up, "上行消息", "uploadUp", "MESSAGE_TYPE_UP", product, null);
        // The uploadInfo spec points at the up spec through up_spec_id; the up spec itself has
        // none.
        messageSpec(info, "属性上报", "uploadInfo", "MESSAGE_TYPE_INFO", product, up);
        return new long[]{product, up, info};
    }

    protected static TerminalEvent event(String device, long product, String topic, String detailInfo) {
        TerminalEvent event = new TerminalEvent();
        event.setResourceId(device);
        event.setResourceSpecId(String.valueOf(product));
        event.setMessageTopic(topic);
        event.setDetailInfo(detailInfo);
        return event;
    }

    protected static String base64(String text) {
        // The text is encoded as UTF-8 before Base64, so non-ASCII text round-trips.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    protected static TerminalEventDto dto(String device) {
        TerminalEventDto dto = new TerminalEventDto();
        dto.setResourceId(device);
        return dto;
    }

    protected String call(MockHttpServletRequestBuilder request, String json) throws Exception {
        // Returns the body whatever the status, so callers check success in the JSON themselves.
        return mockMvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse().getContentAsString();
    }

    protected void messageSpec(long specId, String name, String topic, String code, long product, Long upSpecId) {
        jdbcTemplate.update("insert into cb_terminal_message_spec (spec_id, spec_name, message_topic, message_code, resource_spec_id, up_spec_id) values (?, ?, ?, ?, ?, ?)",
                specId, name, topic, code, product, upSpecId);
    }
}
