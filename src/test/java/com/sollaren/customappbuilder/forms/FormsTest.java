/*
 * Runs the "Site Inspection" module end to end under Robolectric, driving the UI through visible
 * texts the way a user would. It checks the outcome in the app's database and in the submissions
 * and binaries recorded by server. Most steps follow the same pattern: find a shown text, press
 * its nearest clickable ancestor, then settle the looper for a fixed time or until a condition
 * holds. Activities that return a result (signature pad, photo editor, camera) have that result
 * passed to the form with receiveResult. submission() filters the server's records by module id
 * 1001 and returns null until one arrives, which is why it serves as a polling condition.
 */
package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivity;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forms of the "Site Inspection" module: filled, checked, calculated, saved as a draft and sent
 * through the transport queue to the stand-in server.
 */
public class FormsTest extends AppTest {

    @Test
    public void sentFormIsStoredOnTheServer() throws Exception {
        openNewForm();
        type("Site name", "North yard");
        fillInAndGoToTheLastPage();
        sign();
        tap("Send");

        // Sending goes through a queue, so the test polls for up to 30 s until the server holds
        // the submission and the app is back on the module screen.
        assertTrue(host.settle(30000, () -> submission() != null && host.current() instanceof FormOptionsActivity));
        JsonObject stored = submission();
        assertEquals("Completed", stored.get("Status").getAsString());
        String values = stored.getAsJsonObject("Body").get("FieldValues").toString();
        // Each value is keyed by its page and field path; the site name is a JSON string, while
        // the visitor count 12 is stored as a JSON number, without quotes.
        assertTrue(values, values.contains("{\"Path\":\"P:1;F:2\",\"Value\":\"North yard\"}"));
        assertTrue(values, values.contains("{\"Path\":\"P:1;F:3\",\"Value\":12}"));
        assertTrue(values, values.contains("{\"Path\":\"P:2;F:2\",\"Value\":\"1\"}"));
        // The signature's value is an object whose Id names a binary uploaded separately; group 1
        // captures that Id so the server's copy can be checked to be non-empty.
        Matcher signature = Pattern.compile("\\{\"Path\":\"P:3;F:6;I:1\",\"Value\":\\{\"Id\":\"(\\d+)\"").matcher(values);
        assertTrue(values, signature.find());
        assertTrue(server.binary(signature.group(1)).length > 0);
        long formHeaderId = stored.getAsJsonObject("Body").get("FormHeaderId").getAsLong();
        // After the send, the transport queue holds no entry for this form header.
        assertTrue(host.settle(10000, () -> DataAccess.getInstance().getTransportByEntityId(formHeaderId).isEmpty()));

        tap("Submissions");
        ListView list = host.current().findViewById(R.id.form_submissions_listview);
        // The first row only expands in place to show the status, while the second row opens the
        // preview.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle(300);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Completed"));
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(host.settle(5000, () -> host.current() instanceof FormPreviewActivity));
        // The preview is HTML loaded through loadDataWithBaseURL, and the shadow keeps the last
        // data passed to it.
        String html = shadowOf((WebView) host.current().findViewById(R.id.form_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("North yard"));

        // Backs out at most five times, so a screen that never leads to MainActivity ends the loop
        // instead of hanging it.
        for (int i = 0; i < 5 && !(host.current() instanceof MainActivity); i++) {
            host.current().onBackPressed();
            host.settle(500);
        }
        Activity main = host.current();
        // Invokes the menu item directly, since there is no toolbar tap to simulate.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.main_menu_submission_history));
        assertTrue(host.settle(5000, () -> host.current() instanceof SubmissionHistoryActivity));
        ExpandableListView history = host.current().findViewById(R.id.listview_submission_history);
        history.performItemClick(history.getChildAt(0), 0, 0);
        host.settle(300);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Site Inspection"));
    }

    @Test
    public void calculationsConditionsAndChecksFollowTheInput() throws Exception {
        openNewForm();
        assertTrue(host.visibleTexts().contains("Visitor escort"));
        type("Visitors on site", "0");
        // The escort field disappears with zero visitors, and the calculated fee follows the
        // count: 0 here, 35 for 7.
        assertFalse(host.visibleTexts().contains("Visitor escort"));
        assertEquals("0", input("Visitor fees").getText().toString());
        type("Visitors on site", "7");
        assertTrue(host.visibleTexts().contains("Visitor escort"));
        assertEquals("35", input("Visitor fees").getText().toString());

        // Each Send reports only the first failing check, so the fixes are applied in the order
        // the checks run: required site name, phone format, email format, then the next required
        // field.
        tap("Send");
        assertEquals("Site name is required.", ShadowToast.getTextOfLatestToast());
        type("Site name", "North yard");
        type("Site phone", "555-1234");
        tap("Send");
        assertEquals(text(R.string.invalid_ptn), ShadowToast.getTextOfLatestToast());
        type("Site phone", "(555) 123-4567");
        type("Send report to", "lead@");
        tap("Send");
        assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        type("Send report to", "lead@example.com");
        tap("Send");
        assertEquals("Overall condition is required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draftIsSavedReopenedAndDeleted() throws Exception {
        openNewForm();
        // The draft carries only the site name; saving it does not demand the other required
        // fields.
        saveDraft("South gate");
        tap("Drafts");
        ListView drafts = host.current().findViewById(R.id.form_drafts_listview);
        assertEquals(1, drafts.getCount());
        openDraft(drafts);
        assertEquals("South gate", input("Site name").getText().toString());
        // Leaving the reopened draft asks for confirmation, and confirming returns to the module
        // screen.
        host.current().onBackPressed();
        host.settle(300);
        confirm();
        assertTrue(host.settle(5000, () -> host.current() instanceof FormOptionsActivity));

        drafts = host.current().findViewById(R.id.form_drafts_listview);
        // The draft row's icon asks whether to delete the draft, and confirm() answers yes.
        press(drafts.getChildAt(0).findViewById(R.id.list_row_draft_icon));
        host.settle(300);
        confirm();
        // The database holds no saved drafts for module 1001, and the screen offers "New" again.
        assertEquals(0, DataAccess.getInstance().getSavedFormDataCount(1001, false));
        assertTrue(host.visibleTexts().contains("New"));
    }

    @Test
    public void draftSentFromTheListLeavesTheList() throws Exception {
        openNewForm();
        saveDraft("South gate");
        tap("New");
        waitForForm();
        saveDraft("East gate");
        tap("Drafts");
        ListView drafts = host.current().findViewById(R.id.form_drafts_listview);
        assertEquals(2, drafts.getCount());
        openDraft(drafts);
        // The order of the draft rows is not assumed, so the site name of the draft being sent is
        // read back from the form.
        String sent = input("Site name").getText().toString();
        fillInAndGoToTheLastPage();
        sign();
        tap("Send");
        assertTrue(host.settle(30000, () -> submission() != null && host.current() instanceof FormOptionsActivity));

        drafts = host.current().findViewById(R.id.form_drafts_listview);
        assertEquals(1, drafts.getCount());
        openDraft(drafts);
        // The one draft left must be the other of the two.
        assertEquals(sent.equals("South gate") ? "East gate" : "South gate", input("Site name").getText().toString());
    }

    @Test
    public void linkStartsTheFormWithItsValues() throws Exception {
        signIn("worker1", "Pass1word");
        // The query decodes to repair_cost "0.29" and temperature "21.5 " with a trailing space.
        Uri link = Uri.parse("fieldforms://form/start?FormID=site-inspection&repair_cost=0.29&temperature=21.5%20");
        // The link reaches the running activity as a new intent, the way the system delivers a
        // VIEW intent to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.current(), new Intent(Intent.ACTION_VIEW, link));
        waitForForm();
        // The currency field shows the linked value formatted as dollars.
        assertEquals("$0.29", input("Estimated repair cost").getText().toString());
        // A value the field can't hold is reported and left out.
        assertEquals(text(R.string.api_field_value_data_type_mismatch) + "temperature", ShadowToast.getTextOfLatestToast());
        assertEquals("", input("Temperature (C)").getText().toString());
    }

    /**
     * Native graphics give bitmaps real pixels, so the stroke drawn in the editor can later be
     * found by its colour in the uploaded image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoNoteAndDefaultBrushStrokeReachTheServer() throws Exception {
        openNewForm();
        type("Site name", "North yard");
        fillInAndGoToTheLastPage();
        Activity form = host.current();
        tap("Photos");
        tap("Photos");
        // The camera: a white portrait photo written where the app asked.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 480 by 640 bitmap, so the saved width of 480 checked at the end shows that the image
        // kept its size.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (OutputStream out = form.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Returns OK with no data, because the photo is already at the uri the app supplied.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        host.settle(1000);

        // The thumbnail is the clickable view whose tag is the photo's BinaryTag.
        View thumbnail = find(form.getWindow().getDecorView(), v -> v.getTag() instanceof BinaryTag && v.hasOnClickListeners());
        press(thumbnail);
        // The editor is ready once its container holds two children; earlier touches could miss
        // its layers.
        assertTrue(host.settle(10000, () -> host.current() instanceof EditImageActivity
                && ((FrameLayout) host.current().findViewById(R.id.edit_image_container)).getChildCount() == 2));
        Activity editor = host.current();
        host.settle(300);
        View screen = editor.getWindow().getDecorView();
        press(editor.findViewById(R.id.edit_button_note));
        EditText note = editor.findViewById(R.id.edit_text_container);
        assertTrue("the note field is hidden", note.isShown());
        note.setText("Crack by the gate");
        // A finger on the upper part of Draw, over the picture, reaches the button.
        int[] draw = new int[2];
        editor.findViewById(R.id.edit_button_edit).getLocationInWindow(draw);
        // Touches Draw at its horizontal centre, three pixels below its top edge.
        touch(screen, new float[] {draw[0] + editor.findViewById(R.id.edit_button_edit).getWidth() / 2f, draw[1] + 3});
        host.settle(200);
        assertTrue("Draw not reached", editor.findViewById(R.id.edit_button_brush).isShown());
        // A stroke across the picture's point at half its width and three quarters of its height.
        ImageView image = editor.findViewById(R.id.edit_image_imageview);
        // For the 480 by 640 photo this is the picture point (240, 480); the image matrix maps it
        // into view coordinates, and adding the view's window position turns it into a window
        // point.
        float[] at = {image.getDrawable().getIntrinsicWidth() / 2f, image.getDrawable().getIntrinsicHeight() * 0.75f};
        image.getImageMatrix().mapPoints(at);
        int[] origin = new int[2];
        image.getLocationInWindow(origin);
        float x = at[0] + origin[0];
        float y = at[1] + origin[1];
        // A horizontal stroke 60 window pixels wide, centred on that point.
        touch(screen, new float[] {x - 30, y}, new float[] {x, y}, new float[] {x + 30, y});
        // The screen shows the stroke (the display draws the window).
        host.settle(300);
        host.show("photo editor");
        // Takes the editor's start intent before saving, so the editor's result can be delivered
        // back to the form with it.
        ShadowActivity.IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
        press(editor.findViewById(R.id.edit_button_save));
        assertTrue(host.settle(10000, () -> host.current() == form));
        shadowOf(form).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        host.settle(300);
        sign();
        tap("Send");

        assertTrue(host.settle(30000, () -> submission() != null));
        String values = submission().getAsJsonObject("Body").get("FieldValues").toString();
        // The photo's value carries the Id of its uploaded binary and the note typed in the
        // editor.
        Matcher photoValue = Pattern.compile("\\{\"Path\":\"P:3;F:1;I:1\",\"Value\":\\{\"Id\":\"(\\d+)\"[^}]*\"Notes\":\"Crack by the gate\"").matcher(values);
        assertTrue(values, photoValue.find());
        byte[] stored = server.binary(photoValue.group(1));
        Bitmap saved = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(480, saved.getWidth());
        int marked = 0;
        // Scans column 240 from row 474 to row 486, which is 13 pixels around picture point (240,
        // 480); a pixel counts as stroke when red is above 180 and green and blue are both below
        // 100.
        for (int dy = -6; dy <= 6; dy++) {
            int pixel = saved.getPixel(240, 480 + dy);
            if (Color.red(pixel) > 180 && Color.green(pixel) < 100 && Color.blue(pixel) < 100) marked++;
        }
        assertTrue("no stroke at the place drawn", marked > 0);
    }

    // ---- the user's hands ----

    /** A finger on the screen at window points: down at the first, moving through the rest, up at the last. */
    private static void touch(View screen, float[]... points) {
        // With n points this sends n + 1 events 10 ms apart; for three points that is DOWN p0,
        // MOVE p1, MOVE p2 and UP p2 at t, t+10, t+20 and t+30; a single point gives DOWN and then
        // UP at the same place.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] p = points[Math.min(i, points.length - 1)];
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, p[0], p[1], 0));
        }
    }

    private void openNewForm() throws Exception {
        signIn("worker1", "Pass1word");
        tap("Site Inspection");
        tap("New");
        waitForForm();
    }

    private void waitForForm() {
        // Waits until "Site name" is visible as well as the activity being current, since the
        // fields are built after the activity starts.
        assertTrue(host.settle(10000, () -> host.current() instanceof FormActivity && host.visibleTexts().contains("Site name")));
    }

    /** Types the site name and saves the form as a draft, back to the module's screen. */
    private void saveDraft(String site) {
        type("Site name", site);
        tap("Save");
        // Saving leaves the form and returns to the module's screen.
        assertTrue(host.settle(5000, () -> host.current() instanceof FormOptionsActivity));
    }

    /** Opens the draft in the list's first row. */
    private void openDraft(ListView drafts) {
        // performItemClick acts on the row view directly, so this depends on row 0 being laid out.
        drafts.performItemClick(drafts.getChildAt(0), 0, 0);
        waitForForm();
    }

    /** The rest of the required fields, then on to the page with the photos and the signature. */
    private void fillInAndGoToTheLastPage() {
        type("Visitors on site", "12");
        tap("Good");
        // Two presses of Next lead from the first page to the third.
        tap("Next");
        tap("Next");
    }

    private JsonObject submission() {
        // Matches on CompanyModuleId 1001 and returns null while no such submission exists.
        return server.submissions().stream().filter(s -> s.getAsJsonObject("Body").get("CompanyModuleId").getAsInt() == 1001)
                .findFirst().orElse(null);
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private View find(View view, String text) {
        // A view that is not shown is skipped along with all its children, so texts on hidden
        // pages or in collapsed sections are never matched.
        if (!view.isShown()) return null;
        // The text is compared after trimming, and the search returns the first match in
        // depth-first order.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, Predicate<View> wanted) {
        // The starting view is tested before its children, and the first view that matches ends
        // the search.
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    private View find(String text) {
        View view = find(host.current().getWindow().getDecorView(), text);
        // The failure message lists the visible texts, which shows what was on screen instead.
        assertNotNull("no " + text + " in " + host.visibleTexts(), view);
        return view;
    }

    private void tap(String text) {
        View view = find(text);
        while (!view.isClickable()) view = (View) view.getParent();
        press(view);
        host.settle(300);
    }

    /** The input below a field's caption. */
    private EditText input(String caption) {
        // Relies on the caption's parent holding the input under its second child.
        return editText(((ViewGroup) find(caption).getParent()).getChildAt(1));
    }

    private static EditText editText(View view) {
        // Children are searched before the view itself, so the deepest first EditText is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private void type(String caption, String text) {
        EditText input = input(caption);
        // Focusing before and clearing focus after the edit runs any handling tied to focus
        // changes, as a real edit would.
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
        host.settle(100);
    }

    /** Taps the positive button of the confirmation on screen. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Presses the positive button of the last dialog shown.
        press(dialog.findViewById(R.id.buttonPositive));
        host.settle(500);
    }

    private void sign() {
        // The form is remembered so the pad's result can be handed back to it once the pad
        // finishes.
        Activity form = host.current();
        tap("Inspector signature");
        assertTrue(host.settle(5000, () -> host.current() instanceof SignatureActivity));
        Activity signature = host.current();
        View pad = signature.findViewById(R.id.signature_container);
        long t = SystemClock.uptimeMillis();
        // Down, move and up give a three-point stroke, so the pad has something to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        press(signature.findViewById(R.id.signature_button_save));
        // The outcome of this wait is not asserted; the result is handed back in the next step
        // either way.
        host.settle(5000, () -> host.current() == form);
        // The host hands the finished activity's result back to the one that started it.
        shadowOf(form).receiveResult(signature.getIntent(), shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        host.settle(300);
    }
}
