CREATE TABLE IF NOT EXISTS res_terminal_event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    terminal_event_id BIGINT,
    resource_id VARCHAR(64),
    resource_spec_id VARCHAR(64),
    event_spec_id VARCHAR(64),
    event_spec_name VARCHAR(255),
    event_type_name VARCHAR(255),
    message_type_id VARCHAR(64),
    message_type VARCHAR(255),
    message_topic VARCHAR(255),
    topic VARCHAR(255),
    event_time DATETIME(3),
    event_time_str VARCHAR(32),
    detail_info TEXT,
    terminalsn VARCHAR(255),
    imei VARCHAR(64),
    customer_id BIGINT,
    position_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS res_terminal_event_parsing (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    terminal_event_id BIGINT,
    resource_id VARCHAR(64),
    resource_spec_id VARCHAR(64),
    event_spec_id VARCHAR(64),
    event_time DATETIME(3),
    detail_info TEXT
);

CREATE TABLE IF NOT EXISTS api_subscriber (
    subscriber_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    subscribe_target VARCHAR(64),
    target_value VARCHAR(64),
    api_name VARCHAR(64),
    type VARCHAR(32),
    api_id VARCHAR(1024),
    subscriber_data_type VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS res_terminal (
    resource_id VARCHAR(64) PRIMARY KEY,
    resource_name VARCHAR(255),
    resource_secret VARCHAR(255),
    spec_id BIGINT,
    imei VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS res_resource_spec (
    spec_id BIGINT PRIMARY KEY,
    product_key VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS cb_spec (
    spec_id BIGINT PRIMARY KEY,
    spec_name VARCHAR(255),
    create_date DATETIME
);

CREATE TABLE IF NOT EXISTS res_terminal_rela (
    resource_id VARCHAR(64),
    rel_resource_id VARCHAR(64)
);
