/*
 * Boots the Spring Boot service, scanning components in every package under com.ai.bss and
 * switching on Spring's annotation-driven caching.
 */
package com.ai.bss.terminal.event;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * 终端事件服务
 */
@SpringBootApplication(scanBasePackages = "com.ai.bss")
@EnableCaching
public class TerminalEventApplication {
    public static void main(String[] args) {
        SpringApplication.run(TerminalEventApplication.class, args);
    }
}
