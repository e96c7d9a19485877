/*
 * Entry point that starts the client and never returns normally.
 */
package com.dravotia.elc.client;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 执法监督客户端启动类：创建扫描 com.dravotia.elc.client 的Spring容器，
 * ElcClientInit 随之启动重新提交错误日志定时器，elcClientService 供调用方使用。
 * 定时器线程是守护线程，主线程一直等待以保持JVM运行。
 */
public class ElcClientMain {

    public static void main(String[] args) throws InterruptedException {
        new AnnotationConfigApplicationContext("com.dravotia.elc.client");
        // Joining its own thread blocks forever, since a thread cannot end while it waits on
        // itself.
        Thread.currentThread().join();
    }
}
