/*
 * Offers a GET download endpoint under /dmp/terminalEvent. It copies optional query parameters
 * into a new TerminalEventDto, asks TerminalEventExportService to export the matching terminal
 * events in the requested file type, and returns the resulting ExportLog. Because the class is a
 * RestController, the returned ResponseResult becomes the response body without @ResponseBody.
 */
package com.ai.bss.terminal.event.controller;

import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.infrastructure.annotations.EnableExportException;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventExportService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dmp/terminalEvent")
/**
 * 终端事件导入导出
 */
public class TerminalEventImportExportController {
    private static final Logger log = LoggerFactory.getLogger(TerminalEventImportExportController.class);

    @Autowired
    TerminalEventExportService terminalEventExportService;

    @EnableExportException
    @RequestMapping(value = "/downloadTerminalEventInfo", method = RequestMethod.GET)
    public ResponseResult downloadTerminalEventInfo( @RequestParam(required = false) String startTime,
                                                     @RequestParam(required = false) String endTime,
                                                     @RequestParam(required = false) Long customerId,
                                                     @RequestParam(required = false) String eventSpecId,
                                                     @RequestParam(required = false) String messageTypeId,
                                                     @RequestParam(required = false) String resourceId,
                                                     @RequestParam(required = false) String fileName,
                                                     @RequestParam(required = false) String fileType,HttpServletResponse response) throws Exception {
        // Every parameter is optional, so the DTO fields of omitted parameters stay null.
        // customerId is bound as a Long, and a non-numeric value fails binding before this method
        // runs.
        TerminalEventDto terminalEventDto = new TerminalEventDto();
        terminalEventDto.setStartTime(startTime);
        terminalEventDto.setEndTime(endTime);
        terminalEventDto.setCustomerId(customerId);
        terminalEventDto.setEventSpecId(eventSpecId);
        terminalEventDto.setMessageTypeId(messageTypeId);
        terminalEventDto.setResourceId(resourceId);
        // fileName travels inside the DTO, while fileType is not put in the DTO and is passed to
        // the service as a separate argument.
        terminalEventDto.setFileName(fileName);


        ExportLog exportLog = terminalEventExportService.exportTerminalEvent(terminalEventDto, fileType);



        // The ExportLog from the service is returned as the success result.
        return ResponseResult.sucess(exportLog);
    }
}
