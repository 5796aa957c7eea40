/*
 * Exposes a GET endpoint under /archive. The endpoint hands three optional request parameters to
 * ArchiveTerminalEventService.archiveTerminalEvent and wraps the ArchiveLog that comes back in a
 * success ResponseResult.
 */
package com.ai.bss.terminal.event.controller;

import com.ai.bss.archive.model.ArchiveLog;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.service.ArchiveTerminalEventService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/archive")
/**
 * 终端事件归档
 */
public class ArchiveTerminalEventController {
    private static final Logger log = LoggerFactory.getLogger(ArchiveTerminalEventController.class);

    private static final int DEFAULT_PAGE_SIZE = 10;

    @Autowired
    ArchiveTerminalEventService archiveTerminalEventService;

    @ResponseBody
    @RequestMapping(value = "/archiveTerminalEvent", method = RequestMethod.GET)
    public ResponseResult archiveTerminalEvent(@RequestParam(required = false) String archiveName,
                                               @RequestParam(required = false) String archiveType,
                                               @RequestParam(required = false) String archiveFormat) throws IOException {
        // Only archiveType, archiveFormat and archiveName come from the request, and each may be
        // null when it is omitted. The other six arguments are always null from this endpoint, so
        // no further filter values reach the service from here.
        ArchiveLog archiveLog = archiveTerminalEventService.archiveTerminalEvent(null, null, null, null, null, archiveType, archiveFormat, null, archiveName);
        // The handler has no catch, so an IOException from the service leaves the method instead
        // of becoming an error ResponseResult.
        return ResponseResult.sucess(archiveLog);
    }
}
