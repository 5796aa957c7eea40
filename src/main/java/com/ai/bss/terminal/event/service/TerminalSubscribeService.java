/*
 * Contract for finding API subscribers in three ways: by exact target, value, API name and type;
 * by target value and API name; or by device, product, API name and topic, a lookup that checks
 * its arguments.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

public interface TerminalSubscribeService {
    ArrayList<APISubscriber> findBySubTargetAndTargetValueAndApiNameAndType(String subTarget, String targetValue, String apiName, String type);

    ArrayList<APISubscriber> findByParamsAndApiName(String deviceId, String apiName);

    ArrayList<APISubscriber> getAPISubscribers(String deviceId, String resourceSpecId, String apiName, String topic);
}
