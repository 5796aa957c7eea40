/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.resource.spec.service;

import com.ai.bss.resource.spec.dto.CharacteristicSpecDto;
import com.ai.bss.resource.spec.dto.TerminalMessageSpecDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Thing-model characteristics, read from cb_char_spec (stubs/resources/stubs-schema.sql) by the spec that owns them. */
@Service
public class ResourceSpecModelService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    public TerminalMessageSpecDto findTerminalMessageSpecDto(Long eventSpecId) {
        TerminalMessageSpecDto dto = new TerminalMessageSpecDto();
        dto.setEventOutputParams(findByOwner(eventSpecId));
        return dto;
    }

    public List<CharacteristicSpecDto> findBusinessSpecCharacteristicUseList(Long resourceSpecId) {
        return findByOwner(resourceSpecId);
    }

    private List<CharacteristicSpecDto> findByOwner(Long ownerSpecId) {
        return jdbcTemplate.query("select char_spec_code, char_spec_name from cb_char_spec where owner_spec_id = ? order by char_spec_id",
                new BeanPropertyRowMapper<>(CharacteristicSpecDto.class), ownerSpecId);
    }
}
