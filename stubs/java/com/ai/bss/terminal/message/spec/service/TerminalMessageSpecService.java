/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.terminal.message.spec.service;

import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Message specs of the products, read from cb_terminal_message_spec (stubs/resources/stubs-schema.sql). */
@Service
public class TerminalMessageSpecService {
    private static final String SELECT = "select spec_id, spec_name, message_topic, message_code, resource_spec_id, up_spec_id from cb_terminal_message_spec where ";

    @Autowired
    JdbcTemplate jdbcTemplate;

    public TerminalMessageSpec findByMessageTopicAndResoureSpecId(String messageTopic, Long resourceSpecId) {
        return first(SELECT + "message_topic = ? and resource_spec_id = ?", messageTopic, resourceSpecId);
    }

    public TerminalMessageSpec findBySpecId(Long specId) {
        return specId == null ? null : first(SELECT + "spec_id = ?", specId);
    }

    public TerminalMessageSpec findTerminalMessageSpecById(Long specId) {
        return findBySpecId(specId);
    }

    private TerminalMessageSpec first(String sql, Object... args) {
        List<TerminalMessageSpec> specs = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TerminalMessageSpec.class), args);
        return specs.isEmpty() ? null : specs.get(0);
    }
}
