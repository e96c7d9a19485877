/*
 * A ThreadPoolExecutor on a bounded ArrayBlockingQueue whose execute waits, sleeping through
 * ThreadTool.sleep(10L), until the queue has room, rather than passing the task to the rejection
 * handler.
 */
package com.dravotia.elc.client.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BThreadPool extends ThreadPoolExecutor {
    private int queueSize;

    public BThreadPool(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            int queueSize,
            RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                new ArrayBlockingQueue(queueSize), handler);
        this.queueSize = queueSize;
    }


    public boolean isQueueFull() {
        if (this.getQueue().size() >= queueSize) {
            return true;
        }
        return false;
    }

    /**
     * Every submission, submit included, goes through this synchronized method and workers only
     * take from the queue. So a slot seen free here stays free until super.execute runs.
     */
    public synchronized void execute(Runnable task) {
        while (isQueueFull()) {
            ThreadTool.sleep(10L);
        }
        super.execute(task);
    }

}
