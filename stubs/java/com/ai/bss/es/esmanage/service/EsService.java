/* Stand-in for the maker's search-module service of this name (not served by any registry): the calls this service
   makes, done over the search server's REST interface at es.server; exports go to a local folder (export.dir) that
   stands in for the object store. */
package com.ai.bss.es.esmanage.service;

import com.ai.abc.exception.BaseException;
import com.ai.bss.business.spec.model.ExportLog;
import com.ai.bss.es.esmanage.utils.RequestEntity;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EsService {
    /** The search server's default max_result_window: an unpaged query returns at most this many documents. */
    private static final int MAX_RESULT = 10000;

    private final OkHttpClient client = new OkHttpClient();

    @Value("${es.server}")
    private String esServer;

    @Value("${export.dir}")
    private String exportDir;

    public void saveEsEntity(RequestEntity requestEntity) throws IOException {
        JSONObject reply = post("/" + requestEntity.getTableName() + "/_doc?refresh=wait_for", requestEntity.getEntity());
        if (reply.containsKey("error")) {
            throw new BaseException("10010", reply.getString("error"));
        }
    }

    /** One page of matching documents' _source, with the total; every match when no page size is given. */
    public ResponseResult findEsEntityList(RequestEntity requestEntity) throws IOException {
        int size = requestEntity.getPageSize() == null ? MAX_RESULT : requestEntity.getPageSize();
        int from = requestEntity.getStartNumber() == null ? 0 : requestEntity.getStartNumber() * size;
        JSONObject hits = search(requestEntity, from, size);
        return ResponseResult.sucess(hits == null ? 0 : hits.getJSONObject("total").getLongValue("value"), sources(hits));
    }

    /** Writes every matching document to a file of the given type (xls or csv) and fills the export log. */
    public ExportLog findEsEntityDataListUpladMino(RequestEntity requestEntity, String fileType, ExportLog exportLog) throws IOException {
        ArrayList<JSONObject> rows = sources(search(requestEntity, 0, MAX_RESULT));
        List<String> columns = new ArrayList<>(rows.stream().flatMap(row -> row.keySet().stream()).collect(Collectors.toCollection(LinkedHashSet::new)));
        File file = new File(exportDir, exportLog.getExportFileName());
        file.getParentFile().mkdirs();
        if ("csv".equalsIgnoreCase(fileType)) {
            List<String> lines = new ArrayList<>();
            lines.add(columns.stream().map(EsService::csvCell).collect(Collectors.joining(",")));
            for (JSONObject row : rows) {
                lines.add(columns.stream().map(column -> csvCell(row.getString(column))).collect(Collectors.joining(",")));
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } else {
            try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet();
                writeRow(sheet.createRow(0), columns);
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.get(i);
                    writeRow(sheet.createRow(i + 1), columns.stream().map(row::getString).collect(Collectors.toList()));
                }
                workbook.write(out);
            }
        }
        exportLog.setExportFileUrl(file.getAbsolutePath());
        exportLog.setExportCount(rows.size());
        return exportLog;
    }

    /** The hits object of the search, or null when the index does not exist yet. */
    private JSONObject search(RequestEntity requestEntity, int from, int size) throws IOException {
        List<Object> filters = new ArrayList<>();
        JSONObject entity = StringUtils.isEmpty(requestEntity.getEntity()) ? null : JSON.parseObject(requestEntity.getEntity());
        if (entity != null) {
            for (Map.Entry<String, Object> field : entity.entrySet()) {
                String kind = field.getValue() instanceof List ? "terms" : "term";
                filters.add(new JSONObject().fluentPut(kind, new JSONObject().fluentPut(field.getKey(), field.getValue())));
            }
        }
        if (!StringUtils.isEmpty(requestEntity.getTimeFieldName())
                && (!StringUtils.isEmpty(requestEntity.getStartTime()) || !StringUtils.isEmpty(requestEntity.getEndTime()))) {
            JSONObject range = new JSONObject().fluentPut("gte", requestEntity.getStartTime()).fluentPut("lte", requestEntity.getEndTime())
                    .fluentPut("time_zone", ZoneId.systemDefault().getId());
            filters.add(new JSONObject().fluentPut("range", new JSONObject().fluentPut(requestEntity.getTimeFieldName(), range)));
        }
        JSONObject body = new JSONObject().fluentPut("from", from).fluentPut("size", size).fluentPut("track_total_hits", true)
                .fluentPut("query", new JSONObject().fluentPut("bool", new JSONObject().fluentPut("filter", filters)));
        if (!StringUtils.isEmpty(requestEntity.getSortFieldName())) {
            String order = StringUtils.isEmpty(requestEntity.getSortType()) ? "asc" : requestEntity.getSortType();
            body.put("sort", new JSONObject().fluentPut(requestEntity.getSortFieldName(), new JSONObject().fluentPut("order", order)));
        }
        JSONObject reply = post("/" + requestEntity.getTableName() + "/_search", body.toJSONString());
        if (reply.containsKey("error")) {
            if ("index_not_found_exception".equals(reply.getJSONObject("error").getString("type"))) {
                return null;
            }
            throw new BaseException("10010", reply.getString("error"));
        }
        return reply.getJSONObject("hits");
    }

    private static ArrayList<JSONObject> sources(JSONObject hits) {
        ArrayList<JSONObject> sources = new ArrayList<>();
        if (hits != null) {
            for (Object hit : hits.getJSONArray("hits")) {
                sources.add(((JSONObject) hit).getJSONObject("_source"));
            }
        }
        return sources;
    }

    private static void writeRow(Row row, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i) == null ? "" : values.get(i));
        }
    }

    private static String csvCell(String value) {
        return value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private JSONObject post(String path, String json) throws IOException {
        Request request = new Request.Builder().url("http://" + esServer + path)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))).build();
        try (Response response = client.newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }
}
