// Stand-in for the host platform's FormShowParameter: what to open and with which parameters.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String caption;
    private String appId;
    private boolean hasRight;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) customParams.putAll(params);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
