/*
 * Runs submitted tasks in the background through one shared queue. submit queues the task and asks
 * the common ForkJoin pool to drain; drain is synchronized on the singleton, so only one thread at
 * a time takes tasks, in queue order. A later drain that finds the queue empty simply returns.
 */
package kd.taxc.tctsa.common.threadpools;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 税务统计线程池：任务在公共线程池 ForkJoinPool.commonPool() 上异步执行。
 * 任务按提交顺序逐个执行（同一批申报的统计与优惠明细反写依次进行，不并发写同一数据）。
 */
public class ThreadPoolsService {

    private static final Log logger = LogFactory.getLog(ThreadPoolsService.class);

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public void submit(Task task) {
        tasks.add(task);
        // Every submit schedules its own drain, so no task has to wait for a later submit before
        // it is picked up.
        ForkJoinPool.commonPool().execute(this::drain);
    }

    /**
     * 同一时间只有一个线程取任务执行，保证提交顺序
     */
    private synchronized void drain() {
        Task task;
        while ((task = tasks.poll()) != null) {
            run(task);
        }
    }

    private static void run(Task task) {
        List<?> values = task.getValue();
        if (values == null) {
            return;
        }
        for (Object value : values) {
            // 单个元素失败不影响其余元素
            try {
                task.executor(value);
            } catch (RuntimeException e) {
                // A RuntimeException is logged with the task's class name and the loop moves on to
                // the next element; Errors are not caught.
                logger.error(task.getClass().getSimpleName() + " failed: " + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }
}
