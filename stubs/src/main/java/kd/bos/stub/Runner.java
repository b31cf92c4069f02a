// Stand-in for the host platform's part in a run: reads a scenario, opens forms, raises the steps' events, prints what changed.
package kd.bos.stub;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Runs one JSON scenario: it resets and seeds the Store, inline or from a file beside the
 * scenario, sets the request user and permissions, then does the optional call, the optional open
 * and each step in order. Each step prints one JSON line with what changed in each view since the
 * last print, the recorded events and the first error. A failed step does not stop later ones.
 * current is the view that steps act on, and open, back, view, close and closedCallBack move it.
 */
@SuppressWarnings("unchecked")
public class Runner {
    static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .setTimeZone(TimeZone.getDefault());

    private final List<BaseView> views = new ArrayList<>();
    private final Map<BaseView, Map<String, Map<String, String>>> seen = new HashMap<>();
    private BaseView current;
    private File dir;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ./run <scenario.json>");
            System.exit(2);
        }
        new Runner().run(new File(args[0]));
        System.exit(0);
    }

    void run(File file) throws Exception {
        dir = file.getAbsoluteFile().getParentFile();
        Map<String, Object> sc = JSON.readValue(file, Map.class);
        Store.reset();
        Object data = sc.get("data");
        if (data instanceof String) data = JSON.readValue(new File(dir, (String) data), Map.class);
        if (data instanceof Map) ((Map<String, Object>) data).forEach((e, rows) -> Store.seed(e, (List<Map<String, Object>>) rows));
        Map<String, Object> user = (Map<String, Object>) sc.getOrDefault("user", new HashMap<>());
        RequestContext.set(num(user.get("id")), num(user.get("org")));
        List<Long> orgs = new ArrayList<>();
        for (Object o : (List<Object>) user.getOrDefault("orgs", new ArrayList<>())) orgs.add(num(o));
        PermissionServiceHelper.init(Boolean.TRUE.equals(user.get("allOrgs")), orgs, (List<String>) user.getOrDefault("perms", new ArrayList<>()));
        if (sc.get("call") != null) step(0, "call", out -> call((Map<String, Object>) sc.get("call"), out));
        if (sc.get("open") != null) step(0, "open", out -> open((Map<String, Object>) sc.get("open"), null));
        List<Map<String, Object>> steps = (List<Map<String, Object>>) sc.getOrDefault("steps", new ArrayList<>());
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> s = steps.get(i);
            step(i + 1, String.valueOf(s.get("do")), out -> doStep(s, out));
        }
        for (Object e : (List<Object>) sc.getOrDefault("print", new ArrayList<>())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("entity", e);
            m.put("rows", Store.dump((String) e));
            print(m);
        }
    }

    interface Body {
        void run(Map<String, Object> out) throws Exception;
    }

    private void step(int n, String verb, Body body) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("step", n);
        out.put("do", verb);
        String error = null;
        try {
            body.run(out);
        } catch (Throwable t) {
            error = describe(t);
        }
        // Pool work can outlast the body, so waiting before and after settle lets views finish
        // deferred work before their state is read.
        ForkJoinPool.commonPool().awaitQuiescence(60, TimeUnit.SECONDS);
        for (BaseView v : new ArrayList<>(views)) {
            try {
                v.settle();
            } catch (Throwable t) {
                // Only the first error is kept, so a settle failure never hides the body's own
                // error.
                if (error == null) error = describe(t);
            }
        }
        ForkJoinPool.commonPool().awaitQuiescence(60, TimeUnit.SECONDS);
        for (BaseView v : views) {
            Map<String, Object> d = diff(v);
            if (!d.isEmpty()) out.put(v.name, d);
        }
        if (error != null) out.put("error", error);
        print(out);
    }

    private static String describe(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException) && t.getCause() != null) t = t.getCause();
        t.printStackTrace();
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    private static void print(Object o) {
        try {
            System.out.println(JSON.writeValueAsString(plain(o)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Only what changed in the view since the last print, plus its events. */
    private Map<String, Object> diff(BaseView v) {
        // Values are compared as JSON text, and a key that was present before but is gone now is
        // reported as null: a going from 1 to 2 prints a:2, and a then dropped prints a:null.
        Map<String, Map<String, String>> old = seen.getOrDefault(v, new HashMap<>());
        Map<String, Map<String, String>> now = new HashMap<>();
        Map<String, Object> d = new LinkedHashMap<>();
        v.fullState().forEach((sec, vals) -> {
            Map<String, String> o = old.getOrDefault(sec, new HashMap<>());
            Map<String, String> js = new HashMap<>();
            Map<String, Object> ch = new LinkedHashMap<>();
            vals.forEach((k, val) -> {
                Object p = plain(val);
                String s = json(p);
                js.put(k, s);
                if (!s.equals(o.get(k))) ch.put(k, p);
            });
            o.keySet().forEach(k -> {
                if (!js.containsKey(k)) ch.put(k, null);
            });
            now.put(sec, js);
            if (!ch.isEmpty()) d.put(sec, ch);
        });
        seen.put(v, now);
        if (!v.events.isEmpty()) {
            d.put("events", plain(new ArrayList<>(v.events)));
            v.events.clear();
        }
        return d;
    }

    private static String json(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    /** JSON-able form of a value: base data and rows as ids, dates "yyyy-MM-dd", filters as text. */
    public static Object plain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        // 2.50 and 2.5 print alike, so a changed scale is not a change.
        if (o instanceof BigDecimal) return ((BigDecimal) o).signum() == 0 ? BigDecimal.ZERO : ((BigDecimal) o).stripTrailingZeros();
        if (o instanceof Number) return o;
        if (o instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (o instanceof LocaleString) return ((LocaleString) o).getLocaleValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof QFilter) return o.toString();
        if (o instanceof ListSelectedRow) return plain(((ListSelectedRow) o).getPrimaryKeyValue());
        if (o instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) o) {
                // Multi base-data rows hold their value in fbasedataid, so they print as that base
                // data's id.
                Object b = r.get("fbasedataid");
                l.add(plain(b != null ? b : r));
            }
            return l;
        }
        if (o instanceof DynamicObject) return plain(((DynamicObject) o).getPkValue());
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) o) l.add(plain(x));
            return l;
        }
        if (o.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) l.add(plain(Array.get(o, i)));
            return l;
        }
        if (o.getClass().getName().startsWith("kd.bos.")) return o.toString();
        try {
            return plain(JSON.convertValue(o, Object.class));
        } catch (Exception e) {
            return o.toString();
        }
    }

    private static long num(Object o) {
        return o == null ? 0L : DynamicObject.toLong(o);
    }

    private static int num(Object o, int dflt) {
        return o == null ? dflt : (int) DynamicObject.toLong(o);
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private BaseView cur() {
        if (current == null) throw new IllegalStateException("no form is open");
        return current;
    }

    private void register(BaseView v) {
        String id = v.fsp.getFormId();
        long same = views.stream().filter(x -> x.fsp.getFormId().equals(id)).count();
        // A second view of a form is named id#2 and a third id#3, which keeps diff keys distinct.
        v.name = same == 0 ? id : id + "#" + (same + 1);
        views.add(v);
    }

    // ---- opening forms ----

    private void open(Map<String, Object> o, BaseView parent) throws Exception {
        if (o.get("parent") != null) {
            Map<String, Object> pm = (Map<String, Object>) o.get("parent");
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId((String) pm.get("form"));
            pp.setAppId(str(o.getOrDefault("appId", "tctsa")));
            parent = new BaseView(pp, null);
            register(parent);
            BaseView pv = parent;
            ((Map<String, Object>) pm.getOrDefault("values", new HashMap<>())).forEach((k, v) -> pv.model.setRawValue(k, v));
            ((Map<String, Object>) pm.getOrDefault("cache", new HashMap<>())).forEach((k, v) -> pv.getPageCache().put(k, str(v)));
        }
        FormShowParameter p = param((String) o.get("form"), o);
        if (parent == null) p.setAppId(str(o.getOrDefault("appId", "tctsa")));
        show(new BaseView(p, parent), (Map<String, Object>) o.get("values"));
    }

    private void show(BaseView v, Map<String, Object> values) {
        register(v);
        current = v;
        if (values != null) values.forEach(v.model::setRawValue);
        v.open();
    }

    private static FormShowParameter param(String form, Map<String, Object> o) throws ClassNotFoundException {
        Meta m = Meta.get(form);
        if (m == null) throw new IllegalArgumentException("no metadata for form " + form);
        // The kind is chosen in this order: a pkId or a bill plugin gives a bill, else a billlist
        // control or a list plugin gives a list, else a report plugin gives a report.
        boolean bill = o.get("pkId") != null, list = m.controls.containsValue("billlist"), report = false;
        for (String cls : m.plugins) {
            Class<?> c = Class.forName(cls);
            bill |= AbstractBillPlugIn.class.isAssignableFrom(c);
            list |= AbstractListPlugin.class.isAssignableFrom(c);
            report |= AbstractReportFormPlugin.class.isAssignableFrom(c);
        }
        FormShowParameter p = bill ? new BillShowParameter() : list ? new ListShowParameter() : report ? new ReportShowParameter() : new FormShowParameter();
        p.setFormId(form);
        p.setCustomParams((Map<String, Object>) o.get("params"));
        if (o.get("caption") != null) p.setCaption(str(o.get("caption")));
        String status = str(o.get("status"));
        // A pkId with no status opens in EDIT.
        if (status == null && o.get("pkId") != null) status = "EDIT";
        if (status != null) p.setStatus(OperationStatus.valueOf(status));
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(o.get("pkId"));
            if (status != null) ((BillShowParameter) p).setBillStatus(BillOperationStatus.valueOf(status));
        }
        return p;
    }

    // ---- steps ----

    private void doStep(Map<String, Object> s, Map<String, Object> out) throws Exception {
        String key = str(s.get("key"));
        int row = num(s.get("row"), -1);
        switch (String.valueOf(s.get("do"))) {
            case "set":
                cur().model.setValue(key, s.get("value"), row, num(s.get("parentRow"), -1));
                break;
            case "click": {
                Control c = cur().controlOrPlain(key);
                if (c instanceof Button) ((Button) c).click();
                else c.fireClick(new EventObject(c));
                break;
            }
            case "itemClick": {
                String tb = str(s.get("toolbar"));
                List<ItemClickListener> ls = new ArrayList<>();
                Control src = null;
                for (Control c : cur().allControls()) {
                    // With no toolbar key, every control that has item-click listeners takes part,
                    // src ends as the last of them, and a shared listener runs once.
                    if (tb != null && !tb.equals(c.getKey()) || c.itemClickListeners.isEmpty()) continue;
                    src = c;
                    for (ItemClickListener l : c.itemClickListeners) if (!ls.contains(l)) ls.add(l);
                }
                ItemClickEvent e = new ItemClickEvent(src, key);
                for (ItemClickListener l : ls) l.itemClick(e);
                break;
            }
            case "listbox": {
                Listbox lb = cur().getControl(key);
                ListboxEvent e = new ListboxEvent(lb, str(s.get("item")));
                for (ListboxClickListener l : new ArrayList<>(lb.listboxListeners)) l.listboxClick(e);
                break;
            }
            case "chartClick": {
                Control c = cur().getControl(key);
                c.fireClick(new ChartClickEvent(c, str(s.get("name"))));
                break;
            }
            case "cellClick": {
                EntryGrid g = cur().getControl(key);
                CellClickEvent e = new CellClickEvent(g, str(s.get("field")), Math.max(row, 0));
                for (CellClickListener l : new ArrayList<>(g.cellListeners)) {
                    if (Boolean.TRUE.equals(s.get("double"))) l.cellDoubleClick(e);
                    else l.cellClick(e);
                }
                break;
            }
            case "hyperlink":
                hyperlink(key, str(s.get("field")), Math.max(row, 0), (Map<String, Object>) s.get("rowData"));
                break;
            case "f7":
                out.put("f7", f7(key, row));
                break;
            case "filterF7": {
                BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(str(s.get("field")));
                cur().fireAs(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(e));
                out.put("customFilters", e.getCustomQFilters());
                break;
            }
            case "filterColumn": {
                SetFilterEvent e = new SetFilterEvent(str(s.get("field")));
                cur().fireAs(AbstractListPlugin.class, p -> p.filterColumnSetFilter(e));
                List<QFilter> l = new ArrayList<>(e.getQFilters());
                l.addAll(e.getCustomQFilters());
                out.put("customFilters", l);
                break;
            }
            case "selectRows":
                selectRows(key, (List<Object>) s.getOrDefault("rows", new ArrayList<>()));
                break;
            case "treeNode": {
                TreeView tv = cur().getControl(key);
                TreeNodeEvent e = new TreeNodeEvent(tv, str(s.get("node")));
                for (TreeNodeClickListener l : new ArrayList<>(tv.treeListeners)) l.treeNodeClick(e);
                break;
            }
            case "custom": {
                Object a = s.get("args");
                CustomEventArgs e = new CustomEventArgs(cur().getControl(key), key, str(s.get("event")), a == null || a instanceof String ? (String) a : JSON.writeValueAsString(a));
                cur().fire(p -> p.customEvent(e));
                break;
            }
            case "operation":
                cur().invokeOperation(key, str(s.get("entry")));
                break;
            case "confirm": {
                BaseView v = cur();
                ConfirmCallBackListener l = v.lastConfirm;
                if (l == null) throw new IllegalStateException("no confirm was shown");
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), MessageBoxResult.valueOf(str(s.getOrDefault("result", "Yes"))));
                if (l.getPlugin() instanceof AbstractFormPlugin) ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
                else v.fire(p -> p.confirmCallBack(e));
                break;
            }
            case "closedCallBack":
                closedCallBack(s);
                break;
            case "openChild":
                open(s, cur());
                break;
            case "openShown":
                if (BaseView.lastShown == null) throw new IllegalStateException("no form was shown");
                show(new BaseView(BaseView.lastShown, BaseView.lastShownBy), (Map<String, Object>) s.get("values"));
                break;
            case "back":
                if (cur().parent == null) throw new IllegalStateException("the form has no parent");
                current = current.parent;
                break;
            case "view":
                current = views.stream().filter(v -> v.name.equals(str(s.get("name")))).findFirst().orElseThrow(() -> new IllegalArgumentException("no view " + s.get("name")));
                break;
            case "search":
                cur().runQuery();
                break;
            case "close":
                cur().close();
                if (current.parent != null) current = current.parent;
                break;
            case "call":
                call(s, out);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + s.get("do"));
        }
    }

    private static ListSelectedRow listRow(DynamicObject r) {
        ListSelectedRow l = new ListSelectedRow(r.getPkValue());
        l.setBillNo(r.getString("billno"));
        l.setName(r.getString("name"));
        l.setNumber(r.getString("number"));
        return l;
    }

    private static DynamicObject listRow(BaseView v, int row) {
        if (row < 0 || row >= v.listRows.size()) throw new IllegalArgumentException("the list has no row " + row + " (" + v.listRows.size() + " rows)");
        return v.listRows.get(row);
    }

    private void hyperlink(String key, String field, int row, Map<String, Object> rowData) {
        BaseView v = cur();
        Control c = v.getControl(key);
        if (c instanceof BillList) {
            DynamicObject r = listRow(v, row);
            ((BillList) c).current = listRow(r);
            HyperLinkClickArgs a = new HyperLinkClickArgs(new HyperLinkClickEvent(c, field, row, r));
            v.fireAs(AbstractListPlugin.class, p -> p.billListHyperLinkClick(a));
            // Unless a list plugin cancels, the clicked row's bill is shown in VIEW status.
            if (!a.isCancel()) {
                BillShowParameter bp = new BillShowParameter();
                bp.setFormId(r.getDataEntityType().getName());
                bp.setPkId(r.getPkValue());
                bp.setStatus(OperationStatus.VIEW);
                bp.setBillStatus(BillOperationStatus.VIEW);
                v.showForm(bp);
            }
            return;
        }
        DynamicObject data;
        List<HyperLinkClickListener> ls;
        if (c instanceof ReportList) {
            if (rowData == null) {
                // Without rowData the row comes from the last report query, and past its end data
                // is null.
                data = row < v.reportRows.size() ? v.reportRows.get(row) : null; // a row of the last query
            } else {
                data = new DynamicObject(new DynamicObjectType("row", null));
                rowData.forEach(data::set);
            }
            ls = ((ReportList) c).hyperListeners;
        } else {
            EntryGrid g = (EntryGrid) c;
            DynamicObjectCollection rows = v.model.getEntryEntity(key);
            data = row < rows.size() ? rows.get(row) : null;
            ls = g.hyperListeners;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(c, field, row, data);
        for (HyperLinkClickListener l : new ArrayList<>(ls)) l.hyperLinkClick(e);
    }

    private Map<String, Object> f7(String key, int row) {
        BaseView v = cur();
        Control c = v.getControl(key);
        if (!(c instanceof BasedataEdit)) throw new IllegalArgumentException(key + " is not a base-data field");
        String t = v.model.fieldType(key);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(t.substring(t.indexOf(':') + 1));
        lp.setMultiSelect(c instanceof MulBasedataEdit);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, () -> key, row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).f7Listeners)) l.beforeF7Select(e);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("field", key);
        m.put("customFilters", new ArrayList<>(e.getCustomQFilters()));
        m.put("listFilters", new ArrayList<>(lp.getListFilterParameter().getQFilters()));
        if (lp.getTreeFilterParameter() != null) m.put("treeFilters", lp.getTreeFilterParameter().getQFilters());
        m.put("multi", lp.isMultiSelect());
        if (lp.getCaption() != null) m.put("caption", lp.getCaption());
        if (!lp.getCustomParams().isEmpty()) m.put("params", lp.getCustomParams());
        // The filters are added only after the snapshot, and the parameter is kept as the last
        // shown form for openShown and closedCallBack.
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        BaseView.lastShown = lp;
        BaseView.lastShownBy = v;
        return m;
    }

    private void selectRows(String key, List<Object> rows) {
        BaseView v = cur();
        Control c = v.getControl(key);
        List<Integer> rs = new ArrayList<>();
        for (Object r : rows) rs.add(num(r, 0));
        if (c instanceof CardEntry) {
            ((CardEntry) c).selectRowsChanged(rs, null);
        } else if (c instanceof EntryGrid) {
            EntryGrid g = (EntryGrid) c;
            g.select(rs);
            SelectRowsEvent e = new SelectRowsEvent(g, rs);
            for (SelectRowsEventListener l : new ArrayList<>(g.selectListeners)) l.selectRowsChange(e);
        } else if (c instanceof BillList) {
            BillList bl = (BillList) c;
            bl.selected = new ListSelectedRowCollection();
            for (int r : rs) bl.selected.add(listRow(listRow(v, r)));
            bl.current = bl.selected.isEmpty() ? null : bl.selected.get(0);
        } else {
            throw new IllegalArgumentException(key + " has no rows to select");
        }
    }

    /** closedCallBack on the view that showed the last form (its CloseCallBack), or with the given actionId on the current view. */
    private void closedCallBack(Map<String, Object> s) {
        FormShowParameter sp = BaseView.lastShown;
        CloseCallBack cb = sp == null ? null : sp.getCloseCallBack();
        String aid = str(s.get("actionId"));
        BaseView target;
        if (aid == null) {
            if (cb == null) throw new IllegalStateException("the last shown form has no close callback");
            aid = cb.getActionId();
            target = BaseView.lastShownBy;
        } else {
            // An actionId that differs from the last shown callback drops that callback, and the
            // current view receives it.
            if (cb != null && !aid.equals(cb.getActionId())) cb = null;
            target = cb != null ? BaseView.lastShownBy : cur();
        }
        Object rd = s.get("returnData");
        if (s.get("returnRows") != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (List<Object>) s.get("returnRows")) rows.add(new ListSelectedRow(pk));
            rd = rows;
        }
        // If the current view is the shown form under the target, it is marked closed and control
        // returns to the target.
        if (current != null && current.fsp == sp && current.parent == target) {
            current.rec("form", "closed", true);
            current = target;
        }
        target.closedCallBack(cb, aid, rd);
    }

    /** Calls a static method (or an instance method on a new instance) with the JSON args converted to its parameter types. */
    private void call(Map<String, Object> c, Map<String, Object> out) throws Exception {
        Class<?> cls = Class.forName(str(c.get("class")));
        List<Object> args = (List<Object>) c.getOrDefault("args", new ArrayList<>());
        Method m = null;
        // Superclasses are searched upward; within one class, the last match that
        // getDeclaredMethods lists is used.
        for (Class<?> k = cls; k != null && m == null; k = k.getSuperclass()) {
            for (Method x : k.getDeclaredMethods()) {
                if (x.getName().equals(c.get("method")) && x.getParameterCount() == args.size()) m = x;
            }
        }
        if (m == null) throw new IllegalArgumentException("no method " + c.get("method") + " with " + args.size() + " args in " + cls.getName());
        m.setAccessible(true);
        Object[] a = new Object[args.size()];
        // Jackson converts each JSON argument to the parameter's generic type, so lists and maps
        // arrive typed.
        for (int i = 0; i < a.length; i++) a[i] = JSON.convertValue(args.get(i), JSON.constructType(m.getGenericParameterTypes()[i]));
        Object target = null;
        if (!Modifier.isStatic(m.getModifiers())) {
            Constructor<?> k = cls.getDeclaredConstructor();
            k.setAccessible(true);
            target = k.newInstance();
        }
        out.put("result", m.invoke(target, a));
    }
}
