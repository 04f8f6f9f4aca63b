package com.sollaren.customappbuilder.host;

import android.view.View;
import android.widget.EditText;

import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.federal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.BindException;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * A run of the app on the host: the stand-in server with a data file, and the app started from its
 * launcher as the start does it.
 */
@RunWith(DeviceRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Host host;

    protected String dataFile() {
        return System.getProperty("start.data", "stubs/server/data.json");
    }

    /** Starts the server on the port the app's domain names; waits while another run on this machine holds it. */
    @Before
    public void startServer() throws Exception {
        long end = System.currentTimeMillis() + 20 * 60 * 1000;
        while (server == null) {
            try {
                server = StubServer.start(Paths.get(dataFile()), 18080);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        host = new Host(new File(System.getProperty("start.pictures", "target/pictures")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app and waits for its login screen. */
    protected void launchToLogin() throws Exception {
        host.launch();
        waitForLogin();
    }

    /** Waits for the login screen and its sign in button, which the answer to the location prompt enables. */
    protected void waitForLogin() {
        if (!host.settle(30000, () -> host.current() instanceof MainActivity && host.current().findViewById(R.id.login_username) != null
                && host.current().findViewById(R.id.button_login).isEnabled())) {
            throw new AssertionError("no login screen");
        }
    }

    /** Types the user name and password into the login screen and taps sign in. */
    protected void enterCredentials(String user, String password) {
        ((EditText) host.current().findViewById(R.id.login_username)).setText(user);
        ((EditText) host.current().findViewById(R.id.login_password)).setText(password);
        press(host.current().findViewById(R.id.button_login));
    }

    /** Taps a view as a user can: one that is shown and enabled. */
    protected void press(View view) {
        if (view == null || !view.isShown() || !view.isEnabled()) {
            throw new AssertionError("can't tap " + view + (view == null ? "" : " (shown " + view.isShown() + ", enabled " + view.isEnabled() + ")")
                    + " on " + host.visibleTexts());
        }
        view.performClick();
    }

    /** Launches the app and signs in through the login screen; returns once the login screen is gone. */
    protected void signIn(String user, String password) throws Exception {
        launchToLogin();
        enterCredentials(user, password);
        if (!host.settle(30000, () -> host.current() != null && host.current().findViewById(R.id.login_username) == null)) {
            throw new AssertionError("still on the login screen: " + host.visibleTexts());
        }
        host.settle(1000);
    }
}
