/*
 * Rebuilds preferential and relief detail data by reading existing declaration records, turning
 * them into write-back beans and handing them to the write-back services. The upgrade entry point
 * passes its version argument to doUpgrade as a selector. Selector "7" loads tax refund records,
 * keeps those whose org and period match a VAT declaration from getDeclareDyo, and sends them to
 * LdtsWriteBackServiceImpl. Any other selector queries audited tcvat_nsrxx rows and expands them
 * by tax type. It then drops beans already present in tctsa_preferentdetail and calls
 * TyhmxWriteBackServiceImpl. All work runs in a new transaction, which is marked for rollback on
 * any throwable.
 */
package kd.taxc.tctsa.formplugin.eventcenter.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tctsa.common.entity.LdtsWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.enums.TctsaTypeEnum;
import kd.taxc.tctsa.common.enums.TjsjbFetchEnum;
import kd.taxc.tctsa.common.enums.ZzsUpdateEnum;
import kd.taxc.tctsa.formplugin.eventcenter.impl.LdtsWriteBackServiceImpl;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TyhmxWriteBackServiceImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 将各申报表税减免迁移至通用与减免明细详情表，重新生成详情表
 */
public class TyhmxDataMigrationUpgradeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(TyhmxDataMigrationUpgradeService.class);

	/**
	 * Declaration types that are split per tax type id when the selector is "1" and the row's
	 * taxtypes is "2"; all other types under selector "1" yield a single bean.
	 */
	private static final List<String> TYPE_LIST = Arrays.asList("fjsf", "zzsxgmnsr", "zzsybnsr",
			"zzsybnsr_ybhz");

	/**
	 * Instance state shared across calls: each upgrade run overwrites the log and success flag of
	 * this one object.
	 */
	UpgradeResult result = new UpgradeResult();
	boolean success = true;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// The version string doubles as the tax type selector, so for example a ver of "7" takes
		// the refund path in doUpgrade.
		result.setLog(doUpgrade(ver));
		result.setSuccess(success);
		return result;
	}

	/**
	 * Returns a localized completion message on success; on failure it rethrows after marking the
	 * transaction for rollback, so callers see the exception rather than a message.
	 */
	public static String doUpgrade(String taxTypeSelect) {
		// A new, independent transaction; when the try-with-resources closes, it commits unless
		// markRollback was called.
		try (TXHandle txHandle = TX.requiresNew();) {
			try {
				logger.info("升级开始执行");
				long start = System.currentTimeMillis();
				if ("7".equals(taxTypeSelect)) {
					DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_tax_refund_manage_a",
							"id,org,skssqq,skssqz,bqsqthzlldtse,bqsqthclldtse", new QFilter[] {});
					// Maps "orgId_skssqq_skssqz" to a declaration type; refund rows with no entry
					// under that key produce no bean.
					Map<String, String> declareMap = getDeclareDyo(dynamicObjects);
					// A set, so duplicate beans collapse only as far as LdtsWriteBackBean's equals
					// and hashCode allow.
					Set<LdtsWriteBackBean> ldtsWriteBackBeanList = new HashSet<>();
					for (DynamicObject dynamicObject : dynamicObjects) {
						// Built with getString on the same three fields getDeclareDyo uses, so
						// lookups succeed only when both sides render the dates identically.
						String type = declareMap.get(dynamicObject.getString("org.id") + "_"
								+ dynamicObject.getString("skssqq") + "_" + dynamicObject.getString("skssqz"));
						if (type != null) {
							LdtsWriteBackBean ldtsBean = new LdtsWriteBackBean();
							ldtsBean.setEvent("NEW");
							ldtsBean.setTax("1");
							ldtsBean.setOrg(dynamicObject.getLong("org.id"));
							ldtsBean.setSkssqq(DateUtils.format(dynamicObject.getDate("skssqq"), "yyyy-MM-dd"));
							ldtsBean.setSkssqz(DateUtils.format(dynamicObject.getDate("skssqz"), "yyyy-MM-dd"));
							ldtsBean.setType(type);
							ldtsBean.setBqsqthclldtse(dynamicObject.getBigDecimal("bqsqthclldtse"));
							ldtsBean.setBqsqthzlldtse(dynamicObject.getBigDecimal("bqsqthzlldtse"));
							ldtsWriteBackBeanList.add(ldtsBean);
						}
					}
					LdtsWriteBackServiceImpl.startWriteBack(new ArrayList<>(ldtsWriteBackBeanList));
				} else {
					// Only declarations in billstatus "C" whose type belongs to the selector's
					// declaration types are migrated.
					QFilter typeQ = new QFilter("type", "in",
							Arrays.asList(TjsjbFetchEnum.getDeclarationType(taxTypeSelect)));
					QFilter billstatusQ = new QFilter("billstatus", "=", "C");
					QFilter[] qfilters = new QFilter[] { typeQ, billstatusQ };
					// Selecting an entry field flattens the result, giving one row per entryentity
					// line, so one declaration can yield several rows and beans.
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_nsrxx",
							"id,type,billstatus,skssqq,skssqz,org,datatype,billno,entryentity.taxtypes as taxtypes,serialno",
							qfilters);
					List<TsjsbWriteBackBean> tsjsbWBBList = new ArrayList<>(16);
					if (dynamicObjects != null && dynamicObjects.size() > 0) {
						for (DynamicObject dynamicObject : dynamicObjects) {
							if ("1".equals(taxTypeSelect)) {
								if (TYPE_LIST.contains(dynamicObject.getString("type"))) {
									// Taxtypes "2" expands into one bean per tax type id from the
									// "1" list except id 1; any other code maps to a single tax
									// type through ZzsUpdateEnum.
									if ("2".equals(dynamicObject.getString("taxtypes"))) {
										getAssembleTsjsbWBBList(dynamicObject, tsjsbWBBList, taxTypeSelect, true);
									} else {
										tsjsbWBBList.add(new TsjsbWriteBackBean(dynamicObject.getDate("skssqq"),
												dynamicObject.getDate("skssqz"), "0", dynamicObject.getString("type"),
												dynamicObject.getLong("org"),
												ZzsUpdateEnum.getTaxTypeByCode(dynamicObject.getString("taxtypes")),
												dynamicObject.getLong("id"),
												dynamicObject.getString("billstatus"), dynamicObject.getString("datatype"),
												dynamicObject.getString("billno"), BigDecimal.ZERO, "",
												dynamicObject.getString("serialno"), null));
									}
								} else {// 非以上几种类型
									tsjsbWBBList.add(new TsjsbWriteBackBean(dynamicObject.getDate("skssqq"),
											dynamicObject.getDate("skssqz"), "0", dynamicObject.getString("type"),
											dynamicObject.getLong("org"),
											ZzsUpdateEnum.getTaxTypeByCode(dynamicObject.getString("taxtypes")),
											dynamicObject.getLong("id"),
											dynamicObject.getString("billstatus"), dynamicObject.getString("datatype"),
											dynamicObject.getString("billno"), BigDecimal.ZERO, "",
											dynamicObject.getString("serialno"), null));
								}
							} else if ("2".equals(taxTypeSelect)) {
								// Selector "2" always uses tax type "3" with the flag off, which
								// reaches the single-bean branch and yields exactly one bean with
								// taxtype "3".
								getAssembleTsjsbWBBList(dynamicObject, tsjsbWBBList, "3", false);
							} else if ("3".equals(taxTypeSelect)) {
								// With the flag off, "ccxws" yields one bean with taxtype "3";
								// other types take their tax type from the type prefix.
								if ("ccxws".equals(dynamicObject.getString("type"))) {
									getAssembleTsjsbWBBList(dynamicObject, tsjsbWBBList, taxTypeSelect, false);
								} else {
									getAssembleTsjsbWBBList(dynamicObject, tsjsbWBBList,
											TctsaTypeEnum.getTaxTypeByTaxPre(dynamicObject.getString("type")), false);
								}
							} else {// 其余
								// If TctsaTypeEnum resolves to "7", getAssembleTsjsbWBBList emits
								// two beans, one with "7" and one with "9".
								getAssembleTsjsbWBBList(dynamicObject, tsjsbWBBList,
										TctsaTypeEnum.getTaxTypeByTaxPre(dynamicObject.getString("type")), false);
							}
						}
					}
					
					// 去重判断
					List<String> billnos = tsjsbWBBList.stream().map(row -> row.getBillno()).collect(Collectors.toList());
					QFilter qFilter = new QFilter("billno", "in", billnos);
					DynamicObject[] existObj = BusinessDataServiceHelper.load("tctsa_preferentdetail",
							"org,skssqq,skssqz,taxcategoryid,billno", new QFilter[]{qFilter});
					// The key is org_start_end_taxcategory_billno. Leading zeros are stripped from
					// the category number, so "007" becomes "7" and matches a bean whose taxtype
					// is "7".
					Set<String> existIds = Arrays.stream(existObj).map(row-> row.getString("org.id") + "_" + DateUtils.format(row.getDate("skssqq"), "yyyy-MM-dd") + "_" + DateUtils.format(row.getDate("skssqz"), "yyyy-MM-dd")+ "_" + row.getString("taxcategoryid.number").replaceFirst("^0*", "") + "_" + row.getString("billno")).collect(Collectors.toSet());
					// Bean dates are formatted the same way, so a bean is dropped only if all five
					// parts match an existing detail row.
					tsjsbWBBList = tsjsbWBBList.stream().filter(v-> !existIds.contains(v.getOrg() + "_" + DateUtils.format(v.getSkssqq(), "yyyy-MM-dd") + "_" + DateUtils.format(v.getSkssqz(), "yyyy-MM-dd")+ "_" + v.getTaxtype() + "_" + v.getBillno())).collect(Collectors.toList());
					
					TyhmxWriteBackServiceImpl.startWriteBack(tsjsbWBBList, "2", TjsjbFetchEnum.getTaxtypeidListByType(taxTypeSelect), "1");
				}

				logger.info("升级总体耗时：" + (System.currentTimeMillis() - start));
				return ResManager.loadKDString("当前数据升级完毕。", "TyhmxDataMigrationUpgradeService_1", "taxc-tctsa-formplugin",
						new Object[0]);
			} catch (Throwable t) {
				// Marking rollback before rethrowing makes closing the handle discard everything
				// written in this run.
				logger.info("异常报错", t);
				// 事务回滚
				txHandle.markRollback();
				throw t;
			}
		}
	}

	/**
	 * Appends one bean per target tax type. Expansion over the enum's id list happens only when
	 * the flag is set and taxType is "1" or "3". TaxType "7" becomes "7" and "9", and anything
	 * else becomes a single bean.
	 */
	private static void getAssembleTsjsbWBBList(DynamicObject dynamicObject, List<TsjsbWriteBackBean> tsjsbWBBList,
			String taxType, Boolean iszzsorccxws) {
		if (iszzsorccxws && ("1".equals(taxType) || "3".equals(taxType))) {
			List<Long> typeids = TjsjbFetchEnum.getTaxtypeidListByType(taxType);
			for (Long typeid : typeids) {
				// Id 1 is skipped: a list of [1, 2, 3] yields beans for "2" and "3" only.
				if (typeid != 1) {
					setTsjsbWBBList(tsjsbWBBList, String.valueOf(typeid), dynamicObject);
				}
			}
		} else if ("7".equals(taxType)) {
			List<String> typeList = Arrays.asList("7", "9");
			for (String typeid : typeList) {
				setTsjsbWBBList(tsjsbWBBList, typeid, dynamicObject);
			}
		} else {
			setTsjsbWBBList(tsjsbWBBList, taxType, dynamicObject);
		}
	}

	/**
	 * Builds a bean with status "0", zero amount, an empty string and a null last argument,
	 * copying the period, org, id, status and numbering from the row.
	 */
	private static void setTsjsbWBBList(List<TsjsbWriteBackBean> tsjsbWBBList, String taxType,
			DynamicObject dynamicObject) {
		tsjsbWBBList.add(new TsjsbWriteBackBean(dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"), "0",
				dynamicObject.getString("type"), dynamicObject.getLong("org"), taxType,
				dynamicObject.getLong("id"), dynamicObject.getString("billstatus"),
				dynamicObject.getString("datatype"), dynamicObject.getString("billno"), BigDecimal.ZERO, "",
				dynamicObject.getString("serialno"), null));
	}

	/**
	 * Looks up VAT declaration list rows for the orgs and periods of the given records and returns
	 * a map from "org_skssqq_skssqz" to declaration type.
	 */
	public static Map<String, String> getDeclareDyo(DynamicObject[] dynamicObjects) {

		// Empty or null input returns an empty map without querying.
		if (ObjectUtils.isEmpty(dynamicObjects)) {
			return new HashMap<>(8);
		}

		Set<Date> skssqqSet = Arrays.stream(dynamicObjects).map(v -> v.getDate("skssqq"))
				.collect(Collectors.toSet());
		Set<Date> skssqzSet = Arrays.stream(dynamicObjects).map(v -> v.getDate("skssqz"))
				.collect(Collectors.toSet());
		Set<Long> orgSet = Arrays.stream(dynamicObjects).map(v -> v.getLong("org.id")).collect(Collectors.toSet());

		List<String> typeList = Arrays.stream(TaxTypeEnum.TCVAT.getTemplates()).collect(Collectors.toList());

		QFilter orgidFilter = new QFilter("org", "in", orgSet);
		QFilter stypeFilter = new QFilter("type", "in", typeList);

		// Start and end dates are filtered as independent sets, so the query may return org and
		// period pairs absent from the input. They are harmless because callers look up exact
		// keys.
		QFilter startDateFilter = new QFilter("skssqq", "in", skssqqSet);
		QFilter endDateFilter = new QFilter("skssqz", "in", skssqzSet);

		DynamicObjectCollection zzsList = QueryServiceHelper.query("tcvat_zzs_declare_list", "org,type,skssqq,skssqz",
				new QFilter[] { orgidFilter, startDateFilter, endDateFilter, stypeFilter });
		if (CollectionUtils.isEmpty(zzsList)) {
			return new HashMap<>(8);
		}

		Map<String, String> returnMap = new HashMap<>(8);
		zzsList.stream().forEach(o -> {
			// When several declarations share a key, the last one streamed wins.
			returnMap.put(
					o.getString("org") + "_" + o.getString("skssqq") + "_" + o.getString("skssqz"), o.getString("type"));
		});
		return returnMap;
	}
}
