package com.dravotia.elc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravotia.elc.client.services.ElcClientService;
import com.dravotia.elc.client.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ElcClientMainTest extends ElcTestSupport {

    @Test
    public void startRegistersServiceAndTimerRunsReCommitLog() throws Exception {
        String startTime = LogUtil.clientStartTime;
        // 定时器在该分钟的第0秒首次运行
        LogUtil.clientStartTime = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.dravotia.elc.client")) {
            assertTrue(context.getBean("elcClientService") instanceof ElcClientService);
            // reCommitLog 取错误日志文件时在新目录中创建它
            waitUntil(70, () -> failLog().exists());
        } finally {
            LogUtil.clientStartTime = startTime;
        }
    }

    @Test
    public void logUtilMainPrintsSettingsFromElcConf() throws Exception {
        Properties conf = new Properties();
        conf.load(LogUtil.class.getResourceAsStream("/conf/elc/elc.conf"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LogUtil.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals(conf.getProperty("clientFailLog", "clientFailLog.txt") + System.lineSeparator()
                + conf.getProperty("clientTimerStartTime", "23:30:00") + System.lineSeparator(), out.toString("UTF-8"));
    }
}
