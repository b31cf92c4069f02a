/*
 * Wraps a list of LdtsWriteBackBean items as a Task for the shared thread pool. The constructor
 * stores the list and getValue hands it back. executor handles one bean at a time: it logs the
 * bean, then passes it in a new single-item list to LdtsWriteBackServiceImpl.startWriteBack.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.LdtsWriteBackBean;
import kd.taxc.tctsa.common.threadpools.Task;
import kd.taxc.tctsa.formplugin.eventcenter.impl.LdtsWriteBackServiceImpl;

public class LdtsWriteBackTask extends Task {
    private final List<LdtsWriteBackBean> ldtsWriteBackBeanList;
    private static final Log logger = LogFactory.getLog(LdtsWriteBackTask.class);


    @Override
    public List<LdtsWriteBackBean> getValue() {
        return ldtsWriteBackBeanList;
    }

    @Override
    public Object executor(Object ex) {
        // An argument that ObjectUtils.isEmpty treats as empty is skipped, and every path returns
        // null, so a caught failure looks the same as success to the caller.
        if (ObjectUtils.isEmpty(ex)) {
            return null;
        } else {
            List<LdtsWriteBackBean> list = new ArrayList<>(16);
            // The cast sits before the try block, so an argument that is not an LdtsWriteBackBean
            // throws ClassCastException to the caller instead of being logged.
            LdtsWriteBackBean ldtsWriteBackBean = (LdtsWriteBackBean) ex;
            list.add(ldtsWriteBackBean);


            try {
                logger.info("留抵退税开始处理导入数据:start handler{}", ldtsWriteBackBean.toString());
                LdtsWriteBackServiceImpl.startWriteBack(list);
            } catch (Exception e1) {
                logger.error("留底退税导入时发生异常: LdtsWriteBackTask,the error exception:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
                return null;
            }
        }
        return null;
    }


    public LdtsWriteBackTask(List<LdtsWriteBackBean> ldtsWriteBackBeanList) {
        this.ldtsWriteBackBeanList = ldtsWriteBackBeanList;
    }
}
