/*
 * Spring Data JPA repository for API subscriptions. Each finder's query is derived from its name
 * and matches every named column by equality; it returns a list, which is empty when nothing
 * matches.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

import org.springframework.data.jpa.repository.JpaRepository;

public interface APISubscriberRepository extends JpaRepository<APISubscriber, Long> {
    ArrayList<APISubscriber> findBySubscribeTargetAndTargetValueAndApiNameAndType(String subscribeTarget, String targetValue, String apiName, String type);

    ArrayList<APISubscriber> findByTargetValueAndApiName(String targetValue, String apiName);

    ArrayList<APISubscriber> findByTargetValue(String targetValue);
}
