/*
 * Shared base for the client tests. Before each test LogUtil gets fresh paths and the endpoint
 * property is cleared; a test may then start one loopback server on a free port. Helpers build
 * sample records, save them the way the client does, and check results through file readers that
 * treat a missing file as empty. Because LogUtil fields are static, this reset keeps tests from
 * seeing one another's files.
 */
package com.dravotia.elc.client;

import static org.junit.Assert.fail;

import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.elc.client.util.SaveLogAndAttachThread;
import com.dravotia.msp.mspproxy.service.ElcServerStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * 测试公共部分：LogUtil 的目录指向临时目录，按需启动 ELC 服务端替身。
 */
public abstract class ElcTestSupport {

    /**
     * TemporaryFolder gives each test a new root and deletes it afterwards, so every directory set
     * below starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File standInFolder;
    /**
     * Multi-byte UTF-8 content, so byte comparisons also catch charset changes.
     */
    protected final byte[] attach = "附件内容".getBytes(StandardCharsets.UTF_8);
    private ServerSocket standIn;

    @Before
    public void pointLogUtilAtTempFolder() {
        String root = tmp.getRoot().getPath();
        LogUtil.clientFailLog_dir = root + "/clientFail";
        LogUtil.clientErrorLog_dir = root + "/clientError";
        LogUtil.clientAttach_dir = root + "/clientAttach";
        LogUtil.serverLog_dir = root + "/server";
        LogUtil.serverFailLog_dir = root + "/serverFail";
        LogUtil.serverErrorLog_dir = root + "/serverError";
        LogUtil.serverAttach_dir = root + "/serverAttach";
        // ELC.log is the interface code the ElcServerStandIn server accepts; tests that need a
        // rejection change it.
        LogUtil.iceIdCode = "ELC.log";
        // With the endpoint cleared a request cannot reach any server until startStandIn sets it,
        // which tests use to force send failures.
        System.clearProperty("mspproxy.endpoint");
    }

    @After
    public void stopStandIn() throws IOException {
        // standIn is null when a test never started the server; closing makes the blocked accept
        // throw, after which the serve loop sees the socket closed and ends.
        if (standIn != null) {
            standIn.close();
        }
    }

    /** 启动服务端替身并让 MspRequest 指向它，返回其 received.txt */
    protected File startStandIn() throws IOException {
        // Port 0 takes any free port, the loopback address keeps it local, and a backlog of 50
        // queues simultaneous sends.
        standIn = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        standInFolder = tmp.newFolder("standin");
        // A daemon thread, so a server still blocked in accept cannot keep the JVM alive after the
        // tests.
        Thread server = new Thread(() -> ElcServerStandIn.serve(standIn, standInFolder));
        server.setDaemon(true);
        server.start();
        // Points MspRequest at this port; the reset before each test clears it again.
        System.setProperty("mspproxy.endpoint", "localhost:" + standIn.getLocalPort());
        return new File(standInFolder, "received.txt");
    }

    /** 通过校验的日志，DATA 中 HasAttach 为给定值，附件名 a.txt */
    protected static Map logMap(String guid, String hasAttach) {
        // Fills each required DATA field with its key plus -1, so MsgId becomes MsgId-1.
        JSONObject data = new JSONObject();
        for (String key : new String[] {"MsgId", "SystemCode", "SystemName", "Module", "OpType", "OpDesc", "BusiId", "AreaCode"}) {
            data.put(key, key + "-1");
        }
        data.put("OpTime", "2026-12-17 10:00:00");
        data.put("HasAttach", hasAttach);
        data.put("AttachName", "a.txt");
        Map logMap = new HashMap();
        logMap.put("GUID", guid);
        logMap.put("SYSTEM_CODE", "MSP");
        logMap.put("DATA_TYPE", "LOG");
        logMap.put("DATA_TIME", "2026-12-17 10:00:00");
        // DATA holds the nested JSON as a string, not as an object.
        logMap.put("DATA", data.toString());
        return logMap;
    }

    /** 按 SaveLogAndAttachThread 的写法保存一条带提交次数(countKey)的日志 */
    protected void save(String type, String countKey, String guid, String count, byte[] bytes) {
        Map logMap = logMap(guid, "1");
        logMap.put(countKey, count);
        new SaveLogAndAttachThread(logMap, bytes, type).run();
    }

    /** 文件的字节，不存在时为 null */
    protected static byte[] bytes(File file) throws IOException {
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    protected static String read(File file) throws IOException {
        // Missing files read as empty text, so counts and equality checks need no existence check
        // first.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** 文件中含 text 的行数 */
    protected static int count(File file, String text) throws IOException {
        int n = 0;
        // Counts lines, not occurrences: a line holding the text twice counts once, and a missing
        // file yields one empty line, so the count is 0 unless text is empty.
        for (String line : read(file).split("\n")) {
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    protected static void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms; the condition is checked before the deadline each round, and fail
        // throws AssertionError, which ends the loop.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时");
            }
        }
    }

    /** 按日期命名的日志文件 */
    protected static File dated(String dir, String name) {
        // The prefix is the current day as yyyyMMdd, followed by an underscore and the name.
        return new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_" + name);
    }

    protected static File failLog() {
        // Built from the current LogUtil fields, so it follows the per-test directories.
        return new File(LogUtil.clientFailLog_dir, LogUtil.clientFailLog);
    }
}
