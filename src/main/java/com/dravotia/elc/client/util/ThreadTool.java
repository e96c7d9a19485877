/*
 * Thread-pool settings and a sleep helper that swallows interruption.
 */
package com.dravotia.elc.client.util;

public class ThreadTool {

    /** 线程池非核心线程空闲存活时间(秒) */
    public static final long THREADPOOL_KEEPALIVETIME = 60L;

    /** 线程池等待队列大小 */
    public static final int THREADPOOL_BLOCKSIZE = 10000;

    /**
     * 休眠指定毫秒数，中断只打印不抛出
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // After an interrupt the method returns early, and the thread's interrupt status stays
            // cleared.
            e.printStackTrace();
        }
    }
}
