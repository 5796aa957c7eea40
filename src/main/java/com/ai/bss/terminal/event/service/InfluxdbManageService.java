/*
 * Contract for InfluxDB bucket management: listing buckets, mapping bucket names to retention,
 * changing retention rules, and deleting or creating a bucket in an organization.
 */
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.utils.InfluxDbBucketDto;

import java.util.List;
import java.util.Map;

public interface InfluxdbManageService {
    List<InfluxDbBucketDto> findBucketList();

    Map findDataStorageTime();

    void updateInfluxdbBucketRetentionRules(InfluxDbBucketDto influxDbBucketDto);

    void deleteBucketFromInFluxDb(String orgName, String bucketName, String bucketId);

    void createBucketFromInFluxDb(String orgName, String bucketName);
}
