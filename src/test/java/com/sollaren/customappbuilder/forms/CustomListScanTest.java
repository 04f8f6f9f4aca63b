/*
 * Drives the app under Robolectric as a signed-in worker who opens a new "Site Inspection" form
 * and then uses its custom-list search, drop-down search, single-scan and multi-scan fields. Each
 * test presses a field, waits with host.settle until the search or scanner activity is current and
 * its rows are laid out, acts there, and then waits for the form to come back. Scans are fed by
 * calling barcodeResult on the scanner directly. The scanner's finished result is passed to its
 * caller with receiveResult. Beeps are checked through the ShadowMediaPlayer list from
 * hostAudioAndCamera, which has to run before the form opens so that the players created later are
 * recorded. Views are located by walking the view tree, either by type or by a field's caption.
 */
package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.view.CustomDropDown;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown;
import com.sollaren.customappbuilder.ui.view.FieldView;
import com.sollaren.federal.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Custom list search, drop-down search and scanning inside a new form of the form module. */
public class CustomListScanTest extends AppTest {

    @Test
    public void searchingACustomListAndPickingARowFillsTheFieldAndItsLinkedFields() throws Exception {
        // Set up first, so that every media player the form or the scanner creates from here on
        // lands in this list.
        List<ShadowMediaPlayer> players = hostAudioAndCamera();
        openNewForm();
        CustomListDropDown equipment = find(field("Equipment used"), CustomListDropDown.class).get(0);
        press(equipment);
        // rows() leaves out the empty-list and loading rows, so the count of at least three only
        // passes once real data has been bound.
        assertTrue(host.settle(10000, () -> host.current() instanceof CustomListSearchActivity && rows().size() >= 3));
        assertEquals("Generator 10kW", rowText(0));
        ((EditText) host.current().findViewById(R.id.activityCustomListSearchField)).setText("gen");
        // Moves the main looper's clock on by two seconds, so that work posted with a delay after
        // typing can run before the rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Of the rows, only the two generators match "gen", so the list has to shrink to exactly
        // two.
        assertTrue(host.settle(10000, () -> rows().size() == 2));
        host.show("custom list filtered");
        assertEquals("Generator 5kW", rowText(1));
        press(rows().get(1));
        assertTrue(host.settle(5000, () -> host.current() instanceof FormActivity));
        host.show("form");
        assertEquals("Generator 5kW", equipment.getText().toString());
        // Picking a row also fills the code and category fields that are linked to the list, not
        // only the field that was pressed.
        assertEquals("GEN-01", fieldText("Equipment code"));
        assertEquals("Power", fieldText("Equipment category"));

        CustomListDropDown spare = find(field("Spare equipment"), CustomListDropDown.class).get(0);
        press(spare);
        // Spare equipment shows only the two generator rows once "Power" is the category, so an
        // exact count of two proves the filter took effect.
        assertTrue(host.settle(10000, () -> host.current() instanceof CustomListSearchActivity && rows().size() == 2));
        host.show("custom list filtered by the category");
        assertEquals(Arrays.asList("Generator 10kW", "Generator 5kW"), Arrays.asList(rowText(0), rowText(1)));
        // Kept so the scanner's result can be delivered to this search activity, which started it,
        // rather than to the form.
        Activity search = host.current();
        press(search.findViewById(R.id.activityCustomListScanButton));
        assertTrue(host.settle(5000, () -> host.current() instanceof ScannerActivity));
        ScannerActivity scanner = (ScannerActivity) host.current();
        scan(scanner, "10kW");
        assertScanNotice("Scanned: 10kW", players, R.raw.success_beep);
        returnResult(scanner, search);
        // The scanned code becomes the search text, which narrows the rows to the one that
        // matches.
        assertEquals("10kW", ((EditText) search.findViewById(R.id.activityCustomListSearchField)).getText().toString());
        assertTrue(host.settle(10000, () -> rows().size() == 1));
        press(rows().get(0));
        assertTrue(host.settle(5000, () -> host.current() instanceof FormActivity));
        assertEquals("Generator 10kW", spare.getText().toString());

        CustomListDropDown area = find(field("Work area"), CustomListDropDown.class).get(0);
        press(area);
        assertTrue(host.settle(10000, () -> host.current() instanceof CustomListSearchActivity && rows().size() >= 3));
        host.show("distinct custom list");
        // The work-area list shows each category once, in this order, instead of one row per
        // equipment record.
        assertEquals(Arrays.asList("Pumps", "Power", "Access"), Arrays.asList(rowText(0), rowText(1), rowText(2)));
        // No row of this list shows an ID column.
        assertTrue(host.visibleTexts().stream().noneMatch(text -> text.startsWith("ID")));
        press(rows().get(1));
        assertTrue(host.settle(5000, () -> host.current() instanceof FormActivity));
        assertEquals("Power", area.getText().toString());
    }

    @Test
    public void typingFiltersTheDropDownAndPickingSetsTheField() throws Exception {
        openNewForm();
        FieldView crewLead = field("Crew lead");
        press(find(crewLead, CustomDropDown.class).get(0));
        assertTrue(host.settle(5000, () -> host.current() instanceof DropDownSearchActivity));
        // Before any filtering the drop-down offers three options.
        assertEquals(3, rowsOf(R.id.activityDropDownList).size());
        ((EditText) host.current().findViewById(R.id.activityDropDownSearch)).setText("am");
        assertTrue(host.settle(5000, () -> rowsOf(R.id.activityDropDownList).size() == 1));
        host.show("drop-down filtered");
        TextView sam = (TextView) rowsOf(R.id.activityDropDownList).get(0);
        assertEquals("Sam", sam.getText().toString());
        press(sam);
        assertTrue(host.settle(5000, () -> host.current() instanceof FormActivity));
        assertEquals("Sam", find(crewLead, CustomDropDown.class).get(0).getText().toString());
        // The field shows the label "Sam", but the value it stores is "2", which is the option's
        // key.
        assertEquals("2", crewLead.getFormFieldData().getValue());
    }

    @Test
    public void aScannedCodeLandsInItsFieldWithTheSuccessBeep() throws Exception {
        List<ShadowMediaPlayer> players = hostAudioAndCamera();
        openNewForm();
        // The scan fields are on the form's second page.
        press(host.current().findViewById(R.id.form_footer_button_next));
        host.settle(500);
        FieldView assetTag = field("Asset tag");
        Activity formActivity = host.current();
        // The first view inside the field that has a click listener opens the scanner.
        press(find(assetTag, View.class).stream().filter(View::hasOnClickListeners).findFirst().get());
        assertTrue(host.settle(5000, () -> host.current() instanceof ScannerActivity));
        ScannerActivity scanner = (ScannerActivity) host.current();
        scan(scanner, "AT-1001");
        // The error beep's player is only prepared and was never started, which shows that the
        // valid code did not also sound the error.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(players, R.raw.error_beep).getState());
        assertScanNotice("Scanned: AT-1001", players, R.raw.success_beep);
        returnResult(scanner, formActivity);
        host.show("scanned");
        assertEquals("AT-1001", assetTag.getScanValue(0));
        assertTrue(host.visibleTexts().contains("AT-1001"));
    }

    @Test
    public void multiScanListsValidCodesAndRejectsInvalidOnesAndThoseOverTheLimit() throws Exception {
        List<ShadowMediaPlayer> players = hostAudioAndCamera();
        openNewForm();
        press(host.current().findViewById(R.id.form_footer_button_next));
        host.settle(500);
        FieldView serials = field("Serial numbers");
        Activity formActivity = host.current();
        press(find(serials, View.class).stream().filter(View::hasOnClickListeners).findFirst().get());
        assertTrue(host.settle(5000, () -> host.current() instanceof ScannerActivity));
        ScannerActivity scanner = (ScannerActivity) host.current();
        // Manual entry opens a text dialog, which is a second way to supply a code besides the
        // camera.
        press(scanner.findViewById(R.id.scannerManualEntryButton));
        host.settle(500);
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.fragment_dialog_input)).setText("XX-1");
        press(entry.getButton(DialogInterface.BUTTON_POSITIVE));
        // Runs the work posted by the dialog's button, so the value is checked before the notice
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // "XX-1" is refused with the error beep, so it does not count toward the scans.
        assertScanNotice("Invalid scan value", players, R.raw.error_beep);
        scan(scanner, "SN-1");
        assertScanNotice("Scanned: SN-1", players, R.raw.success_beep);
        scan(scanner, "SN-2");
        assertScanNotice("Scanned: SN-2", players, R.raw.success_beep);
        // Only the two accepted codes are counted; the rejected manual entry is not.
        assertEquals("2 scanned", ((TextView) scanner.findViewById(R.id.scannerStatusLabel)).getText().toString());
        scan(scanner, "SN-3");
        // A third valid-looking code is refused once two are held.
        assertScanNotice("Scan limit reached", players, R.raw.error_beep);
        // Closing finishes the scanner; returnResult asserts that it is finishing before handing
        // its result back.
        press(scanner.findViewById(R.id.scannerCloseButton));
        returnResult(scanner, formActivity);
        assertTrue(host.visibleTexts().contains("2 scans"));
        // Picks the field's clickable view whose text reads "2 scans", which is the summary that
        // opens the scan list.
        press(find(serials, View.class).stream().filter(v -> v.hasOnClickListeners()
                && find(v, TextView.class).stream().anyMatch(t -> "2 scans".contentEquals(t.getText()))).findFirst().get());
        assertTrue(host.settle(5000, () -> host.current().findViewById(R.id.scanListView) != null));
        host.show("scan list");
        ListView list = host.current().findViewById(R.id.scanListView);
        // The list holds only SN-1 and SN-2; the rejected codes never reach it.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("2 scans", "SN-1", "SN-2")));
    }

    /** The device's part: the beeps' sounds playable (the host answers the camera prompt). */
    private static List<ShadowMediaPlayer> hostAudioAndCamera() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player reports a 300 ms duration and no preparation delay, so playback can reach
        // STARTED without any real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The listener adds the shadow of every player created after this call, which gives the
        // assertions access to players the app builds internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The barcode view decodes a code and hands it to the callback the activity registered. */
    private void scan(ScannerActivity scanner, String code) {
        // Wraps the code in a CODE_128 zxing Result with no raw bytes or result points, which
        // skips the camera entirely.
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
    }

    /** The scan's notice and beep; then the scanner's 2 s pause before it resumes. */
    private void assertScanNotice(String notice, List<ShadowMediaPlayer> players, int beep) {
        // The notice is a toast with its own layout, so its text is read from that view and not
        // from the toast's plain text.
        assertEquals(notice, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.dialog_scan_message)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(players, beep).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Android hands the finished scanner's result to the activity that started it. */
    private void returnResult(ScannerActivity scanner, Activity caller) {
        assertTrue(scanner.isFinishing());
        shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(host.settle(5000, () -> host.current() == caller));
    }

    private static ShadowMediaPlayer player(List<ShadowMediaPlayer> players, int sound) {
        // reduce((a, b) -> b) keeps the last player created for this sound, so after several beeps
        // the newest one is checked; get throws if the sound never played.
        return players.stream().filter(p -> p.getSourceResId() == sound).reduce((a, b) -> b).get();
    }

    private FieldView field(String caption) {
        // Searches the whole window depth first and returns the first field whose caption matches
        // exactly.
        for (FieldView field : find(host.current().getWindow().getDecorView(), FieldView.class)) {
            if (caption.equals(field.getFormField().getCaption())) {
                return field;
            }
        }
        // Fails the test with the missing caption in the message, instead of returning null.
        throw new AssertionError("no field " + caption);
    }

    private String fieldText(String caption) {
        // Reads the first EditText found inside the field, for example the linked "Equipment code"
        // text box.
        return find(field(caption), EditText.class).get(0).getText().toString();
    }

    private String rowText(int row) {
        return ((TextView) rows().get(row).findViewById(R.id.listRowCustomListSearchText)).getText().toString();
    }

    private List<View> rows() {
        List<View> rows = rowsOf(R.id.activityCustomListSearchList);
        // Only rows that carry the search-row text view are kept, so rowText can read every row
        // returned.
        rows.removeIf(row -> row.findViewById(R.id.listRowCustomListSearchText) == null);
        return rows;
    }

    /** The rows a list shows, without the empty-list or loading row. */
    private List<View> rowsOf(int listId) {
        List<View> rows = new ArrayList<>();
        // Works on whichever activity is current; if that activity lacks this list, the loop does
        // not run and the list comes back empty.
        RecyclerView list = host.current().findViewById(listId);
        // Only the children currently attached to the RecyclerView are seen, so rows scrolled out
        // of view are not counted.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() != 100) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private void openNewForm() throws Exception {
        signIn("worker1", "Pass1word");
        // The module tile is found by the Module object in its tag, not by its visible text.
        View tile = find(host.current().getWindow().getDecorView(), View.class).stream()
                .filter(v -> v.getTag() instanceof Module && "Site Inspection".equals(((Module) v.getTag()).getName()))
                .findFirst().get();
        press(tile);
        assertTrue(host.settle(10000, () -> host.current() instanceof FormOptionsActivity));
        press(host.current().findViewById(R.id.form_options_new_textview));
        // Waits until the form is current and its custom-list drop-downs have been built, because
        // loading a new form can take many seconds.
        assertTrue(host.settle(20000, () -> host.current() instanceof FormActivity
                && !find(host.current().getWindow().getDecorView(), CustomListDropDown.class).isEmpty()));
    }

    /**
     * Walks depth first in pre-order and includes the starting view itself, so results come back
     * in on-screen tree order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
