/*
 * Assigns an id to an incoming terminal event, fills in protocol codes and subscriber-push flags
 * from the message spec, product spec and API subscribers, then writes it to one store picked by
 * configuration: Elasticsearch, MySQL through a JPA repository, or InfluxDB. Only after that write
 * returns without an exception, and only when the data-exchange protocol code is "String", is the
 * event also posted as JSON to a configured linkage URL on a shared thread pool. One private
 * helper maps a JSON event body onto named parameters taken from the thing model. Another counts
 * Flink metadata rows for a product spec id.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.dto.CharacteristicSpecDto;
import com.ai.bss.resource.spec.dto.TerminalMessageSpecDto;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.resource.spec.service.ResourceSpecModelService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.EventDataDto;
import com.ai.bss.terminal.event.model.ResTerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventInfluxDb;
import com.ai.bss.terminal.event.repository.ResTerminalEventRepository;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.event.service.TerminalEventProcessService;
import com.ai.bss.terminal.event.service.TerminalSubscribeService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.alibaba.fastjson.JSONObject;
import com.influxdb.client.WriteApi;
import com.influxdb.client.domain.WritePrecision;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import lombok.SneakyThrows;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalEventProcessServiceImpl implements TerminalEventProcessService {
	private static final Logger log = LoggerFactory.getLogger(TerminalEventProcessServiceImpl.class);

	@Autowired
	TerminalEventESService terminalEventESService;
	@Autowired
	MessageParsingService messageParsingService;
	@Autowired
	TerminalMessageSpecService terminalMessageSpecService;
	@Autowired
	ResourceSpecService resourceSpecService;
	@Autowired
	ResourceSpecModelService resourceSpecModelService;
	@Resource
	private RedisCacheUtil redisCacheUtil;
	@Autowired
	CharacteristicSpecValueService characteristicSpecValueService;
	@Autowired
	TerminalSubscribeService terminalSubscribeService;

	/**
	 * A fixed pool of 20 threads is shared by every call for the linkage posts; tasks beyond 20
	 * running ones wait in the pool's unbounded queue.
	 */
	ExecutorService service = Executors.newFixedThreadPool(20);

	/**
	 * When the property is absent, the field holds the literal text "Empty" instead of a URL.
	 */
	@Value("${linkage.handleTerminalEvent.url:Empty}")
	private String linkageTerminalEventUrl;
	@Autowired
	TerminalEventParseESService terminalEventParseESService;

	@Autowired
	WriteApi influxWriteApi;
	@Autowired
	EsService esService;

	@Autowired
	ResTerminalEventRepository resTerminalEventRepository;
	@Autowired
	EntityManager entityManager;
	// 终端事件ES数据存储的类型,默认为es,可配置为mysql,influxdb
	@Value("${termianl.eventdata.persistence.type:es}")
	private String terminalEventdataPersistenceType;

	@Override
	public TerminalEvent saveTerminalEventObj(TerminalEvent terminalEvent) {
		try {
			// Any failure of the Redis sequence is replaced by a BaseException, and the original
			// exception is not attached to it.
			terminalEvent.setTerminalEventId(String.valueOf(redisCacheUtil.getRedisTerminalEventIdSeq()));
		} catch (Exception e) {
			throw new BaseException("事件ID生成失败！");
		}

		TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService
				.findByMessageTopicAndResoureSpecId(terminalEvent.getMessageTopic(),
						Long.valueOf(terminalEvent.getResourceSpecId()));
		// A topic and spec pair with no message spec rejects the event before any lookup or store
		// write that follows.
		if (terminalMessageSpec == null) {
			throw new BaseException("messageTopic或eventSpecId不正确！");
		}

		ResourceSpec resourceSpec = resourceSpecService
				.findResourceSpecSimpleBySpecId(Long.valueOf(terminalEvent.getResourceSpecId()));

		if (resourceSpec == null) {
			throw new BaseException("该设备无产品信息！");
		}

		// A product with no data-exchange protocol falls back to a fixed characteristic value id,
		// which always parses in the Long.parseLong call below.
		String dataExchangeProtocol = resourceSpec.getDataExchangeProtocol() == null ? "701002001"
				: resourceSpec.getDataExchangeProtocol().toString();
		Long physicalProtocol = resourceSpec.getPhysicalProtocol();

		CharacteristicSpecValue physicalProtocolCharValue = null;
		// The physical protocol is looked up only when the product has one; otherwise it stays
		// unset on the event.
		if (physicalProtocol != null) {
			physicalProtocolCharValue = characteristicSpecValueService.acquireCharacteristicSpecValue(physicalProtocol);
		}

		CharacteristicSpecValue dataExchangeProtocolCharValue = null;
		dataExchangeProtocolCharValue = characteristicSpecValueService
				.acquireCharacteristicSpecValue(Long.parseLong(dataExchangeProtocol));

		if (dataExchangeProtocolCharValue != null) {
			terminalEvent.setDataExchangeProtocol(dataExchangeProtocolCharValue.getCode());
		}
		// Guarded by the looked-up value, as the data-exchange protocol is, so an id that finds no
		// value leaves the physical protocol unset.
		if (physicalProtocolCharValue != null) {
			terminalEvent.setPhysicalProtocol(physicalProtocolCharValue.getCode());
		}

		// The IMEI is used as the serial number only when no serial was given, so an explicit
		// serial is never overwritten.
		if (terminalEvent.getTerminalSN() == null && terminalEvent.getImei() != null) {
			terminalEvent.setTerminalSN(terminalEvent.getImei());
		}

		String subcriberPush = "1";
		// If the message spec points to an up spec, that spec's topic is used for the subscriber
		// lookup, while the event's own topic is still passed as the last argument.
		TerminalMessageSpec terminalMessageSpecUp = terminalMessageSpecService
				.findBySpecId(terminalMessageSpec.getUpSpecId());
		if (terminalMessageSpecUp != null) {
			terminalMessageSpec = terminalMessageSpecUp;
		}
		// Concatenating with "" turns a null resource id or spec id into the text "null" rather
		// than failing.
		ArrayList<APISubscriber> apiSubscriberList = terminalSubscribeService.getAPISubscribers(
				terminalEvent.getResourceId() + "", terminalEvent.getResourceSpecId() + "",
				terminalMessageSpec.getMessageTopic(), terminalEvent.getMessageTopic());

		boolean pushOriginalData = false;
		boolean pushParseData = false;
		String subscriberDataType = "0";

		// Example: subscribers of types "1" and "2" give push "1" and type "3"; subscribers of
		// other types only give push "1" and type "0"; no subscribers give push "0" and type "0".
		if (apiSubscriberList == null || apiSubscriberList.size() == 0) {
			subcriberPush = "0";
		} else {
			for (APISubscriber apiSubscriber : apiSubscriberList) {
				if ("1".equals(apiSubscriber.getSubscriberDataType())) {
					pushOriginalData = true;
				}
				if ("2".equals(apiSubscriber.getSubscriberDataType())) {
					pushParseData = true;
				}
			}
		}

		if (pushOriginalData && pushParseData) {
			subscriberDataType = "3";
		} else if (pushOriginalData) {
			subscriberDataType = "1";
		} else if (pushParseData) {
			subscriberDataType = "2";
		}

		terminalEvent.setSubcriberPush(subcriberPush);
		terminalEvent.setSubscriberDataType(subscriberDataType);
		// Events saved here always carry the Flink flag "0".
		terminalEvent.setFlinkConfig("0");

		// A BaseException, such as a failed index write, is logged and rethrown, and any other
		// runtime failure from the ES, MySQL or InfluxDB write propagates as it is, so the caller
		// never takes an unsaved event for a saved one.
		try {
			// An empty value or "es" selects Elasticsearch and "mysql" selects MySQL; any other
			// value, including "influxdb" or a misspelling, falls to the InfluxDB branch.
			if (StringUtils.isEmpty(terminalEventdataPersistenceType) || terminalEventdataPersistenceType.equals("es")) {
				log.debug("saveTerminalEventToES : \n" + JSONObject.toJSONString(terminalEvent));
				// The ES document gets its upload time from the event time text.
				terminalEvent.setUpTime(terminalEvent.getEventTimeStr());
				terminalEventESService.saveTerminalEventForES(terminalEvent);
			} else if (terminalEventdataPersistenceType.equals("mysql")) {
				log.debug("saveTerminalEventToES : \n" + JSONObject.toJSONString(terminalEvent));
				// The MySQL row copies only a subset of fields; the event id, both protocol codes
				// and the subscriber flags are not stored there.
				ResTerminalEvent resTerminalEvent = new ResTerminalEvent();
				resTerminalEvent.setEventSpecName(terminalEvent.getEventSpecName());
				resTerminalEvent.setImei(terminalEvent.getImei());
				resTerminalEvent.setCustomerId(terminalEvent.getCustomerId());
				resTerminalEvent.setEventTypeName(terminalEvent.getEventTypeName());
				resTerminalEvent.setTopic(terminalEvent.getTopic());
				resTerminalEvent.setEventTimeStr(terminalEvent.getEventTimeStr());
				resTerminalEvent.setEventTime(terminalEvent.getEventTime());
				resTerminalEvent.setMessageType(terminalEvent.getMessageType());
				resTerminalEvent.setPositionId(terminalEvent.getPositionId());
				resTerminalEvent.setEventSpecId(terminalEvent.getEventSpecId());
				resTerminalEvent.setTerminalSN(terminalEvent.getTerminalSN());
				resTerminalEvent.setResourceId(terminalEvent.getResourceId());
				resTerminalEvent.setMessageTopic(terminalEvent.getMessageTopic());
				resTerminalEvent.setDetailInfo(terminalEvent.getDetailInfo());
				resTerminalEvent.setMessageTypeId(terminalEvent.getMessageTypeId());
				resTerminalEvent.setResourceSpecId(terminalEvent.getResourceSpecId());
				resTerminalEventRepository.save(resTerminalEvent);
			} else {
				TerminalEventInfluxDb terminalEventInfluxDb = new TerminalEventInfluxDb();
				terminalEventInfluxDb.setChildTerminalUpload(terminalEvent.getChildTerminalUpload());
				terminalEventInfluxDb.setCustomerId(terminalEvent.getCustomerId());
				terminalEventInfluxDb.setDataExchangeProtocol(terminalEvent.getDataExchangeProtocol());
				terminalEventInfluxDb.setDetailInfo(terminalEvent.getDetailInfo());
				terminalEventInfluxDb.setEventDataParseList(terminalEvent.getEventDataParseList());
				terminalEventInfluxDb.setEventPosition(terminalEvent.getEventPosition());
				terminalEventInfluxDb.setEventSpecId(terminalEvent.getEventSpecId());
				terminalEventInfluxDb.setEventSpecName(terminalEvent.getEventSpecName());
				terminalEventInfluxDb.setEventState(terminalEvent.getEventState());
				terminalEventInfluxDb.setEventStateDisplay(terminalEvent.getEventStateDisplay());
				// The event time must be non-null here, otherwise the NullPointerException
				// propagates and nothing is written.
				terminalEventInfluxDb.setEventTime(terminalEvent.getEventTime().toInstant());
				terminalEventInfluxDb.setEventTimeStr(terminalEvent.getEventTimeStr());
				terminalEventInfluxDb.setUpTime(terminalEvent.getEventTimeStr());
				terminalEventInfluxDb.setImei(terminalEvent.getImei());
				terminalEventInfluxDb.setEventTypeName(terminalEvent.getEventTypeName());
				terminalEventInfluxDb.setMessageTopic(terminalEvent.getMessageTopic());
				terminalEventInfluxDb.setMessageType(terminalEvent.getMessageType());
				terminalEventInfluxDb.setMessageTypeId(terminalEvent.getMessageTypeId());
				terminalEventInfluxDb.setPhysicalProtocol(terminalEvent.getPhysicalProtocol());
				terminalEventInfluxDb.setPositionId(terminalEvent.getPositionId());
				terminalEventInfluxDb.setResourceId(terminalEvent.getResourceId());
				terminalEventInfluxDb.setResourceName(terminalEvent.getResourceName());
				terminalEventInfluxDb.setResourceSpecId(terminalEvent.getResourceSpecId());
				terminalEventInfluxDb.setSubcriberPush(terminalEvent.getSubcriberPush());
				terminalEventInfluxDb.setSubscriberDataType(terminalEvent.getSubscriberDataType());
				terminalEventInfluxDb.setTerminalEventId(terminalEvent.getTerminalEventId());
				terminalEventInfluxDb.setTerminalSN(terminalEvent.getTerminalSN());
				terminalEventInfluxDb.setTopic(terminalEvent.getTopic());
				log.debug("saveTerminalEventToInfluxdb : \n" + JSONObject.toJSONString(terminalEventInfluxDb));
				// Points are written with nanosecond precision from the event time converted to an
				// Instant above.
				influxWriteApi.writeMeasurement(WritePrecision.NS, terminalEventInfluxDb);
			}

			// Sits inside the try after the store write, so a write that throws skips the post.
			if (("String").equals(terminalEvent.getDataExchangeProtocol())) {
				service.submit(new Runnable() {
					// The URL is read when the task is created, not when it runs.
					final String url = linkageTerminalEventUrl;
					final Map<String, String> data = new HashMap<String, String>(2);

					@Override
					@SneakyThrows
					public void run() {
						// The client and its connection pool are closed once the post is done.
						CloseableHttpClient httpClient = HttpClients.createDefault();
						HttpPost httpPost = new HttpPost(url);
						httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
						// The event is serialised on the worker thread, so the body reflects the
						// event's state when the task runs, possibly after this method has
						// returned it.
						StringEntity se = new StringEntity(JSONObject.toJSONString(terminalEvent),
								Charset.forName("UTF-8"));
						httpPost.setEntity(se);
						CloseableHttpResponse response = null;
						// A failed post is only logged; exceptions from close escape run through
						// SneakyThrows and end up in the Future returned by submit, which is
						// discarded.
						try {
							response = httpClient.execute(httpPost);

						} catch (IOException e) {
							log.error("sendPost Exception: {}", e.getMessage());
						} finally {
							if (response != null) {
								response.close();
							}
							httpClient.close();
						}
					}
				});
			}
		} catch (BaseException e) {
			// Only BaseException is caught here, so the log line covers that type alone before it
			// is rethrown unchanged.
			log.error(e.getMessage());
			throw e;
		}
		return terminalEvent;

	}

	/**
	 * 解析字符串类型的事件信息,返回给ES存储的数据结构
	 * 
	 * @param eventSpecId 事件规格ID
	 * @param resourceSpecId 产品规格ID
	 * @param eventDataStr   上报的事件明文
	 * @param eventSpecName  事件名称
	 */
	private List<EventDataDto> parseStringEventDataForEsData(String parseType, String eventSpecId, String topic,
			String resourceSpecId, String eventDataStr, String eventSpecName) {
		List<EventDataDto> eventDataDtoList = null;
		EventDataDto eventDataDto = null;
		JSONObject dataJson = null;
		TerminalMessageSpecDto terminalMessageSpecDto = null;
		List<CharacteristicSpecDto> characteristicSpecDtoList = null;

		// The list starts empty, so a failure before any entry is added still returns an empty
		// list rather than null.
		eventDataDtoList = new ArrayList<>();
		eventDataDto = new EventDataDto();
		try {
			// Non-JSON text throws a fastjson runtime exception, caught below; a body without a
			// "data" object leaves dataJson null, which fails only once the parameter loop reads
			// from it.
			dataJson = JSONObject.parseObject(eventDataStr).getJSONObject("data");
			// An empty type or "EVENT_PARAM" uses the message spec's event output parameters, and
			// "PROPERTY_PARAM" uses the product's business characteristics; any other type leaves
			// the list null and goes to the fallback.
			if (StringUtils.isEmpty(parseType) || parseType.equals("EVENT_PARAM")) {
				terminalMessageSpecDto = resourceSpecModelService
						.findTerminalMessageSpecDto(Long.parseLong(eventSpecId));
				characteristicSpecDtoList = terminalMessageSpecDto.getEventOutputParams();
			} else if (parseType.equals("PROPERTY_PARAM")) {
				characteristicSpecDtoList = resourceSpecModelService
						.findBusinessSpecCharacteristicUseList(Long.parseLong(resourceSpecId));
			}

			if (characteristicSpecDtoList != null && characteristicSpecDtoList.size() != 0) {
				for (CharacteristicSpecDto characteristicSpecDto : characteristicSpecDtoList) {
					// Only codes present with a non-null value are mapped; example: parameters
					// temp and hum with data {"temp":"21"} yield one entry, code temp and value
					// "21".
					if (dataJson.getString(characteristicSpecDto.getCharSpecCode()) != null) {
						eventDataDto = new EventDataDto();
						eventDataDto.setValue(dataJson.getString(characteristicSpecDto.getCharSpecCode()));
						eventDataDto.setName(characteristicSpecDto.getCharSpecName());
						eventDataDto.setCode(characteristicSpecDto.getCharSpecCode());
						eventDataDtoList.add(eventDataDto);
					}
				}
			} else {
				// The fallback reuses the object created before the try and stores the whole raw
				// text as one entry, keyed by topic and named by the event spec name.
				eventDataDtoList = new ArrayList<>();
				eventDataDto.setCode(topic);
				eventDataDto.setName(eventSpecName);
				eventDataDto.setValue(eventDataStr);
				eventDataDtoList.add(eventDataDto);
			}
		} catch (RuntimeException e) {
			// Entries added before the failure are kept in the returned list.
			log.warn("不是JSON数据，无法映射物模型中的事件参数:" + eventDataStr);
		}
		return eventDataDtoList;
	}

	/**
	 * 根据产品规格查询是否使用 了Flink功能的查询
	 */
	private Integer findFlinkMetaBySpecId(String specId) {
		// Counts the rows of aiot.tb_flink_meta whose spec_id equals the given id; a count of 0
		// means none.
		StringBuilder sqlStr = new StringBuilder(
				"SELECT count(1) flinkCount FROM aiot.tb_flink_meta where spec_id  = :specId");
		Query query = entityManager.createNativeQuery(sqlStr.toString());
		// The id is bound as a named parameter instead of being concatenated into the SQL text.
		query.setParameter("specId", specId);
		// Declaring the scalar as INTEGER makes the cast below receive an Integer rather than the
		// driver's own numeric type; the unwrap needs Hibernate as the JPA provider.
		query.unwrap(SQLQuery.class).addScalar("flinkCount", StandardBasicTypes.INTEGER);
		return (Integer) query.getSingleResult();
	}

}
