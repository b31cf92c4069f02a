// Stand-in for the host platform's DynamicObject: a case-insensitive property bag over a metadata type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("", null);
        Meta m = this.type.getMeta();
        if (m != null) {
            m.fields.forEach((k, t) -> {
                if ("decimal".equals(t)) values.put(k, BigDecimal.ZERO);
                else if ("text".equals(t) || "combo".equals(t)) values.put(k, "");
            });
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in internal: the stored values (base data as ids). */
    public Map<String, Object> stubValues() {
        return values;
    }

    public Object getPkValue() {
        Object v = values.get("id");
        return v == null ? 0L : v;
    }

    private Meta meta() {
        return type.getMeta();
    }

    private String typeOf(String k) {
        return meta() == null ? null : meta().fieldType(k);
    }

    /** Property value; base-data fields give the referenced object; dotted paths follow base data. */
    public Object get(String name) {
        String k = name.trim().toLowerCase(Locale.ROOT);
        Meta m = meta();
        if (values.containsKey(k) || m != null && (m.fieldType(k) != null || m.entry(k) != null)) return read(k);
        int dot = k.indexOf('.');
        // A name that is neither a declared field nor a dotted path gives null in this stub,
        // whereas the platform throws for a property its type lacks.
        if (dot < 0) return null;
        Object head = get(k.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
    }

    private Object read(String k) {
        Object v = values.get(k);
        String t = typeOf(k);
        if (t != null && t.startsWith("basedata:")) {
            long id = toLong(v);
            return id == 0 ? null : Store.ref(meta().refEntity(k), id);
        }
        if (v == null && (t != null && t.startsWith("mulbasedata:") || meta() != null && meta().entry(k) != null)) {
            v = newCollection(k);
            values.put(k, v);
        }
        return v;
    }

    private DynamicObjectCollection newCollection(String k) {
        Meta m = meta();
        String ref = m == null ? null : m.refEntity(k);
        if (ref != null) {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("fbasedataid", "basedata:" + ref);
            f.put("fbasedataid_id", "long");
            return new DynamicObjectCollection(new DynamicObjectType(k, Meta.synthetic(k, f, true)));
        }
        Meta e = m == null ? null : m.entry(k);
        return new DynamicObjectCollection(new DynamicObjectType(k, e));
    }

    public Object get(int index) {
        return get(type.propertyNames().get(index));
    }

    public void set(String name, Object value) {
        String k = name.trim().toLowerCase(Locale.ROOT);
        values.put(k, convert(k, typeOf(k), value));
    }

    private Object convert(String k, String t, Object v) {
        if (t == null) return v;
        if (t.startsWith("basedata:")) return v == null ? null : toLong(v);
        if (t.startsWith("mulbasedata:")) {
            DynamicObjectCollection c = newCollection(k);
            for (Object o : items(v)) {
                if (o instanceof DynamicObject && ((DynamicObject) o).values.containsKey("fbasedataid")) o = ((DynamicObject) o).values.get("fbasedataid");
                long id = toLong(o);
                DynamicObject row = c.addNew();
                row.set("id", id);
                row.set("fbasedataid", id);
                row.set("fbasedataid_id", id);
            }
            return c;
        }
        switch (t) {
            case "decimal": return v == null ? BigDecimal.ZERO : toDecimal(v);
            case "decimal?": return v == null || "".equals(v) ? null : toDecimal(v); // amount field that may stay empty
            case "integer": return v == null ? null : (int) toLong(v);
            case "long": return v == null ? null : toLong(v);
            case "date": return v instanceof String ? Store.parseDate((String) v) : v;
            case "boolean": return v == null ? null : toBool(v);
            case "text": case "combo": return v == null || v instanceof String ? v : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
            default: return v;
        }
    }

    private static Collection<?> items(Object v) {
        if (v == null) return Collections.emptyList();
        if (v instanceof Collection) return (Collection<?>) v;
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) l.add(Array.get(v, i));
            return l;
        }
        return Collections.singletonList(v);
    }

    /** Stand-in internal: long value of an id-like value (null/blank -> 0, objects -> their pk). */
    public static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Number) return new BigDecimal(v.toString());
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = String.valueOf(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) return (String) v;
        if (v instanceof LocaleString) return ((LocaleString) v).getLocaleValue();
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : toDecimal(v);
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? null : toDecimal(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof String ? Store.parseDate((String) v) : (Date) v;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && toBool(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = newCollection(name.trim().toLowerCase(Locale.ROOT));
            values.put(name.trim().toLowerCase(Locale.ROOT), v);
        }
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
