/*
 * Entry points that parse a JSON array into write-back beans and submit the matching Task to
 * ThreadPoolsService. TsjsbWriteBackBean data goes to two tasks, TjsjbWriteBackTask and
 * TyhmxWriteBackTask. TjsjhwsWriteBackBean and TjsjjtzjbWriteBackBean data each go to a single
 * task. Each method returns early when StringUtils.isEmpty reports the JSON null or empty, and
 * logs without rethrowing any exception from parsing or submission.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TjsjhwsWriteBackBean;
import kd.taxc.tctsa.common.entity.TjsjjtzjbWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.threadpools.ThreadPoolsService;

import org.apache.commons.lang3.StringUtils;

public class TjsjbWriteBackThreadTaskService {

	private static final Log logger = LogFactory.getLog(TjsjbWriteBackThreadTaskService.class);

	/**
	 * 解析回写数据并提交回写任务
	 *
	 * @param beanJson 回写数据json
	 * @param msgBody 消息体
	 */
	public static void executorTjsjbWriteBack(String beanJson,String msgBody) {
		if (StringUtils.isEmpty(beanJson)) {
			return;
		}
		try {
			List<TsjsbWriteBackBean> list = JsonUtil.fromJsonList(beanJson, TsjsbWriteBackBean.class);
			// Both tasks receive this same newlist instance, a copy of the parsed list. A null
			// parse result would throw in the loop and be logged by the catch.
			List<TsjsbWriteBackBean> newlist = new ArrayList<>(16);
			for (TsjsbWriteBackBean ts : list) {
				newlist.add(ts);
			}
			// If the second submit throws, the first task has already been submitted and is not
			// withdrawn.
			ThreadPoolsService.getInstance().submit(new TjsjbWriteBackTask(newlist,msgBody));
			ThreadPoolsService.getInstance().submit(new TyhmxWriteBackTask(newlist));
		} catch (Exception e1) {
		    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
		}
	}

	/**
	 * 解析回写数据并提交回写任务
	 *
	 */
	public static void executorTjsjhwsWriteBack(String beanJson) {
		if (StringUtils.isEmpty(beanJson)) {
			return;
		}

		try {
			// Here the parsed list itself goes to the task, with no copy.
			List<TjsjhwsWriteBackBean> list = JsonUtil.fromJsonList(beanJson, TjsjhwsWriteBackBean.class);
			ThreadPoolsService.getInstance().submit(new TjsjhwsWriteBackTask(list));
		}catch(Exception e1){
		    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
		}
	}

	/**
	 * 解析回写数据并提交回写任务
	 *
	 */
	public static void executorTjsjjtzjbWriteBack(String beanJson) {
		if (StringUtils.isEmpty(beanJson)) {
			return;
		}
		try{
			List<TjsjjtzjbWriteBackBean> list = JsonUtil.fromJsonList(beanJson, TjsjjtzjbWriteBackBean.class);
			ThreadPoolsService.getInstance().submit(new TjsjjtzjbWriteBackTask(list));
		} catch (Exception e1) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
		}
	}

}
