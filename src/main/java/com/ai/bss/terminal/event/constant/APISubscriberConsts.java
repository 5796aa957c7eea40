/*
 * String constants: upload and fault message type names, an alarm name, the online-offline status
 * key, a device-upload name, a service name, a test message, and the names of five transport
 * types.
 */
package com.ai.bss.terminal.event.constant;

public class APISubscriberConsts {
	public final static String SUB_INFO = "uploadInfo";//实时上报
	public final static String SUB_FAULT = "uploadFault";//告警

	public final static String SUB_ALARM = "uploadAlarm";
	public final static String SUB_STATUS = "online-offline";

	public final static String UPLOAD_DEVICE = "uploadDevice";

	public final static String SUB_SERVICE_NAME = "SubscribeSendService";
	
	public final static String TEST_MESSAGE = "Hello world!";
	
	/**
	 * Transport type names are uppercase strings, so a plain equals comparison against them is
	 * case-sensitive.
	 */
	public final static String TYPE_HTTP = "HTTP";
	public final static String TYPE_KAFKA = "KAFKA";
	public final static String TYPE_RABBIT = "RABBITMQ";
	public final static String TYPE_ROCKET = "ROCKETMQ";
	public final static String TYPE_MQTT = "MQTT";

}
