/* Stand-in for the maker's module class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.resource.spec.service;

import com.ai.bss.resource.spec.model.ResourceSpec;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Products, read from res_resource_spec with the protocol columns of stubs/resources/stubs-schema.sql. */
@Service
public class ResourceSpecService {
    @Autowired
    JdbcTemplate jdbcTemplate;

    public ResourceSpec findResourceSpecSimpleBySpecId(Long specId) {
        List<ResourceSpec> specs = jdbcTemplate.query("select spec_id, data_exchange_protocol, physical_protocol from res_resource_spec where spec_id = ?",
                new BeanPropertyRowMapper<>(ResourceSpec.class), specId);
        return specs.isEmpty() ? null : specs.get(0);
    }
}
