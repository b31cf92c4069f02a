/*
 * Task wrapper for TsjsbTaxReportWriteBackBean items. The constructor stores the list that
 * getValue returns. executor writes back one bean by putting it in a fresh single-item list and
 * calling TsjsbWriteBackServiceImpl.startWriteBack with false and two null arguments.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TsjsbTaxReportWriteBackBean;
import kd.taxc.tctsa.common.threadpools.Task;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

/**
 * 消费多线程任务
 */
public class TjsjbTaxReportWriteBackTask extends Task {
	private static final Log logger = LogFactory.getLog(TjsjbTaxReportWriteBackTask.class);
	/**
	 * Package-private and not final, unlike the list in the Ldts and Tjsjb tasks, so code in this
	 * package can replace it after construction.
	 */
	List<TsjsbTaxReportWriteBackBean> tsjsbTaxReportWriteBackBeanList;
	
	@Override
	public List<TsjsbTaxReportWriteBackBean> getValue() {
		return this.tsjsbTaxReportWriteBackBeanList;
	}

	@Override
	public Object executor(Object ex) {
		// Empty arguments per ObjectUtils.isEmpty are skipped. The cast below runs before the try,
		// so a wrong type throws instead of being logged.
		if (ObjectUtils.isEmpty(ex)) {
			return null;
		} else {
			List<TsjsbTaxReportWriteBackBean> list = new ArrayList<>(16);
			TsjsbTaxReportWriteBackBean tsjsbTaxReportWriteBack = (TsjsbTaxReportWriteBackBean) ex;
			list.add(tsjsbTaxReportWriteBack);
			
			try {
				TsjsbWriteBackServiceImpl.startWriteBack(list,false,null,null);
			} catch (Exception e1) {
			    // Only the stack trace is logged, with no task name, and null is returned just as
			    // on success.
			    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
				return null;
			}
		}
		return null;
	}

	public TjsjbTaxReportWriteBackTask(List<TsjsbTaxReportWriteBackBean> tsjsbTaxReportWriteBackBeanList) {
		this.tsjsbTaxReportWriteBackBeanList = tsjsbTaxReportWriteBackBeanList;
	}
}
