/*
 * Opens each activity directly from a hand-built Intent after sign-in and checks that the listed
 * view ids exist once it is set up. open records each missing view and each thrown error in
 * failures instead of stopping, so one run reports every failing screen. The single assertion at
 * the end compares that list with an empty one. Extras such as the Form and TimeKeeping modules
 * and the version of custom list 3001 are looked up through DataAccess after signing in.
 */
package com.sollaren.customappbuilder.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.ui.activity.*;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.ids.ViewIds;

/** Each screen of ui/activity opens from the Intent the app builds for it, after sign-in, with its layout's views. */
public class ScreensTest extends AppTest {

    /**
     * JUnit makes a new instance per test method, so the list starts empty for each test.
     */
    private final List<String> failures = new ArrayList<>();

    @Test
    public void eachActivityOpensWithItsViews() throws Exception {
        signIn("worker1", "Pass1word");
        Context c = RuntimeEnvironment.getApplication();
        IDataAccess da = DataAccess.getInstance();

        // The splash screen gets ACTION_MAIN, the way a launcher would start it.
        open(new Intent(Intent.ACTION_MAIN).setClass(c, SplashActivity.class), ViewIds.splashLoadingLabel, ViewIds.splashUpdatingLabel);
        open(new Intent(c, MainActivity.class), R.id.activity_main_container, R.id.toolbar, R.id.toolbar_title);
        open(new Intent(c, MessagingActivity.class), R.id.messaging_container, R.id.toolbar);
        open(new Intent(c, OrderActivity.class), R.id.orders_container, R.id.toolbar);
        open(new Intent(c, TimekeepingActivity.class).putExtra("module", da.getModule(ModuleType.TimeKeeping)), R.id.timekeeping_container, R.id.toolbar);
        open(new Intent(c, TransferActivity.class), R.id.transferFragmentContainer, R.id.toolbar);
        open(new Intent(c, FormOptionsActivity.class).putExtra("module", da.getModule(ModuleType.Form)), R.id.form_options_container, R.id.toolbar);
        open(new Intent(c, FormActivity.class).putExtra("module", da.getModule(ModuleType.Form)), R.id.form_container, R.id.toolbar);
        open(new Intent(c, SubmissionHistoryActivity.class), R.id.submission_history_container, R.id.toolbar);
        open(new Intent(c, LocationHistoryActivity.class), R.id.locationHistoryMap, R.id.toolbar);

        open(new Intent(c, CustomListSearchActivity.class).putExtra("title", "Equipment").putExtra("caption", "Equipment")
                        .putExtra("id", 3001L).putExtra("column_index", 0).putExtra("version", da.getCustomList(3001).getVersion())
                        .putExtra("distinct", false).putExtra("filters", new HashMap<Integer, String>()),
                R.id.activityCustomListSearchCaption, R.id.activityCustomListSearchList, R.id.activityCustomListSearchField, R.id.activityCustomListScanButton);
        // Title and data are passed as Base64 strings encrypted by EncryptDecryptFactory. The data
        // is a key=value list ending in a comma.
        open(new Intent(c, DropDownSearchActivity.class).putExtra("title", EncryptDecryptFactory.create().encryptToBase64String("Colour"))
                        .putExtra("data", EncryptDecryptFactory.create().encryptToBase64String("1=Red,2=Blue,")),
                R.id.activityDropDownList, ViewIds.activityDropDownSearch);

        // Builds a form field holding a binary value with id img1 and wraps it in a BinaryTag for
        // form folder "77". The same tag is handed to the signature and image-editing screens.
        FormFieldData image = new FormFieldData(0, 0, 1);
        FormFieldBinaryData binary = new FormFieldBinaryData();
        binary.setId("img1");
        image.setValue(binary);
        BinaryTag tag = BinaryTag.fromFormFieldData(image, true, false, "77");
        open(new Intent(c, SignatureActivity.class).putExtra("formFolder", "77").putExtra("it", tag),
                R.id.signature_container, R.id.signature_button_save, R.id.signature_button_clear, R.id.signature_button_cancel);
        open(new Intent(c, EditImageActivity.class).putExtra("binary_tag", tag),
                R.id.edit_button_edit, R.id.edit_button_note, R.id.edit_button_brush, R.id.edit_button_save, R.id.edit_image_imageview, R.id.edit_image_container, R.id.edit_text_container);
        // All audio paths sit in the app's files directory, with a recorded duration of 0 and a
        // maximum of 60000.
        open(new Intent(c, AudioActivity.class).putExtra(AudioActivity.AUDIO_FILE_NAME, c.getFilesDir() + "/a.m4a")
                        .putExtra(AudioActivity.TEMP_AUDIO_FILE_NAME, c.getFilesDir() + "/t.m4a")
                        .putExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME, c.getFilesDir() + "/d.m4a")
                        .putExtra(AudioActivity.AUDIO_DURATION, 0).putExtra(AudioActivity.MAX_AUDIO_DURATION, 60000).putExtra(AudioActivity.READ_ONLY, false),
                R.id.audio_label_recording, R.id.audio_amplitude_meter, R.id.audio_label_timer, R.id.audio_seekbar, R.id.audio_button_action, R.id.audio_button_save);
        open(new Intent(c, ScannerActivity.class).putExtra(ScannerActivity.DEFAULT_SINGLE_GENERIC_SCAN, true),
                ViewIds.scannerView, ViewIds.scannerCloseButton, ViewIds.scannerManualEntryButton, ViewIds.scannerStatusLabel);

        // Comparing with an empty list makes the failure message print every collected problem at
        // once.
        assertEquals(new ArrayList<String>(), failures);
    }

    private void open(Intent intent, int... ids) {
        String name = intent.getComponent().getShortClassName();
        try {
            // The class comes from the Intent's component, and asSubclass throws if it is not an
            // Activity. setup drives the activity through create, start and resume until it is
            // visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Lets posted work run for 300 ms before the views are checked.
            host.settle(300);
            Activity activity = controller.get();
            for (int id : ids) {
                if (activity.findViewById(id) == null) {
                    // The id's resource entry name makes the message readable, for example
                    // "MainActivity: no view toolbar".
                    failures.add(name + ": no view " + activity.getResources().getResourceEntryName(id));
                }
            }
            // Tears the activity down before the next screen opens.
            controller.pause().stop().destroy();
        } catch (Throwable e) {
            e.printStackTrace();
            failures.add(name + ": " + e);
        }
    }
}
