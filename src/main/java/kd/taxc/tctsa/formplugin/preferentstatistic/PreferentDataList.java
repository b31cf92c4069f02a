/*
 * Sets up the filter panel of a list so the taxation-system name filter starts preselected with
 * the id of TaxationsysMappingEnum.CHN, which the user can still change.
 */
package kd.taxc.tctsa.formplugin.preferentstatistic;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

public class PreferentDataList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterColumn taxationsysFilter = args.getFilterColumn("taxationsysid.name");
        taxationsysFilter.setDefaultValue(TaxationsysMappingEnum.CHN.getId().toString());
    }

}
