/*
 * A FileLineScaner that hands log records to the inherited threadpool: the map overload strips
 * FILE and passes the bytes separately to a SaveLogAndAttachThread, the Thread overload submits as
 * given, and the string overload does nothing.
 */
package com.dravotia.elc.client;

import com.dravotia.elc.client.util.FileLineScaner;
import com.dravotia.elc.client.util.SaveLogAndAttachThread;

import java.util.Map;

import org.apache.log4j.Logger;

public class WriteFileTask extends FileLineScaner {

    protected Logger logger = Logger.getLogger(WriteFileTask.class);

    @Override
    protected void addTask(String content, String filename) {


    }

    @Override
    public void addTask(Map logMap, byte[] attachByteData, String type) {
        logMap.remove("FILE");

        int core = threadpool.getCorePoolSize(); //获取核心线程数
        int max = threadpool.getMaximumPoolSize(); //获取最大线程数
        // This gap between maximum and core pool size comes from configuration alone and does not
        // reflect current activity.
        int free = max - core; //计算空闲线程数
        logger.info("===  线程池剩余空闲线程数：" + free);
        threadpool.execute(new SaveLogAndAttachThread(logMap, attachByteData, type));
    }


    @Override
    public void addTask(Thread thread) {
        threadpool.execute(thread);
    }


}
