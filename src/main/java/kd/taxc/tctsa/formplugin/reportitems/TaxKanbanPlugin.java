/*
 * Renders a tax filing dashboard for a chosen period type, analysis range, scale (item or
 * organization) and optional item and organization filters. Changes to these fields, the refresh
 * button and card-row selection all go through refreshBar. It checks the range, queries
 * fixed-period filing records, groups them by item name or organization id, and draws either a bar
 * chart (one complete period) or a per-period series in the custom control. Bar clicks and the
 * custom control's "detail" event open a modal detail form for the derived date range. The page
 * cache holds state shared between calls: the "refresh" flag, the "notData" flag, and
 * organization-name-to-id entries.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.PresetData;
import kd.taxc.tctsa.common.enums.DatePeriodMappingEnum;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.StringUtil;
import kd.taxc.tctsa.common.util.TctsaUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the card entry's row-selection listener in initialize and as the chart's click
 * listener in registerListener, so selectRowsChange and click receive those events.
 */
public class TaxKanbanPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(TaxKanbanPlugin.class);
    /**
     * Key of the custom control that receives the multi-period series data; it is shown instead of
     * the bar chart when the range holds more than one period.
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String HISTOGRAMCHARTAP = "histogramchartap";
    private static final String QUERYDETAILS = "querydetails";
    private static final String ORGFIELD = "orgfield";
    /**
     * Form id of the modal detail page opened by openForm.
     */
    private static final String TCTSA_KANBAN_DETAILS = "tctsa_kanban_details";



    @Override
    public void afterCreateNewData(EventObject e) {
        //默认按月份 当前月1号——最后一天
        setFillPeriod(DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth2(new Date()));
        //加载图像
        refreshBar(null, null, true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Setting "refresh" to "1" makes propertyChanged return early for the values reset below,
        // so the chart is redrawn only once, by the explicit refreshBar call after the flag
        // returns to "0".
        if ("refresh".equals(evt.getItemKey())) {
            //重置页面
            this.getPageCache().put("refresh", "1");
            setOtherDimension();
            setFillPeriod(DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth2(new Date()));
            this.getPageCache().put("refresh", "0");
            //加载图像
            refreshBar(null, null, true);
        }
    }

    /**
     * Resets period and scale to code "1" (monthly, item scale per the comments in propertyChanged
     * and here) and clears both filter selections.
     */
    private void setOtherDimension() {
        this.getView().getModel().setValue("period", "1");            //周期
        this.getView().getModel().setValue("combofield", "1");     //尺度  1 事项
        this.getView().getModel().setValue("names", null);
        this.getView().getModel().setValue("orgfield", null);
    }

    @Override
    public void initialize() {
        // The card entry lists one row per item or organization; selecting rows redraws the chart
        // with those entries highlighted.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addSelectRowsListener(this);   //卡片选中事件

    }

    @Override
    public void registerListener(EventObject e) {
        HistogramChart histogramChart = this.getView().getControl(HISTOGRAMCHARTAP);
        // 监听自定义图表
        histogramChart.addClickListener(this);
        //工具按钮
        this.addItemClickListeners("toolbarap");
        //查询
        this.addClickListeners("checkboxname", QUERYDETAILS);

        MulBasedataEdit org = this.getView().getControl(ORGFIELD);
        // Limits the organization picker to the organizations returned by the permission helper;
        // see orgAddBeforeF7SelectListener.
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);

    }

    //点击事件
    @Override
    public void click(EventObject evt) {
        // Both branches require a valid range; getPassStatus has already shown the reason when it
        // returns false.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Boolean isPass = getPassStatus();
        if (isPass == false) {
            return;
        }
        //查看详情
        if (QUERYDETAILS.equals(key)) {
            //固定期数填报情况
            showForm("tctsa_fixed_filling_query");
        } else if (HISTOGRAMCHARTAP.equals(key)) {
            //柱状图
            String barName = ((ChartClickEvent) evt).getName();
            if (StringUtil.isEmpty(barName)) {
                return;
            }
            // "notData" is "1" when the last query returned no records, so there is nothing to
            // drill into.
            if ("1".equals(getPageCache().get("notData"))) {
                this.getView().showMessage(ResManager.loadKDString("当前条件下暂无统计数据，不支持下钻，请重新设置筛选条件。", "TaxKanbanPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }
            String combofield = (String) this.getView().getModel().getValue("combofield");
            // In organization scale the bars are labelled with organization names; handlerTaxShow
            // cached each name against its organization id, so the id is looked up here before
            // opening details.
            if ("2".equals(combofield)) {
                barName = getPageCache().get(barName);
            }
            // A null period label makes showDetailTable use the whole analysis range instead of
            // one period.
            showDetailTable(barName, null, (Date) this.getView().getModel().getValue("skssqq"), (Date) this.getView().getModel().getValue("skssqz"), (String) this.getView().getModel().getValue("period"), combofield);
        }
    }

    /**
     * Returns false without a message when either date is empty; otherwise it returns
     * checkIsLegitimate's result, which notifies the user on failure.
     */
    private Boolean getPassStatus() {
        String period = (String) this.getView().getModel().getValue("period");             //周期
        Date startdate = (Date) this.getView().getModel().getValue("skssqq");      //开始时间期间
        Date enddate = (Date) this.getView().getModel().getValue("skssqz");        //结束时间期间
        if (startdate == null || enddate == null) {
            return false;
        }
        return checkIsLegitimate(period, startdate, enddate);
    }

    /**
     * Opens the filing list in a new main tab, passing the period code and the selected
     * organization ids as strings. With no organization selected, an empty list is passed; unlike
     * openForm, it does not fall back to permitted organizations.
     */
    private void showForm(String page) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(page);
        listShowParameter.setCustomParam("period", this.getView().getModel().getValue("period"));
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getValue("orgfield");
        List<String> orgList = new ArrayList<>(16);
        for (DynamicObject o : dynamicObjects) {
            DynamicObject dynamicObject = o.getDynamicObject("fbasedataid");
            orgList.add(dynamicObject.getString("id"));
        }
        listShowParameter.setCustomParam("orgid", orgList);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("flexcontent");
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The custom control sends a JSON object whose string values are read below as taxName,
        // taxDate, valueTotal and status.
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        if ("detail".equals(eventName)) {
            Boolean isPass = getPassStatus();
            if (isPass == false) {
                return;
            }
            if ("1".equals(getPageCache().get("notData"))) {
                this.getView().showMessage(ResManager.loadKDString("当前条件下暂无统计数据，不支持下钻，请重新设置筛选条件。", "TaxKanbanPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }
            String taxName = argsMap.get("taxName");//事项或组织名称
            String taxDate = argsMap.get("taxDate");//所属期
            String valueTotal = argsMap.get("valueTotal");//总数额
            String status = argsMap.get("status");
            // compareTo ignores scale, so "0", "0.00" and "0.000" all count as zero. status "1"
            // comes from setDatatoCustom and means records exist but their total rounds below 0.01
            // (in ten-thousands). Any other status means the period had no records.
            if (new BigDecimal("0.00").compareTo(new BigDecimal(valueTotal)) == 0) {
                this.getView().showMessage("1".equals(status) ? ResManager.loadKDString("当前所属期填报金额过小，暂不支持查看明细。", "TaxKanbanPlugin_1", "taxc-tctsa-formplugin", new Object[0]) : ResManager.loadKDString("当前分析区间下暂无统计数据。", "TaxKanbanPlugin_2", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }
            //period周期，combofield 为2 为组织尺度
            showDetailTable(taxName, taxDate, null, null, (String) this.getView().getModel().getValue("period"), (String) this.getView().getModel().getValue("combofield"));
        }
    }

    /**
     * Turns a period label built by setDatatoCustom into a start and end date. The label is either
     * a year, a year with a quarter or half-year marker, or a seven-character year-month. With no
     * label, the analysis range is used as is.
     */
    private void showDetailTable(String taxName, String taxDate, Date fenStart, Date fenEnd, String period, String combofield) {
        //taxDate 为空的是分析区间变换
        Date clickStartDate = null;
        Date clickEndDate = null;
        if (null != taxDate) {
            // A seven-character label with no Q or H, for example "2023-05", is parsed as yyyy-MM
            // and covers that whole month.
            if (taxDate.length() == 7 && !taxDate.contains("Q") && !taxDate.contains("H")) {
                //月度
                clickStartDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxDate, "yyyy-MM"));
                clickEndDate = DateUtils.getLastDateOfMonth(clickStartDate);
            } else if (taxDate.contains("Q")) {
                //2023-Q1 季度
                String jidu = taxDate.substring(taxDate.length() - 1);  //第几季度 1 2 3 4
                //获取这个时间的季的开始时间
                clickStartDate = DateUtils.getDateBySeasonal(DateUtils.stringToDate(taxDate, "yyyy"), jidu);
                clickEndDate = DateUtils.getLastDateOfSeason(clickStartDate);

            } else if (taxDate.contains("H")) {
                //半年度
                String year = taxDate.substring(0, 4);   //所属年份 2023
                // The last character of a half-year label is 1 or 2; any other value leaves the
                // end date null.
                String banNian = taxDate.substring(taxDate.length() - 1);  //1 H1 ； 2 H2
                clickStartDate = DateUtils.stringToDate(year, "yyyy");
                if ("1".equals(banNian)) {
                    //年度获取的第一月的开始时间  比如 2023-01-01 ； H1 的第一天
                    clickStartDate = DateUtils.getFirstDateOfYear(clickStartDate);
                    clickEndDate = DateUtils.getLastDateOfHalfYear(clickStartDate);
                } else if ("2".equals(banNian)) {
                    // For the second half, the year's last day is computed first, and the
                    // half-year start is derived from that end date.
                    clickEndDate = DateUtils.getLastDateOfYear(clickStartDate);
                    clickStartDate = DateUtils.getFirstDateOfHalfYear(clickEndDate);
                }
            } else {
                // A four-character label is a whole year (period "4" labels carry no suffix). Any
                // other unmatched label leaves both dates null.
                if (taxDate.length() == 4) {
                    //年度
                    String year = taxDate.substring(0, 4);   //所属年份 2023
                    clickStartDate = DateUtils.stringToDate(year, "yyyy");
                    clickStartDate = DateUtils.getFirstDateOfYear(clickStartDate);
                    clickEndDate = DateUtils.getLastDateOfYear(clickStartDate);
                }
            }

        } else {
            //分析区间变换
            clickStartDate = fenStart;
            clickEndDate = fenEnd;
        }
        openForm(taxName, clickStartDate, clickEndDate, period, combofield);

    }

    /**
     * Always opens TCTSA_KANBAN_DETAILS as a 1200x660 modal tied to this page. The flag parameter
     * carries the period code.
     */
    private void openForm(String taxName, Date clickStartDate, Date clickEndDate, String flag, String combofield) {
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss sc = new StyleCss();
        sc.setHeight("660px");
        sc.setWidth("1200px");
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getValue("orgfield");
        List<Long> orgList = new ArrayList<>(16);
        for (DynamicObject o : dynamicObjects) {
            DynamicObject dynamicObject = o.getDynamicObject("fbasedataid");
            orgList.add(dynamicObject.getLong("id"));
        }
        // No organization selected means all organizations the permission helper returns for this
        // view, the same fallback as refreshBar.
        if (orgList.size() == 0) {
            orgList = OrgServiceHelper.getOrgListHasPermission(this.getView());
        }
        //传参
        Map<String, Object> customParams = new HashMap<>(8);
        //主体
        customParams.put("taxName", taxName);
        //期间开始结束
        customParams.put("clickStartDate", clickStartDate);
        customParams.put("clickEndDate", clickEndDate);
        //月季半年日
        customParams.put("flag", flag);
        //页面维度值
        customParams.put("combofield", combofield);

        //组织
        customParams.put("orgfield", orgList);
        showParameter.setCustomParams(customParams);

        //宽高
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        showParameter.setCaption(ResManager.loadKDString("详情图表", "TaxKanbanPlugin_3", "taxc-tctsa-formplugin", new Object[0]));
        showParameter.setFormId(TCTSA_KANBAN_DETAILS);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    private void setFillPeriod(Date firstDateOfMonth, Date lastDateOfMonth) {
        this.getView().getModel().setValue("skssqq", firstDateOfMonth);
        this.getView().getModel().setValue("skssqz", lastDateOfMonth);
    }


    /**
     * sxnameList holds the group keys to highlight (item names, or organization ids as strings).
     * null means nothing is highlighted, and handlerTaxShow also rebuilds the card entry.
     */
    private void refreshBar(List<String> sxnameList, String key, Boolean isFirst) {
        String period = (String) this.getView().getModel().getValue("period");             //周期
        Date startdate = (Date) this.getView().getModel().getValue("skssqq");      //开始时间期间
        Date enddate = (Date) this.getView().getModel().getValue("skssqz");        //结束时间期间

        // Silently does nothing until both range dates are filled.
        if (startdate == null || enddate == null) {
            return;
        }

        //校验时间
        Boolean isPass = checkIsLegitimate(period, startdate, enddate);
        if (isPass == false) {
            return;
        }
        //判断是否单柱图
        Boolean isSingleDate = decideIsSingleDate(period, startdate, enddate);

        String combofield = (String) this.getView().getModel().getValue("combofield");   //尺度  1 事项  2组织

        //事项或者组织名称数组
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue("names");
        List<String> nameList = new ArrayList<>(16);
        for (DynamicObject o : dynamicObjectCollection) {
            DynamicObject dynamicObject = o.getDynamicObject("fbasedataid");
            // The item filter uses the basedata "number" value, which is matched against the
            // "number" column of the filing records.
            nameList.add((String) dynamicObject.get("number"));
        }
        //组织数组
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getValue("orgfield");
        List<Long> orgList = new ArrayList<>(16);
        for (DynamicObject o : dynamicObjects) {
            DynamicObject dynamicObject = o.getDynamicObject("fbasedataid");
            orgList.add(dynamicObject.getLong("id"));
        }
        // If the permission helper also returns no organizations, handlerTaxShow takes its no-data
        // branch.
        if (orgList.size() == 0) {
            //获取组织 企业
            orgList = OrgServiceHelper.getOrgListHasPermission(this.getView());
        }
        //筛选是否有数据
        handlerTaxShow(period, startdate, enddate, combofield, sxnameList, nameList, orgList, isSingleDate);
    }


    /**
     * Checks run in this order, and the first failure shows its own notification: start not after
     * end, start on day 1, end on its month's last day, at least one complete period. Example:
     * 2024-03-01 to 2024-05-30 fails the third check because May's last day is 31.
     */
    private Boolean checkIsLegitimate(String period, Date startdate, Date enddate) {
        Boolean isPass;
        isPass = validateDate(startdate, enddate);
        if (isPass == false) {
            this.getView().showErrorNotification(ResManager.loadKDString("分析区间起不能大于分析区间止，请重新选择。", "TaxKanbanPlugin_4", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }
        //分析区间起止时间校验
        int day = DateUtils.getDayOfDate(startdate);
        logger.info("日日日: " + day);
        logger.info("时间: " + startdate);
        logger.info("时间格式化: " + DateUtils.format(startdate));
        logger.info("时区: " + System.getProperty("user.timezone"));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(enddate);
        int endDay = DateUtils.getDayOfDate(enddate);
        int lastDay = DateUtils.getDayOfDate(lastDateOfMonth);
        if (day != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("分析区间起只能为选择当前月的月初，请重新选择。", "TaxKanbanPlugin_5", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }
        if (endDay != lastDay) {
            this.getView().showErrorNotification(ResManager.loadKDString("分析区间止只能为选择当前月的月末，请重新选择。", "TaxKanbanPlugin_6", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }

        //校验区间内是否有完整的所属期
        List<Map<String, Date>> periodList = TctsaUtils.getCalDate(period, startdate, enddate);
        if (periodList.size() <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("该分析区间内没有完整的填报所属期，请重新选择。", "TaxKanbanPlugin_7", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    //判断查询时间期数柱子数量
    private Boolean decideIsSingleDate(String period, Date startdate, Date enddate) {
        //柱状图个数
        List<Map<String, Date>> periodList = TctsaUtils.getCalDate(period, startdate, enddate);
        return periodList.size() == 1;
    }

    //判断是否有数据，并取出数据
    private Boolean handlerTaxShow(String period, Date startdate, Date enddate, String combofield, List<String> sxnameList, List<String> nameList, List<Long> orgList, Boolean isSingleDate) {
        List<HashMap> objList = new ArrayList<>();
        QFilter qfilter = new QFilter("fillperiod", "=", period);
        // The bounds are widened to whole months, matching the month-start and month-end dates
        // enforced by checkIsLegitimate.
        qfilter.and(new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(startdate)));
        qfilter.and(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth2(enddate)));

        if (nameList.size() > 0) {
            qfilter.and(new QFilter("number", "in", nameList));
        }
        // With an empty organization list, no query runs. The else branch shows the no-data
        // message but does not change the "notData" flag.
        if (orgList.size() > 0) {
            qfilter.and(new QFilter("org", "in", orgList));
            //查询固定期数填报数据
            DynamicObject[] fixedFillings = BusinessDataServiceHelper.load("tctsa_fixed_filling_query", "fillperiod,number,name,amount,skssqq,skssqz,org,org.id", new QFilter[]{qfilter});
            if (fixedFillings != null && fixedFillings.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("在当前的筛选条件下，系统暂无统计数据，请返回界面重新筛选。", "TaxKanbanPlugin_8", "taxc-tctsa-formplugin", new Object[0]));
                // Set here so that click and customEvent refuse drill-down until a later query
                // finds data.
                this.getPageCache().put("notData", "1");
                return false;
            }
            this.getPageCache().put("notData", "0");
            Map<String, List<DynamicObject>> typeGroups = new HashMap<>(8);
            //转换
            if (fixedFillings != null) {
                // Item scale groups by the localized name and falls back to the zh_CN value.
                // Records with no name in either are left out, and a record that throws is logged
                // and skipped.
                if ("1".equals(combofield)) {
                    for (DynamicObject fixedFillingDyo : fixedFillings) {
                        try {
                            String name = fixedFillingDyo.getLocaleString("name").getLocaleValue();
                            String nameZhCn = fixedFillingDyo.getLocaleString("name").getLocaleValue_zh_CN();
                            if (StringUtils.isEmpty(name)) {
                                name = nameZhCn;
                            }

                            if (!StringUtils.isEmpty(name)) {
                                if (typeGroups.containsKey(name)) {
                                    List<DynamicObject> oldlist = typeGroups.get(name);
                                    oldlist.add(fixedFillingDyo);
                                    typeGroups.put(name, oldlist);
                                } else {
                                    List<DynamicObject> dynlist = new ArrayList<>();
                                    dynlist.add(fixedFillingDyo);
                                    typeGroups.put(name, dynlist);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        }
                    }
                } else {
                    // Organization scale groups by the organization id string; these keys are what
                    // selectRowsChange passes back for highlighting.
                    typeGroups = Arrays.stream(fixedFillings)
                            .collect(Collectors.groupingBy(s -> s.getString("org.id")));
                }
            }
            logger.info("TaxKanbanPlugin.combofield={};typeGroups={}", combofield, Integer.valueOf(typeGroups.size()));
            List<String> sxNames = new ArrayList<>(16);
            List<String> oldNames = new ArrayList<>(16);
            List<BigDecimal> jeList = new ArrayList<>(16); //总数额
            // sxNames, oldNames and jeList are filled in the same map iteration order, so equal
            // indexes refer to the same group. The bar chart relies on this to pair labels, keys
            // and values.
            Iterator<Map.Entry<String, List<DynamicObject>>> it = typeGroups.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = it.next();

                // A group is drawn orange when its key is in the highlight list and translucent
                // blue otherwise.
                objList.add(setDatatoCustom(entry.getValue(), sxnameList != null && sxnameList.contains(entry.getKey()) ? "rgba(255,169,64,1)" : "rgba(64,169,255,0.4)", entry.getKey(), combofield, period, startdate, enddate));
                // The display label is the group key for items, or the organization name fetched
                // by id for organizations.
                sxNames.add("1".equals(combofield) ? entry.getKey() : TctsaUtils.getInfoByOrgIdFromErp(entry.getKey(), new String[]{"number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank"}).get("name"));
                oldNames.add(entry.getKey());

                //计算总数
                jeList.add(getTotal(entry.getValue()));
            }
            //柱状图表
            HistogramChart customchart = getMainChart();
            if (isSingleDate) {
                //单个所属期显示柱状图表
                customchart.clearData();
                this.getView().setVisible(Boolean.TRUE, HISTOGRAMCHARTAP, "flexpanelap5");
                this.getView().setVisible(Boolean.FALSE, CUSTOM_CONTROL, "flexpanelap2");

                // Caches display name to organization id for click. When two organizations share a
                // name, the later id replaces the earlier one.
                if ("2".equals(combofield)) {
                    int i = 0;
                    for (String orgid : oldNames) {
                        //缓存组织名称与组织ID的对应关系
                        getPageCache().put(sxNames.get(i), orgid);
                        i++;
                    }
                }
                //显示柱状图
                showCustomChart(customchart, sxNames, oldNames, jeList, "#40A9FF", sxnameList, combofield);
            } else {
                //自定义div
                customchart.clearData();
                this.getView().setVisible(Boolean.FALSE, HISTOGRAMCHARTAP, "flexpanelap5");
                this.getView().setVisible(Boolean.TRUE, CUSTOM_CONTROL, "flexpanelap2");

                CustomControl control = this.getControl(CUSTOM_CONTROL);
                // The control's previous data is released before the new payload, whose "data"
                // entry is a list with one setDatatoCustom map per group.
                control.release();
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", objList);
                control.setData(map);
            }
            // Only a refresh without highlighting rebuilds the card entry. A selection-driven
            // refresh keeps the existing rows so the user's selection is not lost.
            if (sxnameList == null) {
                //维度
                Label name = this.getControl("labelap1");
                name.setText("1".equals(combofield) ? ResManager.loadKDString("事项选择", "TaxKanbanPlugin_9", "taxc-tctsa-formplugin", new Object[0]) : ResManager.loadKDString("组织选择", "TaxKanbanPlugin_10", "taxc-tctsa-formplugin", new Object[0]));
                loadSxName(typeGroups.keySet(), combofield);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("在当前的筛选条件下，系统暂无统计数据，请返回界面重新筛选。", "TaxKanbanPlugin_8", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    //计算总数
    private BigDecimal getTotal(List<DynamicObject> dynamicObjects) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : dynamicObjects) {
            total = BigDecimalUtil.addObject(total, dynamicObject.getBigDecimal("amount"));
        }
        return total.divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    private HistogramChart getMainChart() {
        return this.getView().getControl(HISTOGRAMCHARTAP);
    }

    //显示柱图
    private void showCustomChart(HistogramChart customchart, List<String> keys, List<String> oldNames, List<BigDecimal> values, String color, List<String> sxnameList, String combofield) {
        //数值轴
        Axis valueAxis = createValueAxis(customchart, "", false);
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        //点 虚线
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        valueAxis.setPropValue("splitLine", splitLine);

        //类目轴
        createCategoryAxis(customchart, "", keys, true);
        //Y轴的值 = values
        createHistogramSeries(customchart, ResManager.loadKDString("金额 (万元)", "TaxKanbanPlugin_14", "taxc-tctsa-formplugin", new Object[0]), values.toArray(new Number[0]), color, oldNames, sxnameList);
        //右侧数值显示
        customchart.setMargin(Position.right, "50px");
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setLegendVertical(true);
        customchart.setLegendPropValue("padding", new Integer[]{0, 30, 0, 23});

        customchart.setMargin(Position.top, "30px");
        customchart.setName(new LocaleString(ResManager.loadKDString("金额 (万元)", "TaxKanbanPlugin_14", "taxc-tctsa-formplugin", new Object[0])));
        Map<String, Object> textStyle = Maps.newHashMap();
        textStyle.put("fontSize", 12);
        textStyle.put("fontWeight", 450);
        customchart.setTitlePropValue("textStyle", textStyle);
        //更新视图
        customchart.refresh();
    }

    /**
     * The bars are paired by index with oldsxnameList, the raw group keys, so highlighting
     * compares keys rather than display labels. Each bar gets orange #FFA940 when highlighted and
     * blue #40A9FF otherwise, and data labels show one decimal.
     */
    private void createHistogramSeries(HistogramChart histogramChart, String name, Number[] values, String color, List<String> oldsxnameList, List<String> sxnameList) {
        BarSeries histogramSeries = histogramChart.createSeries(name);
        histogramSeries.setStack("stack");
        histogramSeries.setBarWidth("25px");
        Map<String, Object> dataLabels = Maps.newHashMap();
        dataLabels.put("format", "{point.y:.1f}");
        histogramSeries.setPropValue("dataLabels", dataLabels);
        histogramSeries.setAnimationDuration(2000);
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setPosition(Position.insideRight);
        label.setShow(false);
        histogramSeries.setLabel(label);
        int i = 0;
        for (String sxname : oldsxnameList) {
            if (sxnameList != null && sxnameList.contains(sxname)) {
                histogramSeries.addData("", values[i], "#FFA940");
            } else {
                histogramSeries.addData("", values[i], "#40A9FF");
            }
            i++;
        }
    }

    /**
     * Interval 0 forces every category label to be drawn, and the 20-degree rotation keeps long
     * names from overlapping.
     */
    private Axis createCategoryAxis(HistogramChart histogramChart, String name, List<String> dimensions,
                                    boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.category);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.category);
        }
        axis.setCategorys(dimensions);
        //坐标轴刻度
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> axisLabel = new HashMap<>(8);
        //显示全部标签并旋转
        axisLabel.put("show", Boolean.TRUE);
        axisLabel.put("interval", 0);
        axisLabel.put("rotate", 20);
        axis.setPropValue("axisTick", axisTick);
        axis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        histogramChart.setShowTooltip(true);
        return axis;
    }

    /**
     * Hides tick marks on the value axis; the caller adds the grid-line style.
     */
    private Axis createValueAxis(HistogramChart histogramChart, String name,
                                 boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.value);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("interval", 0);
        //坐标轴刻度
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }


    /**
     * Clears and refills the card entry with one row per group key. Item scale writes the name
     * into the sxname field; organization scale writes the id into orgid. In each row only the
     * matching field is made visible.
     */
    private void loadSxName(Set<String> nameSet, String combofield) {
        this.getModel().deleteEntryData(ENTRYENTITY);
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(nameSet)) {
            for (String name : nameSet) {
                int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                if ("1".equals(combofield)) {
                    this.getModel().setValue("sxname", name, row);
                    cardEntry.setChildVisible(true, row, new String[]{"sxname"});
                    cardEntry.setChildVisible(false, row, new String[]{"orgid"});
                } else {
                    this.getModel().setValue("orgid", name, row);
                    cardEntry.setChildVisible(false, row, new String[]{"sxname"});
                    cardEntry.setChildVisible(true, row, new String[]{"orgid"});
                }
            }
        }
    }


    /**
     * Builds one custom-control series for a group. It sums the group's records per period, then
     * places those sums on the full list of complete periods in the range. Periods without records
     * stay at 0.00 with status "0".
     */
    private HashMap setDatatoCustom(List<DynamicObject> sxDynamicObjects, String color, String sxname, String combofield, String period, Date startdate, Date enddate) {
        HashMap sbData = new HashMap(8);
        HashMap colorData = new HashMap(8);
        colorData.put("color", color);
        List<String> skssqqList = new ArrayList<>(16);
        BigDecimal totalAmount = BigDecimal.ZERO;
        List<BigDecimal> bigDecimalList = new ArrayList<>(16);
        //根据所属期分组
        Map<String, List<DynamicObject>> groups = sxDynamicObjects.stream().collect(Collectors.groupingBy(s -> s.getString("skssqq")));
        List<String> list = new ArrayList<>(16);
        Iterator<String> it = groups.keySet().iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        //比较规则
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (String skssqq : list) {
            // A label is the first four characters (the year) plus, except for period "4", the
            // suffix the enum maps from characters 5 to 7 (the month). It must equal the label
            // built from getCalDate below for the amounts to line up.
            skssqqList.add(skssqq.substring(0, 4) + ("4".equals(period) ? "" : DatePeriodMappingEnum.getShowYueByYue(period, skssqq.substring(5, 7))));
            totalAmount = groups.get(skssqq).stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            bigDecimalList.add(totalAmount.divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_HALF_UP));
            totalAmount = BigDecimal.ZERO;
        }
        List<PresetData> oldpresetDataSqList = new ArrayList<>(16);
        List<String> newSqList = new ArrayList<>(16);
        List<BigDecimal> presetDecimalList = new ArrayList<>(16);
        List<String> statusList = new ArrayList<>(16);
        BigDecimal morenValue = new BigDecimal("0.00");
        //所属期
        List<Map<String, Date>> periodList = TctsaUtils.getCalDate(period, startdate, enddate);
        for (Map<String, Date> map : periodList) {
            // One placeholder per complete period, each starting at amount 0.00 with status "0".
            // These fix the x-axis to every period in the range even when a period has no records.
            oldpresetDataSqList.add(new PresetData(period, (DateUtils.formatMonth(map.get("startdate")) + "").substring(0, 4) + ("4".equals(period) ? "" : DatePeriodMappingEnum.getShowYueByYue(period, (DateUtils.formatMonth(map.get("startdate")) + "").substring(5, 7)) + ""), morenValue, "0"));

        }
        int j = 0;
        for (String skssqq : skssqqList) {
            Iterator<PresetData> its = oldpresetDataSqList.iterator();
            while (its.hasNext()) {
                PresetData presetDataSq = its.next();
                if (presetDataSq.getRangeSq().equals(skssqq)) {
                    presetDataSq.setAmount(bigDecimalList.get(j));
                    //如果是0.00 可以显示一点点
                    if (bigDecimalList.get(j).compareTo(new BigDecimal("0.01")) < 0) {
                        presetDataSq.setIsExist("1");
                    }
                }
            }
            j++;
        }
        // Example: monthly from January to March with records only in February totalling 25000
        // gives three periods with data [0.00, 2.50, 0.00] and all statuses "0".
        for (PresetData oldpresetData : oldpresetDataSqList) {
            newSqList.add(oldpresetData.getRangeSq());
            presetDecimalList.add(oldpresetData.getAmount());
            statusList.add(oldpresetData.getIsExist());
        }

        //获取组织名称
        String orgid = null;
        // In organization scale the incoming key is an organization id. It is kept as nameId, and
        // the shown name is replaced with the organization name.
        if ("2".equals(combofield)) {
            orgid = sxname;
            Map<String, String> map = TctsaUtils.getInfoByOrgIdFromErp(sxname, new String[]{"number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank"});
            sxname = map.get("name");

        }
        sbData.put("name", sxname);
        sbData.put("nameId", "1".equals(combofield) ? sxname : orgid);
        sbData.put("nameX", "");
        sbData.put("nameY", ResManager.loadKDString("金额 (万元)", "TaxKanbanPlugin_14", "taxc-tctsa-formplugin", new Object[0]));
        sbData.put("type", "line");
        sbData.put("xAxis", newSqList);
        sbData.put("data", presetDecimalList);
        sbData.put("status", statusList);
        sbData.put("itemStyle", colorData);
        return sbData;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Set by itemClick while it resets fields, so those changes do not each trigger a redraw.
        if (this.getPageCache().get("refresh") != null && "1".equals(this.getPageCache().get("refresh"))) {
            return;
        }

        if (this.getView().getModel().getValue("skssqq") == null || this.getView().getModel().getValue("skssqz") == null) {
            return;
        }
        String name = e.getProperty().getName();
        //  如果为月周期的话，查询日期为2年的周期
        if ("1".equals(this.getView().getModel().getValue("period")) && ("skssqq".equals(name) || "skssqz".equals(name) || "period".equals(name))) {
            Date startDate = (Date) this.getView().getModel().getValue("skssqq");
            Date endDate = (Date) this.getView().getModel().getValue("skssqz");
            if (null != startDate) {
                //开始日期加2年
                Date twoYearLater = DateUtils.addYear(startDate, 2);
                boolean result = this.validateDate(endDate, twoYearLater); //结束日大于两年后
                if (result == false) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前周期只支持查询两年内的数据，请重新选择。", "TaxKanbanPlugin_15", "taxc-tctsa-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // Only these six fields trigger a redraw; edits to card entry fields do not.
        if ("period".equals(name) || "skssqq".equals(name) || "skssqz".equals(name) || "combofield".equals(name) || "orgfield".equals(name) || "names".equals(name)) {
            //加载图像
            refreshBar(null, null, true);
        }
    }

    /**
     * Builds the highlight list from the selected card rows and redraws the chart with it. An
     * empty selection passes null, which also rebuilds the card entry.
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        Boolean isPass = getPassStatus();
        if (isPass == false) {
            return;
        }
        List<Integer> rows = evt.getNewRows();
        List<String> selectSxNameList = new ArrayList<>();
        String combofield = (String) this.getView().getModel().getValue("combofield");   //尺度  1 事项  2组织
        String sxname;
        if (CollectionUtils.isNotEmpty(rows)) {
            for (Integer row : rows) {
                // The values read here match the group keys in handlerTaxShow: the item name from
                // sxname, or the id of the organization held in orgid, as a string.
                sxname = "1".equals(combofield) ? (String) this.getModel().getValue("sxname", row) : ((DynamicObject) this.getView().getModel().getValue("orgid", row)).getString("id");
                selectSxNameList.add(sxname);
            }
        }
        //刷新事项或者组织图
        refreshBar(selectSxNameList.size() > 0 ? selectSxNameList : null, null, true);
    }

    /**
     * Equal dates count as valid. If either date is null the check passes, so callers test for
     * null themselves.
     */
    private boolean validateDate(Date start, Date end) {
        if (null != start && null != end) {
            return !start.after(end);
        } else {
            return true; // 如果其中一个为空，则不验证
        }
    }

    /**
     * Adds an IN filter on id to the picker list, limited to the ids from
     * OrgServiceHelper.getOrgListHasPermissionAll.
     */
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<Long> orgIds = OrgServiceHelper.getOrgListHasPermissionAll();
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }
}
