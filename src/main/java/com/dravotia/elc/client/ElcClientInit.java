/*
 * A Spring component whose init method runs once after construction and schedules the failure-log
 * resubmission on a daemon Timer, but only when this node is not configured as the server. The
 * first run is the next time, today or tomorrow, that matches LogUtil.clientStartTime; runs then
 * repeat every clientIntervalTime minutes.
 */
package com.dravotia.elc.client;

import com.dravotia.elc.client.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/***
 * 监听初始化ELC客户端定时器 启动扫描错误日志进行
 *
 */
@Component
public class ElcClientInit {

    protected Logger logger = Logger.getLogger(ElcClientInit.class);
    private ElcClientAction elcClientAction = new ElcClientAction();
    private Timer timer;

    @PostConstruct
    public void init() {
        logger.info("**********  ElcClientInit");
        logger.info("**********  执法监督客户端启动......");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // clientStartTime must hold three colon-separated integers; too few parts or a non-number
        // throws here and ends init.
        String[] clientTime = LogUtil.clientStartTime.split(":");
        int Hour = Integer.valueOf(clientTime[0]);
        int Min = Integer.valueOf(clientTime[1]);
        int Sec = Integer.valueOf(clientTime[2]);
        Date startTime = new Date();
        Calendar confCal = Calendar.getInstance();
        confCal.setTime(startTime);
        confCal.set(Calendar.HOUR_OF_DAY, Hour);
        confCal.set(Calendar.MINUTE, Min);
        // Seconds are fixed at 0 and milliseconds keep the current value.
        confCal.set(Calendar.SECOND, 0);
        Calendar c = Calendar.getInstance();
        c.setTime(startTime);
        // If that time has already passed today, it moves to tomorrow: with "02:00:00" at 09:30
        // the first run is 02:00 the next day.
        if (c.after(confCal)) {
            confCal.add(Calendar.DATE, 1);
        }
        try {
            startTime = confCal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("是否执法监督服务端: " + LogUtil.isServer);
        // A null isServer counts as a client, the same as "0".
        if (LogUtil.isServer == null || "0".equals(LogUtil.isServer)) {
            //开启本地服务重新读写错误日志定时器
            timer = new Timer(true);
            // The period is 60 * 1000 * minute ms, so "5" gives 300000; from 35792 minutes the int
            // product overflows to a negative value, which Timer.schedule rejects.
            int minute = Integer.parseInt(LogUtil.clientIntervalTime);
            logger.info("****************************************************");
            logger.info("****************  init ElcClient Timer  ************");
            logger.info("****************************************************");
            logger.info("**********  执法监督客户端重新提交日志定时器启动......");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    elcClientAction.reCommitLog();
                }
            }, startTime, 60 * 1000 * minute);

            logger.info("**********  执法监督客户端重新提交日志定时器启动完毕");
        }
    }
}
