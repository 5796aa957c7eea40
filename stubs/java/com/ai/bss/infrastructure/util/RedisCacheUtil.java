/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.util;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/** The event id sequence, kept in memory instead of Redis: it rises from the start time in microseconds. */
@Component
public class RedisCacheUtil {
    private final AtomicLong terminalEventIdSeq = new AtomicLong(System.currentTimeMillis() * 1000);

    public long getRedisTerminalEventIdSeq() {
        return terminalEventIdSeq.incrementAndGet();
    }
}
