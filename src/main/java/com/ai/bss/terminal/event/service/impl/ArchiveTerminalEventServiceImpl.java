/*
 * Archives terminal events in three steps: it copies the archive arguments into a query DTO, lets
 * the export service write the file, and turns the export's file URL and row count into an
 * ArchiveLog. The archive name doubles as the export file name, and the archive format doubles as
 * the export file type. archiveType is only copied into the log and plays no part in selecting
 * events.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.bss.archive.model.ArchiveLog;
import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.ArchiveTerminalEventService;
import com.ai.bss.terminal.event.service.TerminalEventExportService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 终端事件归档：按条件导出事件文件
 */
@Service
public class ArchiveTerminalEventServiceImpl implements ArchiveTerminalEventService {

    @Autowired
    TerminalEventExportService terminalEventExportService;

    @Override
    public ArchiveLog archiveTerminalEvent(String startTime, String endTime, String resourceId, String resourceSpecId, String eventSpecId,
                                           String archiveType, String archiveFormat, String messageTypeId, String archiveName) throws IOException {
        TerminalEventDto terminalEventDto = new TerminalEventDto();
        terminalEventDto.setStartTime(startTime);
        terminalEventDto.setEndTime(endTime);
        terminalEventDto.setResourceId(resourceId);
        terminalEventDto.setResourceSpecId(resourceSpecId);
        terminalEventDto.setEventSpecId(eventSpecId);
        terminalEventDto.setMessageTypeId(messageTypeId);
        terminalEventDto.setFileName(archiveName);
        ExportLog exportLog;
        // exportTerminalEvent declares Exception, but this method may only throw IOException, so
        // the catches below narrow it.
        try {
            exportLog = terminalEventExportService.exportTerminalEvent(terminalEventDto, archiveFormat);
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        // This is reached only after a successful export; the log is returned, not saved here.
        ArchiveLog archiveLog = new ArchiveLog();
        archiveLog.setArchiveName(archiveName);
        archiveLog.setArchiveType(archiveType);
        archiveLog.setArchiveFormat(archiveFormat);
        archiveLog.setArchiveFileUrl(exportLog.getExportFileUrl());
        archiveLog.setArchiveCount(exportLog.getExportCount());
        return archiveLog;
    }
}
