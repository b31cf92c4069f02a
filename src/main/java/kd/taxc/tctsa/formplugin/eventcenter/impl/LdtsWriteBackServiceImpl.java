/*
 * Turns each refund write-back bean into at most one preferential detail. It first deletes any
 * detail with the same org, period, type, tax category and ldts source. Then, only for a NEW event
 * with a non-zero refund, it builds a new detail whose single entry row holds the refund, and
 * saves it. Each bean gets its own delete and save, so a failure part-way leaves earlier beans
 * written and later ones untouched.
 */
package kd.taxc.tctsa.formplugin.eventcenter.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.tctsa.common.entity.LdtsWriteBackBean;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.formplugin.helper.TyhmxHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 留抵退税反写优惠明细：每个组织、所属期、增值税申报类型一条优惠明细（业务来源 ldts），
 * 本期申请退还的存量与增量留抵税额合计记为优惠税额
 */
public class LdtsWriteBackServiceImpl {

    private static final Log logger = LogFactory.getLog(LdtsWriteBackServiceImpl.class);

    private static final String ENTITY = "tctsa_preferentdetail";

    // 留抵退税明细的业务来源，区别于申报表生成的明细（"0"）
    public static final String BUSINESSSOURCE_LDTS = "ldts";

    /**
     * Only this event value creates a detail; every other value stops after the delete.
     */
    private static final String EVENT_NEW = "NEW";

    public static void startWriteBack(List<LdtsWriteBackBean> beanList) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(beanList)) {
            return;
        }
        for (LdtsWriteBackBean bean : beanList) {
            Date skssqq = DateUtils.stringToDate(bean.getSkssqq());
            Date skssqz = DateUtils.stringToDate(bean.getSkssqz());
            // The tax text must be a decimal long; otherwise NumberFormatException ends the whole
            // loop, with earlier beans already written.
            Long taxcategoryid = Long.parseLong(bean.getTax());
            // The previous refund detail of this org, period and type is always replaced; any event
            // other than NEW only removes it.
            QFilter[] keyFilters = new QFilter[] { new QFilter("org", "=", bean.getOrg()),
                    new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz),
                    new QFilter("type", "=", bean.getType()), new QFilter("taxcategoryid", "=", taxcategoryid),
                    new QFilter("businesssource", "=", BUSINESSSOURCE_LDTS) };
            // The delete runs for every event, so a repeated NEW replaces the detail instead of
            // duplicating it; the logged count shows how many rows were removed.
            int deleted = DeleteServiceHelper.delete(ENTITY, keyFilters);
            logger.info("LdtsWriteBackServiceImpl.startWriteBack()，事件：{}，删除留抵退税优惠明细：{}", bean.getEvent(), deleted);
            // The refund is the stock credit plus the incremental credit, e.g. 300 and 200 give
            // 500.
            BigDecimal refund = BigDecimalUtil.addObject(bean.getBqsqthclldtse(), bean.getBqsqthzlldtse());
            // compareTo treats 0.00 as zero, where equals would not; a zero refund leaves only the
            // deletion in effect.
            if (!EVENT_NEW.equals(bean.getEvent()) || refund.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            detail.set("org", bean.getOrg());
            detail.set("skssqq", skssqq);
            detail.set("skssqz", skssqz);
            detail.set("type", bean.getType());
            detail.set("taxcategoryid", taxcategoryid);
            detail.set("taxationsysid", TaxationsysMappingEnum.CHN.getId());
            detail.set("businesssource", BUSINESSSOURCE_LDTS);
            detail.set("datatype", "1");
            detail.set("taxitemname", ResManager.loadKDString("留抵退税", "LdtsWriteBackServiceImpl_0", "taxc-tctsa-formplugin"));
            DynamicObjectCollection entryentity = detail.getDynamicObjectCollection("entryentity");
            // Exactly one entry row, holding the refund as its preferential tax.
            DynamicObject entry = entryentity.addNew();
            entry.set("preferenttax", refund);
            // discountamount and actualdiscount as for every preferential detail
            TyhmxHelper.settotal(detail);
            SaveServiceHelper.save(new DynamicObject[] { detail });
        }
    }
}
