/*
 * Task holding TsjsbWriteBackBean items. executor writes back one bean through
 * TyhmxWriteBackServiceImpl.startWriteBack rather than the Tsjsb service, which lets the parsed
 * TsjsbWriteBackBean list that is also given to TjsjbWriteBackTask drive a second write-back.
 * getValue returns the list given to the constructor.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.threadpools.Task;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TyhmxWriteBackServiceImpl;

/**
 * 消费多线程任务
 */
public class TyhmxWriteBackTask extends Task {
	
	List<TsjsbWriteBackBean> tsjsbWriteBackBeanList;
	
	private static final Log logger = LogFactory.getLog(TyhmxWriteBackTask.class);

	
	@Override
	public List<TsjsbWriteBackBean> getValue() {
		return this.tsjsbWriteBackBeanList;
	}

	@Override
	public Object executor(Object ex) {
		// Empty arguments are skipped. The cast is outside the try, so a wrong type throws
		// ClassCastException to the caller.
		if (ObjectUtils.isEmpty(ex)) {
			return null;
		} else {
			List<TsjsbWriteBackBean> list = new ArrayList<>(16);
			TsjsbWriteBackBean tsjsbWriteBackBean = (TsjsbWriteBackBean) ex;
			list.add(tsjsbWriteBackBean);
			
			try {
			    logger.info("开始处理导入数据:start handler");
				// The three trailing arguments are constants, identical for every bean handled
				// here.
				TyhmxWriteBackServiceImpl.startWriteBack(list,"1",null,"2");
			} catch (Exception e1) {
				// Logged as an error with its stack trace, and swallowed.
				logger.error("导入时发生异常: TyhmxWriteBackTask,the error exception:"+ExceptionUtils.getExceptionStackTraceMessage(e1));
				return null;
			}
		}
		return null;
	}



	public TyhmxWriteBackTask(List<TsjsbWriteBackBean> tsjsbWriteBackBeanList) {
		this.tsjsbWriteBackBeanList = tsjsbWriteBackBeanList;
	}
}
