/*
 * Runs a task in the background and logs any failure under the given name and message; the caller
 * gets nothing to wait on.
 */
package com.briroria.quicker.task;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步任务
 */
public class AsyncService {
    private static final Logger logger = LoggerFactory.getLogger(AsyncService.class);

    /**
     * 异步执行任务, 异常时记录任务名称及信息
     *
     * @param task    任务
     * @param name    任务名称
     * @param message 任务信息
     */
    public static void exec(Runnable task, String name, String message) {
        // runAsync uses the common ForkJoinPool, so exec returns at once, and a task exception
        // reaches only this logger.
        CompletableFuture.runAsync(task).whenComplete((result, e) -> {
            if (e != null) {
                logger.error("异步任务处理异常, name:{}, message:{}", name, message, e);
            }
        });
    }
}
