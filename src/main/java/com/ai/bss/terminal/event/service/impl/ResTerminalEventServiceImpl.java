/*
 * Serves terminal events: it looks one up by numeric ID, saves one, counts all rows, and lists
 * events matching optional filters. The list path turns the DTO into a JPA Specification and sorts
 * descending. When no PageInfo is given it returns every match; otherwise it runs a paged query
 * and writes the total match count back into PageInfo. Persistence goes through the injected
 * repository.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.ResTerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.repository.ResTerminalEventRepository;
import com.ai.bss.terminal.event.service.ResTerminalEventService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ResTerminalEventServiceImpl implements ResTerminalEventService {

    private static final Logger log = LoggerFactory.getLogger(ResTerminalEventServiceImpl.class);

    @Autowired
    ResTerminalEventRepository resTerminalEventRepository;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    /**
     * 根据terminalEventId查询
     *
     * @param terminalEventId
     * @return
     */
    @Override
    public ResTerminalEvent findResTerminalEvent(String terminalEventId) {

        // Null returns null without a query. The ID must be a decimal long string, or
        // Long.parseLong throws NumberFormatException before the lookup.
        if (terminalEventId != null) {
            ResTerminalEvent resTerminalEvent = resTerminalEventRepository
                    .findByTerminalEventId(Long.parseLong(terminalEventId));
            return resTerminalEvent;
        }

        return null;
    }

    /**
     * 按条件分页查询
     *
     * @param terminalEventDto
     * @param pageInfo
     * @return
     */
    @Override
    public List<ResTerminalEvent> findTerminalEventByStartTimeAndEndTime(TerminalEventDto terminalEventDto, PageInfo pageInfo) {
        Specification<ResTerminalEvent> spec = getSpecificationResTerminalEvent(terminalEventDto);
        Sort sort = new Sort(Sort.Direction.DESC, "EventTime");
        // A null pageInfo means unpaged: all matching rows come back sorted, and no total is
        // reported. Otherwise the page number is zero-based per PageRequest, and the total across
        // pages is written into pageInfo for the caller.
        if (pageInfo == null) {
            return resTerminalEventRepository.findAll(spec, sort);
        }
        Pageable pageable = new PageRequest(pageInfo.getPageNumber(), pageInfo.getPageSize(), sort);
        Page<ResTerminalEvent> page = resTerminalEventRepository.findAll(spec, pageable);
        pageInfo.setTotalNumber(page.getTotalElements());
        return page.getContent();
    }

    /**
     * 保存
     *
     * @return
     */
    @Override
    public ResTerminalEvent saveResTerminalEvent(ResTerminalEvent resTerminalEvent) {
        return resTerminalEventRepository.save(resTerminalEvent);
    }

    /**
     * 动态条件查询
     *
     * @param terminalEventDto
     * @return
     */
    private Specification<ResTerminalEvent> getSpecificationResTerminalEvent(
            TerminalEventDto terminalEventDto) {
        // customerId is read once when the spec is built and is used only for the null check. The
        // value compared is read from the DTO again when the query runs.
        Long customerId = terminalEventDto.getCustomerId();
        Specification<ResTerminalEvent> spec = new Specification<ResTerminalEvent>() {
            @Override
            public Predicate toPredicate(Root<ResTerminalEvent> root, CriteriaQuery<?> query,
                                         CriteriaBuilder cb) {
                // Filters are added only for fields that are set and are ANDed together, so an
                // empty DTO matches every row.
                List<Predicate> predicateList = new ArrayList<>();
                if (customerId != null) {
                    predicateList.add(cb.equal(root.get("customerId"), terminalEventDto.getCustomerId()));
                }
                if (terminalEventDto.getEventSpecId() != null) {
                    predicateList.add(cb.equal(root.get("eventSpecId"), terminalEventDto.getEventSpecId()));
                }
                Date start = null;
                if (!StringUtils.isEmpty(terminalEventDto.getStartTime())) {
                    start = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getStartTime());
                }

                Date end = null;
                if (!StringUtils.isEmpty(terminalEventDto.getEndTime())) {
                    end = TimestampUtils.dateTimeStringToTimestamp(terminalEventDto.getEndTime());
                }
                //转成时间戳，时间对比
                if (start != null && end != null) {
                    predicateList.add(cb.between(root.get("eventTime"), start, end));
                }
                //计量点ID
                String resourceSpecId = terminalEventDto.getResourceSpecId();
                if (!StringUtils.isEmpty(resourceSpecId)) {
                    predicateList.add(cb.equal(root.get("resourceSpecId"), resourceSpecId));
                }
                String resourceId = terminalEventDto.getResourceId();
                if (resourceId != null) {
                    predicateList.add(cb.equal(root.get("resourceId"), resourceId));
                }
                // The array is sized to the list so toArray fills it in place. With zero filters
                // cb.and() gives an always-true predicate.
                Predicate[] pre = new Predicate[predicateList.size()];
                return cb.and(predicateList.toArray(pre));
            }
        };
        return spec;
    }

    /**
     * 统计事件总数
     *
     * @return
     */
    @Override
    public long countEvent() {
        // Counts all rows in the table, with no filters applied.
        return resTerminalEventRepository.count();
    }
}
