/*
 * JPA row of api_subscriber that binds a subscribe target and its value, such as a device id, to
 * an API name, a transport type and a subscriber data type; the database assigns subscriberId on
 * insert.
 */
package com.ai.bss.terminal.event.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * API订阅
 */
@Data
@Entity
@Table(name = "api_subscriber")
public class APISubscriber {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long subscriberId;
    private String subscribeTarget;
    private String targetValue;
    private String apiName;
    private String type;
    private String apiId;
    private String subscriberDataType;
}
