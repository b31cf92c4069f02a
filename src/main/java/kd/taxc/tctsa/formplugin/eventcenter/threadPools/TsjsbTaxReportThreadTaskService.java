/*
 * Parses a JSON array of TsjsbTaxReportWriteBackBean records and submits the whole list to
 * ThreadPoolsService as one TjsjbTaxReportWriteBackTask. It logs the start time before and the
 * elapsed milliseconds after.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TsjsbTaxReportWriteBackBean;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.threadpools.ThreadPoolsService;

/**
 * 报表数据回写任务提交
 */
public class TsjsbTaxReportThreadTaskService {
	
	private static final Log logger = LogFactory.getLog(TsjsbTaxReportThreadTaskService.class);
	
	/**
	 * 解析报表回写数据并提交回写任务
	 *
	 * @param str 回写数据json
	 */
	public static void executorTjsjbTaxReportWriteBack(String str)
	{
		long start = System.currentTimeMillis();
		logger.info("TsjsbTaxReportThreadTaskService,start write back tjsjb,now time :"
				+ start);
		// Only null is rejected here, unlike the StringUtils.isEmpty checks elsewhere, so an empty
		// string still goes to JsonUtil.fromJsonList. Parse or submit failures are logged and
		// swallowed.
		if (str != null) {
			try {
				List<TsjsbTaxReportWriteBackBean> list = JsonUtil.fromJsonList(str,TsjsbTaxReportWriteBackBean.class );
				ThreadPoolsService.getInstance().submit(new TjsjbTaxReportWriteBackTask(list));
			} catch (Exception e1) {
				logger.error("TjsjbWriteBackThreadTaskService,the error exception:"+ExceptionUtils.getExceptionStackTraceMessage(e1));
			}
		} else {
			logger.info("the str is null");
    	}
		logger.info("start write back tjsjb,now time :"
				+ (System.currentTimeMillis() - start));
		
	}
}
