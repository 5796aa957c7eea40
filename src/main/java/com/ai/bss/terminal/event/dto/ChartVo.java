/*
 * Chart payload built with Lombok's builder: the axis labels and one fastjson object for each data
 * series.
 */
package com.ai.bss.terminal.event.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 图表数据：横轴标签和数据序列
 */
@Data
@Builder
public class ChartVo {
    private List<String> axisDatas;
    private List<JSONObject> series;
}
