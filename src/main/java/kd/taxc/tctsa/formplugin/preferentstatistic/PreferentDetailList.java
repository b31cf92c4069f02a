/*
 * Drives the list of preferential detail records, limiting it to the organisations returned by
 * OrgServiceHelper.getAllOrg. setFilter adds that organisation limit to every query.
 * filterContainerInit presets the taxation system filter and, where the current org does not pass
 * OrgServiceHelper.isOrg, the organisation filter too. packageData shows the tax period start and
 * end as one range in the start column. Clicking a bill number skips the normal bill view and
 * opens the linked declaration through OpenDeclareHelper.
 */
package kd.taxc.tctsa.formplugin.preferentstatistic;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.tctsa.common.constant.TctsaConstant;
import kd.taxc.tctsa.common.helper.OpenDeclareHelper;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;
import kd.taxc.tctsa.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

public class PreferentDetailList extends AbstractListPlugin {
    private static final String SBBID ="sbbid";
    private static final String BILLNO ="billno";
    private static final String SKSSQQ ="skssqq";
    private static final String SKSSQZ ="skssqz";

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter>qFilters = e.getQFilters();
        // The org restriction is added only when the lookup succeeds with a non-empty list; in
        // every other case no org filter is applied.
        TaxResult<List<Long>> listTaxResult = OrgServiceHelper.getAllOrg();
        if(listTaxResult != null && listTaxResult.isSuccess() && CollectionUtils.isNotEmpty(listTaxResult.getData())) {
            qFilters.add(new QFilter("org.id","in", listTaxResult.getData()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterColumn taxationsysFilter = args.getFilterColumn("taxationsysid.name");
        taxationsysFilter.setDefaultValue(TaxationsysMappingEnum.CHN.getId().toString());

        // Only the common filter columns are walked, and only the one on org.number is changed.
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            if ("org.number".equals(fieldName)) {
                TaxResult<Boolean> orgFlag = OrgServiceHelper.isOrg(RequestContext.get().getOrgId());
                // The default is skipped when the check succeeds and its data is true or null; a
                // false result or a failed call falls through.
                if (orgFlag.isSuccess() && !BooleanUtils.isFalse(orgFlag.getData())) {
                    continue;
                }
                // The default is the first org in the list. For example, [101, 205] presets the
                // filter to "101". An empty or failed list leaves it unset.
                TaxResult<List<Long>> listTaxResult = OrgServiceHelper.getAllOrg();
                if (listTaxResult != null && listTaxResult.isSuccess()) {
                    List<Long> orgIds = listTaxResult.getData();
                    if(CollectionUtils.isNotEmpty(orgIds)) {
                        filterColumn.setDefaultValues(new Object[] {orgIds.get(0).toString()});
                    }
                }
            }
        }
    }

    /**
     * 将税款所属期起止日期拼接后显示在税款所属期起列
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the tax period start column is reformatted, and it takes the end date from the same
        // row.
        if(SKSSQQ.equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), TctsaConstant.FORMAT);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), TctsaConstant.FORMAT);
            // Both dates use the same TctsaConstant.FORMAT pattern and are joined by a tilde,
            // giving start~end.
            e.setFormatValue(skssqq + "~" + skssqz);
        }
    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals(BILLNO, args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the list from opening the detail bill itself, so only the
            // declaration opened below is shown.
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // Loads only sbbid for the clicked row's primary key, because that declaration id is
            // all the link needs.
            DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle("tctsa_preferentdetail", "sbbid", new QFilter[]{new QFilter("id", "=", currentSelectedRowInfo.getPrimaryKeyValue())});
            // An empty result means the record is no longer there since the list was loaded, so
            // the user is told to refresh.
            if(ObjectUtils.isEmpty(nsrxx)) {
                this.getView().showTipNotification(ResManager.loadKDString("优惠明细数据已变化，请刷新。", "PreferentDetailList_0", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }else{
                String id = nsrxx.getString("sbbid");
                String sbbnocol = currentSelectedRowInfo.getBillNo();
                // Opens the declaration by its sbbid and the clicked row's bill number.
                OpenDeclareHelper.openPreferentdetail(getView(),id, sbbnocol);
            }
        }
    }
}
