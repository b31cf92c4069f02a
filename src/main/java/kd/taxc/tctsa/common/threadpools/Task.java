package kd.taxc.tctsa.common.threadpools;

import java.util.List;

/**
 * 线程池任务：线程池对 getValue() 的每个元素调用一次 executor
 */
public abstract class Task {

    /**
     * 待处理的元素
     */
    public abstract List<?> getValue();

    /**
     * 处理一个元素
     */
    public abstract Object executor(Object ex);
}
