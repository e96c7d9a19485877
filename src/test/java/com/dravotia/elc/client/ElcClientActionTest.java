/*
 * Tests ElcClientAction sending its sample logs and resubmitting saved failed logs, using the
 * temporary folders and local server from ElcTestSupport. Failed records are written through the
 * same save path the client uses, with ClientErrorTime as the submission count. reCommitLog is
 * then run, and the received, fail, temp and alert files are inspected.
 */
package com.dravotia.elc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.msp.mspproxy.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ElcClientActionTest extends ElcTestSupport {

    @Test
    public void testAddSendsTenSampleLogs() throws Exception {
        File received = startStandIn();

        new ElcClientAction().testAdd();

        // Each of the ten sample records should carry this SystemName; the wait allows for sends
        // that finish after testAdd returns.
        waitUntil(10, () -> count(received, "\"SystemName\":\"全业务侦控\"") == 10);
    }

    private void saveFailed(String guid, String clientErrorTime, byte[] bytes) {
        save("clientFail", "ClientErrorTime", guid, clientErrorTime, bytes);
    }

    /** 文件中该GUID的记录 */
    private static Map record(File file, String guid) throws IOException {
        // Lines are matched on the quoted GUID pair, so g-again never matches g-plain; with no
        // match an empty map is returned and get gives null.
        for (String line : read(file).split("\n")) {
            if (line.contains("\"GUID\":\"" + guid + "\"")) {
                return JsonUtil.getRequestMap(line);
            }
        }
        return new HashMap();
    }

    @Test
    public void reCommitLogSendsFailLogAgain() throws Exception {
        File received = startStandIn();
        // Counts 0 with an attachment and 1 without; after one resubmission each should be one
        // higher.
        saveFailed("g-again", "0", attach);
        saveFailed("g-plain", "1", null);

        new ElcClientAction().reCommitLog();

        assertEquals("1", record(received, "g-again").get("ClientErrorTime"));
        assertEquals("2", record(received, "g-plain").get("ClientErrorTime"));
        // The server stores the attachment under the GUID name, which shows the saved bytes were
        // sent again.
        assertArrayEquals(attach, bytes(new File(standInFolder, "g-again")));
        // Successful resends leave the fail log empty; read also gives "" for a missing file.
        assertEquals("", read(failLog()));
    }

    @Test
    public void reCommitLogKeepsFailuresThenMovesThemToAlertLog() throws Exception {
        // No server is started and the endpoint property stays cleared, so both resends fail.
        saveFailed("g-retry", "0", null);
        // One below maxErrorTime, so the failed resend reaches the limit and the record moves to
        // the dated alert log instead of staying in the fail log.
        saveFailed("g-last", String.valueOf(Integer.parseInt(LogUtil.maxErrorTime) - 1), null);

        new ElcClientAction().reCommitLog();

        assertEquals(1, count(failLog(), "\"GUID\""));
        assertEquals("1", record(failLog(), "g-retry").get("ClientErrorTime"));
        // The temp file used during the resend must be gone afterwards.
        assertFalse(new File(LogUtil.clientFailLog_dir, LogUtil.clientFailLog_Temp).exists());
        assertEquals(1, count(dated(LogUtil.clientErrorLog_dir, LogUtil.clientErrorLog), "\"GUID\":\"g-last\""));
    }

    @Test
    public void busyOrEmptyRunEndsAtOnce() throws Exception {
        // The first run has no fail log, the second runs while isClientTemp is "1"; both must
        // return quickly and leave g-busy untouched.
        long start = System.currentTimeMillis();
        new ElcClientAction().reCommitLog();
        saveFailed("g-busy", "0", null);
        LogUtil.isClientTemp = "1";
        try {
            new ElcClientAction().reCommitLog();
        } finally {
            LogUtil.isClientTemp = "0";
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(1, count(failLog(), "g-busy"));
    }
}
