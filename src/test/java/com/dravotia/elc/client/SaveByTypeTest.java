package com.dravotia.elc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dravotia.elc.client.services.impl.ElcClientServiceImpl;
import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.elc.client.util.SaveLogAndAttachThread;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SaveByTypeTest extends ElcTestSupport {

    private final byte[] attach = "附件内容".getBytes(StandardCharsets.UTF_8);

    @Test
    public void writeAlertSavesToAlertLogWithAttachment() throws Exception {
        Map alertMap = logMap("g-alert", "1");
        alertMap.put("FILE", attach);

        Map ret = new ElcClientServiceImpl().writeAlert(alertMap);

        assertEquals("1", ret.get("RESULT"));
        assertEquals("g-alert", ret.get("GUID"));
        File saved = new File(LogUtil.clientAttach_dir, "g-alert_a.txt");
        waitUntil(10, () -> count(dated(LogUtil.clientErrorLog_dir, LogUtil.clientErrorLog), "\"GUID\":\"g-alert\"") == 1
                && Arrays.equals(attach, saved.exists() ? Files.readAllBytes(saved.toPath()) : null));
    }

    @Test
    public void serverTypesGoToTheirLogs() throws Exception {
        LogUtil.writeFileTask.addTask(logMap("g-server", "1"), attach, "server");
        waitUntil(10, () -> count(dated(LogUtil.serverLog_dir, LogUtil.serverLog), "g-server") == 1
                && new File(LogUtil.serverAttach_dir, "g-server_a.txt").length() == attach.length);

        save("g-fail", "0", "serverFail");
        LogUtil.isServerTemp = "1";
        try {
            save("g-temp", "0", "serverFail");
        } finally {
            LogUtil.isServerTemp = "0";
        }
        save("g-max", LogUtil.maxErrorTime, "serverFail");

        assertEquals(1, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog), "g-fail"));
        assertEquals(1, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog_Temp), "g-temp"));
        assertEquals(1, count(dated(LogUtil.serverErrorLog_dir, LogUtil.serverErrorLog), "g-max"));
        assertEquals(0, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog), "g-max"));
    }

    private void save(String guid, String serverErrorTime, String type) {
        Map logMap = logMap(guid, "1");
        logMap.put("ServerErrorTime", serverErrorTime);
        new SaveLogAndAttachThread(logMap, attach, type).run();
    }

    @Test
    public void attachmentOnlyWithHasAttachAndBytesInsideItsFolder() throws Exception {
        new SaveLogAndAttachThread(logMap("g-noflag", "0"), attach, "server").run();
        new SaveLogAndAttachThread(logMap("g-nobytes", "1"), new byte[0], "server").run();

        assertEquals(2, count(dated(LogUtil.serverLog_dir, LogUtil.serverLog), "\"GUID\""));
        assertFalse(new File(LogUtil.serverAttach_dir, "g-noflag_a.txt").exists());
        assertFalse(new File(LogUtil.serverAttach_dir, "g-nobytes_a.txt").exists());
        assertFalse(LogUtil.saveAttach("../escaped.txt", attach, LogUtil.serverAttach_dir));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
