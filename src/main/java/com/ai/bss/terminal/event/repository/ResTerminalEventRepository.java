/*
 * JPA repository for terminal event rows, with Specification criteria queries and a single-row
 * lookup by terminalEventId that returns null when no row matches.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.ResTerminalEvent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ResTerminalEventRepository extends JpaRepository<ResTerminalEvent, Long>, JpaSpecificationExecutor<ResTerminalEvent> {
    ResTerminalEvent findByTerminalEventId(Long terminalEventId);
}
