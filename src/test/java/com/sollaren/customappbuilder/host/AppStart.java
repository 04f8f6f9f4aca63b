package com.sollaren.customappbuilder.host;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.federal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The start: the stand-in server with its data file, then the app from its launcher, signing in
 * with the given user. Run by start.sh, which passes the user, password and data file.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(Paths.get(System.getProperty("start.data", "stubs/server/data.json")), 18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Host host = new Host(new File(System.getProperty("start.pictures", "target/start")));
        host.launch();
        host.show("splash");
        assertTrue("no login screen", host.settle(30000, () -> host.current() instanceof MainActivity && host.current().findViewById(R.id.login_username) != null));
        host.show("login");
        EditText user = host.current().findViewById(R.id.login_username);
        EditText password = host.current().findViewById(R.id.login_password);
        user.setText(System.getProperty("start.user", "worker1"));
        password.setText(System.getProperty("start.password", "Pass1word"));
        TextView signIn = host.current().findViewById(R.id.button_login);
        signIn.performClick();
        host.settle(30000, () -> host.current() != null && host.current().findViewById(R.id.login_username) == null);
        host.settle(3000);
        host.show("after sign-in");
    }
}
