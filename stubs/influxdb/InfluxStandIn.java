/*
 * Stand-in for an InfluxDB 2 server (no registry serves one), for development and tests. JDK only, in memory, run as
 * `java stubs/influxdb/InfluxStandIn.java [port]` (default 8086). It answers what influxdb-client-java calls for this
 * service: /api/v2/write (line protocol), /api/v2/query (Flux: from, range, filter on ==, pivot, limit, group, count;
 * group refuses a table whose _values differ in type, "schema collision", as InfluxDB 2 does;
 * the answer is annotated CSV with one row per field, or per row key once pivoted, as InfluxDB gives it),
 * /api/v2/delete (a time range of a bucket),
 * /api/v2/buckets (list, find by name or id, create, update retention, delete), /api/v2/orgs, /health and /ping.
 * One org "aiot" with one bucket "aiot" exists at start. Tokens are not checked.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class InfluxStandIn {
    private static final String STRING_LITERAL = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern FILTER = Pattern.compile("r\\[" + STRING_LITERAL + "\\]\\s*==\\s*" + STRING_LITERAL);
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+)\\s*:\\s*(\\[[^\\]]*\\]|" + STRING_LITERAL + "|[^,\\s)]+)");

    private final Map<String, Map<String, Object>> orgs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> buckets = new LinkedHashMap<>();
    /** Points of each bucket id: one row a field, keyed by series, field and time so that a rewrite replaces. */
    private final Map<String, Map<String, Map<String, Object>>> points = new HashMap<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        InfluxStandIn influx = new InfluxStandIn();
        Map<String, Object> org = influx.created("name", "aiot");
        influx.orgs.put((String) org.get("id"), org);
        influx.createBucket(org.get("id"), "aiot", null, 0L, null);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8086), 0);
        server.createContext("/", influx::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            synchronized (this) {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"code\":\"invalid\",\"message\":" + json(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> params, String body) throws IOException {
        String[] parts = path.replaceAll("/+$", "").split("/");
        String id = parts.length > 4 ? parts[4] : null;
        if (path.equals("/ping")) {
            reply(exchange, 204, null);
        } else if (path.equals("/health")) {
            reply(exchange, 200, "{\"name\":\"influxdb\",\"status\":\"pass\"}");
        } else if (path.equals("/api/v2/write")) {
            write(bucket(params.get("bucketID"), params.get("bucket")), body, params.getOrDefault("precision", "ns"));
            reply(exchange, 204, null);
        } else if (path.equals("/api/v2/query")) {
            String csv = query((String) ((Map<?, ?>) new JsonReader(body).value()).get("query"));
            exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
            reply(exchange, 200, csv);
        } else if (path.equals("/api/v2/delete")) {
            Map<?, ?> request = (Map<?, ?>) new JsonReader(body).value();
            delete(bucket(params.get("bucketID"), params.get("bucket")), OffsetDateTime.parse((String) request.get("start")).toInstant(),
                    OffsetDateTime.parse((String) request.get("stop")).toInstant(), (String) request.get("predicate"));
            reply(exchange, 204, null);
        } else if (path.startsWith("/api/v2/orgs")) {
            List<Map<String, Object>> found = orgs.values().stream()
                    .filter(org -> matches(org, "id", id == null ? params.get("orgID") : id) && matches(org, "name", params.get("org")))
                    .collect(Collectors.toList());
            if (id != null) {
                reply(exchange, found.isEmpty() ? 404 : 200, found.isEmpty() ? notFound("organization") : json(found.get(0)));
            } else {
                reply(exchange, 200, "{\"links\":{},\"orgs\":" + json(found) + "}");
            }
        } else if (path.startsWith("/api/v2/buckets")) {
            buckets(exchange, method, id, params, body);
        } else {
            reply(exchange, 404, notFound("path"));
        }
    }

    private void buckets(HttpExchange exchange, String method, String id, Map<String, String> params, String body) throws IOException {
        Map<String, Object> bucket = id == null ? null : buckets.get(id);
        if (id != null && bucket == null) {
            reply(exchange, 404, notFound("bucket"));
        } else if (method.equals("GET") && id == null) {
            String orgId = params.get("orgID") != null ? params.get("orgID") : orgId(params.get("org"));
            List<Map<String, Object>> found = buckets.values().stream()
                    .filter(b -> matches(b, "name", params.get("name")) && matches(b, "id", params.get("id")) && matches(b, "orgID", orgId))
                    .skip(Long.parseLong(params.getOrDefault("offset", "0")))
                    .limit(Long.parseLong(params.getOrDefault("limit", "20")))
                    .collect(Collectors.toList());
            reply(exchange, 200, "{\"links\":{},\"buckets\":" + json(found) + "}");
        } else if (method.equals("GET")) {
            reply(exchange, 200, json(bucket));
        } else if (method.equals("POST")) {
            Map<?, ?> request = (Map<?, ?>) new JsonReader(body).value();
            if (buckets.values().stream().anyMatch(b -> b.get("name").equals(request.get("name")) && b.get("orgID").equals(request.get("orgID")))) {
                reply(exchange, 422, "{\"code\":\"conflict\",\"message\":\"bucket with name " + request.get("name") + " already exists\"}");
                return;
            }
            Map<?, ?> rule = rule(request);
            bucket = createBucket(request.get("orgID"), request.get("name"), request.get("description"),
                    rule == null ? 0L : (Number) rule.get("everySeconds"), rule == null ? null : (Number) rule.get("shardGroupDurationSeconds"));
            reply(exchange, 201, json(bucket));
        } else if (method.equals("PATCH")) {
            Map<?, ?> request = (Map<?, ?>) new JsonReader(body).value();
            for (String key : new String[]{"name", "description"}) {
                if (request.get(key) != null) {
                    bucket.put(key, request.get(key));
                }
            }
            Map<?, ?> rule = rule(request);
            if (rule != null) {
                bucket.put("retentionRules", List.of(retentionRule((Number) rule.get("everySeconds"), (Number) rule.get("shardGroupDurationSeconds"))));
            }
            bucket.put("updatedAt", Instant.now().toString());
            reply(exchange, 200, json(bucket));
        } else if (method.equals("DELETE")) {
            buckets.remove(id);
            points.remove(id);
            reply(exchange, 204, null);
        } else {
            reply(exchange, 405, notFound("method"));
        }
    }

    private static Map<?, ?> rule(Map<?, ?> request) {
        List<?> rules = (List<?>) request.get("retentionRules");
        return rules == null || rules.isEmpty() ? null : (Map<?, ?>) rules.get(0);
    }

    private Map<String, Object> createBucket(Object orgId, Object name, Object description, Number everySeconds, Number shardGroupSeconds) {
        if (name == null || !orgs.containsKey(orgId)) {
            throw new IllegalArgumentException("bucket name and an existing orgID are required");
        }
        Map<String, Object> bucket = created("name", name);
        bucket.put("orgID", orgId);
        bucket.put("type", "user");
        bucket.put("description", description);
        bucket.put("retentionRules", List.of(retentionRule(everySeconds, shardGroupSeconds)));
        buckets.put((String) bucket.get("id"), bucket);
        return bucket;
    }

    /** An unset shard-group duration gets InfluxDB's default for the retention: 1h under 2 days, 1d under 6 months, else 7d. */
    private static Map<String, Object> retentionRule(Number everySeconds, Number shardGroupSeconds) {
        long every = everySeconds == null ? 0 : everySeconds.longValue();
        long shard = shardGroupSeconds != null ? shardGroupSeconds.longValue()
                : every > 0 && every < 2 * 86400 ? 3600 : every > 0 && every < 180 * 86400 ? 86400 : 7 * 86400;
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("type", "expire");
        rule.put("everySeconds", every);
        rule.put("shardGroupDurationSeconds", shard);
        return rule;
    }

    private Map<String, Object> created(String key, Object name) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("id", String.format("%016x", nextId++));
        entity.put(key, name);
        entity.put("createdAt", Instant.now().toString());
        entity.put("updatedAt", Instant.now().toString());
        return entity;
    }

    private String orgId(String name) {
        return name == null ? null : orgs.values().stream().filter(org -> org.get("name").equals(name)).map(org -> (String) org.get("id"))
                .findFirst().orElse("-");
    }

    /** The id of the bucket given by id, or by name or id in the bucket parameter. */
    private String bucket(String bucketId, String bucketName) {
        String wanted = bucketId != null ? bucketId : bucketName;
        return buckets.values().stream().filter(b -> b.get("id").equals(wanted) || (bucketId == null && b.get("name").equals(wanted)))
                .map(b -> (String) b.get("id")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("bucket \"" + wanted + "\" not found"));
    }

    private static boolean matches(Map<String, Object> entity, String key, String wanted) {
        return wanted == null || wanted.equals(entity.get(key));
    }

    // ---- write: line protocol ----

    private void write(String bucketId, String body, String precision) {
        long scale = Map.of("ns", 1L, "us", 1000L, "ms", 1000_000L, "s", 1000_000_000L).get(precision);
        Map<String, Map<String, Object>> stored = points.computeIfAbsent(bucketId, key -> new LinkedHashMap<>());
        for (String line : body.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            List<String> sections = split(line.trim(), ' ', false);
            sections = new ArrayList<>(List.of(sections.get(0)));
            sections.addAll(split(line.trim().substring(sections.get(0).length() + 1), ' ', true));
            List<String> series = split(sections.get(0), ',', false);
            TreeMap<String, String> tags = new TreeMap<>();
            for (String tag : series.subList(1, series.size())) {
                List<String> kv = split(tag, '=', false);
                tags.put(unescape(kv.get(0)), unescape(kv.get(1)));
            }
            Instant time = Instant.now();
            if (sections.size() > 2) {
                long nanos = Long.parseLong(sections.get(2)) * scale;
                time = Instant.ofEpochSecond(Math.floorDiv(nanos, 1000_000_000L), Math.floorMod(nanos, 1000_000_000L));
            }
            for (String field : split(sections.get(1), ',', true)) {
                List<String> kv = split(field, '=', true);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("_time", time);
                row.put("_value", fieldValue(kv.get(1)));
                row.put("_field", unescape(kv.get(0)));
                row.put("_measurement", unescape(series.get(0)));
                row.putAll(tags);
                stored.put(series.get(0) + tags + "\u0000" + row.get("_field") + "\u0000" + time, row);
            }
        }
    }

    /** Splits at the separator where it is neither escaped nor, when quotes count, inside a quoted string. */
    private static List<String> split(String text, char separator, boolean quotes) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                part.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"' && quotes) {
                quoted = !quoted;
            }
            if (c == separator && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    /** Line protocol escapes: space, comma and equals in names and tags; quote and backslash in string fields. */
    private static String unescape(String text) {
        return text.replaceAll("\\\\([ ,=])", "$1");
    }

    private static Object fieldValue(String text) {
        if (text.startsWith("\"")) {
            return text.substring(1, text.length() - 1).replaceAll("\\\\([\"\\\\])", "$1");
        }
        if (text.matches("-?\\d+[iu]")) {
            return Long.parseLong(text.substring(0, text.length() - 1));
        }
        if (text.matches("(?i)t|true")) {
            return Boolean.TRUE;
        }
        if (text.matches("(?i)f|false")) {
            return Boolean.FALSE;
        }
        return Double.parseDouble(text);
    }

    // ---- delete ----

    private void delete(String bucketId, Instant start, Instant stop, String predicate) {
        Map<String, String> wanted = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(predicate == null ? "" : predicate);
        while (matcher.find()) {
            wanted.put(matcher.group(1).equals("_measurement") ? "_measurement" : matcher.group(1), matcher.group(2));
        }
        points.getOrDefault(bucketId, new HashMap<>()).values().removeIf(row -> {
            Instant time = (Instant) row.get("_time");
            return !time.isBefore(start) && !time.isAfter(stop)
                    && wanted.entrySet().stream().allMatch(e -> e.getValue().equals(row.get(e.getKey())));
        });
    }

    // ---- query: the Flux pipeline ----

    private String query(String flux) {
        List<List<Map<String, Object>>> tables = new ArrayList<>();
        List<String> groupKey = null;
        for (String stage : split(flux.trim(), '|', true)) {
            stage = stage.startsWith(">") ? stage.substring(1).trim() : stage.trim();
            if (stage.isEmpty()) {
                continue;
            }
            String name = stage.substring(0, stage.indexOf('(')).trim();
            Map<String, String> args = new HashMap<>();
            Matcher argument = ARGUMENT.matcher(stage.substring(stage.indexOf('(') + 1));
            while (argument.find()) {
                args.put(argument.group(1), argument.group(3) != null ? argument.group(3).replaceAll("\\\\(.)", "$1") : argument.group(2));
            }
            if (name.equals("from")) {
                List<Map<String, Object>> rows = new ArrayList<>();
                points.getOrDefault(bucket(null, args.get("bucket")), new HashMap<>()).values().forEach(row -> rows.add(new LinkedHashMap<>(row)));
                tables.add(rows);
            } else if (name.equals("range")) {
                Instant start = Instant.parse(args.get("start"));
                Instant stop = args.containsKey("stop") ? Instant.parse(args.get("stop")) : Instant.now();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : tables.get(0)) {
                    Instant time = (Instant) row.get("_time");
                    if (!time.isBefore(start) && time.isBefore(stop)) {
                        Map<String, Object> ranged = new LinkedHashMap<>();
                        ranged.put("_start", start);
                        ranged.put("_stop", stop);
                        ranged.putAll(row);
                        rows.add(ranged);
                    }
                }
                tables = regroup(rows, null);
            } else if (name.equals("filter")) {
                Matcher filter = FILTER.matcher(stage);
                if (!filter.find()) {
                    throw new IllegalArgumentException("unsupported filter: " + stage);
                }
                String column = filter.group(1).replaceAll("\\\\(.)", "$1");
                String value = filter.group(2).replaceAll("\\\\(.)", "$1");
                tables.forEach(rows -> rows.removeIf(row -> !value.equals(Objects.toString(row.get(column), null))));
                tables.removeIf(List::isEmpty);
            } else if (name.equals("limit")) {
                int n = Integer.parseInt(args.get("n"));
                int offset = Integer.parseInt(args.getOrDefault("offset", "0"));
                tables = tables.stream().map(rows -> rows.stream().skip(Math.max(offset, 0)).limit(n).collect(Collectors.toList()))
                        .filter(rows -> !rows.isEmpty()).collect(Collectors.toList());
            } else if (name.equals("group")) {
                groupKey = columns(args.get("columns"));
                tables = regroup(tables.stream().flatMap(List::stream).collect(Collectors.toList()), groupKey);
                for (List<Map<String, Object>> rows : tables) {
                    List<String> types = rows.stream().map(row -> row.get("_value")).filter(Objects::nonNull)
                            .map(value -> Map.of(String.class, "string", Boolean.class, "bool", Long.class, "int", Double.class, "float").get(value.getClass()))
                            .distinct().collect(Collectors.toList());
                    if (types.size() > 1) {
                        throw new IllegalArgumentException("group: schema collision detected: column \"_value\" is both of type " + types.get(0) + " and " + types.get(1));
                    }
                }
            } else if (name.equals("pivot")) {
                List<String> rowKey = columns(args.get("rowKey"));
                List<String> columnKey = columns(args.get("columnKey"));
                String valueColumn = args.get("valueColumn");
                List<String> pivotKey = new ArrayList<>();
                Map<String, Map<String, Object>> pivoted = new LinkedHashMap<>();
                for (Map<String, Object> row : tables.stream().flatMap(List::stream).collect(Collectors.toList())) {
                    List<String> key = new ArrayList<>(groupKey != null ? groupKey : defaultKey(row));
                    key.removeIf(column -> columnKey.contains(column) || column.equals(valueColumn));
                    key.stream().filter(column -> !pivotKey.contains(column)).forEach(pivotKey::add);
                    key.addAll(rowKey);
                    Map<String, Object> target = pivoted.computeIfAbsent(key.stream().map(column -> column + "=" + row.get(column))
                            .collect(Collectors.joining(",")), id -> new LinkedHashMap<>());
                    key.forEach(column -> target.put(column, row.get(column)));
                    target.put(columnKey.stream().map(column -> String.valueOf(row.get(column))).collect(Collectors.joining("_")), row.get(valueColumn));
                }
                groupKey = pivotKey;
                tables = regroup(new ArrayList<>(pivoted.values()), groupKey);
            } else if (name.equals("count")) {
                String counted = args.getOrDefault("column", "_value");
                List<String> key = groupKey != null ? groupKey : defaultKey(tables.isEmpty() ? Map.of() : tables.get(0).get(0));
                List<List<Map<String, Object>>> counts = new ArrayList<>();
                for (List<Map<String, Object>> rows : tables) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    key.forEach(column -> row.put(column, rows.get(0).get(column)));
                    row.put(counted, rows.stream().filter(r -> r.get(counted) != null).count());
                    counts.add(new ArrayList<>(List.of(row)));
                }
                tables = counts;
            } else {
                throw new IllegalArgumentException("unsupported function: " + name);
            }
        }
        return csv(tables, groupKey);
    }

    /** The column names of a Flux list such as ["_time", "_field"]. */
    private static List<String> columns(String list) {
        List<String> columns = new ArrayList<>();
        Matcher column = Pattern.compile(STRING_LITERAL).matcher(list == null ? "[]" : list);
        while (column.find()) {
            columns.add(column.group(1));
        }
        return columns;
    }

    /** The tables of the rows grouped by the key columns; a null key is InfluxDB's default: start, stop, measurement, field and tags. */
    private static List<List<Map<String, Object>>> regroup(List<Map<String, Object>> rows, List<String> key) {
        Map<String, List<Map<String, Object>>> tables = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            List<String> columns = key != null ? key : defaultKey(row);
            tables.computeIfAbsent(columns.stream().map(c -> c + "=" + row.get(c)).collect(Collectors.joining(",")), k -> new ArrayList<>()).add(row);
        }
        tables.values().forEach(table -> table.sort(Comparator.comparing(row -> (Instant) row.getOrDefault("_time", Instant.EPOCH))));
        return new ArrayList<>(tables.values());
    }

    private static List<String> defaultKey(Map<String, Object> row) {
        return row.keySet().stream().filter(c -> !c.equals("_time") && !c.equals("_value")).collect(Collectors.toList());
    }

    private static String csv(List<List<Map<String, Object>>> tables, List<String> groupKey) {
        StringBuilder csv = new StringBuilder();
        for (int t = 0; t < tables.size(); t++) {
            List<Map<String, Object>> rows = tables.get(t);
            List<String> columns = new ArrayList<>();
            rows.forEach(row -> row.keySet().stream().filter(c -> !columns.contains(c)).forEach(columns::add));
            List<String> key = groupKey != null ? groupKey : defaultKey(rows.get(0));
            StringBuilder types = new StringBuilder("#datatype,string,long");
            StringBuilder group = new StringBuilder("#group,false,false");
            StringBuilder defaults = new StringBuilder("#default,_result,");
            StringBuilder header = new StringBuilder(",result,table");
            for (String column : columns) {
                types.append(',').append(datatype(rows, column));
                group.append(',').append(key.contains(column));
                defaults.append(',');
                header.append(',').append(column);
            }
            csv.append(types).append('\n').append(group).append('\n').append(defaults).append('\n').append(header).append('\n');
            for (Map<String, Object> row : rows) {
                csv.append(",,").append(t);
                for (String column : columns) {
                    Object value = row.get(column);
                    String text = value == null ? "" : value.toString();
                    csv.append(',').append(text.matches("(?s).*[,\"\\r\\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
                }
                csv.append('\n');
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    private static String datatype(List<Map<String, Object>> rows, String column) {
        List<Class<?>> kinds = rows.stream().map(row -> row.get(column)).filter(Objects::nonNull).map(Object::getClass).distinct()
                .collect(Collectors.toList());
        if (kinds.size() != 1) {
            return "string";
        }
        return Map.of(Instant.class, "dateTime:RFC3339", Long.class, "long", Double.class, "double", Boolean.class, "boolean")
                .getOrDefault(kinds.get(0), "string");
    }

    // ---- JSON ----

    private static String notFound(String what) {
        return "{\"code\":\"not found\",\"message\":\"" + what + " not found\"}";
    }

    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(InfluxStandIn::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        StringBuilder text = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            text.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return text.append('"').toString();
    }

    /** Reads the JSON the client sends: objects, arrays, strings, numbers, true, false and null. */
    private static class JsonReader {
        private final String text;
        private int at;

        JsonReader(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    String key = (String) value();
                    next();
                    at++;
                    map.put(key, value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        char e = text.charAt(++at);
                        if (e == 'u') {
                            s.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                            at += 4;
                        } else {
                            s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                        }
                    } else {
                        s.append(ch);
                    }
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word)
                    : word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null && !exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
