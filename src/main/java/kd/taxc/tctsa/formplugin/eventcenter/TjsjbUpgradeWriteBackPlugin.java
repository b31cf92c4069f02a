/*
 * Confirms and runs a migration that writes existing history data into the statistics tax table
 * (统计税金表) for the tax type chosen on the form. Clicking btnok opens an OK/Cancel confirm dialog
 * tagged with CALLBACKID. When that dialog closes with Yes, confirmCallBack calls
 * TjsjbDataMigrationUpgradeService once with the taxtypeselect field value. It then shows a done
 * message on success or the returned log on failure.
 */
package kd.taxc.tctsa.formplugin.eventcenter;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbDataMigrationUpgradeService;

/**
 *
 * 升级-历史数据回写统计税金表
 *
 */
public class TjsjbUpgradeWriteBackPlugin extends AbstractFormPlugin {

    /**
     * 升级-历史数据回写统计税金表回调ID
     */
    private static final String CALLBACKID = "TjsjbUpgradeWriteBackPlugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // The listener carries CALLBACKID so confirmCallBack can tell this dialog's close
            // event apart from other dialogs on the same form.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACKID, this);
            String msg = ResManager.loadKDString("数据迁移", "TjsjbUpgradeWriteBackPlugin_0", "taxc-tctsa-formplugin", new Object[0]);
            String detail = ResManager.loadKDString("确定要升级当前历史数据至统计税金表？升级过程可能会花费一段时间，请耐心等待。", "TjsjbUpgradeWriteBackPlugin_1", "taxc-tctsa-formplugin", new Object[0]);
            this.getView().showConfirm(msg, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, callBack);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the Yes result of this plugin's own dialog starts the upgrade; any other result or
        // callback id leaves the data untouched.
        if (CALLBACKID.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String taxtypeselect = (String) this.getView().getModel().getValue("taxtypeselect");
            TjsjbDataMigrationUpgradeService upgradeService = new TjsjbDataMigrationUpgradeService();
            // The chosen tax type is the only input passed; the other three arguments are null,
            // and the handler waits here until the service returns its result.
            UpgradeResult upgradeResult = upgradeService.beforeExecuteSqlWithResult(taxtypeselect, null, null, null);
            if (upgradeResult.isSuccess()) {
                this.getView().showMessage(ResManager.loadKDString("当前数据升级完毕。", "TjsjbUpgradeWriteBackPlugin_2", "taxc-tctsa-formplugin", new Object[0]));
            } else {
                // On failure the service's own log text is shown as the error notification, so its
                // wording comes from the service.
                this.getView().showErrorNotification(upgradeResult.getLog());
            }

        }
    }
}
