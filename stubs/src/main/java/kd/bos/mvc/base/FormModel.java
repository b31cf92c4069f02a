// Stand-in for the host platform's form data model: one data entity with entries; setValue raises propertyChanged.
package kd.bos.mvc.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one DynamicObject for the form, with nested entry collections indexed from Meta, so that a
 * field key finds its entry. Each entry also keeps a current row, 0 by default, which is used when
 * no row is given. setValue, createNewEntryRow and deleteEntryRows change the data and then fire
 * propertyChanged, afterAddRow or afterDeleteRow on the view's plugins, with no validation,
 * locking or client update.
 */
public class FormModel implements IDataModel {
    private final BaseView view;
    public final Meta meta;
    private DynamicObject data;
    private final Map<String, String> parentOf = new HashMap<>(); // entry -> parent entry (null: head)
    private final Map<String, Meta> entryMeta = new HashMap<>();
    private final Map<String, String> fieldEntry = new HashMap<>(); // entry field -> its entry
    private final Map<String, Integer> current = new HashMap<>();
    private boolean dataChanged;

    FormModel(BaseView view, Meta meta) {
        this.view = view;
        this.meta = meta;
        index(meta, null);
        data = new DynamicObject(new DynamicObjectType(meta.id, meta));
        meta.entries.keySet().forEach(data::getDynamicObjectCollection);
    }

    private void index(Meta m, String parent) {
        m.entries.forEach((e, em) -> {
            parentOf.put(e, parent);
            entryMeta.put(e, em);
            em.fields.keySet().forEach(f -> fieldEntry.putIfAbsent(f, e));
            index(em, e);
        });
    }

    private static String lc(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The entry holding the field, null for head fields (explicitly declared entry fields win over the implicit id). */
    String entryOf(String field) {
        String f = lc(field);
        return meta.fields.containsKey(f) ? null : fieldEntry.get(f);
    }

    boolean isEntry(String key) {
        return entryMeta.containsKey(lc(key));
    }

    public String fieldType(String key) {
        String e = entryOf(key);
        return (e == null ? meta : entryMeta.get(e)).fieldType(key);
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        String e = lc(entry);
        String p = parentOf.get(e);
        if (p == null) return data.getDynamicObjectCollection(e);
        DynamicObjectCollection prows = rows(p, -1);
        int pr = parentRow >= 0 ? parentRow : cur(p);
        return pr >= 0 && pr < prows.size() ? prows.get(pr).getDynamicObjectCollection(e) : new DynamicObjectCollection();
    }

    private int cur(String entry) {
        return current.getOrDefault(lc(entry), 0);
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String e = entryOf(key);
        if (e == null) return data;
        DynamicObjectCollection rs = rows(e, parentRow);
        int r = row >= 0 ? row : cur(e);
        return r >= 0 && r < rs.size() ? rs.get(r) : null;
    }

    private static IDataEntityProperty prop(String key) {
        String n = lc(key);
        return () -> n;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject t = target(key, row, -1);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject t = target(key, row, parentRow);
        if (t == null) throw new IllegalArgumentException("no row " + row + " for field " + key);
        Object old = t.get(key);
        t.set(key, value);
        Object nv = t.get(key);
        if (same(old, nv)) return;
        dataChanged = true;
        String e = entryOf(key);
        int r = e == null ? 0 : row >= 0 ? row : cur(e);
        PropertyChangedArgs a = new PropertyChangedArgs(prop(key), new ChangeData[]{new ChangeData(r, t, old, nv)});
        view.fire(p -> p.propertyChanged(a));
    }

    /** Stand-in internal: sets a declared head field without events (parent values, report defaults). */
    public void setRawValue(String key, Object value) {
        if (meta.fieldType(key) != null) data.set(key, value);
    }

    private static boolean same(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) return ids(a).equals(ids(b));
        if (a instanceof DynamicObject && b instanceof DynamicObject) return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        return a.equals(b);
    }

    private static List<Long> ids(Object c) {
        List<Long> l = new ArrayList<>();
        for (DynamicObject r : (DynamicObjectCollection) c) l.add(r.getLong("fbasedataid"));
        return l;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        current.remove(lc(entryKey));
        dataChanged = true;
        view.selectRows(entryKey, new ArrayList<>());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        String e = lc(entryKey);
        DynamicObjectCollection rs = rows(e, -1);
        DynamicObject row = rs.addNew();
        row.set("seq", rs.size());
        int idx = rs.size() - 1;
        current.put(e, idx);
        dataChanged = true;
        AfterAddRowEventArgs a = new AfterAddRowEventArgs(prop(e), new RowDataEntity[]{new RowDataEntity(idx, row)});
        view.fire(p -> p.afterAddRow(a));
        return idx;
    }

    /** Stand-in internal: the deleteentry operation; the row after (or before) the first deleted one gets selected. */
    void deleteEntryRows(String entryKey, int[] rowIndexes) {
        String e = lc(entryKey);
        DynamicObjectCollection rs = rows(e, -1);
        int[] s = rowIndexes.clone();
        Arrays.sort(s);
        for (int i = s.length - 1; i >= 0; i--) if (s[i] < rs.size()) rs.remove(s[i]);
        for (int i = 0; i < rs.size(); i++) rs.get(i).set("seq", i + 1);
        int next = Math.min(s[0], rs.size() - 1);
        current.put(e, Math.max(next, 0));
        dataChanged = true;
        view.selectRows(e, next < 0 ? new ArrayList<>() : new ArrayList<>(List.of(next)));
        AfterDeleteRowEventArgs a = new AfterDeleteRowEventArgs(prop(e), s);
        view.fire(p -> p.afterDeleteRow(a));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rs = rows(entryKey, -1);
        List<DynamicObject> l = new ArrayList<>();
        for (int i = Math.max(start, 0); i < Math.min(end, rs.size()); i++) l.add(rs.get(i));
        return l.toArray(new DynamicObject[0]);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(lc(entryKey), row);
    }

    /** Stand-in internal: loads the stored bill; false when there is none. */
    boolean load(Object pk) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, meta.id);
        if (o == null) return false;
        data = o;
        current.clear();
        dataChanged = false;
        return true;
    }

    void reload() {
        // Unsaved data (pk 0) is left as it is, so the refresh operation keeps unsaved edits in
        // this stub.
        if (DynamicObject.toLong(data.getPkValue()) != 0) load(data.getPkValue());
    }

    /** Stand-in internal: JSON-able values (base data as ids, entries as row lists, empty values left out). */
    Map<String, Object> render() {
        return render(data, meta);
    }

    /** Stand-in internal: a query row's non-empty columns. */
    static Map<String, Object> render(DynamicObject o) {
        return render(o, o.getDataEntityType().getMeta());
    }

    private static Map<String, Object> render(DynamicObject o, Meta m) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (DynamicObject.toLong(o.getPkValue()) != 0) r.put("id", o.getPkValue());
        for (String f : m.fields.keySet()) {
            Object v = Runner.plain(o.get(f));
            if (v != null && !(v instanceof List && ((List<?>) v).isEmpty())) r.put(f, v);
        }
        m.entries.forEach((e, em) -> {
            List<Object> l = new ArrayList<>();
            for (DynamicObject row : o.getDynamicObjectCollection(e)) l.add(render(row, em));
            if (!l.isEmpty()) r.put(e, l);
        });
        return r;
    }
}
