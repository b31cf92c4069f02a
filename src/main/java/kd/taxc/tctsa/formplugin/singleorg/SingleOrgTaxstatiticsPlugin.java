/*
 * Prepares a tax-statistics view for one organization when new data is created, reading the dates,
 * organization and tax types from the parent view's model. SingleOrgTaxstatiticsHelper.getEntity
 * decides whether that organization is counted on its own or through its sub-organizations. A
 * "notice" in its result stops the setup. Dates, tax type ids and organization ids then go to
 * initCustomControlap together with this page's cache. A later "detail" custom event reads
 * "pkidscache" from that same cache and opens the report for the id list of the clicked tax type.
 */
package kd.taxc.tctsa.formplugin.singleorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctsa.business.singleorg.SingleOrgTaxstatiticsHelper;
import kd.taxc.tctsa.common.enums.TctsaSysTaxTypeEnum;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

public class SingleOrgTaxstatiticsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Date startdate = DateUtils.getFirstDateOfMonth((Date) getView().getParentView().getModel().getValue("startdate"));
        Date enddate = DateUtils.getLastDateOfMonth2((Date) getView().getParentView().getModel().getValue("enddate"));
        // The parent view must have an organization set: a null "org" value fails at getLong with
        // a NullPointerException.
        Long orgid = ((DynamicObject) getView().getParentView().getModel().getValue("org")).getLong("id");
        //判断组织中是否有下级，获取下级组织。
        Boolean isentity = false;
        Map entity = SingleOrgTaxstatiticsHelper.getEntity(orgid, getView());
        // An empty or null helper result leaves isentity false, so the sub-organizations are used;
        // a non-null "notice" ends the method before anything is initialized.
        if (EmptyCheckUtils.isNotEmpty(entity)) {
            Object notice = entity.get("notice");
            if (notice != null) {
                return;
            } else {
                isentity = (Boolean) entity.get("isentity");
            }
        }
        List<Long> subOrgIds = new ArrayList<>(16);
        if (!isentity) {
            subOrgIds = SingleOrgTaxstatiticsHelper.getSubOrgIds(orgid);
        }
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getView().getParentView().getModel().getValue("taxtype");

        // Collects the base-data id of every selected tax type and removes duplicates; with no
        // selection, all ids from TctsaSysTaxTypeEnum.getTypeIdList are used instead.
        List<Long> finalTypeList = dynamicObjects.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        if (finalTypeList.size() == 0) {
            finalTypeList = TctsaSysTaxTypeEnum.getTypeIdList();
        }
        List<Long> orgs = new ArrayList<>(16);
        // An entity organization is counted alone. Otherwise its sub-organizations are used, and
        // an empty list stops the setup with a business exception saying the virtual organization
        // has no valid tax entity.
        if (isentity) {
            orgs.add(orgid);
        } else {
            orgs.addAll(subOrgIds);
            if (orgs.size() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("该虚体组织下无有效的纳税主体。", "SingleOrgTaxstatiticsPlugin_1", "taxc-tctsa-formplugin", new Object[0])));
            }
        }
        SingleOrgTaxstatiticsHelper.initCustomControlap(startdate, enddate, finalTypeList, orgs, this.getPageCache(), this.getView());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        // The event arguments must be a JSON object; only its "taxType" key is read, and only for
        // the "detail" event.
        Map<String, String> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        if ("detail".equals(eventName)) {
            String taxType = argsMap.get("taxType");
            String pkidscache = getPageCache().get("pkidscache");
            // Nothing opens when the cache entry or its map is empty. A tax type missing from the
            // map passes a null id list to openTjsjReport.
            if (EmptyCheckUtils.isNotEmpty(pkidscache)) {
                Map<String, List<Long>> pkidsMap = SerializationUtils.fromJsonString(pkidscache, Map.class);
                if (EmptyCheckUtils.isNotEmpty(pkidsMap)) {
                    SingleOrgTaxstatiticsHelper.openTjsjReport(pkidsMap.get(taxType), getView());
                }
            }


        }
    }
}
