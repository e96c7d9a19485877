/*
 * A base class for scanners that read text files line by line and hand the work to a bounded
 * BThreadPool. scan reads each named file in turn through readFile, which passes every line to the
 * subclass's addTask(String, String). Subclasses decide what each of the three addTask forms does.
 * The pool uses CallerRunsPolicy, so a task the pool refuses runs on the submitting thread, and
 * after shutdown refused tasks are discarded.
 */
package com.dravotia.elc.client.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class FileLineScaner {

    private Logger logger = Logger.getLogger(FileLineScaner.class);
    protected BThreadPool threadpool;
    protected String separator;
    protected int index;

    /**
     * The core size is threadsize and the maximum is twice that; for example, 5 gives 5 core and
     * 10 maximum threads. Queue capacity and keep-alive seconds come from ThreadTool.
     */
    protected FileLineScaner(int threadsize) {
        this.threadpool = new BThreadPool(threadsize, threadsize * 2,
                ThreadTool.THREADPOOL_KEEPALIVETIME,
                TimeUnit.SECONDS,
                ThreadTool.THREADPOOL_BLOCKSIZE,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    protected FileLineScaner() {
        int threadsize = 10;
        this.threadpool = new BThreadPool(threadsize, threadsize * 2,
                ThreadTool.THREADPOOL_KEEPALIVETIME,
                TimeUnit.SECONDS,
                ThreadTool.THREADPOOL_BLOCKSIZE,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }


    protected void scan(String[] filenames) {
        if (filenames == null) {
            return;
        }

        for (String filename : filenames) {
            readFile(filename);
        }
    }


    protected abstract void addTask(String content, String filename);

    protected abstract void addTask(Map logMap,byte[] attachByteData,String status);

    protected abstract void addTask(Thread t);

    /**
     * Returns true in every case, including when the file cannot be opened. An IOException is only
     * printed, lines read before it stay queued, and scan goes on to the next file.
     */
    private boolean readFile(String filename) {
        boolean ret = true;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            logger.info(filename + " read started.");
            fr = new FileReader(filename);
            br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                addTask(line, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                logger.error(filename + " read error.", e);
            }
        }
        return ret;
    }


    /**
     * ThreadPoolExecutor.shutdown still runs tasks already submitted but accepts no new ones.
     */
    protected void shutdown() {
        if (threadpool != null) {
            threadpool.shutdown();
        }
    }
}
