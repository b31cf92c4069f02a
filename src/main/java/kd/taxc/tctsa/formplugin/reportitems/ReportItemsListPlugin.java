/*
 * Lists report item records, keeps the hidden count of those records and the id of the clicked
 * tree node in the page cache, and fills the "label" column with readable label names.
 * beforeBindData records a baseline count of tctsa_report_items rows. closedCallBack compares that
 * count with a fresh one to decide whether an add-new child form really created a record, and then
 * refreshes the view. packageData turns each row's label ids into a comma-joined list of label
 * names by running two queries for that row.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportItemsListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

	@Override
	public void initialize() {

		// Clicks on the "treeview" control are routed to treeNodeClick below.
		TreeView tree = this.getView().getControl("treeview");
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Only the first bind stores the baseline count; later binds leave it alone, because
		// dataAdded refreshes the cached value itself after each comparison.
		if (null == this.getPageCache().get("treeItmesSize")) {
			getPageCache().put("treeItmesSize",
					String.valueOf(QueryServiceHelper.query("tctsa_report_items", "id", null).size()));
		}
		
		// When this list is opened from the report item assignment form, the page cache records
		// "status" as "view" for whatever reads that key.
		if ("tctsa_report_item_assign".equals(this.getView().getFormShowParameter().getParentFormId())) {
			this.getPageCache().put("status", "view");
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		
		// Filters by the label number of the item's label entries, and multi-select lets several
		// labels be matched at once.
		CommonFilterColumn commonFilterColumn = new CommonFilterColumn("labelid.number");
		commonFilterColumn.setMulti(true);
		commonFilterColumn.setCaption(new LocaleString(
				ResManager.loadKDString("标签", "ReportItemsListPlugin_0", "taxc-tctsa-formplugin", new Object[0])));
	    args.addFilterColumn(commonFilterColumn);
	}
	
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The success message appears only for ADDNEW callbacks that added exactly one record, but
		// the view is refreshed after every closed child form.
		if ("ADDNEW".equals(event.getActionId()) && dataAdded()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportItemsListPlugin_2", "taxc-tctsa-formplugin", new Object[0]));
		}
		this.getView().updateView();
	}

	private boolean dataAdded() {
		// Expects beforeBindData to have cached the count first, or parseInt gets null. Example:
		// cached 10 and now 11 gives true; cached 10 and now 12 gives false. The cache then holds
		// the new count, so a second callback with no new rows compares 11 with 11.
		int originSize = Integer.parseInt(getPageCache().get("treeItmesSize"));
		int currentSize = QueryServiceHelper.query("tctsa_report_items", "id", null).size();
		getPageCache().put("treeItmesSize", String.valueOf(currentSize));
		return 1 == currentSize - originSize;
	}

	@Override
	public void packageData(PackageDataEvent event) {
		Object source = event.getSource();
		if (source instanceof DynamicTextColumnDesc) {

			// Only the dynamic text column keyed "label" is formatted here; other columns keep
			// their packaged values.
			String key = ((DynamicTextColumnDesc) source).getKey();

			if ("label".equals(key)) {
				packageLabel(event);
			}
		}
	}

	private void packageLabel(PackageDataEvent e) {
		DynamicObject rowData = e.getRowData();
		// Two queries run per row: first the item's label entry ids, then the names of those
		// labels.
		Object primaryKeyValue = rowData.get("id");
		QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tctsa_report_items", "labelentity.labelid",
				new QFilter[] { qFilter });
		// One value per label entry row, so a label repeated in the entry yields its name twice.
		List<Object> labelIds = dynamicObjectCollection.stream().map(m -> m.get("labelentity.labelid"))
				.collect(Collectors.toList());

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("t_tctb_label_info", "id,name",
				new QFilter("id", "in", labelIds).toArray());
		// The merge function keeps the first record for a repeated id, so toMap does not throw on
		// duplicate keys.
		Map<String, DynamicObject> dataMap = dynamicObjects.stream()
				.collect(Collectors.toMap(k -> k.getString("id"), v -> v, (k1, k2) -> k1));
		List<String> list = new ArrayList<>(8);
		// Walks the entry rows rather than the map, so names keep the entry order. Ids with no
		// label info row are dropped: ids [5, 7] with only 5 found gives just that one name.
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String id = dynamicObject.getString("labelentity.labelid");
			DynamicObject object = dataMap.get(id);
			if (object != null) {
				String name = object.getString("name");
				list.add(name);
			}
		}
		e.setFormatValue(String.join(",", list));
	}


	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The node id is cast to String and kept under "nodeId" in the page cache.
		String nodeId = (String) evt.getNodeId();
		getPageCache().put("nodeId", nodeId);
	}
}
