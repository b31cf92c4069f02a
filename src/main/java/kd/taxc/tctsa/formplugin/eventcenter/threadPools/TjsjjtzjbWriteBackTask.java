/*
 * Task holding a list of TjsjjtzjbWriteBackBean items, exposed through getValue. executor wraps
 * one such bean in a new single-item list and writes it back through
 * TsjsbWriteBackServiceImpl.startWriteBack with false and two null arguments.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TjsjjtzjbWriteBackBean;
import kd.taxc.tctsa.common.threadpools.Task;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

/**
 * 消费多线程任务
 */
public class TjsjjtzjbWriteBackTask extends Task {
	private static final Log logger = LogFactory.getLog(TjsjjtzjbWriteBackTask.class);
	List<TjsjjtzjbWriteBackBean> tjsjjtzjbWriteBackBeanList;
	
	@Override
	public List<TjsjjtzjbWriteBackBean> getValue() {
		return this.tjsjjtzjbWriteBackBeanList;
	}

	@Override
	public Object executor(Object ex) {
		// Empty arguments are skipped. The cast runs before the try, so an argument of another
		// type throws ClassCastException, while failures inside startWriteBack are logged and null
		// is returned either way.
		if (ObjectUtils.isEmpty(ex)) {
			return null;
		} else {
			List<TjsjjtzjbWriteBackBean> list = new ArrayList<>(16);
			TjsjjtzjbWriteBackBean tjsjjtzjbWriteBackBean = (TjsjjtzjbWriteBackBean) ex;
			list.add(tjsjjtzjbWriteBackBean);
			try {
				TsjsbWriteBackServiceImpl.startWriteBack(list,false,null,null);
			} catch (Exception e1) {
			    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
				return null;
			}
		}
		return null;
	}

	public TjsjjtzjbWriteBackTask(List<TjsjjtzjbWriteBackBean> tjsjjtzjbWriteBackBeanList) {
		this.tjsjjtzjbWriteBackBeanList = tjsjjtzjbWriteBackBeanList;
	}
}
