/*
 * Tests the Spring start-up path and how LogUtil loads its settings. The context must expose
 * elcClientService and its timer must run reCommitLog. LogUtil.main must print the configured fail
 * log name and timer start time, and without elc.conf the defaults in the code must apply.
 */
package com.dravotia.elc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravotia.elc.client.services.ElcClientService;
import com.dravotia.elc.client.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ElcClientMainTest extends ElcTestSupport {

    @Test
    public void startRegistersServiceAndTimerRunsReCommitLog() throws Exception {
        // The start time is saved and restored in finally because LogUtil fields are static and
        // shared with later tests.
        String startTime = LogUtil.clientStartTime;
        // 定时器在该分钟的第0秒首次运行
        LogUtil.clientStartTime = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        // Closing the context in try-with-resources stops its beans; the 70-second wait leaves
        // room beyond the one-minute offset set above.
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
        // The real elc.conf gives the expected values; for a key that is missing, the getProperty
        // defaults below are compared instead.
        conf.load(LogUtil.class.getResourceAsStream("/conf/elc/elc.conf"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a UTF-8 buffer and restored in finally so other tests keep the
        // console.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LogUtil.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The output must be exactly two lines: the fail log name, then the timer start time.
        assertEquals(conf.getProperty("clientFailLog", "clientFailLog.txt") + System.lineSeparator()
                + conf.getProperty("clientTimerStartTime", "23:30:00") + System.lineSeparator(), out.toString("UTF-8"));
    }

    @Test
    public void logUtilFallsBackToDefaultsWithoutElcConf() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        // Rebuilds the classpath as URLs so a separate loader can define its own copy of LogUtil.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // 看不到 elc.conf 的类加载器中重新加载 LogUtil
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null) {
            @Override
            public URL findResource(String name) {
                // Only this exact resource name is hidden; every other lookup still goes to the
                // URLs.
                return "conf/elc/elc.conf".equals(name) ? null : super.findResource(name);
            }
        }) {
            // Passing true runs the static initializer at once, so the field read below already
            // holds the default.
            Class<?> logUtil = Class.forName(LogUtil.class.getName(), true, loader);
            assertEquals("d:\\elc\\clientFailLog_dir", logUtil.getField("clientFailLog_dir").get(null));
        }
    }
}
