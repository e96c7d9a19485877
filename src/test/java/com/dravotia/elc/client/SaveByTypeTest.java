/*
 * Tests where saved records land by type. Alerts from writeAlert go to the dated client error log
 * with their attachment, and server records go to the dated server log. Server fail records go to
 * the fail log, to its temp file while isServerTemp is "1", or to the dated server error log once
 * the count reaches maxErrorTime. Attachments are written only when HasAttach is "1" and bytes are
 * present, and a name leaving the attachment folder is refused.
 */
package com.dravotia.elc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dravotia.elc.client.services.impl.ElcClientServiceImpl;
import com.dravotia.elc.client.util.LogUtil;
import com.dravotia.elc.client.util.SaveLogAndAttachThread;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SaveByTypeTest extends ElcTestSupport {

    @Test
    public void writeAlertSavesToAlertLogWithAttachment() throws Exception {
        Map alertMap = logMap("g-alert", "1");
        // The attachment travels in the map under FILE and should be saved as GUID_AttachName,
        // here g-alert_a.txt.
        alertMap.put("FILE", attach);

        // RESULT and the echoed GUID are checked at once, while the files are awaited because
        // writing may finish later.
        Map ret = new ElcClientServiceImpl().writeAlert(alertMap);

        assertEquals("1", ret.get("RESULT"));
        assertEquals("g-alert", ret.get("GUID"));
        File saved = new File(LogUtil.clientAttach_dir, "g-alert_a.txt");
        waitUntil(10, () -> count(dated(LogUtil.clientErrorLog_dir, LogUtil.clientErrorLog), "\"GUID\":\"g-alert\"") == 1
                && Arrays.equals(attach, bytes(saved)));
    }

    @Test
    public void serverTypesGoToTheirLogs() throws Exception {
        // addTask hands the record to the background writer, hence the wait; equal length shows
        // every attachment byte was written.
        LogUtil.writeFileTask.addTask(logMap("g-server", "1"), attach, "server");
        waitUntil(10, () -> count(dated(LogUtil.serverLog_dir, LogUtil.serverLog), "g-server") == 1
                && new File(LogUtil.serverAttach_dir, "g-server_a.txt").length() == attach.length);

        save("serverFail", "ServerErrorTime", "g-fail", "0", attach);
        // While isServerTemp is "1" the record goes to the temp file; the flag is reset in finally
        // because it is static.
        LogUtil.isServerTemp = "1";
        try {
            save("serverFail", "ServerErrorTime", "g-temp", "0", attach);
        } finally {
            LogUtil.isServerTemp = "0";
        }
        // A count equal to maxErrorTime sends the record to the dated error log, and the last
        // assertion checks it is not also in the fail log.
        save("serverFail", "ServerErrorTime", "g-max", LogUtil.maxErrorTime, attach);

        assertEquals(1, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog), "g-fail"));
        assertEquals(1, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog_Temp), "g-temp"));
        assertEquals(1, count(dated(LogUtil.serverErrorLog_dir, LogUtil.serverErrorLog), "g-max"));
        assertEquals(0, count(new File(LogUtil.serverFailLog_dir, LogUtil.serverFailLog), "g-max"));
    }

    @Test
    public void attachmentOnlyWithHasAttachAndBytesInsideItsFolder() throws Exception {
        new SaveLogAndAttachThread(logMap("g-noflag", "0"), attach, "server").run();
        // Empty bytes count as no attachment, like HasAttach "0" above, yet both records are still
        // logged.
        new SaveLogAndAttachThread(logMap("g-nobytes", "1"), new byte[0], "server").run();

        assertEquals(2, count(dated(LogUtil.serverLog_dir, LogUtil.serverLog), "\"GUID\""));
        assertFalse(new File(LogUtil.serverAttach_dir, "g-noflag_a.txt").exists());
        assertFalse(new File(LogUtil.serverAttach_dir, "g-nobytes_a.txt").exists());
        // A name with ../ would resolve outside serverAttach_dir, so saveAttach must return false
        // and write nothing to the temporary root.
        assertFalse(LogUtil.saveAttach("../escaped.txt", attach, LogUtil.serverAttach_dir));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
