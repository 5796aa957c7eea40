/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.characteristic.spec.service;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Characteristic values (such as 701002001), read from cb_char_spec_value (stubs/resources/stubs-schema.sql). */
@Service
public class CharacteristicSpecValueService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    public CharacteristicSpecValue acquireCharacteristicSpecValue(Long charSpecValueId) {
        List<CharacteristicSpecValue> values = jdbcTemplate.query("select char_spec_value_id, code from cb_char_spec_value where char_spec_value_id = ?",
                new BeanPropertyRowMapper<>(CharacteristicSpecValue.class), charSpecValueId);
        return values.isEmpty() ? null : values.get(0);
    }
}
