/*
 * Saves incoming terminal events. saveTerminalEvent fills in the event time and its text form,
 * takes an id from a Redis sequence, and finds the message spec from the topic and resource spec
 * id. It then decodes the Base64 payload according to the resource spec's exchange protocol and
 * passes the event to TerminalEventProcessService to be stored. saveGatewayEventData instead looks
 * up the device with the native query in findTerminalEventByTerminalId and copies its spec id,
 * name and IMEI onto the event. It stores the event, then repeats the same steps for the parent
 * gateway that query returns, climbing the chain until a device has no parent.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.HexStringUtil;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.constant.APISubscriberConsts;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventProcessService;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.event.service.TerminalSubscribeService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalEventServiceImpl implements TerminalEventService {
    private static final Logger log = LoggerFactory.getLogger(TerminalEventServiceImpl.class);
    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;
    @Autowired
    ResourceSpecService resourceSpecService;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    @Autowired
    MessageParsingService messageParsingService;

    @Autowired
    TerminalSubscribeService terminalSubscribeService;

    @Autowired
    TerminalEventESService terminalEventESService;

    @Autowired
    TerminalEventProcessService terminalEventProcessService;

    @Value("${linkage.handleTerminalEvent.url:Empty}")
    private String linkageTerminalEventUrl;

    @Resource
    private RedisCacheUtil redisCacheUtil;

    /**
     * Used only by findTerminalEventByTerminalId to run its native SQL and map the rows to
     * TerminalEventDto.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * 网关的数据处理
     */
    public void saveGatewayEventData(TerminalEvent clientDataEvent, String clientId, String platformClientId) {
        // 1.校验设备是否存在
        TerminalEventDto terminal = this.findTerminalEventByTerminalId(clientId, platformClientId);
        // In the recursive calls this also fires when a parent id has no terminal row, after the
        // child's event has already been saved.
        if (terminal == null) {
            throw new BaseException("21101", "设备不存在！");
        }
        // 2.解析存库
        clientDataEvent.setResourceSpecId(terminal.getResourceSpecId());
        clientDataEvent.setResourceName(terminal.getResourceName());
        clientDataEvent.setImei(terminal.getImei());
        // The parent id is captured from the lookup result before saving, so the recursion below
        // depends only on the query and not on the saved event.
        String parentTerminalId = terminal.getParentTerminalId();
        // The event is stored directly through saveTerminalEventObj, so none of the id generation,
        // spec lookup or payload decoding of saveTerminalEvent happens on this path.
        terminalEventProcessService.saveTerminalEventObj(clientDataEvent);
        // 3.递归保存上级网关设备的数据
        if (!StringUtils.isEmpty(parentTerminalId)) {
            // The parent's event carries only id, time, payload and topic; its spec id, name and
            // IMEI are filled in when the recursive call looks the parent up.
            TerminalEvent gatewayTerminalEvent = new TerminalEvent();
            gatewayTerminalEvent.setResourceId(parentTerminalId);
            gatewayTerminalEvent.setEventTime(clientDataEvent.getEventTime());
            gatewayTerminalEvent.setEventTimeStr(clientDataEvent.getEventTimeStr());
            gatewayTerminalEvent.setDetailInfo(clientDataEvent.getDetailInfo());
            gatewayTerminalEvent.setMessageTopic(clientDataEvent.getMessageTopic());
            // The recursion ends when the lookup returns a row with an empty parent id;
            // platformClientId is passed unchanged, so every level excludes relations to the same
            // id.
            this.saveGatewayEventData(gatewayTerminalEvent, parentTerminalId, platformClientId);
        }
    }

    @Override
    public TerminalEvent saveTerminalEvent(TerminalEvent terminalEvent) {

        // 1. 事件发生时间
        Timestamp eventTime = terminalEvent.getEventTime();
        // A missing time is replaced by the current wall-clock time and written back, so the
        // stored event and the formatted string always agree.
        if (eventTime == null) {
            eventTime = new Timestamp(System.currentTimeMillis());
            terminalEvent.setEventTime(eventTime);
        }
        // A new SimpleDateFormat is built on each call because that class is not thread-safe; the
        // pattern keeps milliseconds after a space.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        terminalEvent.setEventTimeStr(sdf.format(eventTime));

        // 2. 生成eventid
        try {
            // The id is the next value of a Redis sequence rendered as text; any failure here
            // aborts before the spec lookups or the save.
            terminalEvent.setTerminalEventId(String.valueOf(redisCacheUtil.getRedisTerminalEventIdSeq()));
        } catch (Exception e) {
            throw new BaseException("事件ID生成失败！");
        }
        // 3.根据MessageTopic和ResourceSpecId获取消息规格
        if (terminalEvent.getMessageTopic() == null) {
            // Events without a topic are treated as SUB_INFO messages when looking up the spec.
            terminalEvent.setMessageTopic(APISubscriberConsts.SUB_INFO);
        }
        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService.findByMessageTopicAndResoureSpecId(
                terminalEvent.getMessageTopic(),
                Long.valueOf(terminalEvent.getResourceSpecId()));
        // An event whose topic and resource spec id pair has no message spec is rejected before
        // anything is stored.
        if (terminalMessageSpec == null) {
            throw new BaseException("messageTopic或eventSpecId不正确！");
        }
        terminalEvent.setEventSpecName(terminalMessageSpec.getSpecName());
        terminalEvent.setEventSpecId(String.valueOf(terminalMessageSpec.getSpecId()));

        // 3.1.获取消息类型
        if (terminalMessageSpec.getUpSpecId() != null) {
            // The parent spec supplies the event type name, message type id and message type
            // topic; if the parent id resolves to nothing, those three fields stay unset.
            TerminalMessageSpec upTerminalMessageSpec = terminalMessageSpecService.findTerminalMessageSpecById(terminalMessageSpec.getUpSpecId());
            if (upTerminalMessageSpec != null) {
                terminalEvent.setEventTypeName(upTerminalMessageSpec.getSpecName());
                terminalEvent.setMessageTypeId(String.valueOf(upTerminalMessageSpec.getSpecId()));
                terminalEvent.setMessageType(upTerminalMessageSpec.getMessageTopic());
            }
        }

        // 4.根据数据规格id获取解析策略
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(Long.valueOf(terminalEvent.getResourceSpecId()));
        if (resourceSpec == null) {
            throw new BaseException("该设备无产品信息！");
        }
        // A product with no protocol set falls back to 701002001, which takes the Base64-to-UTF-8
        // branch below.
        String dataExchangeProtocol = resourceSpec.getDataExchangeProtocol() == null
                ? "701002001" : resourceSpec.getDataExchangeProtocol().toString();

        // 5. 默认保留原始数据
        String parsingDetailInfo = terminalEvent.getDetailInfo();

        //6.如果是在线、离线消息，则不对消息体做处理
        if (!"MESSAGE_TYPE_UP_STATUS".equals(terminalMessageSpec.getMessageCode())) {
            //7.子设备上报的数据不做解码
            if (terminalEvent.getChildTerminalUpload() == null) {
                // A null flag is set to false so that unboxing it on the next line cannot throw.
                terminalEvent.setChildTerminalUpload(false);
            }
            if (terminalEvent.getChildTerminalUpload()) {
                parsingDetailInfo = terminalEvent.getDetailInfo();
            } else {
                //8.按数据交换协议解码，解码失败则保留原始数据
                try {
                    // Codes 701002001 and 701002003 decode Base64 to UTF-8 text, and 701002002
                    // decodes Base64 and passes the bytes to HexStringUtil.encodeHex; for example,
                    // "aGk=" becomes "hi" in the first case. Any other code keeps the payload as
                    // received.
                    if ("701002001".equals(dataExchangeProtocol)) {
                        parsingDetailInfo = new String(Base64.getDecoder().decode(terminalEvent.getDetailInfo()), "UTF-8");
                    } else if ("701002002".equals(dataExchangeProtocol)) {
                        parsingDetailInfo = HexStringUtil.encodeHex(Base64.getDecoder().decode(terminalEvent.getDetailInfo()));
                    } else if ("701002003".equals(dataExchangeProtocol)) {
                        parsingDetailInfo = new String(Base64.getDecoder().decode(terminalEvent.getDetailInfo()), "UTF-8");
                    }
                } catch (Exception e) {
                }
            }
        }
        // Status messages, child-device uploads, unknown protocols and failed decodes all keep the
        // original text, because parsingDetailInfo starts as that text.
        terminalEvent.setDetailInfo(parsingDetailInfo);

        // The same mutated instance is saved and returned, so callers see the generated id, the
        // spec fields and the decoded payload.
        terminalEventProcessService.saveTerminalEventObj(terminalEvent);
        return terminalEvent;
    }

    /**
     * 根据设备ID获取设备信息
     */
    public TerminalEventDto findTerminalEventByTerminalId(String terminalId, String parentTerminalId) {
        // Both ids are checked before being bound into the query, and the SQL text itself contains
        // only named placeholders.
        CheckSqlInjection.checkObject(terminalId);
        CheckSqlInjection.checkObject(parentTerminalId);

        // The column aliases match TerminalEventDto property names, which the aliasToBean
        // transformer further down relies on.
        StringBuilder sqlValue = new StringBuilder("select t.RESOURCE_ID resourceId," +
                "t.resource_name resourceName," +
                "t.resource_secret resourceSecret," +
                "r.PRODUCT_KEY productKey, s.SPEC_NAME specName," +
                "r.SPEC_ID resourceSpecId," +
                "t.imei  ," +
                "tr.RESOURCE_ID parentTerminalId ");
        // Left joins keep terminals that have no spec or no relation row. The relation join skips
        // rows whose RESOURCE_ID equals the second argument, so a terminal linked to several
        // parents yields one row per parent.
        StringBuilder sqlFrom = new StringBuilder(" from res_terminal t " +
                "left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID " +
                "left join cb_spec s on r.SPEC_ID = s.SPEC_ID " +
                "left join res_terminal_rela tr on (tr.REL_RESOURCE_ID = t.RESOURCE_ID and tr.RESOURCE_ID != :parentTerminalId) ");
        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
        // With an empty terminalId the filter is dropped and the query spans all terminals, so the
        // first row by spec creation date is returned.
        if (!StringUtils.isEmpty(terminalId)) {
            sqlParam.append(" and  t.RESOURCE_ID = :terminalId");
        }
        sqlParam.append(" order by s.CREATE_DATE desc ");
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        // This is bound unconditionally because the placeholder is always in the join;
        // String.valueOf turns a null id into the text "null".
        query.setParameter("parentTerminalId", String.valueOf(parentTerminalId));
        if (!StringUtils.isEmpty(terminalId)) {
            query.setParameter("terminalId", terminalId);
        }

        // Only these five aliases are registered as scalars, so they are the only properties
        // populated on the returned DTO.
        query.unwrap(SQLQuery.class)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("resourceSpecId", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .addScalar("imei", StandardBasicTypes.STRING)
                .addScalar("parentTerminalId", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalEventDto.class));

        List<TerminalEventDto> list = query.getResultList();
        // An empty result becomes null, which saveGatewayEventData turns into error 21101.
        if (list == null || list.size() == 0) {
            return null;
        }

        // When several rows come back, the first one after ordering by spec CREATE_DATE descending
        // is used.
        return list.get(0);
    }
}
