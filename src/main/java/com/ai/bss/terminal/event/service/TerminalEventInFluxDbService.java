/*
 * Contract for terminal events kept in InfluxDB: deleting the points matched by conditions in an
 * organization and bucket, paged raw queries, per-product statistics after an upTime, with and
 * without grouping, and counts grouped by a filter between two dates. Statistics come back as
 * TerminalEvent rows.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.model.TerminalEventInfluxDb;

import java.util.Date;
import java.util.List;

public interface TerminalEventInFluxDbService {
    void deleteTerminalEventFromInFluxDb(TerminalEventDto terminalEventDto, String orgId, String bucketId) throws Exception;

    List<TerminalEventInfluxDb> findTerminalEventFromInFluxDb(TerminalEventDto terminalEventDto, PageInfo pageInfo);

    List<TerminalEvent> findIotProductEventStatByUpTimeAfter(TerminalEventDto terminalEventDto);

    List<TerminalEvent> findIotProductEventStatGroupByUpTimeAfter(TerminalEventDto terminalEventDto);

    List<TerminalEvent> findTerminalEventCountByGroup(TerminalEventDto terminalEventDto, String groupFilter, Date startTime, Date endTime);
}
