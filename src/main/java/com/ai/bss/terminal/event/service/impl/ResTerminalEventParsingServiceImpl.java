/*
 * Serves parsed terminal events: it looks one up by numeric ID, saves one, counts all rows, and
 * lists a filtered page. The list path builds a JPA Specification from the DTO's optional filters
 * and sorts it newest first by eventTime. It runs this through the repository's paged findAll and
 * writes the total match count back into the caller's PageInfo before returning the page's rows.
 * All persistence goes through the injected repository.
 */
package com.ai.bss.terminal.event.service.impl;

import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.dto.TerminalDataPointDto;
import com.ai.bss.terminal.event.model.ResTerminalEventParsing;
import com.ai.bss.terminal.event.repository.ResTerminalEventParsingRepository;
import com.ai.bss.terminal.event.service.ResTerminalEventParsingService;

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

/**
 * 原始数据解析后-事件
 *
 */
@Service
public class ResTerminalEventParsingServiceImpl implements ResTerminalEventParsingService {

    private static final Logger log = LoggerFactory.getLogger(ResTerminalEventParsingServiceImpl.class);

    @Autowired
    ResTerminalEventParsingRepository resTerminalEventParsingRepository;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    /**
     * 根据terminalEventId查询
     *
     * @param terminalEventId
     * @return
     */
    @Override
    public ResTerminalEventParsing findResTerminalEventParsing(String terminalEventId) {

        // A null ID returns null without a query. A non-numeric string makes Long.parseLong throw
        // NumberFormatException, so "42" looks up 42L but "abc" fails before the repository is
        // called.
        if (terminalEventId != null) {
            ResTerminalEventParsing resTerminalEventParsing = resTerminalEventParsingRepository
                    .findByTerminalEventId(Long.parseLong(terminalEventId));
            return resTerminalEventParsing;
        }

        return null;
    }

    @Override
    public List<ResTerminalEventParsing> findResTerminalEventParsingList(TerminalDataPointDto terminalDataPointDto, PageInfo pageInfo) {

        // pageInfo has no null check here, so it must be supplied. Its page number goes straight
        // into PageRequest, which Spring Data counts from zero, so page 0 with size 20 returns the
        // 20 newest matching rows.
        Specification<ResTerminalEventParsing> spec = getSpecificationResTerminalEvent(terminalDataPointDto);
        Sort sort = new Sort(Sort.Direction.DESC, "eventTime");
        Pageable pageable = new PageRequest(pageInfo.getPageNumber(), pageInfo.getPageSize(), sort);
        Page<ResTerminalEventParsing> page = resTerminalEventParsingRepository.findAll(spec, pageable);
        // The total across all pages goes back through the mutated pageInfo, not the return value,
        // so callers read the count from the object they passed in.
        pageInfo.setTotalNumber(page.getTotalElements());
        return page.getContent();
    }

    /**
     * 保存
     *
     * @return
     */
    @Override
    public ResTerminalEventParsing saveResTerminalEventParsing(ResTerminalEventParsing resTerminalEventParsing) {
        return resTerminalEventParsingRepository.save(resTerminalEventParsing);
    }

    /**
     * 动态条件查询
     *
     * @param terminalDataPointDto
     * @return
     */
    private Specification<ResTerminalEventParsing> getSpecificationResTerminalEvent(
            TerminalDataPointDto terminalDataPointDto) {
        // Each filter is added only when its DTO field is set, and all added filters are joined
        // with AND. The DTO is read when the query runs, not when the spec is built.
        Specification<ResTerminalEventParsing> spec = new Specification<ResTerminalEventParsing>() {
            @Override
            public Predicate toPredicate(Root<ResTerminalEventParsing> root, CriteriaQuery<?> query,
                                         CriteriaBuilder cb) {
                List<Predicate> predicateList = new ArrayList<>();
                if (terminalDataPointDto.getEventSpecId() != null) {
                    predicateList.add(cb.equal(root.get("eventSpecId"), terminalDataPointDto.getEventSpecId()));
                }
                Date start = null;
                if (!StringUtils.isEmpty(terminalDataPointDto.getStartTime())) {
                    start = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getStartTime());
                }

                Date end = null;
                if (!StringUtils.isEmpty(terminalDataPointDto.getEndTime())) {
                    end = TimestampUtils.dateTimeStringToTimestamp(terminalDataPointDto.getEndTime());
                }
                //转成时间戳，时间对比
                if (start != null && end != null) {
                    // The range applies only when both bounds parse to non-null values; a start
                    // without an end, or the reverse, adds no time filter at all. between is
                    // inclusive at both ends.
                    predicateList.add(cb.between(root.get("eventTime"), start, end));
                }
                //计量点ID
                String resourceSpecId = terminalDataPointDto.getResourceSpecId();
                if (!StringUtils.isEmpty(resourceSpecId)) {
                    predicateList.add(cb.equal(root.get("resourceSpecId"), resourceSpecId));
                }
                String resourceId = terminalDataPointDto.getResourceId();
                // Unlike resourceSpecId, only null is skipped here, so an empty string still adds
                // an equality filter on resourceId.
                if (resourceId != null) {
                    predicateList.add(cb.equal(root.get("resourceId"), resourceId));
                }
                // With no filters the array is empty and cb.and() yields an always-true
                // conjunction, so every row matches.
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
        // Counts every row in the table, ignoring any filters.
        return resTerminalEventParsingRepository.count();
    }
}
