/*
 * Contract for exporting terminal events, either streamed as a download into the HTTP response or
 * written as a file of the given type, with its export log returned.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.terminal.event.model.TerminalEventDto;

import javax.servlet.http.HttpServletResponse;

public interface TerminalEventExportService {
    void downloadTerminalEventInfo(TerminalEventDto terminalEventDto, HttpServletResponse response);

    ExportLog exportTerminalEvent(TerminalEventDto terminalEventDto, String fileType) throws Exception;
}
