// Stand-in for the host platform's form view: runs a form's plugins in the host's order and records what they do.
package kd.bos.mvc.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.OperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Acts as a bill, list or report view. The constructor finds the Meta by form id, or else by the
 * list's bill form id, builds a FormModel and instantiates the plugins the metadata names, and
 * open() then raises the lifecycle events in order. Whatever a plugin asks of the view, such as
 * visibility, enabling, notifications, shown forms or cache writes, is only recorded: in state it
 * keeps the last value per section and key, and in events it is appended in order. Nothing reaches
 * a client. A report's query runs only through settle(), so settle() has to follow any event that
 * may call refresh().
 */
public class BaseView implements IBillView {
    /** Stand-in internal: the form shown last by any view, and that view. */
    public static FormShowParameter lastShown;
    public static BaseView lastShownBy;
    private static int pageSeq;

    public final Meta meta;
    public final FormShowParameter fsp;
    public final BaseView parent;
    public final FormModel model;
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    public final Map<String, Map<String, Object>> state = new LinkedHashMap<>();
    public final List<Map<String, Object>> events = new ArrayList<>();
    public final ReportQueryParam query = new ReportQueryParam();
    public final List<DynamicObject> listRows = new ArrayList<>();
    public final List<DynamicObject> reportRows = new ArrayList<>();
    public final boolean list;
    public final boolean report;
    public String name;
    public ConfirmCallBackListener lastConfirm;
    public boolean searchPending;
    private int queries;
    private final String pageId;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    /**
     * The page cache lives only in this view object's map, unlike the platform's page cache, which
     * lasts across the page's requests; every put is recorded under section cache, and every
     * remove is recorded there with null.
     */
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
            rec("cache", key, value);
        }

        public void remove(String key) {
            cache.remove(key);
            rec("cache", key, null);
        }
    };

    public BaseView(FormShowParameter fsp, BaseView parent) throws ReflectiveOperationException {
        this.fsp = fsp;
        this.parent = parent;
        Meta m = fsp.getFormId() == null ? null : Meta.get(fsp.getFormId());
        if (m == null && fsp instanceof ListShowParameter) m = Meta.get(((ListShowParameter) fsp).getBillFormId());
        if (m == null) throw new IllegalArgumentException("no metadata for form " + fsp.getFormId());
        meta = m;
        if (fsp.getFormId() == null) fsp.setFormId(m.id);
        if (parent != null) {
            fsp.setParentFormId(parent.fsp.getFormId());
            if (fsp.getAppId() == null) fsp.setAppId(parent.fsp.getAppId());
        }
        // Page ids come from a counter shared by all views (page1, page2, ...) unless the show
        // parameter carries one, whereas the platform generates its own unique page ids.
        pageId = fsp.getPageId() != null ? fsp.getPageId() : "page" + (++pageSeq);
        Meta em = Meta.get(m.entity);
        model = new FormModel(this, em != null ? em : m);
        m.defaults.forEach(model::setRawValue); // new data starts with the metadata's default values, without events
        for (String cls : m.plugins) {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            p.setView(this);
            plugins.add(p);
        }
        // The list and report flags come from the show parameter's type, the metadata or the
        // plugins' types, and both can be true for one form.
        list = fsp instanceof ListShowParameter || m.controls.containsValue("billlist") || plugins.stream().anyMatch(p -> p instanceof AbstractListPlugin);
        report = fsp instanceof ReportShowParameter || plugins.stream().anyMatch(p -> p instanceof AbstractReportFormPlugin);
    }

    // ---- running plugin events ----

    public void fire(Consumer<AbstractFormPlugin> c) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) c.accept(p);
    }

    public <T> void fireAs(Class<T> type, Consumer<T> c) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) if (type.isInstance(p)) c.accept(type.cast(p));
    }

    /** Opens the form: initialize, registerListener, preOpenForm, load or afterCreateNewData, beforeBindData, afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pe = new PreOpenFormEventArgs(fsp);
        fire(p -> p.preOpenForm(pe));
        Object pk = fsp instanceof BillShowParameter ? ((BillShowParameter) fsp).getPkId() : null;
        // A pk string made only of digits is loaded as a Long. When nothing is stored under the
        // pk, the form is treated as new and afterCreateNewData runs instead.
        if (pk != null && model.load(pk instanceof String && ((String) pk).matches("\\d+") ? Long.valueOf((String) pk) : pk)) {
            if (fsp.getStatus() == OperationStatus.ADDNEW) fsp.setStatus(OperationStatus.EDIT);
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        if (report) {
            fireAs(AbstractReportFormPlugin.class, p -> p.initDefaultQueryParam(query));
            for (FilterItemInfo i : query.getFilter().getFilterItems()) model.setRawValue(i.getPropName(), i.getValue());
        }
        if (list) initFilters();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (list) loadList();
        settle();
    }

    /** Runs the report query a search asked for during the last event. */
    public void settle() {
        if (searchPending) runQuery();
    }

    private void initFilters() {
        List<FilterColumn> cols = new ArrayList<>();
        for (String f : meta.containers.getOrDefault("filtercontainerap", new ArrayList<>())) cols.add(new CommonFilterColumn(f));
        FilterContainerInitArgs a = new FilterContainerInitArgs(cols);
        fireAs(AbstractListPlugin.class, p -> p.filterContainerInit(a));
        for (FilterColumn c : cols) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("default", c.getDefaultValues());
            if (c instanceof CommonFilterColumn && ((CommonFilterColumn) c).getCaption() != null) m.put("caption", ((CommonFilterColumn) c).getCaption());
            rec("filters", c.getFieldName(), m);
        }
    }

    /** The list's rows: setFilter, then the entity's rows passing the filters, each cell through packageData. */
    public void loadList() {
        SetFilterEvent se = new SetFilterEvent(null);
        fireAs(AbstractListPlugin.class, p -> p.setFilter(se));
        List<QFilter> qs = new ArrayList<>(se.getQFilters());
        qs.addAll(se.getCustomQFilters());
        String ent = meta.entity;
        if (fsp instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) fsp;
            qs.addAll(lp.getListFilterParameter().getQFilters());
            if (lp.getListFilterParameter().getFilter() != null) qs.add(lp.getListFilterParameter().getFilter());
            if (lp.getBillFormId() != null) ent = lp.getBillFormId();
        }
        listRows.clear();
        listRows.addAll(Store.match(ent, qs.toArray(new QFilter[0])));
        List<AbstractColumnDesc> cols = new ArrayList<>();
        Meta em = Meta.get(ent);
        if (em != null) for (String f : em.fields.keySet()) cols.add(new AbstractColumnDesc(f) { });
        meta.controls.forEach((k, t) -> {
            if ("dynamictext".equals(t)) cols.add(new DynamicTextColumnDesc(k));
        });
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : listRows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.getPkValue());
            for (AbstractColumnDesc c : cols) {
                PackageDataEvent pe = new PackageDataEvent(c, row, row.get(c.getKey()));
                fireAs(AbstractListPlugin.class, p -> p.packageData(pe));
                if (pe.getFormatValue() != null) m.put(c.getKey(), pe.getFormatValue());
            }
            rows.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("filters", qs);
        out.put("rows", rows);
        rec("list", controlKey("billlist", "list"), out);
    }

    private String controlKey(String type, String dflt) {
        return meta.controls.entrySet().stream().filter(en -> en.getValue().startsWith(type)).map(Map.Entry::getKey).findFirst().orElse(dflt);
    }

    /**
     * A report query: filter items from the model (built anew for each search), verifyQuery, beforeQuery, afterCreateColumn,
     * formatDisplayFilterField, then the rows of the query class that the form's metadata names.
     */
    public void runQuery() {
        searchPending = false;
        List<FilterItemInfo> items = query.getFilter().getFilterItems();
        items.clear();
        for (String f : model.meta.fields.keySet()) {
            FilterItemInfo it = items.stream().filter(i -> f.equals(i.getPropName())).findFirst().orElse(null);
            if (it == null) {
                it = new FilterItemInfo();
                it.setPropName(f);
                items.add(it);
            }
            it.setValue(model.getValue(f));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("queries", ++queries);
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(query)) {
                r.put("verified", false);
                rec("report", "query", r);
                return;
            }
        }
        fireAs(AbstractReportFormPlugin.class, p -> p.beforeQuery(query));
        Control rl = getControl(controlKey("reportlist", "reportlistap"));
        List<AbstractReportColumn> cols = rl instanceof ReportList ? ((ReportList) rl).getColumns() : new ArrayList<>();
        CreateColumnEvent ce = new CreateColumnEvent(rl, cols);
        fireAs(AbstractReportFormPlugin.class, p -> p.afterCreateColumn(ce));
        FormatShowFilterEvent fe = new FormatShowFilterEvent();
        fireAs(AbstractReportFormPlugin.class, p -> p.formatDisplayFilterField(fe));
        Map<String, Object> filter = new LinkedHashMap<>();
        for (FilterItemInfo i : items) filter.put(i.getPropName(), i.getValue());
        r.put("filter", filter);
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        for (AbstractReportColumn c : cols) if (c instanceof ReportColumn) (((ReportColumn) c).isHide() ? hidden : shown).add(((ReportColumn) c).getFieldKey());
        r.put("columns", shown);
        if (!hidden.isEmpty()) r.put("hidden", hidden);
        if (fe.getFormatedFilterString() != null) r.put("filterString", fe.getFormatedFilterString());
        if (meta.queryPlugin != null) {
            reportRows.clear();
            // The query plugin is created anew for each search and always gets null as its second
            // argument. Checked failures are wrapped in IllegalStateException.
            try (DataSet ds = ((AbstractReportListDataPlugin) Class.forName(meta.queryPlugin).getDeclaredConstructor().newInstance()).query(query, null)) {
                reportRows.addAll(ds.stubRows());
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
            List<Map<String, Object>> rows = reportRows.stream().map(FormModel::render).collect(Collectors.toList());
            rows.forEach(row -> row.values().removeIf(""::equals));
            r.put("rows", rows);
        }
        rec("report", "query", r);
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> l = new ArrayList<>();
        fireAs(AbstractReportFormPlugin.class, l::add);
        return l;
    }

    /** Runs an operation: beforeDoOperation, its effect, afterDoOperation. Kinds come from the metadata ("kind" or "kind:entry"). */
    public void invokeOperation(String key, String entryHint) {
        String kind = meta.operations.getOrDefault(key, "donothing");
        String entry = entryHint;
        int c = kind.indexOf(':');
        if (c > 0) {
            if (entry == null) entry = kind.substring(c + 1);
            kind = kind.substring(0, c);
        }
        if (entry == null && !model.meta.entries.isEmpty()) entry = model.meta.entries.keySet().iterator().next();
        FormOperate op;
        switch (kind) {
            case "save": op = new Save(key); break;
            case "statusconvert": op = new StatusConvert(key); break;
            case "refresh": op = new Refresh(key); break;
            case "deleteentry": op = new DeleteEntry(key); break;
            default: op = new FormOperate(key);
        }
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(be));
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("key", key);
        if (be.isCancel()) {
            ev.put("cancelled", true);
            event("operation", ev);
            return;
        }
        switch (kind) {
            case "save":
                // Save writes straight through SaveServiceHelper, with no validation or operation
                // plugins. The OperationResult below always reports success, whereas a platform
                // operation can fail and report errors.
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
                model.setDataChanged(false);
                break;
            case "refresh":
                model.reload();
                EventObject e = new EventObject(this);
                fire(p -> p.beforeBindData(e));
                fire(p -> p.afterBindData(e));
                break;
            case "deleteentry":
                Control g = entry == null ? null : getControl(entry);
                int[] sel = g instanceof EntryGrid ? ((EntryGrid) g).getSelectRows() : new int[0];
                if (sel.length > 0) model.deleteEntryRows(entry, sel);
                break;
            case "newentry":
                if (entry != null) model.createNewEntryRow(entry);
                break;
            default:
        }
        Object pk = model.getDataEntity().getPkValue();
        // The success pk list holds the data's pk only when that pk is non-zero; for unsaved data
        // it is empty.
        OperationResult r = new OperationResult(true, DynamicObject.toLong(pk) == 0 ? new ArrayList<>() : Arrays.asList(pk));
        event("operation", ev);
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, key, r);
        fire(p -> p.afterDoOperation(ae));
    }

    /** Raises closedCallBack on the callback's plugin (all plugins when it names none). */
    public void closedCallBack(CloseCallBack cb, String actionId, Object returnData) {
        ClosedCallBackEvent ev = new ClosedCallBackEvent(this, actionId, returnData);
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(ev);
        else fire(p -> p.closedCallBack(ev));
    }

    // ---- recording ----

    public void rec(String section, String key, Object value) {
        state.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
    }

    public void event(String type, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(type, value);
        events.add(m);
    }

    /** Stand-in internal: the recorded state, model values under "values". */
    public Map<String, Map<String, Object>> fullState() {
        Map<String, Map<String, Object>> s = new LinkedHashMap<>();
        s.put("values", model.render());
        s.putAll(state);
        return s;
    }

    /** Stand-in internal: the controls created so far. */
    public List<Control> allControls() {
        return new ArrayList<>(controls.values());
    }

    void selectRows(String entry, List<Integer> rows) {
        Control c = controls.get(entry);
        if (c instanceof EntryGrid) ((EntryGrid) c).select(rows);
    }

    // ---- controls ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) control(key, false);
    }

    /** Stand-in internal: the control, or a plain one for a key the metadata lacks (for listeners). */
    public Control controlOrPlain(String key) {
        return control(key, true);
    }

    private Control control(String key, boolean plain) {
        Control c = controls.get(key);
        if (c != null) return c;
        String type = meta.controls.get(key);
        if (type == null) {
            String ft = model.fieldType(key);
            if (ft != null) type = ft;
            else if (model.isEntry(key)) type = "entrygrid";
            else if (!plain) return null;
            else type = "";
        }
        int i = type.indexOf(':');
        String base = i < 0 ? type : type.substring(0, i);
        c = newControl(base);
        c.init(key, i < 0 || base.endsWith("basedata") ? null : type.substring(i + 1), this);
        controls.put(key, c);
        return c;
    }

    private static Control newControl(String type) {
        switch (type) {
            case "histogramchart": return new HistogramChart();
            case "piechart": return new PieChart();
            case "listbox": return new Listbox();
            case "entrygrid": return new EntryGrid();
            case "cardentry": return new CardEntry();
            case "treeview": return new TreeView();
            case "billlist": return new BillList();
            case "reportlist": return new ReportList();
            case "reportfilter": return new ReportFilter();
            case "customcontrol": return new CustomControl();
            case "button": return new Button();
            case "label": return new Label();
            case "container": return new Container();
            case "vector": return new Vector();
            case "basedata": return new BasedataEdit();
            case "mulbasedata": return new MulBasedataEdit();
            case "combo": return new ComboEdit();
            default: return new Control();
        }
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return fsp;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Any service other than IClientViewProxy gives null. The proxy only records each call as
        // an invoke event and never reaches a client.
        if (type != IClientViewProxy.class) return null;
        IClientViewProxy proxy = (key, method, args) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("method", method);
            m.put("args", args);
            event("invoke", m);
        };
        return type.cast(proxy);
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Nothing opens here. The parameter is kept in lastShown and lastShownBy, and its main
        // settings are recorded as a showForm event with null entries dropped.
        lastShown = p;
        lastShownBy = this;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            ListShowParameter l = (ListShowParameter) p;
            m.put("billFormId", l.getBillFormId());
            List<Object> f = new ArrayList<>(l.getListFilterParameter().getQFilters());
            if (l.getListFilterParameter().getFilter() != null) f.add(l.getListFilterParameter().getFilter());
            if (!f.isEmpty()) m.put("listFilters", f);
            if (l.isMultiSelect()) m.put("multi", true);
            m.put("selected", l.getListSelectedRowCollection());
        }
        if (p instanceof BillShowParameter) {
            m.put("pkId", ((BillShowParameter) p).getPkId());
            m.put("billStatus", ((BillShowParameter) p).getBillStatus());
        }
        if (p.getStatus() != OperationStatus.ADDNEW) m.put("status", p.getStatus());
        m.put("caption", p.getCaption());
        if (!p.getCustomParams().isEmpty()) m.put("params", new LinkedHashMap<>(p.getCustomParams()));
        m.put("showType", p.getOpenStyle().getShowType());
        m.put("target", p.getOpenStyle().getTargetKey());
        if (p.getCloseCallBack() != null) m.put("callBack", p.getCloseCallBack().getActionId());
        m.values().removeIf(Objects::isNull);
        event("showForm", m);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // This only overwrites the recorded value per key, and nothing is sent to a client;
        // setEnable records in the same way.
        for (String k : keys) rec("visible", k, visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) rec("enable", k, enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) rec("enable", k + "[" + row + "]", enable);
    }

    @Override
    public void showTipNotification(String msg) {
        event("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        event("errorTip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        event("success", msg);
    }

    @Override
    public void showMessage(String msg) {
        event("message", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // No dialog appears. The listener is kept in lastConfirm, and nothing in this class calls
        // it back.
        lastConfirm = listener;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        if (detail != null) m.put("detail", detail);
        m.put("callBack", listener == null ? null : listener.getCallBackId());
        event("confirm", m);
    }

    @Override
    public void refresh() {
        event("refresh", true);
        // For a report this only marks a search as pending, and the query runs when settle() is
        // called afterwards.
        if (report) searchPending = true;
    }

    @Override
    public void updateView() {
        event("updateView", "");
        // For a list, updateView reruns setFilter and packageData through loadList instead of
        // pushing data to a client.
        if (list) loadList();
    }

    @Override
    public void updateView(String key) {
        event("updateView", key);
        if (list && getControl(key) instanceof BillList) loadList();
    }

    @Override
    public void setStatus(OperationStatus status) {
        rec("form", "status", status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        rec("form", "billStatus", status);
    }

    /** beforeClosed, then closedCallBack on the parent when the form was shown with a CloseCallBack. */
    @Override
    public void close() {
        BeforeClosedEvent be = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(be));
        rec("form", "closed", true);
        CloseCallBack cb = fsp.getCloseCallBack();
        // The parent's closedCallBack always gets null return data here, unlike the platform,
        // which passes what the closing form returned to its parent.
        if (parent != null && cb != null) parent.closedCallBack(cb, cb.getActionId(), null);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The action is only recorded with the other view's name, and the view given must be a
        // BaseView or the cast fails.
        event("sendFormAction", ((BaseView) view).name);
    }
}
