/*
 * Runs the board home form. It reads the board type, dates, base data id and tax types from the
 * custom parameters, fills the query fields from them, and then lets the type's RankService show
 * or hide base data editors. Dates default to the first day of the current year and the last day
 * of the current month. Any field change is checked so the start month is not after the end month,
 * written to the page cache and then sent as a client "trigger" call on the grid container. A
 * rejected change puts the old value back.
 */
package kd.taxc.tctsa.formplugin.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctsa.common.util.BaseDataUtil;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.formplugin.board.helper.RankService;
import kd.taxc.tctsa.formplugin.board.helper.ServiceFactory;

public class BoardHomePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The type is cached as a string so setShowOrHide, and child cards reading their parent's
        // cache, can pick the matching RankService.
        if (EmptyCheckUtils.isNotEmpty(customParams)) {
            Object type = customParams.get("type");
            if (EmptyCheckUtils.isNotEmpty(type)) {
                getPageCache().put("type", String.valueOf(type));
            }
        }
        initQueryCondition();
        setShowOrHide();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("refresh1".equals(key)) {
            refreshView();
        }
    }

    private void initQueryCondition() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // With no parameters, or with no type, the form opens on the default period and no base
        // data or tax type filter is set.
        if(EmptyCheckUtils.isEmpty(customParams)){
            getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
            getModel().setValue("enddate", DateUtils.getLastDateOfMonth(new Date()));
            return;
        }
        Object typeo = customParams.get("type");
        if (EmptyCheckUtils.isEmpty(typeo)) {
            getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
            getModel().setValue("enddate", DateUtils.getLastDateOfMonth(new Date()));
            return;
        }
        String type = String.valueOf(typeo);
        if (EmptyCheckUtils.isNotEmpty(customParams.get("startdate"))) {
            getView().getModel().setValue("startdate", customParams.get("startdate"));
        } else {
            getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
        }
        if (EmptyCheckUtils.isNotEmpty(customParams.get("enddate"))) {
            getView().getModel().setValue("enddate", customParams.get("enddate"));
        } else {
            getModel().setValue("enddate", DateUtils.getLastDateOfMonth(new Date()));
        }
        // The base id goes to the field for its type: "1" sets "taxcarea", "2" sets "hangye" with
        // all child industries, "3" sets "taxcbiz"; any other type ignores it.
        if (EmptyCheckUtils.isNotEmpty(customParams.get("baseid"))) {
            if ("1".equalsIgnoreCase(type)) {
                getView().getModel().setValue("taxcarea", Collections.singleton(customParams.get("baseid")).toArray());
            } else if ("2".equalsIgnoreCase(type)) {
                setHangYeLeafDatas(Collections.singletonList(customParams.get("baseid")));
            } else if ("3".equalsIgnoreCase(type)) {
                getView().getModel().setValue("taxcbiz", Collections.singleton(customParams.get("baseid")).toArray());
            }
        }

        if (EmptyCheckUtils.isNotEmpty(customParams.get("taxtype"))) {
            // Tax types arrive as a list of ids and are set on the multi-select field as an array.
            getView().getModel().setValue("taxtype", ((List)customParams.get("taxtype")).toArray());
        }
    }

    private void setHangYeLeafDatas(List ids) {
        // Gathers whatever BaseDataUtil.getChildId appends for each id, then the ids themselves,
        // so a chosen industry and its children are all selected.
        List<Long> leafIds = new ArrayList<>(8);
        for (Object id : ids) {
            long longId = Long.parseLong(String.valueOf(id));
            BaseDataUtil.getChildId(longId, leafIds, "tpo_tcvat_industrycode");
        }
        for (Object id : ids) {
            leafIds.add(Long.parseLong(String.valueOf(id)));
        }
        // Duplicates from overlapping subtrees are dropped and ids are sorted, so the field gets
        // each id once in ascending order.
        leafIds = leafIds.stream().distinct().sorted().collect(Collectors.toList());
        getView().getModel().setValue("hangye", leafIds.toArray());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Clearing a date puts its old value back and stops, so both dates stay filled for
        // refreshView.
        if (name.equalsIgnoreCase("startdate") || name.equalsIgnoreCase("enddate")) {
            ChangeData[] valueSet = e.getChangeSet();
            Object newValue = valueSet[0].getNewValue();
            if (null == newValue) {
                Object propValue = valueSet[0].getOldValue();
                String propName = e.getProperty().getName();
                this.getModel().setValue(propName, propValue);
                return;
            }
        }
        // Every property change, not only the dates, is checked and then refreshes the grid.
        boolean result = putYearToCache();
        if (result) {
            refreshView();
        } else {
            //恢复之前的值
            ChangeData[] valueSet = e.getChangeSet();
            Object propValue = valueSet[0].getOldValue();
            String propName = e.getProperty().getName();
            this.getModel().setValue(propName, propValue);
        }
    }

    private boolean validateDate(Date start, Date end) {
        // Compares whole months: the start is moved to the first of its month and the end to the
        // last of its month. A start on the 20th and an end on the 5th of the same month therefore
        // pass, and only a later start month fails.
        Date enddate = DateUtils.getLastDateOfMonth(end);
        if (null != enddate) {
            Date startdate = DateUtils.getFirstDateOfMonth(start);
            return !startdate.after(enddate);
        }
        // If the end month gives no date, the range counts as valid.
        return true;
    }

    private boolean putYearToCache() {
        Date date = (Date) this.getModel().getValue("startdate");
        Date dateend = (Date) this.getModel().getValue("enddate");
        boolean result = validateDate(date, dateend);
        if (!result) {
            getView().showTipNotification(ResManager.loadKDString("月份选择不符合要求，开始月份不能大于结束月份。", "BoardHomePlugin_0", "taxc-tctsa-formplugin", new Object[0]));
            return false;
        }

        // A missing start date is cached as today; a missing end date leaves any earlier cached
        // end date in place.
        if (date != null)
            getPageCache().put("startdate", DateUtils.format(date));
        else
            getPageCache().put("startdate", DateUtils.format(new Date()));
        if (dateend != null)
            getPageCache().put("enddate", DateUtils.format(dateend));
        return true;
    }

    private void refreshView() {
        Object startdate = getModel().getValue("startdate");
        Object enddate = getModel().getValue("enddate");
        // Both dates must be set; the grid container's client "trigger" method is called with an
        // empty map, and any other case throws a business exception with a localized message.
        if (!(EmptyCheckUtils.isEmpty(startdate) || EmptyCheckUtils.isEmpty(enddate))) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> dataMap = new HashMap<>(8);
            proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
            return;
        }
        throw new KDBizException(ResManager.loadKDString("查询范围时间不正确。", "BoardHomePlugin_2", "taxc-tctsa-formplugin", new Object[0]));
    }


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"refresh1"});
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("refresh1".equals(key)) {
            refreshView();
        }

    }

    private void setShowOrHide() {
        // The cached type is null when the form opened without one: that board is the cockpit ("7").
        String type = getPageCache().get("type");
        RankService rankservice = ServiceFactory.getServiceFactory(type == null ? "7" : type);
        rankservice.setBaseEditShowOrHide(this.getView());
    }
}
