/*
 * Holds constants for terminal events and one shared mutable map. Command event status codes and
 * up-status message types each sit next to a Chinese display label in a matching *_DISPLAY
 * constant. The class also holds two names prefixed es_ and the video url map, which postVideoUrl
 * writes.
 */
package com.ai.bss.terminal.event.constant;

import java.util.HashMap;
import java.util.Map;

public class TerminalEventConsts {

    /**
     * Status codes are nine-digit strings and are compared as text, not as numbers, so leading
     * characters and length must match exactly.
     */
    public final static String COMMAND_EVENT_STATUS_SUCCESS = "701007001";
    public final static String COMMAND_EVENT_STATUS_SUCCESS_DISPLAY = "成功";
    public final static String COMMAND_EVENT_STATUS_FAILURE = "701007002";
    public final static String COMMAND_EVENT_STATUS_FAILURE_DISPLAY = "失败";
    public final static String COMMAND_EVENT_STATUS_EXECUTING = "701007003";
    public final static String COMMAND_EVENT_STATUS_EXECUTING_DISPLAY = "执行中";

    /**
     * Online and offline message types use the same upload* naming as the subscriber message
     * types.
     */
    public final static String MESSAGE_TYPE_UP_STATUS_ONLINE = "uploadOnline";
    public final static String MESSAGE_TYPE_UP_STATUS_ONLINE_DISPLAY = "在线";
    public final static String MESSAGE_TYPE_UP_STATUS_OFFLINE = "uploadOffline";
    public final static String MESSAGE_TYPE_UP_STATUS_OFFLINE_DISPLAY = "离线";

    /**
     * Shared by every request and written by postVideoUrl while it holds this map's lock; it holds
     * only the latest "tag" and "url" entries.
     */
    public static Map videoUrlMap = new HashMap();



    public static final String ES_TERMINAL_EVENT = "es_terminal_event";
    public static final String ES_TERMINAL_EVENT_DATA_PARSE = "es_terminal_event_data_parse";
}
