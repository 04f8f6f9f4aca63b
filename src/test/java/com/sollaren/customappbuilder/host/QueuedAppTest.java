package com.sollaren.customappbuilder.host;

import org.junit.Before;

import java.net.BindException;

/** An AppTest that waits for the server's port while another run on this machine holds it. */
public abstract class QueuedAppTest extends AppTest {

    @Before
    @Override
    public void startServer() throws Exception {
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                super.startServer();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
