/*
 * Plain holder for a bucket's id, name, description, duration and shard group duration, with no
 * logic beyond getters and setters.
 */
package com.ai.bss.terminal.event.utils;

public class InfluxDbBucketDto {

    private String bucketId;

    private String bucketName;

    private String bucketDesc;

    /**
     * Both durations use wrapper types, so a field that was never set stays null rather than zero,
     * and callers must null-check before unboxing.
     */
    private Integer duration;

    private Long shardGroupDuration;

    public String getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getBucketDesc() {
        return bucketDesc;
    }

    public Integer getDuration() {
        return duration;
    }

    public Long getShardGroupDuration() {
        return shardGroupDuration;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setBucketDesc(String bucketDesc) {
        this.bucketDesc = bucketDesc;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setShardGroupDuration(Long shardGroupDuration) {
        this.shardGroupDuration = shardGroupDuration;
    }
}
