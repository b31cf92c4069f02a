// Stand-in for the host platform's database: one in-memory store per run, plus the query engine over it.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Store {
    private static final Map<String, List<DynamicObject>> DATA = new TreeMap<>();
    private static long nextId = 1000000L;

    public static synchronized void reset() {
        DATA.clear();
        nextId = 1000000L;
    }

    /** Live stored objects of an entity (callers that change the list hold the Store lock). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        long v = DynamicObject.toLong(id);
        for (DynamicObject o : rows(entity)) {
            if (DynamicObject.toLong(o.getPkValue()) == v) return o;
        }
        return null;
    }

    /** A base-data reference: the stored object, or an object holding only the id when none is stored. */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject o = find(entity, id);
        if (o == null) {
            o = new DynamicObject(type(entity));
            o.set("id", id);
        }
        return o;
    }

    public static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** Scenario rows: base data as ids, mulbasedata as id lists, entries as lists of maps, dates "yyyy-MM-dd". */
    public static synchronized void seed(String entity, List<Map<String, Object>> data) {
        for (Map<String, Object> m : data) rows(entity).add(fill(new DynamicObject(type(entity)), m));
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fill(DynamicObject o, Map<String, Object> m) {
        Meta meta = o.getDataEntityType().getMeta();
        m.forEach((k, v) -> {
            if (meta != null && meta.entry(k) != null && v instanceof List) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(k);
                for (Object r : (List<Object>) v) fill(c.addNew(), (Map<String, Object>) r);
            } else {
                o.set(k, v);
            }
        });
        if (DynamicObject.toLong(o.getPkValue()) == 0) o.set("id", newId());
        return o;
    }

    /** JSON-able form of the stored rows: base data as id, dates "yyyy-MM-dd", entries as lists. */
    public static synchronized List<Map<String, Object>> dump(String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject o : rows(entity)) out.add(dumpOne(o));
        return out;
    }

    private static Map<String, Object> dumpOne(DynamicObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>(o.getDataEntityType().propertyNames());
        List<String> extra = new ArrayList<>(o.stubValues().keySet());
        extra.removeAll(keys);
        extra.sort(null);
        keys.addAll(extra);
        for (String k : keys) {
            Object v = o.stubValues().get(k);
            if (v == null || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) continue;
            if (v instanceof DynamicObjectCollection) {
                List<Object> l = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) l.add(r.stubValues().containsKey("fbasedataid") ? r.stubValues().get("fbasedataid") : dumpOne(r));
                v = l;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = v.toString();
            }
            out.put(k, v);
        }
        return out;
    }

    public static Date parseDate(String s) {
        String t = s.trim();
        if (t.isEmpty()) return null;
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + s);
        }
    }

    public static DynamicObject copy(DynamicObject o) {
        DynamicObject n = new DynamicObject(o.getDataEntityType());
        o.stubValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject r : (DynamicObjectCollection) v) c.add(copy(r));
                v = c;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            n.stubValues().put(k, v);
        });
        return n;
    }

    /** Snapshot of all data, for transaction rollback. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> s = new HashMap<>();
        DATA.forEach((k, l) -> {
            List<DynamicObject> c = new ArrayList<>();
            for (DynamicObject o : l) c.add(copy(o));
            s.put(k, c);
        });
        return s;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> s) {
        DATA.clear();
        DATA.putAll(s);
    }

    // ---- query engine ----

    /** Live main objects of the entity for which some expansion of entry rows passes all filters. */
    public static synchronized List<DynamicObject> match(String entity, QFilter[] filters) {
        List<String> exps = expansions(Meta.get(entity), filterPaths(filters));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, exps)) {
                if (test(filters, o, ctx)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    public static synchronized int delete(String entity, Predicate<DynamicObject> which) {
        int before = rows(entity).size();
        rows(entity).removeIf(which);
        return before - rows(entity).size();
    }

    /** Flat query rows: one per combination of the entry rows used by the select list or the filters. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        Meta meta = Meta.get(entity);
        Map<String, String> cols = new LinkedHashMap<>(); // column key -> path
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            String[] p = f.trim().toLowerCase(Locale.ROOT).split("\\s+as\\s+");
            if (!p[0].isEmpty()) cols.putIfAbsent(p.length > 1 ? p[1].trim() : p[0], p[0].trim());
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().toLowerCase(Locale.ROOT).split("\\s+");
                if (!p[0].isEmpty()) order.add(new String[]{cols.getOrDefault(p[0], p[0]), p.length > 1 ? p[1] : "asc"});
            }
        }
        List<String> paths = new ArrayList<>(cols.values());
        paths.addAll(filterPaths(filters));
        order.forEach(o -> paths.add(o[0]));
        List<String> exps = expansions(meta, paths);
        Map<String, String> types = new LinkedHashMap<>();
        cols.forEach((k, p) -> {
            String t = pathType(meta, p);
            types.put(k, t == null ? "" : t.contains(":") ? "long" : t);
        });
        DynamicObjectType rowType = new DynamicObjectType(entity, Meta.synthetic(entity, types, false));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, exps)) {
                if (!test(filters, o, ctx)) continue;
                DynamicObject r = new DynamicObject(rowType);
                r.stubValues().clear(); // keep the column order
                cols.forEach((k, p) -> r.set(k, resolve(o, p, ctx)));
                Object[] keys = new Object[order.size() + 1];
                keys[0] = r;
                for (int i = 0; i < order.size(); i++) keys[i + 1] = resolve(o, order.get(i)[0], ctx);
                rows.add(keys);
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            int idx = i + 1;
            Comparator<Object[]> c = (a, b) -> compare(a[idx], b[idx]);
            rows.sort("desc".equals(order.get(i)[1]) ? c.reversed() : c);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        rows.forEach(k -> out.add((DynamicObject) k[0]));
        return out;
    }

    private static boolean test(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> ctx) {
        if (filters == null) return true;
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> resolve(o, p, ctx))) return false;
        }
        return true;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        if (filters == null) return out;
        for (QFilter f : filters) {
            if (f == null) continue;
            out.add(f.getProperty());
            f.getNests(true).forEach(n -> out.add(n.getFilter().getProperty()));
        }
        return out;
    }

    /** Entry (and multi base-data) paths that the given property paths go through, parents first. */
    private static List<String> expansions(Meta meta, Collection<String> paths) {
        Set<String> out = new LinkedHashSet<>();
        for (String p : paths) {
            Meta cur = meta;
            String prefix = "";
            for (String s : p.trim().toLowerCase(Locale.ROOT).split("\\.")) {
                if (cur == null) break;
                Meta e = cur.entry(s);
                String t = cur.fieldType(s);
                if (e != null) {
                    out.add(prefix + s);
                    prefix += s + ".";
                    cur = e;
                } else {
                    if (t != null && t.startsWith("mulbasedata:")) out.add(prefix + s);
                    break;
                }
            }
        }
        return new ArrayList<>(out);
    }

    private static String pathType(Meta meta, String path) {
        String[] s = path.split("\\.");
        Meta cur = meta;
        for (int i = 0; i < s.length && cur != null; i++) {
            if (cur.entry(s[i]) != null) {
                cur = cur.entry(s[i]);
                continue;
            }
            String t = cur.fieldType(s[i]);
            if (i == s.length - 1 || t == null) return t;
            if (t.startsWith("mulbasedata:") && (i == s.length - 2 && s[i + 1].startsWith("fbasedataid") || "id".equals(s[i + 1]))) return "long";
            cur = t.contains(":") ? Meta.get(cur.refEntity(s[i])) : null;
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject main, List<String> exps) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String exp : exps) {
            int dot = exp.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : ctxs) {
                DynamicObject parent = dot < 0 ? main : c.get(exp.substring(0, dot));
                List<DynamicObject> rs = parent == null ? null : parent.getDynamicObjectCollection(exp.substring(dot + 1));
                for (DynamicObject r : rs == null || rs.isEmpty() ? Arrays.asList((DynamicObject) null) : rs) {
                    Map<String, DynamicObject> expanded = new HashMap<>(c);
                    expanded.put(exp, r);
                    next.add(expanded);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** Value of a path in one expansion: entries from the context, base data followed, objects given as their id. */
    private static Object resolve(DynamicObject main, String path, Map<String, DynamicObject> ctx) {
        String[] s = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        Object cur = main;
        String prefix = "";
        for (int i = 0; i < s.length; i++) {
            if (!(cur instanceof DynamicObject)) return null;
            DynamicObject o = (DynamicObject) cur;
            String key = prefix + s[i];
            if (ctx.containsKey(key)) {
                cur = ctx.get(key);
                if (cur != null && i + 1 < s.length && o.getDataEntityType().getMeta() != null
                        && o.getDataEntityType().getMeta().fieldType(s[i]) != null && !s[i + 1].startsWith("fbasedataid") && !"id".equals(s[i + 1])) {
                    cur = ((DynamicObject) cur).get("fbasedataid"); // a multi base-data row: go on in the referenced object
                }
            } else {
                cur = o.get(s[i]);
            }
            prefix = key + ".";
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }
}
