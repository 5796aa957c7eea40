/*
 * Looks up API subscriptions through APISubscriberRepository. getAPISubscribers checks its
 * arguments, then collects subscriptions whose target value is the device id and those whose
 * target value is the product id. It keeps the ones that match the event by API name, by the
 * SUB_INFO and SUB_FAULT topic rules, or because the event name belongs to SUB_STATUS. Results are
 * cached for each combination of arguments. The other two lookups return repository query results
 * unchanged.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.terminal.event.constant.APISubscriberConsts;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalSubscribeService;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalSubscribeServiceImpl implements TerminalSubscribeService {

    private static final Logger log = LoggerFactory.getLogger(TerminalSubscribeServiceImpl.class);
    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    /**
     * 根据参数获取订阅api
     */
    @Override
    public ArrayList<APISubscriber> findBySubTargetAndTargetValueAndApiNameAndType(String subTarget, String targetValue, String apiName, String type) {
        ArrayList<APISubscriber> apiSubscriberList = apiSubscriberRepository.findBySubscribeTargetAndTargetValueAndApiNameAndType(subTarget, targetValue, apiName, type);
        return apiSubscriberList;
    }

    /**
     * 根据ApiName获取订阅api
     */
    @Override
    public ArrayList<APISubscriber> findByParamsAndApiName(String deviceId, String apiName) {
        ArrayList<APISubscriber> apiSubscriberList = apiSubscriberRepository.findByTargetValueAndApiName(deviceId, apiName);
        return apiSubscriberList;
    }


    /**
     * 获取所有订阅api
     */
    @Override
    @Cacheable(cacheNames = "APISubscriber", key = "#p0+'_'+#p1+'_'+#p2+'_'+#p3")
    public ArrayList<APISubscriber> getAPISubscribers(String deviceId, String resourceSpecId, String apiName, String topic) {
        // Results are cached under the four arguments joined by underscores, for example
        // "d1_42_fault_t"; a call that throws during validation leaves nothing in the cache.
        if (deviceId == null || StringUtils.isEmpty(deviceId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        if (resourceSpecId == null || StringUtils.isEmpty(resourceSpecId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("产品ID"));
        }
        // The product id must pass CommonUtils.isInteger, so a value such as "42" is accepted and
        // "4a" is rejected.
        if (!CommonUtils.isInteger(resourceSpecId)) {
            throw new BaseException(ExceptionMsgConsts.illegalParam("产品ID"));
        }
        if (apiName == null || StringUtils.isEmpty(apiName)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("事件类型"));
        }

        ArrayList<APISubscriber> apiSubscriberList = null;
        //1.apiSubscriber中发布的API订阅表
        apiSubscriberList = this.findByParams(deviceId);
        // Product-level subscriptions are appended to the list from the device query, and
        // duplicates are not removed.
        apiSubscriberList.addAll(this.findByParams(resourceSpecId));

        ArrayList<APISubscriber> targetSubscribers = new ArrayList<>();
        for (APISubscriber apiSubscriber : apiSubscriberList) {
            // apiId holds comma-separated topics, and a subscription matches when any entry equals
            // the topic exactly; with "a,b", topic "b" matches but " b" would not, and a null
            // topic never matches.
            String temp = apiSubscriber.getApiId();
            boolean match = false;
            if (!StringUtils.isEmpty(temp)) {
                String[] apiId = temp.split(",");
                for (String s : apiId) {
                    if (s.equals(topic)) {
                        match = true;
                        break;
                    }
                }
            }
            // SUB_INFO subscribers are always kept, while SUB_FAULT subscribers are kept only when
            // one of their topics matched.
            boolean matchEvent =
                    APISubscriberConsts.SUB_INFO.equals(apiSubscriber.getApiName()) ||
                            (APISubscriberConsts.SUB_FAULT.equals(apiSubscriber.getApiName()) && match);
            boolean ori = apiName.equals(apiSubscriber.getApiName());
            // 上下线事件推送给所有订阅者
            if (!matchEvent && !ori && !APISubscriberConsts.SUB_STATUS.toUpperCase().contains(apiName.toUpperCase())) {
                continue;
            }
            targetSubscribers.add(apiSubscriber);
        }
        return targetSubscribers;
    }

    /**
     * 查询集合
     */
    private ArrayList<APISubscriber> findByParams(String targetValue) {
        // This looks up by target value alone and serves both the device-id and the product-id
        // lookups in getAPISubscribers.
        ArrayList<APISubscriber> apiSubscriberList = apiSubscriberRepository.findByTargetValue(targetValue);
        return apiSubscriberList;
    }
}
