/*
 * Task over a list of TsjsbWriteBackBean items that also carries a message body. executor writes
 * back one bean at a time through TsjsbWriteBackServiceImpl.startWriteBack, passing that body as
 * the last argument. getValue returns the list given at construction.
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
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

/**
 * 消费多线程任务
 *
 */
public class TjsjbWriteBackTask extends Task {
	private static final Log logger = LogFactory.getLog(TjsjbWriteBackTask.class);
	private final List<TsjsbWriteBackBean> tsjsbWriteBackBeanList;
	/**
	 * Set by the constructor and forwarded unchanged to every startWriteBack call. It is null only
	 * when the caller passes null.
	 */
	private String msgBody=null;

	@Override
	public List<TsjsbWriteBackBean> getValue() {
		return this.tsjsbWriteBackBeanList;
	}

	@Override
	public Object executor(Object ex) {
		// Empty arguments are skipped, and any exception from startWriteBack is logged while the
		// method still returns null.
		if (ObjectUtils.isEmpty(ex)) {
			return null;
		} else {
			List<TsjsbWriteBackBean> list = new ArrayList<>(16);
			TsjsbWriteBackBean tsjsbWriteBackBean = (TsjsbWriteBackBean) ex;
			list.add(tsjsbWriteBackBean);


			try {
				TsjsbWriteBackServiceImpl.startWriteBack(list,false,null,this.msgBody);
			} catch (Exception e1) {
			    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
				return null;
			}
		}
		return null;
	}


	public TjsjbWriteBackTask(List<TsjsbWriteBackBean> tsjsbWriteBackBeanList,String msgBody) {
		this.msgBody = msgBody;
		this.tsjsbWriteBackBeanList = tsjsbWriteBackBeanList;

	}
}
