/*
 * Writes back preferential-detail records (tctsa_preferentdetail) for a tax declaration bean: bill
 * status "C" builds and saves records, and status "A" deletes them. Building finds the enabled
 * tctsa_preferentdata configurations valid for the period and groups their entry rows by number,
 * giving one detail record per configuration. setjson then fetches amounts through a
 * TjsjbFetchSqlService picked by TjsjbFetchSqlServiceFactory for each configured data source, and
 * calls setPrefent to add entry rows and settotal to sum them before saving. For type "ccxws" each
 * linked tcret_ccxws_zb_hb row is written back separately with its own dates, tax type and id,
 * while other types use the bean's period and tax type after passing check. With deleteFlag "1",
 * earlier details with the same sbbid, tax category and type are deleted before new ones are
 * inserted, so a rerun replaces them.
 */
package kd.taxc.tctsa.formplugin.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.tctsa.PredetailConstant;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.enums.TctsaSysTaxTypeEnum;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.MetadataUtil;
import kd.taxc.tctsa.common.util.TctsaUtils;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlService;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlServiceFactory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Holds only static methods and no mutable state; every method casts its Object argument to
 * TsjsbWriteBackBean, so any other argument type fails with ClassCastException.
 */
public class TyhmxHelper {

	private static final Log logger = LogFactory.getLog(TyhmxHelper.class);
	/**
	 * Declaration types that check rejects when their period starts before the fixed cutoff date.
	 */
	private static final List<String> typeList = Arrays.asList("zzsybnsr_fzjg", "zzsybnsr_zjg");

	/**
	 * Chooses the path from the bill status: "C" generates details, "A" deletes them, and any
	 * other status only logs; deleteFlag matters only on the generate path.
	 */
	@SuppressWarnings("unchecked")
	public static void inTsjsbWriteBackBean(Object tsjsbWriteBackBean, String deleteFlag) {
		if ("C".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getBillStatus())) {
			addyhmx(tsjsbWriteBackBean, deleteFlag);
		} else if ("A".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getBillStatus())) {
			deleteyhmx(tsjsbWriteBackBean);
		} else {
			logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。当前记录单据状态不为已审核或者反审核，不执行任何操作。");
		}
	}

	/**
	 * Type "ccxws" skips check, because its tax type and period are taken from each sub-row in
	 * addyhmxCcxws rather than from the bean.
	 */
	@SuppressWarnings("unchecked")
	private static void addyhmx(Object tsjsbWriteBackBean, String deleteFlag) {
		if ("ccxws".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
			addyhmxCcxws(tsjsbWriteBackBean, deleteFlag);
		} else {
			// check never returns null, so isFalse here is the same as a plain negation.
			if (BooleanUtils.isFalse(check(tsjsbWriteBackBean))) {
				return;
			}
			addyhmxGeneral(tsjsbWriteBackBean, deleteFlag);
		}
	}

	/**
	 * For "ccxws" the match is on billno, because its details store each sub-row id as sbbid (see
	 * handlerWriteBack), so the bean id would not find them; other types match the bean id stored
	 * as sbbid. Unlike deleteyhmxByid, this removes details of every tax category and type for
	 * that key.
	 */
	@SuppressWarnings("unchecked")
	private static void deleteyhmx(Object tsjsbWriteBackBean) {
		logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。即将进入反审核删除操作。当前该条数据为 " + tsjsbWriteBackBean.toString());
		QFilter deleteQFilter = null;
		if ("ccxws".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
			deleteQFilter = new QFilter("billno", "=", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getBillno()));
		} else {
			deleteQFilter = new QFilter("sbbid", "=", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
		}
		DeleteServiceHelper.delete("tctsa_preferentdetail", new QFilter[] { deleteQFilter });
	}

	/**
	 * Returns false for the two summary types and for "zzsyjskb" when the fixed cutoff date is
	 * later than skssqq; a period starting exactly on the cutoff compares as 0 and passes.
	 * Rejecting an empty taxtype keeps Long.parseLong in addyhmxGeneral and deleteyhmxByid from
	 * failing on it.
	 */
	@SuppressWarnings("unchecked")
	private static Boolean check(Object tsjsbWriteBackBean) {
		if (StringUtils.isNotEmpty(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType()) && typeList.contains(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())
				&& DateUtils.stringToDate("2019-04-01").compareTo(((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqq()) > 0) {
			logger.info("TyhmxWriteBackServiceImpl.startWriteBack()，当前该条数据申报表类型为“一般纳税人分支机构汇总申报”、“一般纳税人总机构汇总申报”："
					+ tsjsbWriteBackBean);
			return false;
		}
		if (StringUtils.isNotEmpty(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType()) && "zzsyjskb".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())
				&& DateUtils.stringToDate("2019-04-01").compareTo(((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqq()) > 0) {
			logger.info("TyhmxWriteBackServiceImpl.startWriteBack()，当申报表类型=“增值税预缴税款表”，所属期起>=2019-04-01,,才插入优惠明细表中："
					+ tsjsbWriteBackBean);
			return false;
		}
		if (StringUtils.isEmpty(((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype())) {
			logger.info("TyhmxWriteBackServiceImpl.startWriteBack()，当前税种为空，跳过此条。这条数据为：" + tsjsbWriteBackBean);
			return false;
		}
		return true;
	}

	/**
	 * A configuration qualifies only if it is active on or before the period start and expires on
	 * or after the period end, or has no expiry, so it covers the whole period. Each query row is
	 * one entry line of a configuration; grouping by number puts them back together, e.g. a
	 * configuration with three entry lines gives one group of three rows and one detail record.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addyhmxGeneral(Object tsjsbWriteBackBean, String deleteFlag) {
		QFilter activedateQ = new QFilter("activedate", "<=", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqq());
		QFilter expdateQ = new QFilter("expdate", ">=", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqz()).or(new QFilter("expdate", "is null", null));
		QFilter typeQ = new QFilter("type", "=", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
		QFilter taxcategoryidQ = new QFilter("taxcategoryid", "=",
				Long.parseLong(((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype()));
		QFilter enableQ = new QFilter("enable", "=", "1");
		logger.info("TyhmxWriteBackServiceImpl.startWriteBack()，当前该条数据为：" + tsjsbWriteBackBean);
		logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。开始查询取数表配置。");
		QFilter[] qfilters = new QFilter[] { activedateQ, expdateQ, typeQ, taxcategoryidQ, enableQ };
		DynamicObjectCollection collection = QueryServiceHelper.query("tctsa_preferentdata",
				"number,type,entryentity.accessfield as accessfield, entryentity.statisticprotid.projtype   as preferenttype  ,entryentity.statisticprotid as statisticprotid "
				+ ",entryentity.datasourcetext as datasourcetext,entryentity.datasourcejson_tag as datasourcejson_tag,entryentity.recheck as recheck",
				qfilters);
		Map<String, List<DynamicObject>> numberGroups = (Map) collection.stream().collect(Collectors.groupingBy(s -> s.getString("number")));
		// When no configuration matches, the method returns before the delete, so existing details
		// stay even with deleteFlag "1".
		if (MapUtils.isEmpty(numberGroups)) {
			logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。找不到对应的统计税金取数规则配置。");
			return;
		}
		// 插入前先删除已生成的优惠明细
		if ("1".equals(deleteFlag)) {
			deleteyhmxByid(tsjsbWriteBackBean);
		}
		// Each group gets its own new record, which setjson fills and saves on its own.
		for (Map.Entry<String, List<DynamicObject>> entry : numberGroups.entrySet()) {
			DynamicObject tjsjbRecord = BusinessDataServiceHelper.newDynamicObject("tctsa_preferentdetail");
			tjsjbRecord.set("skssqq", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqq());
			tjsjbRecord.set("skssqz", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqz());
			tjsjbRecord.set("taxcategoryid", Long.parseLong(((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype()));
			// The bean id is stored as a string; both delete methods match sbbid against this same
			// string form.
			tjsjbRecord.set("sbbid", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
			setjson(entry, tsjsbWriteBackBean, tjsjbRecord, false, null, null, null);
		}
	}

	/**
	 * Narrower than deleteyhmx: only details with the same sbbid, tax category and type are
	 * removed, so other tax categories of the same declaration are kept.
	 */
	@SuppressWarnings("unchecked")
	private static void deleteyhmxByid(Object tsjsbWriteBackBean) {
		logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。查询条件前数据Id为: " + ((TsjsbWriteBackBean) tsjsbWriteBackBean).getId() + ",taxtype: "
				+ ((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype() + ",type: " + ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
		QFilter sbbidQFilter = new QFilter("sbbid", "=", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
		QFilter taxcategoryQFilter = new QFilter("taxcategoryid", "=",
				Long.parseLong(((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype()));
		QFilter typeQFilter = new QFilter("type", "=", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
		logger.info("TyhmxWriteBackServiceImpl.startWriteBack()。先删除优惠明细表数据。删除的数据id为: " + ((TsjsbWriteBackBean) tsjsbWriteBackBean).getId() + ",taxtype: "
				+ ((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype() + ",type: " + ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
		DeleteServiceHelper.delete("tctsa_preferentdetail", new QFilter[] { sbbidQFilter, taxcategoryQFilter, typeQFilter });
	}

	/**
	 * Each tcret_ccxws_zb_hb row linked to the bean id is written back on its own, with the row's
	 * id, start and end dates and a tax type id mapped from its taxtype text; useRecordId "1"
	 * makes the row id the sbbid. With no linked rows, nothing is deleted or written.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addyhmxCcxws(Object tsjsbWriteBackBean, String deleteFlag) {
		QFilter qfilter = new QFilter("sbbid", "=", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
		DynamicObjectCollection dCollection = QueryServiceHelper.query("tcret_ccxws_zb_hb", MetadataUtil.getAllFieldString("tcret_ccxws_zb_hb"), new QFilter[] { qfilter });
		for (DynamicObject dyObject : dCollection) {
			Long id = dyObject.getLong("id");
			Date skssqq = dyObject.getDate("startdate");
			Date skssqz = dyObject.getDate("enddate");
			String type = ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType();
			Long taxtypeId = TctsaSysTaxTypeEnum.getTaxTypeId(dyObject.getString("taxtype"));
			handlerWriteBack(id, skssqq, skssqz, type, taxtypeId, tsjsbWriteBackBean, deleteFlag, "1");
		}
	}

	/**
	 * Runs the same configuration lookup as addyhmxGeneral, but with the passed dates and tax type
	 * id. useRecordId "1" makes the id parameter the sbbid in both the delete and the new records,
	 * otherwise the bean id is used; the delete still takes its type from the bean.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void handlerWriteBack(Long id, Date skssqq, Date skssqz, String type, Long taxtypeId, Object tsjsbWriteBackBean, String deleteFlag, String useRecordId) {
		QFilter activedateQ = new QFilter("activedate", "<=", skssqq);
		QFilter expdateQ = new QFilter("expdate", ">=", skssqz).or(new QFilter("expdate", "is null", null));
		QFilter typeQ = new QFilter("type", "=", type);
		QFilter taxcategoryidQ = new QFilter("taxcategoryid", "=", taxtypeId);
		QFilter enableQ = new QFilter("enable", "=", "1");
		QFilter[] qfilters = new QFilter[] { activedateQ, expdateQ, taxcategoryidQ, typeQ, enableQ };
		DynamicObjectCollection collection = QueryServiceHelper.query("tctsa_preferentdata",
				"number,type,entryentity.accessfield as accessfield, entryentity.statisticprotid.projtype   as preferenttype  ,entryentity.statisticprotid as statisticprotid "
				+ ",entryentity.datasourcetext as datasourcetext,entryentity.datasourcejson_tag as datasourcejson_tag,entryentity.recheck as recheck",
				qfilters);
		// 按number分组
		Map<String, List<DynamicObject>> numberGroups = (Map) collection.stream().collect(Collectors.groupingBy(s -> s.getString("number")));
		// No matching configuration means nothing is deleted either.
		if (MapUtils.isEmpty(numberGroups)) {
			return;
		}
		if ("1".equals(deleteFlag)) {
			QFilter sbbidQFilter = null;
			if ("1".equals(useRecordId)) {
				sbbidQFilter = new QFilter("sbbid", "=", String.valueOf(id));
			} else {
				sbbidQFilter = new QFilter("sbbid", "=", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
			}
			QFilter taxcategoryidQFilter = new QFilter("taxcategoryid", "=", taxtypeId);
			QFilter typeQFilter = new QFilter("type", "=", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
			DeleteServiceHelper.delete("tctsa_preferentdetail", new QFilter[] { sbbidQFilter, taxcategoryidQFilter, typeQFilter });
		}
		for (Map.Entry<String, List<DynamicObject>> entry : numberGroups.entrySet()) {
			DynamicObject tjsjbRecord = BusinessDataServiceHelper.newDynamicObject("tctsa_preferentdetail");
			tjsjbRecord.set("skssqq", skssqq);
			tjsjbRecord.set("skssqz", skssqz);
			tjsjbRecord.set("sbbid", "1".equals(useRecordId) ? String.valueOf(id) : String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getId()));
			tjsjbRecord.set("taxcategoryid", taxtypeId);
			// ccxws is true so that setjson queries the data sources with this row's id and dates
			// rather than the bean's.
			setjson(entry, tsjsbWriteBackBean, tjsjbRecord, true, id, skssqq, skssqz);
		}
	}

	/**
	 * Only accessfield "amountincome" or "preferenttax" produces an entry row, and only when the
	 * values sum to non-zero; e.g. [5, -5] or an empty list adds nothing. The sum goes into the
	 * field named by accessfield, and the other amount field of that row is not set here.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setPrefent(String accessfield, DynamicObject tjsjbRecord, List<BigDecimal> vals, DynamicObject dynamicObject) {
		if ("amountincome".equals(accessfield) || "preferenttax".equals(accessfield)) {
			if (vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(BigDecimal.ZERO) != 0) {
				DynamicObjectCollection entryentity = tjsjbRecord.getDynamicObjectCollection("entryentity");
				DynamicObject entryen = new DynamicObject(entryentity.getDynamicObjectType());
				entryen.set("statisticprotid", dynamicObject.get("statisticprotid"));
				entryen.set("preferenttype", dynamicObject.get("preferenttype"));
				entryen.set(accessfield, vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
				entryentity.add(entryen);
			}
		}
	}

	/**
	 * Computes the total of amountincome × PredetailConstant.RATIO + preferenttax over all entry
	 * rows and rounds it HALF_UP to two places, e.g. a raw total of 10.005 becomes 10.01 and no
	 * rows give 0.00. The same value goes into discountamount and actualdiscount.
	 */
	public static void settotal(DynamicObject tjsjbRecord) {
		DynamicObjectCollection entryentity = tjsjbRecord.getDynamicObjectCollection("entryentity");
		BigDecimal discountamount = BigDecimal.ZERO;
		for (DynamicObject dynamicObject : entryentity) {
			discountamount = discountamount.add(dynamicObject.getBigDecimal("amountincome").multiply(PredetailConstant.RATIO)).add(
					dynamicObject.getBigDecimal("preferenttax"));
		}
		discountamount = discountamount.setScale(2, RoundingMode.HALF_UP);
		tjsjbRecord.set("discountamount", discountamount);
		tjsjbRecord.set("actualdiscount", discountamount);
	}

	/**
	 * Sets the header fields and then, for each configuration row, reads only the first element of
	 * the parsed datasourcejson_tag. Each map in its "datasoucejson" list that has a tableid names
	 * a tctb_custom_datasource; the amounts fetched from these sources add up to one entry row.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setjson(Map.Entry<String, List<DynamicObject>> entry, Object tsjsbWriteBackBean, DynamicObject tjsjbRecord, Boolean ccxws, Long id,
			Date skssqq, Date skssqz) {
		// sm is shared by all configuration rows and data sources, so taxitemname ends up with the
		// last name read, or stays empty if no "ccxws" or "yhs" row was fetched.
		String sm = "";
		tjsjbRecord.set("org", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getOrg());
		tjsjbRecord.set("type", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getType());
		tjsjbRecord.set("businesssource", ((TsjsbWriteBackBean) tsjsbWriteBackBean).getBusinesssource());
		tjsjbRecord.set("taxationsysid", TaxationsysMappingEnum.CHN.getId().toString());
		tjsjbRecord.set("datatype", "1");
		tjsjbRecord.set("billno", String.valueOf(((TsjsbWriteBackBean) tsjsbWriteBackBean).getBillno()));
		for (DynamicObject dynamicObject : entry.getValue()) {
			// Gathers the first column of every fetched row from all data sources of this
			// configuration row; setPrefent sums them.
			List<BigDecimal> vals = new ArrayList<BigDecimal>(256);
			String accessfield = dynamicObject.getString("accessfield");
			String datasourcejsonTag = dynamicObject.getString("datasourcejson_tag");
			List<Map<String, String>> list = TctsaUtils.parseJson(datasourcejsonTag);
			if (CollectionUtils.isNotEmpty(list)) {
				String datasourcejson = list.get(0).get("datasoucejson");
				List<Map<String, String>> mapList = TctsaUtils.parseJson(datasourcejson);
				for (Map<String, String> map : mapList) {
					if (null != map && !EmptyCheckUtils.isEmpty(map.get("tableid"))) {
						String tableId = map.get("tableid");
						QFilter tableid = new QFilter("id", "=", Long.parseLong(tableId));
						QFilter[] filters = new QFilter[] { tableid };
						DynamicObjectCollection datasourceCollection = QueryServiceHelper.query("tctb_custom_datasource",
								"name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
								filters);
						List<DynamicObject> fields = new ArrayList<>();
						DynamicObject orgstate = null;
						DynamicObject datestate = null;
						DynamicObject yearstate = null;
						DynamicObject monthstate = null;
						// Each query row is one field line of the data source. Lines whose entry
						// id is in the comma-separated fieldid become select fields, and for each
						// flag the last line that sets it to "true" wins.
						for (DynamicObject d : datasourceCollection) {
							String[] fieldIdArr = map.get("fieldid").split(",");
							for (String field : fieldIdArr) {
								if (d.getString("entryentity.id").equals(field)) {
									fields.add(d);
								}
							}
							if ("true".equals(d.getString("entryentity.orgstate"))) {
								orgstate = d;
							}
							if ("true".equals(d.getString("entryentity.datastate"))) {
								datestate = d;
							}
							if ("true".equals(d.getString("entryentity.yearstate"))) {
								yearstate = d;
							}
							if ("true".equals(d.getString("entryentity.monthstate"))) {
								monthstate = d;
							}
						}
						// When no field line matches, this data source adds nothing to vals.
						if (!fields.isEmpty()) {
							boolean ischild = fields.get(0).getBoolean("ischild");
							String name = fields.get(0).getString("name");
							String subname = fields.get(0).getString("zbsubname");
							String tabletype = fields.get(0).getString("type");
							// A data source with no org-flagged line aborts with KDBizException
							// before this record is saved.
							if (EmptyCheckUtils.isEmpty(orgstate)) {
								throw new KDBizException(String.format(ResManager
										.loadKDString("政策运维取数表配置出错， 实体名称为“ %1$s”，字表名称为“ %2$s ”组织字段为空。", "TyhmxHelper_1", "taxc-tctsa-formplugin",
												new Object[0]),
										name, subname));
							}
							// The factory is chosen from the ischild flag and name of the first
							// matched field line.
							TjsjbFetchSqlService factory = TjsjbFetchSqlServiceFactory.factory(ischild, name);
							List<String> selectFieldList = factory.findSelectFieldList(ischild, fields, name, subname, map);
							// "ccxws" and "yhs" add one extra column, so each fetched row also
							// carries a tax item name; distinct drops it if the factory already
							// selected it.
							if ("ccxws".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
								selectFieldList.add("sm");
							} else if("yhs".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
								selectFieldList.add("ewblname");
							}
							selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
							String selectFields = String.join(",", selectFieldList);
							DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
							// "ccxws" passes the sub-row's dates and id; other types use the
							// bean's period and id.
							if (ccxws) {
								dynamicObjects = factory.queryElement(((TsjsbWriteBackBean) tsjsbWriteBackBean).getOrg(), map, orgstate, datestate, name, subname, selectFields,
										tabletype, yearstate, monthstate, skssqq, skssqz, ((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype(), id);
							} else {
								dynamicObjects = factory.queryElement(((TsjsbWriteBackBean) tsjsbWriteBackBean).getOrg(), map, orgstate, datestate, name, subname, selectFields,
										tabletype, yearstate, monthstate, ((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqq(),
										((TsjsbWriteBackBean) tsjsbWriteBackBean).getSkssqz(), ((TsjsbWriteBackBean) tsjsbWriteBackBean).getTaxtype(),
										((TsjsbWriteBackBean) tsjsbWriteBackBean).getId());
							}
							for (DynamicObject dynamic : dynamicObjects) {
								// The amount is read from the first column, so it relies on the
								// order of the returned columns.
								vals.add(dynamic.getBigDecimal(0));
								if ("ccxws".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
									sm = dynamic.getString("sm");
								} else if("yhs".equals(((TsjsbWriteBackBean) tsjsbWriteBackBean).getType())) {
									sm = dynamic.getString("ewblname");
								}
							}
						}
					}
				}
			}
			// Called even when vals is empty, in which case no entry row is added.
			setPrefent(accessfield, tjsjbRecord, vals, dynamicObject);
			tjsjbRecord.set("taxitemname", sm);
		}
		// The total is computed once after all configuration rows, and then this one record is
		// saved.
		settotal(tjsjbRecord);
		SaveServiceHelper.save(new DynamicObject[] { tjsjbRecord });
	}
}
