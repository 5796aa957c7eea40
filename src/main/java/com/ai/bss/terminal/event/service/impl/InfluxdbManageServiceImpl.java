/*
 * Manages InfluxDB buckets through the shared client bean. Listing copies each bucket's id, name,
 * description and first retention rule into a DTO, and the storage-time map is derived from that
 * same list. An update replaces all retention rules with one new rule. Deletion works by id or by
 * name, and creation resolves the organization by name, defaulting to the configured one.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.terminal.event.service.InfluxdbManageService;
import com.ai.bss.terminal.event.utils.InfluxDbBucketDto;
import com.influxdb.client.BucketsApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.BucketRetentionRules;
import com.influxdb.client.domain.Organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * InfluxDB bucket管理：查询、数据保存时长、创建和删除
 */
@Service
public class InfluxdbManageServiceImpl implements InfluxdbManageService {

    @Autowired
    private InfluxDBClient influxDBClient;

    /**
     * Organization used by createBucketFromInFluxDb when the caller passes no organization name.
     */
    @Value("${influx.org}")
    private String influxOrg;

    @Override
    public List<InfluxDbBucketDto> findBucketList() {
        List<InfluxDbBucketDto> list = new ArrayList<>();
        for (Bucket bucket : influxDBClient.getBucketsApi().findBuckets()) {
            InfluxDbBucketDto dto = new InfluxDbBucketDto();
            dto.setBucketId(bucket.getId());
            dto.setBucketName(bucket.getName());
            dto.setBucketDesc(bucket.getDescription());
            // 无保存规则或为0表示永久保存
            dto.setDuration(0);
            // Only the first retention rule is read; any later rules are ignored.
            if (!bucket.getRetentionRules().isEmpty()) {
                BucketRetentionRules rule = bucket.getRetentionRules().get(0);
                // A null period is treated like 0. For example, a bucket that keeps 7 days has
                // everySeconds 604800, so duration becomes 604800.
                dto.setDuration(rule.getEverySeconds() == null ? 0 : rule.getEverySeconds());
                // This is set only when a rule exists; buckets without rules leave the shard
                // duration unset.
                dto.setShardGroupDuration(rule.getShardGroupDurationSeconds());
            }
            list.add(dto);
        }
        return list;
    }

    @Override
    public Map findDataStorageTime() {
        // LinkedHashMap keeps the listing order; if two buckets share a name, only the later one's
        // duration is kept.
        Map<String, Integer> dataStorageTimeMap = new LinkedHashMap<>();
        for (InfluxDbBucketDto dto : findBucketList()) {
            dataStorageTimeMap.put(dto.getBucketName(), dto.getDuration());
        }
        return dataStorageTimeMap;
    }

    @Override
    public void updateInfluxdbBucketRetentionRules(InfluxDbBucketDto influxDbBucketDto) {
        BucketsApi bucketsApi = influxDBClient.getBucketsApi();
        Bucket bucket = bucketsApi.findBucketByID(influxDbBucketDto.getBucketId());
        // The new rule carries the DTO's duration in seconds, so 86400 keeps one day of data and 0
        // keeps data indefinitely.
        BucketRetentionRules rule = new BucketRetentionRules();
        rule.setEverySeconds(influxDbBucketDto.getDuration());
        if (influxDbBucketDto.getShardGroupDuration() != null) {
            rule.setShardGroupDurationSeconds(influxDbBucketDto.getShardGroupDuration());
        }
        // Replaces every existing rule with this single one.
        bucket.setRetentionRules(Collections.singletonList(rule));
        bucketsApi.updateBucket(bucket);
    }

    @Override
    public void deleteBucketFromInFluxDb(String orgName, String bucketName, String bucketId) {
        BucketsApi bucketsApi = influxDBClient.getBucketsApi();
        // A non-empty id takes precedence and orgName is never consulted; otherwise the bucket is
        // first looked up by name.
        if (!StringUtils.isEmpty(bucketId)) {
            bucketsApi.deleteBucket(bucketId);
        } else {
            bucketsApi.deleteBucket(bucketsApi.findBucketByName(bucketName));
        }
    }

    @Override
    public void createBucketFromInFluxDb(String orgName, String bucketName) {
        // A null or empty orgName falls back to the configured influx.org.
        String name = StringUtils.isEmpty(orgName) ? influxOrg : orgName;
        for (Organization organization : influxDBClient.getOrganizationsApi().findOrganizations()) {
            // Names must match exactly; the first matching organization gets the bucket, and the
            // method then returns.
            if (organization.getName().equals(name)) {
                influxDBClient.getBucketsApi().createBucket(bucketName, organization);
                return;
            }
        }
        // Reached only when no organization has that name, so no bucket is created.
        throw new BaseException("组织不存在：" + name);
    }
}
