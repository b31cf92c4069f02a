/*
 * Task holding a list of TjsjhwsWriteBackBean items, exposed through getValue. executor writes
 * back one such bean through TsjsbWriteBackServiceImpl.startWriteBack, the same service the Tsjsb
 * tasks use, with false and two null arguments.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TjsjhwsWriteBackBean;
import kd.taxc.tctsa.common.threadpools.Task;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

/**
 * 消费多线程任务
 */
public class TjsjhwsWriteBackTask extends Task {
	private static final Log logger = LogFactory.getLog(TjsjhwsWriteBackTask.class);
	List<TjsjhwsWriteBackBean> tjsjhwsWriteBackBeanList;
	
	@Override
	public List<TjsjhwsWriteBackBean> getValue() {
		return this.tjsjhwsWriteBackBeanList;
	}

	@Override
	public Object executor(Object ex) {
		// Empty arguments are skipped. The cast runs before the try, so an argument of another
		// type throws ClassCastException, while failures inside startWriteBack are logged and null
		// is returned.
		if (ObjectUtils.isEmpty(ex)) {
			return null;
		} else {
			List<TjsjhwsWriteBackBean> list = new ArrayList<>(16);
			TjsjhwsWriteBackBean tjsjhwsWriteBackBean = (TjsjhwsWriteBackBean) ex;
			list.add(tjsjhwsWriteBackBean);
			try {
				TsjsbWriteBackServiceImpl.startWriteBack(list,false,null,null);
			} catch (Exception e1) {
			    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
				return null;
			}
		}
		return null;
	}

	public TjsjhwsWriteBackTask(List<TjsjhwsWriteBackBean> tjsjhwsWriteBackBeanList) {
		this.tjsjhwsWriteBackBeanList = tjsjhwsWriteBackBeanList;
	}
}
