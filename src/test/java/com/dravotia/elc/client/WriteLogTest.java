/*
 * Tests ElcClientService.writeLog end to end. A reachable server receives the record and
 * attachment, while an unreachable one leaves both in the client fail log and attachment folder.
 * Records failing validation throw and are saved for a retry, except empty DATA, which throws
 * without being saved. A server rejection of an unknown interface code is also saved to the fail
 * log.
 */
package com.dravotia.elc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dravotia.elc.client.services.ElcClientService;
import com.dravotia.elc.client.services.impl.ElcClientServiceImpl;
import com.dravotia.elc.client.util.LogUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class WriteLogTest extends ElcTestSupport {

    private final ElcClientService service = new ElcClientServiceImpl();

    @Test
    public void writeLogDeliversLogAndAttachment() throws Exception {
        File received = startStandIn();
        Map logMap = logMap("g-sent", "1");
        logMap.put("FILE", attach);

        // RESULT "1" is returned at once, while arrival at the server is awaited.
        assertEquals("1", service.writeLog(logMap).get("RESULT"));

        waitUntil(10, () -> count(received, "\"GUID\":\"g-sent\"") == 1);
        assertArrayEquals(attach, bytes(new File(standInFolder, "g-sent")));
    }

    @Test
    public void unreachableServerSavesLogAndAttachment() throws Exception {
        // Opening and closing a socket at once leaves a port with no listener, so the connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("mspproxy.endpoint", "localhost:" + closed.getLocalPort());
        closed.close();
        Map logMap = logMap("g-down", "1");
        logMap.put("FILE", attach);

        service.writeLog(logMap);

        File saved = new File(LogUtil.clientAttach_dir, "g-down_a.txt");
        waitUntil(10, () -> count(failLog(), "\"GUID\":\"g-down\"") == 1
                && Arrays.equals(attach, bytes(saved)));
    }

    @Test
    public void failedChecksAndRejectionsSaveTheLogOnce() throws Exception {
        // Empty DATA throws and, per the last assertion, is never written to the fail log.
        Map empty = logMap("g-empty", "0");
        empty.put("DATA", "");
        assertThrows(Exception.class, () -> service.writeLog(empty));
        Map missing = logMap("g-missing", "0");
        missing.remove("SYSTEM_CODE");
        assertThrows(Exception.class, () -> service.writeLog(missing));
        Map badTime = logMap("g-badtime", "0");
        // Month 13 cannot be a valid time.
        badTime.put("DATA_TIME", "2026-13-01 10:00:00");
        assertThrows(Exception.class, () -> service.writeLog(badTime));
        // An empty interface code also makes writeLog throw.
        LogUtil.iceIdCode = "";
        assertThrows(Exception.class, () -> service.writeLog(logMap("g-noice", "0")));

        startStandIn();
        // The server answers this code with RESULT "0"; writeLog does not throw and the record
        // should still reach the fail log.
        LogUtil.iceIdCode = "ELC.unknown";
        service.writeLog(logMap("g-rejected", "0"));

        waitUntil(10, () -> count(failLog(), "\"GUID\":\"g-rejected\"") == 1);
        // Each record that failed a check must appear exactly once, so none was saved twice.
        for (String guid : new String[] {"g-missing", "g-badtime", "g-noice"}) {
            assertEquals(guid, 1, count(failLog(), "\"GUID\":\"" + guid + "\""));
        }
        assertEquals(0, count(failLog(), "g-empty"));
    }
}
