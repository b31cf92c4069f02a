/*
 * Fetches statistics source data from a declaration's sub-entity for main-table data sources.
 * queryElement matches rows either by their own id or by sbbid, depending on the table type and
 * entity, and narrows them with the rule's filter JSON. findSelectFieldList builds the field list
 * such a query needs: the configured amount fields, every field the rule filter references, and
 * id. Both methods accept the rule JSON under "filterjsond" first and "filterJson" as the
 * fallback.
 */
package kd.taxc.tctsa.formplugin.eventcenter.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.FilterBuilderUtils;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlService;

import org.apache.commons.lang3.StringUtils;

public class TjsjbFetchSqlServiceImplByMain implements TjsjbFetchSqlService{



	@Override
	public DynamicObjectCollection queryElement(Long orgid, Map<String, String> fieldMatchMap,
			DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields
			, String tabletype, DynamicObject yearstate, DynamicObject monthstate, Date startDate, Date endDate, String dataType, Long id) {
		// isCCXWS becomes true only when subname is non-empty, tabletype maps to the CCXWS enum
		// value, and subname is not tcret_ccxws_info (compared ignoring case).
		boolean isCCXWS = false;
		if (StringUtils.isNotEmpty(subname)) {
			TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTableType(tabletype);
			if (null != typeEnum) {
				isCCXWS = TableTypeMapTemplateTypeEnum.CCXWS == typeEnum;
				if ("tcret_ccxws_info".equalsIgnoreCase(subname)) {
					isCCXWS = false;
				}
			}
		}
		// With an empty id no query runs and an empty collection is returned.
		if (EmptyCheckUtils.isNotEmpty(id)) {
			QFilter filter;
			if (isCCXWS || StringUtils.equals("totf_sjfzsf_dtb", subname)) {
				// CCXWS entities and totf_sjfzsf_dtb are matched on their own id. Every other
				// sub-entity is matched on sbbid as a string, the form in which the write-back
				// services store the declaration id.
				filter = new QFilter("id", "=", id);
			} else {
				filter = new QFilter("sbbid", "=", String.valueOf(id));
			}

			// The rule filter is added with AND only when one can be built from the JSON;
			// otherwise the id filter alone is used.
			QFilter q = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(fieldMatchMap.get("filterjsond")) ? fieldMatchMap.get("filterJson") : fieldMatchMap.get("filterjsond"), subname);
			if (q != null) {
				filter = filter.and(q);
			}
			return QueryServiceHelper.query(subname,
					selectFields, new QFilter[] { filter });
		} else {
			return new DynamicObjectCollection();
		}
	}

	@Override
	public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname, Map<String, String> rule) {
		List<String> selectFieldList = new ArrayList<>(fields.size());
		//select 字段列表
		String fieldName = "";
		for (final DynamicObject entry : fields) {
			final String fieldSubname = entry.getString("entryentity.fieldsubname");
			fieldName = entry.getString("entryentity.fieldname");
			// Every configured field must belong to the given subname, compared with trim and
			// without case. One mismatch aborts the whole list with a KDBizException that names
			// both entity codes.
			if(!subname.trim().equalsIgnoreCase(fieldSubname.trim())){
				throw new KDBizException(String.format(ResManager.loadKDString("金额字段不能有“主表字段:%1$s”“实体编码:%2$s”。", "TjsjbFetchSqlServiceImplByMain_3", "taxc-tctsa-formplugin",
						new Object[0]), subname, fieldSubname));
			}

			// The contains check removes duplicates and keeps the first-seen order.
			if (!selectFieldList.contains(fieldName)) {
				selectFieldList.add(fieldName);
			}

		}

		//过滤条件

		QFilter qFilter = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(rule.get("filterjsond")) ? rule.get("filterJson") : rule.get("filterjsond"), subname);
		if (null != qFilter) {
			// The filter's own property and each nested filter's property are selected too, so the
			// query returns every column the filter refers to.
			if (!selectFieldList.contains(qFilter.getProperty())) {
				selectFieldList.add(qFilter.getProperty());
			}
			//子过滤条件的字段名集合
			List<QFilter.QFilterNest> qFilters = qFilter.getNests(true);
			if (EmptyCheckUtils.isNotEmpty(qFilters)) {
				for (QFilter.QFilterNest filterNest : qFilters) {
					String field = filterNest.getFilter().getProperty();
					if (!selectFieldList.contains(field)) {
						selectFieldList.add(field);
					}
				}
			}
		}
		// id is appended last and unconditionally.
		selectFieldList.add("id");
		return selectFieldList;
	}

	@Override
	public Map<String, BigDecimal> queryElementReturnMap(Long orgId, Date skssqq, Date skssqz, String type, Long taxtypeId,
														 String businesssource, Map<String, Object> customFilterMap) {



		return null;
	}
}
