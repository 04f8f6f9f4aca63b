/*
 * Runs the app host with the RootedDeviceRunner, on a data file whose Setup.HandsetSecurityLevel
 * is Elevated. On reaching login, a dialog shows the device-insecure text. After the test
 * dismisses it and enters credentials, it waits for the rooted-device toast. The login username
 * field must still be shown at the end.
 */
package com.sollaren.customappbuilder.utilities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;

import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.host.DataFileVariant;
import com.sollaren.customappbuilder.host.RootedDeviceRunner;
import com.sollaren.federal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The security checks of an Elevated setup. */
@RunWith(RootedDeviceRunner.class)
public class SecurityChecksTest extends AppTest {

    /** The data file with the Elevated security level. */
    @Override
    protected String dataFile() {
        return DataFileVariant.of(super.dataFile(), data -> data.getAsJsonObject("Setup").addProperty("HandsetSecurityLevel", "Elevated"));
    }

    @Test
    @RootedDeviceRunner.Rooted
    public void rootedDeviceOnElevatedSetupStaysSignedOut() throws Exception {
        // Marks the keyguard as secure before launchToLogin, so the app sees it from the start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        launchToLogin();
        assertTrue(host.visibleTexts().contains(host.current().getString(R.string.device_insecure_error)));
        ShadowDialog.getLatestDialog().dismiss();
        enterCredentials("worker1", "Pass1word");
        // Polls through host.settle with a limit of 20000 until the latest toast reads
        // device_rooted. The following settle lets the app move on before the username field is
        // checked.
        assertTrue("no rooted notice", host.settle(20000, () -> host.current().getString(R.string.device_rooted).equals(ShadowToast.getTextOfLatestToast())));
        host.settle(1000);
        assertTrue("signed in on a rooted device", host.current().findViewById(R.id.login_username).isShown());
    }
}
