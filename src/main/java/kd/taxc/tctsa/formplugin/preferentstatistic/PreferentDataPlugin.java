/*
 * Edits the data-retrieval settings for preferential statistics, where each entry row ties a
 * chosen field to a data source. beforeBindData fills the accessfield dropdown from the visible
 * fields of the tctsa_preferentdetail form. The taxcategoryid and statisticprotid pickers are
 * narrowed by the taxation system and tax category picked on the header. Clicking a row's
 * operation column opens the tctsa_tjsjb_datas_config modal with that row's saved recheck,
 * datasource text and JSON. The close callback carries the row index in its action id, so
 * closedCallBack writes the returned values back into the row that was clicked.
 */
package kd.taxc.tctsa.formplugin.preferentstatistic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

/**
 * 优惠统计取数配置插件
 */
public class PreferentDataPlugin extends AbstractBillPlugIn implements CellClickListener, BeforeF7SelectListener {

    /**
     * Field key shared by the entry row, the modal's custom parameters and the modal's return map,
     * so all three must keep using the same key.
     */
    private static final String RECHECK = "recheck";
    private static final String DATASOURCETEXT = "datasourcetext";

    @Override
    public void registerListener(EventObject e) {
        // 给分录添加单元格点击事件
        EntryGrid eg = this.getView().getControl("entryentity");
        // Without this registration cellClick is never called, and the configuration modal cannot
        // be opened from the grid.
        eg.addCellClickListener(this);

        BasedataEdit taxcategoryidBe = (BasedataEdit) getControl("taxcategoryid");
        // Both pickers report to the same beforeF7Select, which tells them apart by property name.
        taxcategoryidBe.addBeforeF7SelectListener(this);
        // 查看是对应的事项
        BasedataEdit statisticprotidBe = (BasedataEdit) getControl("statisticprotid");
        statisticprotidBe.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // The field list comes from the runtime layout of the tctsa_preferentdetail form, not from
        // this form, so the dropdown follows whatever that form currently shows.
        String id = MetadataDao.getIdByNumber("tctsa_preferentdetail", MetaCategory.Form);
        final FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();

        // 字段备选项集合
        List<ComboItem> comboItems = new ArrayList<>(items.size());
        // Collects the control ids of the fs_baseinfo container and the entryentity grid. Fields
        // are later kept only if their parent id is one of these, so fields placed elsewhere never
        // reach the dropdown.
        Set<String> idList = new HashSet<>(1);
        items.stream()
                .filter(v -> Arrays.asList("fs_baseinfo", "entryentity").contains(v.getKey()))
                .collect(Collectors.toList())
                .forEach(u -> idList.add(u.getId()));

        // 取基础信息和分录下未隐藏的字段作为备选项
        for (ControlAp<?> item : items) {
            // Only direct children are matched. For example, a field inside a panel nested under
            // fs_baseinfo has that panel as its parent and is skipped.
            if (idList.contains(item.getParentId()) && !item.isHidden()) {
                String name = item.getName().getLocaleValue();
                String key = item.getKey();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(key);
                comboItems.add(comboItem);
            }
        }

        // The options are rebuilt on each bind, before the data is shown, so a saved accessfield
        // value can find its caption.
        ComboEdit comboEdit = (ComboEdit) this.getControl("accessfield");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // The header's taxation system is read for both pickers. For statisticprotid the tax
        // category is also needed, and it is read in that branch.
        DynamicObject taxationsysid = this.getModel().getDataEntity().getDynamicObject("taxationsysid");
        if (StringUtils.equalsIgnoreCase(key, "taxcategoryid")) {
            // Tax categories are limited to the taxation system, when one is selected.
            if (taxationsysid != null) {
                QFilter taxationsysidQ = new QFilter("taxationsysid", "=", taxationsysid.get("id"));
                beforeF7SelectEvent.getCustomQFilters().add(taxationsysidQ);
            }
        } else if (StringUtils.equalsIgnoreCase(key, "statisticprotid")) {
            DynamicObject taxcategoryid = this.getModel().getDataEntity().getDynamicObject("taxcategoryid");
            // Without both header values this branch shows a notice and returns without adding a
            // filter; the event itself is not cancelled here.
            if (taxationsysid == null || taxcategoryid == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度和税种。", "PreferentDataPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
                return;
            }
            // Matches records on both ids at once. For example, taxation system 1 and tax category
            // 5 only lists records having both of those ids.
            QFilter selectQF = new QFilter("taxationsysid", "=", taxationsysid.get("id")).and(new QFilter("taxcategoryid", "=", taxcategoryid.get("id")));
            beforeF7SelectEvent.getCustomQFilters().add(selectQF);
        }
    }

    //单元格点击事件
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldkey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if ("operationcolumnap".equals(fieldkey)) {
            // 获取分录中选择的字段的指标参数、获取时点参数
            String recheck = null;
            String datasourcetext = null;
            String datasourcejson = null;
            // A row with no recheck value is treated as never configured, and all three parameters
            // stay null.
            if (this.getView().getModel().getValue(RECHECK, row) != null) {
                recheck = this.getView().getModel().getValue(RECHECK, row).toString();
                datasourcetext = this.getView().getModel().getValue(DATASOURCETEXT, row).toString();
                datasourcejson = this.getView().getModel().getValue("datasourcejson_tag", row).toString();
            }
            openPage(fieldkey, row, recheck, datasourcetext, datasourcejson);
        }
    }

    private void openPage(String key, int row, String recheck, String datasourcetext, String datasourcejson) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tctsa_tjsjb_datas_config");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id joins the field key and the row, e.g. operationcolumnap_3 for row 3.
        // closedCallBack relies on this form to find the row.
        CloseCallBack closeCallBack = new CloseCallBack(this, key + "_" + row);

        //非空验证
        if (StringUtils.isNotEmpty(recheck)) {
            // 获取之前编辑的参数
            showParameter.setCustomParam(RECHECK, recheck);
            showParameter.setCustomParam(DATASOURCETEXT, datasourcetext);
            showParameter.setCustomParam("datasourcejson", datasourcejson);
        }
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    public void closedCallBack(ClosedCallBackEvent event) {
        String id = event.getActionId();
        Map<String, Object> returnData = (Map) event.getReturnData();
        // With the operationcolumnap_3 example, splitting on the underscore gives the row 3 at
        // index 1. This works because the field key itself has no underscore.
        String[] ids = id.split("_");
        // A null return, such as closing the modal without confirming, leaves the row unchanged.
        if (null != returnData) {
            String datasourcetext = returnData.get(DATASOURCETEXT).toString();
            String datasourcejson = returnData.get("datasourcejson").toString();
            String recheck = returnData.get(RECHECK).toString();
            // The returned datasourcejson is stored in datasourcejson_tag, the same field
            // cellClick reads when the modal is opened again.
            getModel().setValue(DATASOURCETEXT, datasourcetext, Integer.parseInt(ids[1]));
            getModel().setValue("datasourcejson_tag", datasourcejson, Integer.parseInt(ids[1]));
            getModel().setValue(RECHECK, recheck, Integer.parseInt(ids[1]));
        }

    }

    /**
     * Double clicks have no behaviour and are accepted only to satisfy CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
