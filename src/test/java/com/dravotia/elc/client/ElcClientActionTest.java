package com.dravotia.elc.client;

import java.io.File;

import org.junit.Test;

public class ElcClientActionTest extends ElcTestSupport {

    @Test
    public void testAddSendsTenSampleLogs() throws Exception {
        File received = startStandIn();

        new ElcClientAction().testAdd();

        waitUntil(10, () -> count(received, "\"SystemName\":\"全业务侦控\"") == 10);
    }
}
