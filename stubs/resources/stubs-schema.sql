-- Stand-in tables of the maker's spec modules (not served by any registry), read only by the replacements in stubs/java.
ALTER TABLE res_resource_spec ADD COLUMN IF NOT EXISTS data_exchange_protocol BIGINT, ADD COLUMN IF NOT EXISTS physical_protocol BIGINT;

CREATE TABLE IF NOT EXISTS cb_terminal_message_spec (
    spec_id BIGINT PRIMARY KEY,
    spec_name VARCHAR(255),
    message_topic VARCHAR(255),
    message_code VARCHAR(64),
    resource_spec_id BIGINT,
    up_spec_id BIGINT
);

CREATE TABLE IF NOT EXISTS cb_char_spec_value (
    char_spec_value_id BIGINT PRIMARY KEY,
    code VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS cb_char_spec (
    char_spec_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner_spec_id BIGINT,
    char_spec_code VARCHAR(64),
    char_spec_name VARCHAR(255)
);
