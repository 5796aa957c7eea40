/*
 * Contract that turns chart query parameters into a serialized chart option string.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.dto.EventParam;

public interface EventChartsService {
    String getEventChartsOption(EventParam eventParam);
}
