/*
 * JPA repository for parsed event rows. It adds Specification criteria queries and a lookup by
 * terminalEventId that returns null when no row matches and fails when several rows match.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.ResTerminalEventParsing;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ResTerminalEventParsingRepository extends JpaRepository<ResTerminalEventParsing, Long>, JpaSpecificationExecutor<ResTerminalEventParsing> {
    ResTerminalEventParsing findByTerminalEventId(Long terminalEventId);
}
