/*
 * Tax statistics report plugin that fills default filters from the form's custom parameters and
 * reshapes every query before it runs. Two page cache keys carry state between events.
 * "initsearch" is set to "true" when the form is opened with "ids" and is set to "false" by the
 * first query that applies the initial organization and id filters. "isChangeDimension" is set
 * when the dimension changes and is removed once passed on as a filter item. Before each query,
 * the user's saved grid settings are cleared and the first column of the current dimension is
 * moved to the front. Hyperlinks in the list open the declaration for the row's sbbid and sbbno.
 * The organization, managed-area and business-segment F7 lookups are narrowed.
 */
package kd.taxc.tctsa.formplugin.statistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tctsa.business.statistics.TaxStatisticsRptHelper;
import kd.taxc.tctsa.common.enums.TaxStatisticColEnum;
import kd.taxc.tctsa.common.enums.TaxStatisticDimensionEnum;
import kd.taxc.tctsa.common.helper.OpenAllDeclareHelper;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.DateUtils;

import org.apache.commons.lang.StringUtils;

public class TaxStatisticsRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    //是否切换维度
    private static final String IS_CHANGE_DIMENSION = "isChangeDimension";

    private static final String REPORTFILTERAP = "reportfilterap";

    private static final String ORG_QF_NAME = "org";


    /**
     * The organization, managed-area and business-segment lookups each get their own method
     * reference. The report list sends hyperlink clicks to this plugin.
     */
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        // 注册监视
        BasedataEdit manageareasBaseData = (BasedataEdit) this.getControl("manageareas");
        manageareasBaseData.addBeforeF7SelectListener(this::beforeManageareasSelect);
        MulBasedataEdit bizsegment = (MulBasedataEdit) this.getControl("bizsegment");
        bizsegment.addBeforeF7SelectListener(this::beforeBizSegmentSelect);
    }


    /**
     * 重置
     *
     * @param afterDoOperationEventArgs
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Reset sets the start date to DateUtils.getFirstDateOfYear of today and the end date to
        // the current moment.
        if ("reset".equals(afterDoOperationEventArgs.getOperateKey())) {
            getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
            getModel().setValue("enddate", new Date());
        }
    }

    //设置默认开始结束日期

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Opening with "ids" marks the first search. createTrueQFilterList then adds the permitted
        // organizations and the id list, and verifyQuery lets that query run without checking
        // dates.
        if (customParams.containsKey("ids")) {
            this.getPageCache().put("initsearch", "true");
            ReportFilter reportFilter = this.getView().getControl(REPORTFILTERAP);
            reportFilter.search();
        }
        Long orgId = null;
        if (customParams.get("org") != null) {
            // The value is parsed through toString, so either a number or a numeric string works;
            // anything else throws NumberFormatException.
            orgId = Long.parseLong(customParams.get("org").toString());
        }

        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        List<FilterItemInfo> infos = queryParam.getFilter().getFilterItems();
        FilterItemInfo timeStart = new FilterItemInfo();
        timeStart.setPropName("startdate");
        // The start and end dates come from "skssqq" and "skssqz" when present, parsed by
        // DateUtils.stringToDate; otherwise the DateUtils defaults for the current date are used.
        timeStart.setValue(skssqq != null ? DateUtils.stringToDate(skssqq) : DateUtils.getFirstDateOfYear(new Date()));
        infos.add(timeStart);
        FilterItemInfo timeEnd = new FilterItemInfo();
        timeEnd.setPropName("enddate");
        timeEnd.setValue(skssqz != null ? DateUtils.stringToDate(skssqz) : DateUtils.getLastDateOfMonth2(new Date()));
        infos.add(timeEnd);
        List<Object> typeList = new ArrayList<>();
        if (null != customParams.get("taxtype")) {
            // "taxtype" must be a JSON array string; an empty array adds no tax type filter item.
            typeList = SerializationUtils.fromJsonString(customParams.get("taxtype").toString(), List.class);

        }

        if (typeList.size() != 0) {
            FilterItemInfo taxtype = new FilterItemInfo();
            taxtype.setPropName("taxtype");
            taxtype.setValue(typeList);
            infos.add(taxtype);
        }
        if (orgId != null) {
            FilterItemInfo org = new FilterItemInfo();
            org.setPropName("org");
            org.setValue(orgId);
            infos.add(org);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row must carry both "sbbid" and "sbbno", which are passed on as strings.
        String id = hyperLinkClickEvent.getRowData().getString("sbbid");
        String sbbnocol = hyperLinkClickEvent.getRowData().getString("sbbno");
        OpenAllDeclareHelper.openTjsjb(this.getView(), id, sbbnocol);
    }

    /**
     * 切换维度，标记维度已切换并刷新视图
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The flag set here is consumed by the next query of this page, which reports the switch
        // once.
        if ("dimension".equals(name)) {
            this.getPageCache().put(IS_CHANGE_DIMENSION, "true");
            this.getView().refresh();
        }
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        IDataModel iDataModel = this.getView().getModel();
        ReportFilter reportFilter = this.getView().getControl(REPORTFILTERAP);
        String showFields = reportFilter.getShowFilterFields();
        // The display string is replaced only when the filter control reports shown fields; with
        // none, the default text stays.
        if (StringUtils.isNotBlank(showFields)) {
            // 已显示的字段
            List<String> showFieldList = JsonUtil.fromJson(showFields, List.class);
            String msg = TaxStatisticsRptHelper.formatShowFilterString(showFieldList, iDataModel, getView());
            evt.setFormatedFilterString(msg);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Order matters: grid settings and column order are adjusted before the filter items are
        // rebuilt, and super.beforeQuery then runs with the final filter.
        clearUserSetting();
        createDynamicCol();
        // 显示分录
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
        createTrueQFilterList(queryParam);
        super.beforeQuery(queryParam);
    }

    /**
     * 1.以当前维度重建filter中的维度项;
     * 2.如果是初始化查询,
     * 2.1.给filter传递组织权限;
     * 2.2.给filter创建新的filterItem传递申报表id集合。
     * 3.未选组织时，以有权限的组织填充。
     * 4.如果更改了维度，给filter添加维度切换标记。
     *
     * @param queryParam
     */
    private void createTrueQFilterList(ReportQueryParam queryParam) {
        List<FilterItemInfo> itemInfos = queryParam.getFilter().getFilterItems();
        // Items from the previous query are removed first, so each query carries only one
        // dimension item, taken from the current model value, and at most one switch flag.
        itemInfos.removeIf(item -> item.getPropName().equals("dimension") || item.getPropName().equals("isChangeDimension"));
        FilterItemInfo dimensionInfo = new FilterItemInfo();
        dimensionInfo.setPropName("dimension");
        dimensionInfo.setValue(getModel().getValue("dimension"));
        queryParam.getFilter().getFilterItems().add(dimensionInfo);
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermission(getView());
        // The initial filters are applied only while "initsearch" is "true"; setInitQueryFilter
        // sets it to "false", so later searches skip this step.
        if (this.getPageCache().get("initsearch") != null && "true".equals(this.getPageCache().get("initsearch"))) {
            setInitQueryFilter(queryParam, orgIds);
        }
        for (FilterItemInfo item : itemInfos) {
            // An organization item with no value is given every organization the user has
            // permission for, so an empty selection still queries within the permitted scope.
            if (ORG_QF_NAME.equals(item.getPropName()) && item.getValue() == null) {
                item.setValue(orgIds);
            }
        }
        // The flag is removed right after being passed on, so only the first query after a switch
        // sees "isChangeDimension".
        if ("true".equals(this.getPageCache().get(IS_CHANGE_DIMENSION))) {
            FilterItemInfo info = new FilterItemInfo();
            info.setPropName("isChangeDimension");
            info.setValue("true");
            queryParam.getFilter().getFilterItems().add(info);
            this.getPageCache().remove(IS_CHANGE_DIMENSION);
        }
    }

    private void createDynamicCol() {
        Object val = getView().getModel().getValue("dimension");
        // With no dimension chosen, the column order is left unchanged.
        if (ObjectUtils.isEmpty(val)) {
            return;
        }
        ReportList listTable = (ReportList) getView().getControl("reportlistap");
        List<AbstractReportColumn> reportColumnList = listTable.getColumns();
        TaxStatisticColEnum firstColEnum = TaxStatisticDimensionEnum.getEnumByCode(String.valueOf(val)).getFirstColEnum();
        ReportColumn firstReportColumn = null;
        int index = 0;
        // The target column is the dimension's first column field. If it is already first, the
        // loop stops with nothing to move. Otherwise it is moved to the front, so [a, b, c] with
        // target c becomes [c, a, b]. If no column matches, the order stays as it is.
        for (int i = 0; i < reportColumnList.size(); i++) {
            ReportColumn temp = (ReportColumn) reportColumnList.get(i);
            if (i == 0 && temp.getFieldKey().equalsIgnoreCase(firstColEnum.getRowMetaMsgInfo().getFieldId())) {
                break;
            }
            if (temp.getFieldKey().equalsIgnoreCase(firstColEnum.getRowMetaMsgInfo().getFieldId())) {
                firstReportColumn = temp;
                index = i;
                break;
            }
        }
        if (null != firstReportColumn && 0 != index) {
            reportColumnList.remove(index);
            reportColumnList.add(0, firstReportColumn);
        }
    }

    private void clearUserSetting() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParams().get("formId");
        // The key is built from the "formId" custom parameter, so "x" gives
        // "x_reportlistap_gridConfig". A missing formId makes the key start with "null".
        String configKey = formId + "_reportlistap_gridConfig";
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), configKey);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        Date startdate = filterInfo.getDate("startdate");
        Date enddate = filterInfo.getDate("enddate");
        List<FilterItemInfo> itemInfos = filterInfo.getFilterItems();
        List<FilterItemInfo> dimensions = itemInfos.stream()
                .filter(r -> "dimension".equals(r.getPropName()))
                .collect(Collectors.toList());
        // The date check is skipped while "initsearch" is set and either is not "false" or a
        // dimension item is present. Otherwise both dates are required, or an error is shown and
        // the query is refused.
        if (this.getPageCache().get("initsearch") != null && (!"false".equals(this.getPageCache().get("initsearch")) || dimensions.size() != 0)) {
            return true;
        }
        if (startdate != null && enddate != null) {
            return true;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("查询范围不能为空。", "TaxStatisticsRptPlugin_1", "taxc-tctsa-formplugin", new Object[0]));
        return false;
    }

    public void setInitQueryFilter(ReportQueryParam queryParam, List<Long> orgIds) {
        // Setting the flag to "false" makes later queries skip these filters while verifyQuery
        // still sees the key.
        this.getPageCache().put("initsearch", "false");
        FilterItemInfo orgfilter = new FilterItemInfo();
        orgfilter.setPropName(ORG_QF_NAME);
        orgfilter.setValue(orgIds);
        queryParam.getFilter().getFilterItems().add(orgfilter);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The "ids" parameter is read with an unchecked cast; when absent, the "ids" item is added
        // with a null value.
        List<Long> ids = (List<Long>) customParams.get("ids");
        FilterItemInfo idfilter = new FilterItemInfo();
        idfilter.setPropName("ids");
        idfilter.setValue(ids);
        queryParam.getFilter().getFilterItems().add(idfilter);

    }


    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Set.remove returns true only on the first match, so within this call each hidden field
        // hides only the first column with that key.
        Set<String> unVisibleFields = TaxStatisticsRptHelper.getUnVisibleFields();
        List<AbstractReportColumn> list = event.getColumns();
        for (Iterator<AbstractReportColumn> abstractReportColumnIterator = list.iterator(); abstractReportColumnIterator.hasNext(); ) {
            AbstractReportColumn abstractReportColumn = abstractReportColumnIterator.next();
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                String field = reportColumn.getFieldKey();
                if (unVisibleFields.remove(field)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }


    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrowing the organization lookup is left to OrgServiceHelper.fseven with null and "1".
        OrgServiceHelper.fseven(beforeF7SelectEvent, null, "1");
    }

    private void beforeManageareasSelect(BeforeF7SelectEvent event) {
        setListParams(event, "org-attribute001.regulated_areas");
    }

    private void beforeBizSegmentSelect(BeforeF7SelectEvent event) {
        setListParams(event, "org-attribute001.biz-segment001");
    }

    /**
     * Limits both parts of the F7: list rows must have group.longnumber equal to the given value,
     * and tree nodes must have longnumber equal to it. The new tree filter replaces any tree
     * filter already set on the show parameter.
     */
    private void setListParams(BeforeF7SelectEvent event, String longNumber) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
        treeFilterParameter.getQFilters().add(new QFilter("longnumber", "=", longNumber));
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("group.longnumber", "=", longNumber));
        formShowParameter.setTreeFilterParameter(treeFilterParameter);
    }


}
