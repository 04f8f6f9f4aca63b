package com.sollaren.customappbuilder.host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server with its data file, then the app from its launcher, signing in
 * with the given user. Run by start.sh, which passes the user, password and data file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        host.launch();
        host.show("splash");
        waitForLogin();
        host.show("login");
        enterCredentials(System.getProperty("start.user", "worker1"), System.getProperty("start.password", "Pass1word"));
        host.show("signing in");
        host.settle(30000, () -> host.current() != null && host.current().findViewById(com.sollaren.federal.R.id.login_username) == null);
        host.settle(3000);
        host.show("after sign-in");
    }
}
