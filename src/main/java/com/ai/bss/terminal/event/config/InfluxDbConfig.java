/*
 * Creates one InfluxDB client from the influx.url, influx.token, influx.org and influx.bucket
 * properties, plus a write API made from that client; Spring closes each of them on shutdown.
 */
package com.ai.bss.terminal.event.config;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * InfluxDB客户端
 */
@Configuration
public class InfluxDbConfig {

    @Bean(destroyMethod = "close")
    public InfluxDBClient influxDBClient(@Value("${influx.url}") String url, @Value("${influx.token}") String token,
                                         @Value("${influx.org}") String org, @Value("${influx.bucket}") String bucket) {
        return InfluxDBClientFactory.create(url, token.toCharArray(), org, bucket);
    }

    /**
     * Because this bean takes the client as a parameter, Spring creates it after the client and
     * destroys it first.
     */
    @Bean(destroyMethod = "close")
    public WriteApi writeApi(InfluxDBClient influxDBClient) {
        return influxDBClient.makeWriteApi();
    }
}
