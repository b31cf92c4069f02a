/*
 * Lists tctsa_report_dtask_bill tasks whose billstatus is "1" and whose submitstatus is not "1".
 * Both organization filters are limited to the organizations the user has permission for. Clicking
 * a bill number opens the tctsa_stay_report_dtask form in a new tab, passing the record id as
 * "numberid" and "0" as "isstay". After a successful donothingsubmit, the selected records are
 * loaded in one batch. Those whose combofield is "2" are marked with submitstatus "1" and saved,
 * and the list is refreshed; a tip is shown when any selected record was skipped.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

public class StayReportTaskItemListPlugin extends AbstractListPlugin {

    /**
     * Entity loaded and saved when selected rows are submitted from the list.
     */
    private static final String TCTSA_REPORT_DTASK_BILL = "tctsa_report_dtask_bill";
    /**
     * Form opened by the bill number hyperlink; StayReportTaskItemPlugin reads the parameters
     * passed to it.
     */
    public static final String TCTSA_STAY_REPORT_DTASK = "tctsa_stay_report_dtask";

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Records saved with submitstatus "1" fail this filter, so they disappear from the list on
        // the refresh after a submit.
        qFilters.add(new QFilter("billstatus", "=", "1"));
        qFilters.add(new QFilter("submitstatus", "!=", "1"));
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Restricts the organization name filter column to the ids returned by OrgServiceHelper.
        if ("orgfield.name".equals(args.getFieldName())) {
            List<Long> orgList = OrgServiceHelper.getOrgListHasPermissionAll();
            args.addCustomQFilter(new QFilter("id", "in", orgList));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Applies the same permitted-organization limit to the F7 selection dialog of the
        // organization id filter.
        if ("orgfield.id".equals(args.getFieldName())) {
            List<Long> orgList = OrgServiceHelper.getOrgListHasPermissionAll();
            args.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled for every column, but only billno opens a
        // form.
        args.setCancel(true);

        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        if ("billno".equals(args.getHyperLinkClickEvent().getFieldName())) {
            openBill(currentSelectedRowInfo.getPrimaryKeyValue(), TCTSA_STAY_REPORT_DTASK);
        }
    }

    private void openBill(Object pkValue, String entity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        // The page id joins this list's page id, the entity and the primary key, so each record
        // gets its own page id under this list.
        parameter.setPageId(this.getView().getPageId() + entity + pkValue);

        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("numberid", pkValue);
        // Passing "0" makes StayReportTaskItemPlugin keep the amount cells editable, show save and
        // submit, and hide refill.
        customParams.put("isstay", "0");
        parameter.setCustomParams(customParams);

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Acts only on a successful result of the donothingsubmit operation; other operations fall
        // through untouched.
        if (args.getOperationResult() != null && "donothingsubmit".equals(args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            BillList billlist = this.getControl("billlistap");
            if (billlist != null) {

                ListSelectedRowCollection selectedRowCollection = billlist.getSelectedRows();
                // An empty or missing selection only shows the tip asking the user to pick data.
                if (selectedRowCollection != null && selectedRowCollection.size() > 0) {
                    List<Object> pks = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                    List<DynamicObject> summaryGroupDataList = new ArrayList<>(16);
                    Boolean fullSuccess = true;

                    // One batch load for all selected keys, and each key is then matched by
                    // comparing the string form of the ids. Keys absent from the load are skipped
                    // and do not clear fullSuccess.
                    DynamicObject[] dyos = BusinessDataServiceHelper.load(pks.toArray(), MetadataServiceHelper.getDataEntityType(TCTSA_REPORT_DTASK_BILL));

                    for (Object pkId : pks) {
                        Optional<DynamicObject> first = Arrays.stream(dyos).filter(m -> m.getString("id").equals(String.valueOf(pkId))).findFirst();
                        if (!first.isPresent()) {
                            continue;
                        }

                        DynamicObject dyo = first.get();

                        // A record whose combofield is not "2" is left unchanged and clears
                        // fullSuccess. For example, if three rows are selected and two have "2",
                        // those two are saved and the tip is shown instead of the success message.
                        if (!"2".equals(dyo.get("combofield"))) {
                            fullSuccess = false;
                            continue;
                        }
                        dyo.set("submitstatus", "1");
                        dyo.set("modifydate", new Date());
                        summaryGroupDataList.add(dyo);
                    }

                    // The save runs even when no record qualified, in which case the array is
                    // empty.
                    SaveServiceHelper.save(summaryGroupDataList.toArray(new DynamicObject[0]));

                    // Refreshing after the save applies the submitstatus filter again, removing
                    // the submitted rows.
                    billlist.refreshData();

                    if (fullSuccess) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                                "StayReportTaskItemListPlugin_3", "taxc-tctsa-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("只有已完成的填报任务可以提交，请重新选择。",
                                "StayReportTaskItemListPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "StayReportTaskItemListPlugin_4", "taxc-tctsa-formplugin", new Object[0]));
                }
            }
        }
    }
}
