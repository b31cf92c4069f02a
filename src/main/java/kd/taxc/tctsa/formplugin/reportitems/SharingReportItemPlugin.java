/*
 * Maintains the sharing-plan bill of form tctsa_report_item_assign for one tax organization. The
 * bill holds a card entry of plans ("planentity"), and each plan has sub-entries of shared orgs
 * ("orgentity") and fixed report items ("riskentity"). preOpenForm loads the bill found for the
 * passed or default org. Picking another org opens that org's bill in a new tab and closes this
 * view. The page cache carries the shared state between events: the selected plan index, the org
 * id, flags that tell a card switch from a typed edit of "planname", a refresh flag, and the entry
 * ids of deleted plans. Org and item dialogs return through closedCallBack, which rewrites the
 * selected plan's sub-entries. Save requires every plan to have at least one org and one item, and
 * a successful save removes the sharing rows of deleted plans.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.util.DBUtils;
import kd.taxc.tctsa.common.util.OrgCheckUtil;
import kd.taxc.tctsa.common.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Acts as its own listener for plan card selection (selectRowsChange), hyperlinks in the
 * report-item grid (hyperLinkClick) and the org F7 (beforeF7Select).
 */
public class SharingReportItemPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, HyperLinkClickListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(SharingReportItemPlugin.class);
    private static final String ORG = "org";
    /**
     * Form id of this bill. It is also the entity queried by org to find the bill to open, and the
     * key passed to the default tax-org lookup.
     */
    private static final String REPORT_ASSIGN_ENTITY = "tctsa_report_item_assign";

    /**
     * Second precision, so isNormalChange can only tell two moments apart when they fall in
     * different seconds.
     */
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * 判断是否为页面点击切换方案
     */
    private static final String IS_CHANGE_ROW = "isChangeRow";
    /**
     * 单据最近一次的选择方案记录时间
     */
    private static final String CHANGE_ROW_TIME = "changeRowTime";

    /**
     * Zero-based index of the selected plan row, cached as a string. StatusConvert and
     * enable/disable turn it into the 1-based entry seq by adding one, so index 0 means seq 1.
     */
    private static final String CURRENT_PLAN_INDEX = "current_plan_index";

    /**
     * Entry ids of the deleted plans, comma-separated, whose t_tctsa_sharingplan rows are deleted
     * when the bill is saved.
     */
    private static final String DELETE_PLAN_IDS = "deletePlanIds";

    @Override
    public void initialize() {
        // Ties card-row selection to selectRowsChange so that clicking a plan updates the cached
        // index and planname.
        CardEntry planentity = this.getControl("planentity");
        planentity.addSelectRowsListener(this);

        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast holds because the org F7 opens a list form. Both custom params are set to the
        // same value, which is passed on to that list unchanged.
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
        formShowParameter.getCustomParams().put("orgFuncId", "40");
        formShowParameter.setCaption(ResManager.loadKDString("税务组织","SharingReportItemPlugin_8","taxc-tctsa-formplugin"));
        List<Long> orgIds = getDefaultOrgIds();
        // A null or empty result leaves the list's own filters and selection mode untouched. For a
        // user with all-org permission, getDefaultOrgIds returns null.
        if(CollectionUtils.isEmpty(orgIds)){
            return;
        }
        //覆盖默认的id过滤
        formShowParameter.getListFilterParameter().getQFilters().removeIf(qf -> "id".equals(qf.getProperty()));
        //使用高级权限
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        // For example, permitted orgs [101, 205] replace any id filter already on the list, so
        // only those two orgs can be picked.
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
        //设置单选
        formShowParameter.setMultiSelect(false);
    }

    /**
     * Returns the permitted org ids only when the user lacks permission on all orgs. Null means
     * there is no restriction, and callers must treat it that way.
     */
    public List<Long> getDefaultOrgIds() {
        //使用高级权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if(!hasPermOrgResult.hasAllOrgPerm()){
            return hasPermOrgResult.getHasPermOrgs();
        }
        return null;
    }

    /**
     * Sets the org from the "orgid" custom param that showBill passes when switching orgs, or else
     * from the user's default tax org. Either value is cached under "orgid", where propertyChanged
     * compares and reverts against it.
     */
    private void initOrg() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("orgid")) {
            this.getModel().setValue(ORG, customParams.get("orgid"));
            // Cached as a string so it compares directly with newOrg.getString("id") in
            // propertyChanged.
            this.getPageCache().put("orgid", String.valueOf(customParams.get("orgid")));
        } else {
            //否则获取一个缺省组织
            String orgid = OrgCheckUtil.findTaxOrg("tctsa", REPORT_ASSIGN_ENTITY);
            if (null != orgid) {
                this.getModel().setValue(ORG, orgid);
                this.getPageCache().put("orgid", orgid);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The add-org and view-org links are each registered as a panel, an icon and a label, so a
        // click on any part reaches click().
        this.addClickListeners(new String[]{"flex_addorg", "vector_addorg", "label_addorg", "flex_vieworg", "vector_vieworg", "label_vieworg", "labelcreate", "toolbar", "tbmain"});
        EntryGrid riskentity = this.getControl("riskentity");
        // Hyperlinks in the report-item grid go to hyperLinkClick, which opens the clicked item.
        riskentity.addHyperClickListener(this);

        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }


    /**
     * Chooses which stored bill the form opens before it is built. The org comes from the custom
     * param, which must be a numeric String, or else from getOrgId. When a bill exists for that
     * org its id becomes the pk, so it opens instead of a blank bill.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        BillShowParameter parameter = ((BillShowParameter) e.getSource());
        long orgid = 0;
        if (null != parameter.getCustomParams() && null != parameter.getCustomParams().get("orgid")) {
            //如果传递了组织参数，则使用传入的组织ID
            orgid = Long.parseLong((String) parameter.getCustomParams().get("orgid"));
        } else {
            //否则从当前组织或缺省组织获取
            orgid = getOrgId();
        }
        QFilter orgFilter = new QFilter(ORG, "=", orgid);
        // When no bill matches, the parameter is left as given. With org 0 (no default org found),
        // the query looks for org = 0.
        DynamicObject plan = QueryServiceHelper.queryOne(REPORT_ASSIGN_ENTITY, "id", new QFilter[]{orgFilter});
        if (plan != null) {
            String pkId = plan.getString("id");
            parameter.setPkId(pkId);
        }

    }

    /**
     * Reads the org from the model. Any exception while reading is logged and handled as "no org".
     */
    private long getOrgId() {
        DynamicObject org = null;
        try {
            org = (DynamicObject) this.getModel().getValue(ORG);
        } catch (Exception ee) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ee));
            org = null;
        }

        // The org counts only when its "enable" value is "1". A disabled or empty org falls back
        // to the user's default tax org, and 0 is returned when there is none.
        if (org != null && "1".equals(org.getString("enable"))) {
            //已有组织数据，且组织正常
            return org.getLong("id");
        } else {
            //其余条件：暂存组织为空 或 暂存组织已禁用
            //① 此时检查用户是否有缺省组织
            String orgidStr = OrgCheckUtil.findTaxOrg("tctsa", REPORT_ASSIGN_ENTITY);
            return StringUtils.isEmpty(orgidStr) ? 0L : Long.parseLong(orgidStr);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        // The org must be set before binding. planname then shows plan 0 until afterBindData
        // restores the cached plan.
        this.initOrg();
        this.resetPlanName(0);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs in this order: select the cached plan, refresh the links for that plan, then switch
        // between the plan view and the empty-state panel.
        setPlanCardRow();
        updateAddLabelName();
        setVisible();
    }

    public void setPlanCardRow() {
        int lastRowIndex = this.getModel().getEntryRowCount("planentity") - 1;
        // A missing or non-numeric cache value gives 0. The index is then capped at the last row,
        // so a cached "3" with two plans gives min(3, 1) = 1. With no plans the index is -1.
        int currentPlanIndex = Math.min(NumberUtils.toInt(this.getPageCache().get(CURRENT_PLAN_INDEX)), lastRowIndex);
        // 选择card行
        CardEntry cardEntry = this.getControl("planentity");
        cardEntry.selectCard(currentPlanIndex);
        // 选择entry行
        cardEntry.selectRowsChanged(Collections.singletonList(currentPlanIndex), null);
    }

    private void updateAddLabelName() {
        // Reads the sub-entry of the current plan row, so the links reflect only the plan that is
        // selected.
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        if (null != orgEntity && !orgEntity.isEmpty()) {
            //维护被共享组织后，同时显示“查看”和“共享”链接
            this.getView().setVisible(true, "flex_vieworg", "flex_addorg");
        } else {
            //当没有维护被共享组织的时候，只显示“共享”链接
            this.getView().setVisible(false, "flex_vieworg");
            this.getView().setVisible(true, "flex_addorg");
        }

        //判断状态为禁用/启用
        String status = (String) this.getModel().getValue("status");
        // A status of "1" shows "ban" and hides "pick". Any other value, including null, does the
        // reverse.
        if ("1".equals(status)) {
            this.getView().setVisible(false, "pick");
            this.getView().setVisible(true, "ban");
        } else {
            this.getView().setVisible(false, "ban");
            this.getView().setVisible(true, "pick");
        }
    }

    private void setVisible() {
        // With at least one plan the card entry is shown. Otherwise the no-data panel takes its
        // place.
        int rowCount = this.getModel().getEntryRowCount("planentity");
        if (rowCount > 0) {
            this.getView().setVisible(false, "flexnodata", "planflex");
            this.getView().setVisible(true, "flexdata", "planentity");
        } else {
            this.getView().setVisible(true, "flexnodata", "planflex");
            this.getView().setVisible(false, "flexdata", "planentity");
        }
    }

    /**
     * 单据属性改变时，对于特定控件属性的处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Changing the org does not edit this bill. It reopens the form on the new org's bill, or
        // on a new bill when that org has none.
        if (ORG.equals(e.getProperty().getName())) {
            //当 orgid 属性值改变时
            if (changeData != null && changeData.length > 0) {
                //① 原始事件参数
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                //② 判断原纳税组织，1-为空 2-有组织
                if (null == changeData[0].getOldValue() && null != changeData[0].getNewValue()) {
                    //如果原组织为空
                    return;
                }
                //如果新组织为空
                if (null == newOrg) {
                    //重置组织值
                    this.getView().getModel().setValue(ORG, this.getPageCache().get("orgid"));
                    return;
                }

                String neworgid = newOrg.getString("id");
                // The reverting setValue calls fire this event again. Returning on an equal id
                // stops that second pass from checking or reopening.
                if (neworgid.equals(this.getPageCache().get("orgid"))) {
                    // 组织未变化（如重置组织引起的propertyChanged），无需再次校验
                    return;
                }

                //③ 校验授权（此处仅校验授权，不校验申报方案）
                String appid = this.getView().getFormShowParameter().getAppId();
                // The check returns false when it passes, which is why the call is negated.
                if (!OrgCheckUtil.withoutLicenseCheck(this.getView(), neworgid, appid, null)) {
                    //当校验通过
                    Map<String, Object> custom = new HashMap<>(8);
                    custom.put("orgid", neworgid);

                    QFilter filter = new QFilter(ORG, "=", Long.parseLong(neworgid));
                    DynamicObject plan = QueryServiceHelper.queryOne(REPORT_ASSIGN_ENTITY, "id", new QFilter[]{filter});

                    if (plan != null) {
                        this.showBill(plan.getLong("id"), custom);
                    } else {
                        this.showBill(null, custom);
                    }
                    // Opening first and then closing moves the user to the new tab. Because
                    // beforeClosed turns off the data-change check, unsaved edits here are dropped
                    // without a prompt.
                    this.getView().close();
                } else {
                    //当校验失败, 重置组织为原组织值
                    this.getModel().setValue(ORG, this.getPageCache().get("orgid"));
                    // Clears the dirty flag so the reverted org does not mark the bill as
                    // modified.
                    this.getModel().setDataChanged(false);
                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            // 非刷新时，区分引起当前事件的是点击行切换方案还是直接编辑planname，
            // 满足条件时将planname同步到当前选中方案的名称
            if (!("true".equals(this.getPageCache().get("refresh"))) && ("true".equals(this.getPageCache().get(IS_CHANGE_ROW))
                    || isNormalChange())) {
                // The flag is consumed by the first planname change after a switch. Later changes
                // in that same second are therefore neither flagged nor "normal".
                this.getPageCache().remove(IS_CHANGE_ROW);
                CardEntry planentity = this.getControl("planentity");
                int[] selectRows = planentity.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // Writes to the first selected card. With nothing selected, no plan name
                    // changes.
                    this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
                }
            }

            // Then makes planname match the plan at the cached index. A skipped edit is reverted
            // to the stored name, and a copied edit already matches. The setValue re-enters this
            // method, and that pass finds the names equal and stops.
            if (null != this.getPageCache().get(CURRENT_PLAN_INDEX)) {
                int index = Integer.parseInt(this.getPageCache().get(CURRENT_PLAN_INDEX));

                DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", index, index + 1);
                if (planentities != null && planentities.length > 0) {
                    if (!(planentities[0].getString("name").equals(this.getModel().getValue("planname")))) {
                        this.getModel().setValue("planname", planentities[0].getString("name"));
                    }
                }
            }
        }
    }

    /**
     * 判断是否为正常编辑planname
     *
     * @return 当前时间与最近一次切换方案的时间不同时返回true
     */
    private boolean isNormalChange() {
        // Also returns true when no switch time has been cached yet.
        String format = DateUtils.format(new Date(), YYYY_MM_DD_HH_MM_SS);
        return !format.equals(this.getPageCache().get(CHANGE_ROW_TIME));
    }

    /**
     * 显示指定单据数据的组织共享方案页面
     *
     * @param pkId         主键Id
     * @param customParams 自定义参数
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        }
        billShowParameter.setFormId(REPORT_ASSIGN_ENTITY);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The add and view links lead to the same org selector, which pre-ticks the orgs already
        // shared.
        boolean isAddOrg = (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())) ||
                (source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) ||
                (source instanceof Label && "label_addorg".equals(((Label) source).getKey()));

        boolean isViewOrg = (source instanceof Vector && "vector_vieworg".equals(((Vector) source).getKey())) ||
                (source instanceof Container && "flex_vieworg".equals(((Container) source).getKey())) ||
                (source instanceof Label && "label_vieworg".equals(((Label) source).getKey()));

        // checkPlanNotSelected returns true, after showing an error, when no plan is selected, so
        // the selector only opens for a selected plan.
        if ((isAddOrg || isViewOrg) && !this.checkPlanNotSelected()) {
            // 避免直接点击“添加组织”的误操作
            showOrgTreeList();
        } else if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            // 点击“添加按钮”
            Button button = this.getControl("button_addplan");
            // Clicks the add-plan button in code, so the empty-state "create" label behaves like
            // that button.
            button.click();
        }
        // Runs after every registered click, toolbar clicks included, so the links match the
        // current plan.
        updateAddLabelName();
    }

    /**
     * 检查是否没有选中共享方案，没有时给出提示
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl("planentity");
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows != null && selectedRows.length != 0) {
            return false;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "SharingReportItemPlugin_0",
                "taxc-tctsa-formplugin"));
        return true;
    }

    /**
     * Opens a multi-select org list. The current plan's orgs are pre-ticked, and rows with an
     * empty orgid are skipped. The bill's org must be set, or only an error is shown. The choice
     * returns through closedCallBack under "selectorg".
     */
    public void showOrgTreeList() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "SharingReportItemPlugin_7", "taxc-tctsa-formplugin"));
        StyleCss sc = new StyleCss();
        // 调整默认bos_org弹框的高宽
        sc.setHeight("660px");
        sc.setWidth("1200px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (DynamicObject entity : orgEntity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject org = entity.getDynamicObject("orgid");
            if (null == org) {
                continue;
            }
            row.setPrimaryKeyValue(org.get("id"));
            listSelectedRowCollection.add(row);
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);

        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "SharingReportItemPlugin_1", "taxc-tctsa-formplugin"));
            return;
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        List<Long> orgList = Collections.singletonList(org.getLong("id"));
        // The parameter value is passed through as given. The result lists the subordinate orgs of
        // the bill's org.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("40", orgList, true);
        List<Long> queryOrgs = OrgServiceHelper.queryOrgListByCondition();
        // retainAll changes subOrgIds in place to the intersection. For example, subordinates [1,
        // 2, 3] and query result [2, 3, 9] give [2, 3] as the only selectable ids.
        subOrgIds.retainAll(queryOrgs);
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));

        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));

        this.getView().showForm(parameter);
    }


    /**
     * 方案选中行变化时，记录当前方案并重置方案名称
     *
     * @param evt
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            this.getPageCache().put(CURRENT_PLAN_INDEX, String.valueOf(startRowIndex));
            // 注意，这里是标志点击行事件引起的planname改动，自行setvalue不会进入这里，故无需remove
            this.getPageCache().put(CHANGE_ROW_TIME, DateUtils.format(new Date(), YYYY_MM_DD_HH_MM_SS));
            this.getPageCache().put(IS_CHANGE_ROW, "true");
            this.resetPlanName(startRowIndex);
        }
        // Runs even when no new row is reported, so the links always follow the selection.
        updateAddLabelName();
    }

    /**
     * Reads a one-row slice [i, i + 1) of the plans. When the slice is empty, planname is left
     * unchanged.
     */
    private void resetPlanName(Integer startRowIndex) {
        // 选中行发生变化时，planname也要做对应的变化，对应不上数据显示会出问题
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Selects the newly added plan at once, so org and item selections that follow apply to
        // it. With several rows added, the first one is selected.
        if ("planentity".equals(e.getEntryProp().getName())) {
            CardEntry planentity = this.getControl("planentity");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
            updateAddLabelName();
        }
    }

    /**
     * After any entry deletion, the first selected plan is cached as current. planname is reset
     * only when a plan itself was deleted.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if ("planentity".equals(e.getEntryProp().getName())) {
            updateAddLabelName();
        }
        EntryGrid entryGrid = this.getControl("planentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            Integer startRowIndex = selectRows[0];
            this.getPageCache().put(CURRENT_PLAN_INDEX, String.valueOf(startRowIndex));
            // After a plan is deleted, planname shows the name of the plan now selected.
            if ("planentity".equals(e.getEntryProp().getName())) {
                resetPlanName(startRowIndex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if ("selectorg".equals(evt.getActionId())) {
            // The return data is null when the dialog closes without confirming, and then the
            // entries stay as they are.
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) returnData;
            if (orgs != null) {
                EntryGrid planentity = this.getControl("planentity");

                int[] selectRows = planentity.getSelectRows();
                // The org dialog opens only after checkPlanNotSelected found a selection, so row 0
                // of the selection is read without a check.
                int planIndex = selectRows[0];
                // Makes the selected plan the current parent, so the deleteEntryData and
                // createNewEntryRow calls act on its orgentity.
                this.getModel().setEntryCurrentRowIndex("planentity", planIndex);

                // Replaces the list rather than merging, because the dialog returns the full
                // selection it was pre-seeded with. For example, with A and B shared, unticking B
                // and adding C leaves A and C.
                this.getModel().deleteEntryData("orgentity");
                for (ListSelectedRow selectedRow : orgs) {
                    int index = this.getModel().createNewEntryRow("orgentity");
                    // The last argument is the parent plan row, so each org is written under the
                    // selected plan.
                    this.getModel().setValue("orgid", selectedRow.getPrimaryKeyValue(), index, planIndex);
                }
            }

            updateAddLabelName();
        } else if ("selectrisk".equals(evt.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            if (listSelectedRows != null) {
                EntryGrid planentity = this.getControl("planentity");
                int[] rows = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    int row = rows[0];
                    // Same replace-all rule for report items, with the selected plan as the parent
                    // row. The grid is then redrawn to show the new rows.
                    this.getModel().deleteEntryData("riskentity");
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        int index = this.getModel().createNewEntryRow("riskentity");
                        this.getModel().setValue("riskid", selectedRow.getPrimaryKeyValue(), index, row);
                    }
                    this.getView().updateView("riskentity");
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save is refused when there are no plans. Each plan is then made current in turn so the
        // sub-entry counts belong to it. The first plan with no orgs or no items cancels the save,
        // and its name appears in the message.
        if (args.getSource() instanceof Save) {
            //当前处于单据界面
            int planCount = this.getModel().getEntryRowCount("planentity");
            if (planCount == 0) {
                //如果单据没有维护方案
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "SharingReportItemPlugin_4", "taxc-tctsa-formplugin"));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection planentity = this.getModel().getEntryEntity("planentity");
            for (int row = 0; row < planentity.size(); row++) {
                //① 设置当前分录
                this.getModel().setEntryCurrentRowIndex("planentity", row);
                //② 获取被共享组织数量
                int orgCount = this.getModel().getEntryRowCount("orgentity");
                //③ 获取方案名称

                String planName = planentity.get(row).getString("name");
                if (orgCount == 0) {
                    // value跟具体的国际化相关
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "SharingReportItemPlugin_5", "taxc-tctsa-formplugin"), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                int riskCount = this.getModel().getEntryRowCount("riskentity");
                if (riskCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，固定填报项为空，请至少选择一条固定填报项。", "SharingReportItemPlugin_6", "taxc-tctsa-formplugin"), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
        } else if (args.getSource() instanceof Refresh) {
            // Marks a refresh in progress so planname changes during reload are not copied into a
            // plan. afterDoOperation sets it back to "false".
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            // Rows in t_tctsa_sharingplan keyed by the current plan's entry id are deleted when
            // the bill is saved without that plan. The cached index decides which plan that is.
            int index = Integer.parseInt(this.getPageCache().get(CURRENT_PLAN_INDEX));

            DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", index, index + 1);
            if (planentities.length > 0) {
                String ids = this.getPageCache().get(DELETE_PLAN_IDS);
                // Appends the entry id to a comma-separated list. For example, null becomes
                // "1001", and a second delete makes it "1001,1002".
                this.getPageCache().put(DELETE_PLAN_IDS, (ids == null ? "" : ids + ",") + planentities[0].getPkValue());
            }
        } else if (args.getSource() instanceof StatusConvert) {
            // Before the status of a plan changes, checks that the plan exists in the saved bill.
            // The entry seq is the cached index plus one.
            Long id = (Long) this.getModel().getValue("id");
            Integer seqno = Integer.parseInt(this.getPageCache().get(CURRENT_PLAN_INDEX));

            QFilter idFilter = new QFilter("id", "=", id);
            QFilter seqFilter = new QFilter("planentity.seq", "=", seqno + 1);
            DynamicObject[] objects = BusinessDataServiceHelper.load(REPORT_ASSIGN_ENTITY, "planentity.seq,planentity.status", new QFilter[]{idFilter, seqFilter});

            // When no saved record has that seq, the plan exists only on screen. The user is asked
            // to save first, and the operation is cancelled.
            if (objects != null && objects.length == 0) {
                //如果当前方案尚未保存
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "SharingReportItemPlugin_9", "taxc-tctsa-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Sets the view's bill status and caches "edit" or "view" under "status" to record it.
     */
    private void setStatus(BillOperationStatus status) {
        ((IBillView) this.getView()).setBillStatus(status);
        if (BillOperationStatus.EDIT.equals(status)) {
            this.getPageCache().put("status", "edit");// 记录单据上一次的状态
        } else {
            this.getPageCache().put("status", "view");// 记录单据上一次的状态
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On "Yes" to the "close" prompt, the bill goes to view status and the add-plan button is
        // clicked in code.
        if ("close".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.setStatus(BillOperationStatus.VIEW);
                Button button = this.getView().getControl("button_addplan");
                button.click();
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing never asks about unsaved changes, including the close that follows an org switch
        // in propertyChanged.
        e.setCheckDataChange(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The selectrisk operation opens the item selector only when a plan is selected.
        if ("selectrisk".equals(args.getOperateKey())) {
            if (this.checkPlanNotSelected()) {
                return;
            }
            showRiskSelect();
        } else if ("refresh".equals(args.getOperateKey()) || ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess())) {
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
            // A refresh drops the unsaved deletes; a save deletes the records of the plans that
            // are no longer on the bill.
            String ids = this.getPageCache().get(DELETE_PLAN_IDS);
            this.getPageCache().remove(DELETE_PLAN_IDS);
            // Deleted plan ids are acted on only after a save. After a refresh they are dropped,
            // because the reloaded bill still has those plans.
            if (ids != null && "save".equals(args.getOperateKey())) {
                DynamicObjectCollection plans = this.getModel().getEntryEntity("planentity");
                for (String id : ids.split(",")) {
                    // Deletes only ids that are absent from the saved plans. For example, with
                    // "1001,1002" pending and 1002 still present, only rows for 1001 are removed.
                    if (plans.stream().noneMatch(plan -> id.equals(String.valueOf(plan.getPkValue())))) {
                        //删除当前方案对应的共享方案记录
                        String updateSql = " DELETE FROM t_tctsa_sharingplan WHERE fentryid='" + id + "'";
                        DBUtils.execute(updateSql);
                    }
                }
            }
            this.setPlanCardRow();
            updateAddLabelName();
        } else if ("enable".equals(args.getOperateKey()) || "disable".equals(args.getOperateKey())) {
            // The status is changed on the plan row at the cached index in the model. It is then
            // written to the stored bill by matching the entry seq, which is that index plus one.
            String newValue = "enable".equals(args.getOperateKey()) ? "1" : "0";
            Integer seqno = Integer.parseInt(this.getPageCache().get(CURRENT_PLAN_INDEX));

            this.getModel().setValue("status", newValue, seqno);
            updateAddLabelName();
            //更新数据库已保存的数据
            List<Object> ids = args.getOperationResult().getSuccessPkIds();
            // Returns when the operation saved no record, so the stored bill is left alone.
            if (null == ids || ids.size() == 0) {
                return;
            }
            long id = (Long) ids.get(0);

            QFilter idFilter = new QFilter("id", "=", id);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(REPORT_ASSIGN_ENTITY, "planentity.seq,planentity.status", new QFilter[]{idFilter});
            DynamicObjectCollection collection = dynamicObjects[0].getDynamicObjectCollection("planentity");
            String currentSeq = String.valueOf(Integer.parseInt(this.getPageCache().get(CURRENT_PLAN_INDEX)) + 1);
            for (DynamicObject dyo : collection) {
                if (dyo.getString("seq").equals(currentSeq)) {
                    dyo.set("status", newValue);
                    // Saves once and stops at the first plan whose seq matches, so only that
                    // plan's stored status changes.
                    SaveServiceHelper.save(dynamicObjects);
                    break;
                }
            }
        }
        // Runs after every operation, so adding or deleting plans switches between the plan view
        // and the empty-state panel.
        setVisible();
    }

    /**
     * 固定申报项选择
     */
    private void showRiskSelect() {
        // Opens a multi-select list of report items restricted to enabled ones. The current plan's
        // items are pre-ticked with their name and number, and the result returns to
        // closedCallBack under "selectrisk".
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tctsa_report_items", true, 2);
        DynamicObjectCollection riskentity = this.getModel().getEntryEntity("riskentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        // 明细回显
        for (DynamicObject entity : riskentity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject risk = entity.getDynamicObject("riskid");
            row.setName(risk.getString("name"));
            row.setNumber(risk.getString("number"));
            row.setPrimaryKeyValue(risk.get("id"));
            listSelectedRowCollection.add(row);
        }
        // Replaces the form id set by createShowListForm. The list keeps the selection, filter and
        // callback set on this parameter.
        parameter.setFormId("bos_treelistf7");
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        parameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectrisk"));
        this.getView().showForm(parameter);
    }

    /**
     * 固定申报项单击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the "number" column opens anything. The clicked row's riskid record is shown
        // read-only.
        if ("number".equals(evt.getFieldName())) {
            int rowIndex = evt.getRowIndex();
            DynamicObject risk = (DynamicObject) this.getModel().getValue("riskid", rowIndex);
            Object pkValue = risk.getPkValue();
            this.openBill(pkValue, "tctsa_report_items");
        }
    }

    /**
     * A null pk opens a new bill. Otherwise the record opens in view mode, modally, with a page id
     * built from the key and form id, such as "123#tctsa_report_items".
     */
    private void openBill(Object pkValue, String entity) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        if (pkValue == null) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.setPageId(pkValue + "#" + entity);
            parameter.setPkId(pkValue);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the form id. closedCallBack handles only "selectorg" and
        // "selectrisk", so closing this form changes nothing on the bill.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

}
