/*
 * Writes preferential details back for a batch of declaration beans by handing each bean, together
 * with the caller's delete flag, to TyhmxHelper. The source and tax types only feed the opening
 * log line.
 */
package kd.taxc.tctsa.formplugin.eventcenter.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.formplugin.helper.TyhmxHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 优惠明细数据反写
 */
public class TyhmxWriteBackServiceImpl {

    private static final Log logger = LogFactory.getLog(TyhmxWriteBackServiceImpl.class);

    /**
     * @param beanList    申报表消息实体
     * @param source      "1" 事件，"2" 升级，仅记录日志
     * @param taxTypeList 升级的税种id，仅记录日志
     * @param deleteFlag  "1" 生成前先删除同一申报表已有的优惠明细（升级，重跑时替换而不重复）；"2" 不删除（事件）
     */
    public static void startWriteBack(List<TsjsbWriteBackBean> beanList, String source, List<Long> taxTypeList, String deleteFlag) {
        if (CollectionUtils.isEmpty(beanList)) {
            return;
        }
        // One line per batch, logged before any bean runs, so the count is recorded even if every
        // bean later fails.
        logger.info("TyhmxWriteBackServiceImpl.startWriteBack()，数量：{}，来源：{}，税种：{}", beanList.size(), source, taxTypeList);
        for (TsjsbWriteBackBean bean : beanList) {
            // One bad bean must not stop the others; the error is logged as the other write-backs do.
            try {
                // deleteFlag is passed through unchanged for every bean; the helper applies it.
                TyhmxHelper.inTsjsbWriteBackBean(bean, deleteFlag);
            } catch (Exception ex) {
                // The bean is logged through its text form, with the full stack trace as text, and
                // the loop goes on with the next bean.
                logger.error("TyhmxWriteBackServiceImpl.startWriteBack()，数据:{},优惠明细反写出现异常:{}", bean,
                        ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }
}
