/*
 * Contract for archiving the terminal events selected by time window, resource, spec and message
 * type into a named file of a given format; it returns the archive log.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.archive.model.ArchiveLog;

import java.io.IOException;

public interface ArchiveTerminalEventService {
    ArchiveLog archiveTerminalEvent(String startTime, String endTime, String resourceId, String resourceSpecId, String eventSpecId,
                                    String archiveType, String archiveFormat, String messageTypeId, String archiveName) throws IOException;
}
