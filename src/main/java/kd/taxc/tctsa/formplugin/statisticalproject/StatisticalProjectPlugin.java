/*
 * Bill plugin for statistic projects that narrows two F7 lookups and locks fields once child
 * projects exist. The tax category lookup is limited to the chosen taxation system. The parent
 * lookup requires a tax category and is limited to it, plus the taxation system when one is set.
 * When an existing bill is opened for editing, tctsa_statistic_project is queried for records
 * whose parent is this bill. If any are found, the taxation system and tax category can no longer
 * be changed.
 */
package kd.taxc.tctsa.formplugin.statisticalproject;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class StatisticalProjectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Entity queried to find child projects of the current bill.
     */
    private static final String TCTSA_STATISTIC_PROJECT = "tctsa_statistic_project";

	/**
	 * Both lookups share this plugin as their listener, so beforeF7Select tells them apart by
	 * property name.
	 */
	public void registerListener(EventObject e) {
		BasedataEdit taxcategoryidBe =this.getControl("taxcategoryid");
		taxcategoryidBe.addBeforeF7SelectListener(this);
		BasedataEdit parentBe =this.getControl("parent");
		parentBe.addBeforeF7SelectListener(this);
	}

	/**
	 * 当加载单据完毕后会触发该事件。
	 * 
	 * @param e
	 */
	public void afterBindData(EventObject e) {
		BaseView baseView = (BaseView) e.getSource();

		// Only the EDIT status is checked; a bill shown with any other status keeps both fields
		// enabled.
		if (OperationStatus.EDIT.equals(baseView.getFormShowParameter().getStatus())) {
			// 存在下级统计项目时，税制和税种不可修改
			QFilter parentQFilter = new QFilter("parent", "in", getModel().getValue("id"));
			// Only ids are selected because the query only has to show whether any child record
			// exists.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TCTSA_STATISTIC_PROJECT, "id", new QFilter[] { parentQFilter });
			if(!CollectionUtils.isEmpty(dynamicObjects)){
				getView().setEnable(false,new String[]{"taxationsysid","taxcategoryid"});
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Property names are compared case-insensitively, so "TaxCategoryId" would also take the
        // first branch.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(key, "taxcategoryid")) {
            DynamicObject taxation = this.getModel().getDataEntity().getDynamicObject("taxationsysid");
            // Tax categories are limited to the selected taxation system, when one is selected.
            if (taxation != null) {
                QFilter taxationsysidQ = new QFilter("taxationsysid", "=", taxation.get("id"));
                beforeF7SelectEvent.getCustomQFilters().add(taxationsysidQ);
            }
        }else if(StringUtils.equalsIgnoreCase(key, "parent")){
            DynamicObject taxcategoryidObj = this.getModel().getDataEntity().getDynamicObject("taxcategoryid");
            DynamicObject taxationsysidObj = this.getModel().getDataEntity().getDynamicObject("taxationsysid");
            // Without a tax category, an error notification is shown and the method returns
            // without adding any filter.
            if(taxcategoryidObj==null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税种。", "StatisticalProjectPlugin_1", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }
            QFilter taxcategoryidQ = new QFilter("taxcategoryid", "=",taxcategoryidObj.get("id"));
            // Without a taxation system, only the tax category limits the parent.
            if (taxationsysidObj == null) {
                beforeF7SelectEvent.getCustomQFilters().add(taxcategoryidQ);
                return;
            }
            QFilter taxationsysidQ = new QFilter("taxationsysid", "=",taxationsysidObj.get("id"));

            // With both fields set, candidate parents must match both the taxation system and the
            // tax category.
            beforeF7SelectEvent.getCustomQFilters().addAll(Arrays.asList(taxationsysidQ,taxcategoryidQ));
        }
	}
}
