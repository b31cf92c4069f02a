// Stand-in for the host platform's AbstractFormPlugin: base of form plugins; the event hooks do nothing.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.base.BaseView;

import java.util.EventObject;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    /** Stand-in internal: called by the view that created the plugin. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String k : keys) ((BaseView) view).controlOrPlain(k).addClickListener(this);
    }

    public void addItemClickListeners(String... keys) {
        for (String k : keys) ((BaseView) view).controlOrPlain(k).addItemClickListener(this);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
