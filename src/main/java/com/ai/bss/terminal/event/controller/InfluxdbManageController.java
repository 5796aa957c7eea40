/*
 * Exposes InfluxDB bucket administration under /influxdbConfig: listing buckets, reading data
 * storage times, changing or resetting a bucket's retention rule, and deleting or creating a
 * bucket. Each handler passes its input straight to InfluxdbManageService and returns a success
 * ResponseResult. Only the two lookups put data in that result. None of the mappings names a
 * request method, so Spring routes any HTTP method to them.
 */
package com.ai.bss.terminal.event.controller;

import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.service.InfluxdbManageService;
import com.ai.bss.terminal.event.utils.InfluxDbBucketDto;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/influxdbConfig")
public class InfluxdbManageController {

    private static final Logger log = LoggerFactory.getLogger(InfluxdbManageController.class);

    @Autowired
    InfluxdbManageService influxdbManageService;


    @ResponseBody
    @RequestMapping(value="findBucketList")
    public ResponseResult findBucketList(){
        List<InfluxDbBucketDto> list=influxdbManageService.findBucketList();
        return ResponseResult.sucess(list);
    }

    @ResponseBody
    @RequestMapping(value="findDataStorageTime")
    public ResponseResult findDataStorageTime(){
        // The map from the service is returned as the result unchanged; its keys and values are
        // whatever the service puts in.
        Map dataStorageTimeMap=influxdbManageService.findDataStorageTime();
        return ResponseResult.sucess(dataStorageTimeMap);
    }



    @ResponseBody
    @RequestMapping(value="updateInfluxdbBucketRetentionRules")
    public ResponseResult updateInfluxdbBucketRetentionRules(@RequestBody InfluxDbBucketDto influxDbBucketDto){
        influxdbManageService.updateInfluxdbBucketRetentionRules(influxDbBucketDto);
        return ResponseResult.sucess();
    }

    @ResponseBody
    @RequestMapping(value="resetInfluxdbBucketRetentionRules")
    public ResponseResult resetInfluxdbBucketRetentionRules(@RequestBody InfluxDbBucketDto influxDbBucketDto){
        // Reset reuses the update path with a duration of 0. The DTO is changed in place before
        // the service sees it, so any duration the caller sent, for example 3600, is replaced by
        // 0.
        influxDbBucketDto.setDuration(0);
        influxdbManageService.updateInfluxdbBucketRetentionRules(influxDbBucketDto);
        return ResponseResult.sucess();
    }


    @ResponseBody
    @RequestMapping(value="deleteBucketFromInFluxDb")
    public ResponseResult deleteBucketFromInFluxDb(@RequestParam(required = false) String orgName,
                                               @RequestParam(required = false) String bucketName,
                                               @RequestParam(required = false)  String bucketId){
        // All three parameters are optional, so any of them can reach the service as null.
        influxdbManageService.deleteBucketFromInFluxDb(orgName,bucketName,bucketId);
        return ResponseResult.sucess();
    }

    @ResponseBody
    @RequestMapping(value="createBucketFromInFluxDb")
    public ResponseResult createBucketFromInFluxDb(@RequestParam(required = false) String orgName,
                                                   @RequestParam(required = false) String bucketName){
        // Both names are optional, so the service can receive a null orgName or bucketName.
        influxdbManageService.createBucketFromInFluxDb(orgName,bucketName);
        return ResponseResult.sucess();
    }




}
