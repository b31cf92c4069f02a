/*
 * Edit form for one tctsa_report_dtask_bill task, opened with "numberid" and "isstay" custom
 * parameters. On creation it caches the task id as "pkId" and copies the stored task into the
 * form. The bill's entryentity1 rows go into the form's entryentity, and the bill's entryentity
 * rows go into the form's entryentity1. Each amount edit is written straight back to the stored
 * task by entry id. Save and submit recompute combofield from how many rows hold an amount, and
 * submit then requires combofield "2" before setting submitstatus "1". Refill asks for
 * confirmation, re-enables the amount cells and sets submitstatus "2". Every method that reads
 * "pkId" depends on afterCreateNewData having cached it.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.PermissionUtils;

import org.apache.commons.lang.StringUtils;

public class StayReportTaskItemPlugin extends AbstractFormPlugin {

    private static final String TCTSA_REPORT_DTASK_BILL = "tctsa_report_dtask_bill";
    /**
     * Entry key used crosswise: in the stored bill it holds label rows, and in the form it holds
     * report rows.
     */
    private static final String ENTRYENTITY1 = "entryentity1";
    /**
     * In the stored bill this entry holds report rows; in the form it holds label rows.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both parameters come from the list's openBill; if either is missing, the form stays
        // empty and "pkId" is never cached.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("numberid");
        Object isstay = customParams.get("isstay");

        if (pkId == null) {
            return;
        }

        if (isstay == null) {
            return;
        }

        // The cast requires the parameter to arrive as a Long.
        long resultId = (Long) pkId;
        // pkId is cached first: the values handlerEvent sets raise propertyChanged, which reads it.
        this.getPageCache().put("pkId", String.valueOf(resultId));
        handlerEvent(resultId, (String) isstay);
        this.getPageCache().put("isstay", String.valueOf(isstay));
    }

    /**
     * 数据绑定后，无权限时置为查看状态
     *
     * @param e 事件源
     */
    @Override
    public void afterBindData(EventObject e) {
        boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), "4715a0df000000ac");
        if (!hasSpecificPerm) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    private void handlerEvent(long resultId, String isstay) {

        // If no task is found, nothing is copied and the button visibility is left as designed.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(resultId), TCTSA_REPORT_DTASK_BILL);
        if (dynamicObject != null) {
            getModel().setValue("orgfield", dynamicObject.get("orgfield.id"));
            getModel().setValue("name", dynamicObject.getString("name"));
            getModel().setValue("billno", dynamicObject.getString("billno"));
            // Start and end dates are formatted to strings by DateUtils before they are set on the
            // form.
            getModel().setValue("start", DateUtils.format((Date) dynamicObject.get("start")));
            getModel().setValue("end", DateUtils.format((Date) dynamicObject.get("end")));
            getModel().setValue("des", dynamicObject.getString("des"));

            DynamicObjectCollection labelsCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY1);
            // The target entry is cleared before rows are appended, so reloading does not
            // duplicate rows.
            getModel().deleteEntryData(ENTRYENTITY);
            for (DynamicObject dynamic : labelsCollection) {
                int row = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("labelfield", dynamic.get("labelid"), row);
            }

            DynamicObjectCollection reportCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
            getModel().deleteEntryData(ENTRYENTITY1);
            for (DynamicObject dynamic : reportCollection) {
                int row = getModel().createNewEntryRow(ENTRYENTITY1);
                // The stored entry id is copied into the form's "id" column, and propertyChanged
                // uses it to map amounts back. xuhao is the row index plus one, so row 0 shows 1.
                getModel().setValue("id", dynamic.get("id"), row);
                getModel().setValue("xuhao", row + 1, row);
                getModel().setValue("entryname", dynamic.get("entryname"), row);
                getModel().setValue("amountfield", dynamic.getString("amountfield"), row);
                // With isstay "1", each amount cell is locked row by row; confirmCallBack unlocks
                // them through showAmountfieldColumn.
                if ("1".equals(isstay)) {
                    this.getView().setEnable(Boolean.FALSE, row, new String[]{"amountfield"});
                }
                getModel().setValue("note", dynamic.getString("note"), row);
            }

            showAndHideButton(isstay);
        }
    }

    /**
     * 显示和隐藏保存、提交、重新填报按钮
     *
     * @param isstay 为"1"时只显示重新填报按钮
     */
    private void showAndHideButton(String isstay) {
        if ("1".equals(isstay)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"submit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"refill"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"refill"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Every branch requires a successful operation; pkId is read once here for the save and
        // submit checks.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String pkId = this.getPageCache().get("pkId");
            if ("donothingsave".equals(args.getOperateKey())) {
                // Save stops if the task already has submitstatus "1", and otherwise recomputes
                // combofield from the entry rows.
                Boolean isSubmit = checkSubmitstatus(pkId);
                if (isSubmit) {
                    return;
                }
                updateCombofieldStatus();
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "StayReportTaskItemPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
            } else if ("donothingsumbit".equals(args.getOperateKey())) {
                Boolean isSubmit = checkSubmitstatus(pkId);
                if (isSubmit) {
                    return;
                }
                // combofield is saved here before submitStatus reloads the task and checks it, so
                // this order lets the submit see the amounts just entered.
                updateCombofieldStatus();

                Boolean isBlocked = submitStatus(pkId, false);
                if (isBlocked) {
                    return;
                }

                // The notification goes to the parent view because this view closes. The changed
                // flag is cleared before close, and the parent list is refreshed.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                        "StayReportTaskItemPlugin_1", "taxc-tctsa-formplugin", new Object[0]));
                this.getModel().setDataChanged(false);
                this.getView().close();
                this.getView().getParentView().updateView("billlistap");
                // 刷新父界面
                this.getView().sendFormAction(this.getView().getParentView());

            } else if ("donothingrefill".equals(args.getOperateKey())) {
                // 重新填报做变更
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("refill", this);
                // The confirmation carries callback id "refill", which confirmCallBack checks
                // along with the Yes result.
                this.getView().showConfirm(ResManager.loadKDString("重新填报将覆盖历史数据， 确定需要重新填报？",
                        "StayReportTaskItemPlugin_2", "taxc-tctsa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        confirmCallBacks);
            } else if ("save2".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                this.getView().close();
            }
        }
    }

    private Boolean checkSubmitstatus(String pkId) {
        Long[] pkIdLong = new Long[5];
        // Only slot 0 of the key array is filled, with the cached task id.
        pkIdLong[0] = Long.parseLong(pkId);
        DynamicObject[] summaries = BusinessDataServiceHelper.load(pkIdLong, EntityMetadataCache.getDataEntityType(TCTSA_REPORT_DTASK_BILL));
        for (DynamicObject summary : summaries) {
            // Any loaded task with submitstatus "1" shows an error and returns true, and callers
            // stop on true.
            if ("1".equals(summary.getString("submitstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂存状态的数据才能提交。", "StayReportTaskItemPlugin_5", "taxc-tctsa-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 确认框回调
        if (StringUtils.equals("refill", messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Buttons switch to the same layout as isstay "0" before submitStatus runs. If
            // combofield is not "2", an error is shown and nothing is saved, but the buttons and
            // cells stay switched.
            this.getView().setVisible(Boolean.TRUE, new String[]{"save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"refill"});

            showAmountfieldColumn("amountfield");
            submitStatus(this.getPageCache().get("pkId"), true);
        }
    }

    private void showAmountfieldColumn(String columnKey) {
        // Iterates the form's entryentity1, which holds the report rows, and enables the given
        // column on each.
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY1);
        for (int row = 0; row < rowCount; row++) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{columnKey});
        }
    }

    /**
     * Returns true when blocked. isFill chooses the saved submitstatus: true gives "2", false
     * gives "1".
     */
    private Boolean submitStatus(String pkId, Boolean isFill) {
        Long[] pkIdLong = new Long[5];
        pkIdLong[0] = Long.parseLong(pkId);
        String combofield = "";
        DynamicObject[] summaries = BusinessDataServiceHelper.load(pkIdLong, EntityMetadataCache.getDataEntityType(TCTSA_REPORT_DTASK_BILL));
        for (DynamicObject summary : summaries) {
            // The combofield of the last loaded task wins; if nothing loads, it stays "" and fails
            // the "2" check.
            combofield = summary.getString("combofield");
        }

        if (!"2".equals(combofield)) {
            this.getView().showErrorNotification(ResManager.loadKDString("有事项未进行金额填报，请完成填报再提交。",
                    "StayReportTaskItemPlugin_3", "taxc-tctsa-formplugin", new Object[0]));
            return true;
        }

        for (DynamicObject summary : summaries) {
            summary.set("submitstatus", isFill ? "2" : "1");
        }
        SaveServiceHelper.save(summaries);

        return false;
    }

    private void updateCombofieldStatus() {
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY1);
        int record = 0;
        String status = "";
        for (int row = 0; row < rowCount; row++) {
            // Counts rows whose amount is not null. With 4 rows: 0 amounts gives "0", 2 gives "1",
            // and 4 gives "2". With no rows, status stays "".
            if (getModel().getValue("amountfield", row) != null) {
                record++;
            }
        }

        if (rowCount > 0) {
            if (record == 0) {
                status = "0";
            } else if (record > 0 && rowCount != record) {
                status = "1";
            } else if (record > 0 && rowCount == record) {
                status = "2";
            }
        }

        String pkId = this.getPageCache().get("pkId");
        Long[] pkIdLong = new Long[5];
        pkIdLong[0] =Long.parseLong(pkId);
        DynamicObject[] summaries = BusinessDataServiceHelper.load(pkIdLong, EntityMetadataCache.getDataEntityType(TCTSA_REPORT_DTASK_BILL));
        for (DynamicObject summary : summaries) {
            summary.set("combofield", status);
            // Besides combofield, the task is stamped with the current user as modifier and the
            // current time.
            summary.set("modifier", RequestContext.get().getCurrUserId());
            summary.set("modifydate", new Date());
        }
        // Saved directly through SaveServiceHelper, apart from the form's own save.
        SaveServiceHelper.save(summaries);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        String pkId = this.getPageCache().get("pkId");
        Long[] pkIdLong = new Long[5];
        // The cached id is parsed before the field name is checked, so it runs on every field
        // change, including those raised while handlerEvent fills the form.
        pkIdLong[0] =Long.parseLong(pkId);

        if ("amountfield".equals(name)) {
            int rowCount = getModel().getEntryRowCount(ENTRYENTITY1);
            Map<Long, Map<String, BigDecimal>> map = new LinkedHashMap<>();
            for (int row = 0; row < rowCount; row++) {
                Long id = (Long) getModel().getValue("id", row);
                // Amounts are grouped by entry id; if two rows share an id, the later row's amount
                // replaces the earlier one.
                Map<String, BigDecimal> decimalMap = map.computeIfAbsent(id, k -> new HashMap<>(8));
                decimalMap.put("amountfield", (BigDecimal) getModel().getValue("amountfield", row));
            }

            DynamicObject[] summaries = BusinessDataServiceHelper.load(pkIdLong, EntityMetadataCache.getDataEntityType(TCTSA_REPORT_DTASK_BILL));
            for (DynamicObject summary : summaries) {
                DynamicObjectCollection reportCollection = summary.getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject dynamic : reportCollection) {
                    Long id = dynamic.getLong("id");

                    // Stored entries with no matching form row keep their amount. A null amount is
                    // stored as null, and any other amount passes through
                    // BigDecimalUtil.toBigDecimal.
                    if (map.get(id) != null) {
                        BigDecimal amountfield = map.get(id).get("amountfield") == null
                                ? null
                                : BigDecimalUtil.toBigDecimal(map.get(id).get("amountfield"));
                        dynamic.set("amountfield", amountfield);
                    }
                }
            }
            // Each amount edit saves every amount of the task at once, independent of the save
            // button.
            SaveServiceHelper.save(summaries);
        }
    }
}
