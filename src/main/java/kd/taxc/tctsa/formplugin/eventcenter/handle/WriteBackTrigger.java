/*
 * A single predicate over a WriteBackContext, usable as a lambda, that decides whether a
 * write-back service takes it.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle;

/**
 * 回写策略触发条件：判断当前上下文是否由对应的回写服务处理
 */
@FunctionalInterface
public interface WriteBackTrigger {

    boolean canStartWriteBack(WriteBackContext context);
}
