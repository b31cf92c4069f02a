// Stand-in for the host platform's metadata service: reads /metadata/<id>.json (forms, entities, entries).
package kd.bos.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Metadata comes from classpath JSON files named /metadata/<id>.json. get parses each file once
 * and caches the result, caching a missing file as null so it is not looked up again. parse
 * lowercases field and entry keys and builds each entry recursively with its owner as parent; only
 * top-level metadata gets an entity name, which defaults to its id. byTable lists all ids once,
 * from a jar or a folder, and searches each tree depth-first. A field type with a colon names its
 * referenced entity after the colon.
 */
public class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    private static List<Meta> all;

    public String id;
    public String table;
    public String entity;
    public String queryPlugin; // a report form's query class (AbstractReportListDataPlugin)
    public Meta parent; // owner of an entry; null for top-level metadata
    public boolean implicitId = true; // false for query-row types
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, Meta> entries = new LinkedHashMap<>();
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final Map<String, String> operations = new LinkedHashMap<>();
    public final Map<String, List<String>> containers = new LinkedHashMap<>();
    public final Map<String, Object> defaults = new LinkedHashMap<>(); // head field -> default value of new data

    public static synchronized Meta get(String id) {
        if (id == null) return null;
        if (CACHE.containsKey(id)) return CACHE.get(id);
        Meta m = null;
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in != null) m = parse(id, new ObjectMapper().readTree(in), null);
        } catch (Exception e) {
            throw new IllegalStateException("bad metadata " + id + ": " + e.getMessage(), e);
        }
        CACHE.put(id, m);
        return m;
    }

    /** The entity or entry whose metadata declares this table; null if none. */
    public static synchronized Meta byTable(String table) {
        if (all == null) {
            all = new ArrayList<>();
            for (String id : listIds()) {
                Meta m = get(id);
                if (m != null) all.add(m);
            }
        }
        for (Meta m : all) {
            Meta r = m.findTable(table);
            if (r != null) return r;
        }
        return null;
    }

    /** A synthetic type (query rows, multi base-data rows). */
    public static Meta synthetic(String id, Map<String, String> fields, boolean implicitId) {
        Meta m = new Meta();
        m.id = id;
        m.fields.putAll(fields);
        m.implicitId = implicitId;
        return m;
    }

    public String fieldType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String t = fields.get(n);
        return t == null && implicitId && "id".equals(n) ? "long" : t;
    }

    public Meta entry(String name) {
        return entries.get(name.toLowerCase(Locale.ROOT));
    }

    /** Referenced entity of a basedata / mulbasedata field, else null. */
    public String refEntity(String name) {
        String t = fieldType(name);
        return t != null && t.contains(":") ? t.substring(t.indexOf(':') + 1) : null;
    }

    private Meta findTable(String t) {
        if (table != null && table.equalsIgnoreCase(t)) return this;
        for (Meta e : entries.values()) {
            Meta r = e.findTable(t);
            if (r != null) return r;
        }
        return null;
    }

    private static Meta parse(String id, JsonNode n, Meta parent) {
        Meta m = new Meta();
        m.id = id;
        m.parent = parent;
        m.table = n.path("table").asText(null);
        m.entity = parent == null ? n.path("entity").asText(id) : null;
        m.queryPlugin = n.path("queryPlugin").asText(null);
        n.path("fields").fields().forEachRemaining(f -> m.fields.put(f.getKey().toLowerCase(Locale.ROOT), f.getValue().asText()));
        n.path("entries").fields().forEachRemaining(f -> {
            String k = f.getKey().toLowerCase(Locale.ROOT);
            m.entries.put(k, parse(k, f.getValue(), m));
        });
        n.path("plugins").forEach(p -> m.plugins.add(p.asText()));
        n.path("controls").fields().forEachRemaining(f -> m.controls.put(f.getKey(), f.getValue().asText()));
        n.path("operations").fields().forEachRemaining(f -> m.operations.put(f.getKey(), f.getValue().asText()));
        n.path("containers").fields().forEachRemaining(f -> {
            List<String> keys = new ArrayList<>();
            f.getValue().forEach(k -> keys.add(k.asText()));
            m.containers.put(f.getKey(), keys);
        });
        n.path("defaults").fields().forEachRemaining(f -> m.defaults.put(f.getKey(), new ObjectMapper().convertValue(f.getValue(), Object.class)));
        return m;
    }

    private static List<String> listIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if ("jar".equals(u.getProtocol())) {
                    ((JarURLConnection) u.openConnection()).getJarFile().stream()
                            .map(e -> e.getName()).filter(s -> s.startsWith("metadata/") && s.endsWith(".json"))
                            .forEach(s -> ids.add(s.substring(9, s.length() - 5)));
                } else {
                    try (Stream<Path> s = Files.list(Paths.get(u.toURI()))) {
                        s.map(p -> p.getFileName().toString()).filter(f -> f.endsWith(".json"))
                                .forEach(f -> ids.add(f.substring(0, f.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata: " + e.getMessage(), e);
        }
        return ids;
    }
}
