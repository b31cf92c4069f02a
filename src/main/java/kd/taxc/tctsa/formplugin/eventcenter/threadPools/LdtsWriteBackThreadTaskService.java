/*
 * Submits a single LdtsWriteBackBean to ThreadPoolsService as an LdtsWriteBackTask, logging the
 * start time before the submission and the elapsed milliseconds after it.
 */
package kd.taxc.tctsa.formplugin.eventcenter.threadPools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.LdtsWriteBackBean;
import kd.taxc.tctsa.common.threadpools.ThreadPoolsService;

public class LdtsWriteBackThreadTaskService {

    private static final Log logger = LogFactory.getLog(LdtsWriteBackThreadTaskService.class);

    /**
     * 留抵退税回写接口
     * @param ldtsWriteBackBean
     */
    public static void executorLdtsWriteBack(LdtsWriteBackBean ldtsWriteBackBean)
    {
        // start is reused by the last log line, which prints the current time minus start rather
        // than a timestamp: with start 1000 and an end time of 1012, it logs 12.
        long start = System.currentTimeMillis();
        logger.info("LdtsWriteBackThreadTaskService,start write back ldts,now time :"
                + start);
        // A null bean is only logged, and no task is submitted.
        if (ldtsWriteBackBean != null) {
            // Failures while building or submitting the task are logged with their stack trace and
            // not rethrown, so the caller gets no signal.
            try {
                List<LdtsWriteBackBean> list = new ArrayList<>();
                list.add(ldtsWriteBackBean);
                ThreadPoolsService.getInstance().submit(new LdtsWriteBackTask(list));
            } catch (Exception e1) {
                logger.error("LdtsWriteBackThreadTaskService,the error exception:" + ExceptionUtils.getExceptionStackTraceMessage(e1));
            }
        } else {
            logger.info("the LdtsWriteBackThreadTaskService str is null");
        }
        logger.info("start write back tjsjb,now time :"
                + (System.currentTimeMillis() - start));

    }
}
