/*
 * Intake contract for one reported event; the intake test shows that saving enriches, decodes,
 * stores and forwards the event.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.model.TerminalEvent;

public interface TerminalEventService {
    TerminalEvent saveTerminalEvent(TerminalEvent terminalEvent);
}
