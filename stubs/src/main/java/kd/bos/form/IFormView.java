// Stand-in for the host platform's IFormView: the view a plugin works on (implemented by kd.bos.mvc.base.BaseView).
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    String getPageId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void refresh();

    void updateView();

    void updateView(String key);

    void setStatus(OperationStatus status);

    void close();

    void sendFormAction(IFormView view);
}
