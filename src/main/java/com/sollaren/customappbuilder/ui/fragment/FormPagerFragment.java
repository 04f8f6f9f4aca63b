package com.sollaren.customappbuilder.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.ids.reporting.ErrorReporter;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptUtils;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListColumn;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListFormFieldReference;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransferActionType;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferRules;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.ui.activity.AudioActivity;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivityListener;
import com.sollaren.customappbuilder.ui.activity.ISaveWork;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.adapter.CustomFormPagerAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.component.DepthPageTransformer;
import com.sollaren.customappbuilder.ui.component.FixedSpeedScroller;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.view.CustomButtonField;
import com.sollaren.customappbuilder.ui.view.CustomEditText;
import com.sollaren.customappbuilder.ui.view.CustomEmailField;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown;
import com.sollaren.customappbuilder.ui.view.CustomViewPager;
import com.sollaren.customappbuilder.ui.view.FieldView;
import com.sollaren.customappbuilder.ui.view.PageView;
import com.sollaren.customappbuilder.ui.view.StateChangeListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.ExtAppsManager;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every listener interface here is served by this one object: dialogs, the section item list, the
 * scan list and nested section forms get this fragment through setTargetFragment, and the pager
 * and binary downloader are given it directly, so callbacks such as dialogPositive,
 * onTransferUserSelected or onBinaryDownloadComplete land back on the instance that opened them.
 */
public class FormPagerFragment extends BaseFragment implements CalcCondResultsListener, ISaveWork, ConfirmDialogFragment.Listener, FormTocDialogFragment.Listener, AlertDialogFragment.Listener, TransferUsersDialogFragment.Listener, TransferDeclineOrCancelDialogFragment.Listener, CabApiBinaryDownloader.Listener, CustomViewPager.Listener, ScanListFragment.Listener {

    /**
     * TAG names the top-level form fragment in the fragment manager (showSectionItemsListFragment
     * finds it by this tag to learn its container) and is also passed to the binary downloader;
     * SECTION_TAG marks a nested section form so handleBackPress can find and cancel it.
     */
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment";
    public static final String SECTION_TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragmenSection";
    private static final Logger Log = LoggerFactory.getLogger(FormPagerFragment.class);
    /**
     * Values of formType. onCreate sets exactly one of them from whichever argument or saved-state
     * key it finds first, and the rest of the class branches on it for menus, footer buttons,
     * saving, the transfer clock check, analytics and what happens before the form is handed to
     * the activity.
     */
    public static final int FORM_TYPE_MODULE = 0;
    public static final int FORM_TYPE_ORDER = 1;
    public static final int FORM_TYPE_TIMEKEEPING = 2;
    public static final int FORM_TYPE_SECTION = 3;
    public static final int FORM_TYPE_TRANSFER = 4;

    /**
     * Bundle keys shared by the newInstance factories and onSaveInstanceState. onCreate tests them
     * in a fixed order, MODULE, ORDER_JOB_ID, TIMEKEEPING_EVENT, SECTION_FIELD_PATH and then
     * FORM_HEADER_ID, so a module draft, which carries both MODULE and FORM_HEADER_ID, is read as
     * a module form, and only a bundle without the earlier keys becomes a transfer form.
     */
    public static final String MODULE_NAME = "module_name";
    public static final String SYNC_STATUS = "sync_status";
    public static final String MODULE = "module";
    public static final String ORDER_JOB_ID = "order_job_id";
    public static final String STATUS_INDEX = "status_index";
    public static final String TIMEKEEPING_EVENT = "timekeeping_event";
    public static final String SECTION_FIELD_PATH = "section_field_path";
    public static final String SECTION_FIELD_INSTANCE_NUM = "section_field_instance_num";
    public static final String CANCEL_TO_LIST = "cancel_to_list";
    public static final String FORM_HEADER_ID = "form_header_id";
    public static final String FORM_DATA = "form_data";
    public static final String LAST_RECEIVED_TRANSFER_PAGE_NUMBER = "last_received_transfer_page_number";
    public static final String ALL_BINARIES_DOWNLOADED = "all_binaries_downloaded";
    public static final String API_FIELD_VALUES = "api_field_values";

    /**
     * Saved-state keys for the field that launched an activity, the focused field and its editor
     * state, the container id and the draft flag, all written in onSaveInstanceState and read back
     * in onCreate.
     */
    public static final String CURRENT_ACTIVITY_FIELD_INDEX = "current_activity_field_index";
    public static final String CURRENT_FIELD_INDEX = "current_field_index";
    public static final String CURRENT_FIELD_STATE = "current_field_state";
    public static final String FRAGMENT_CONTAINER_ID = "fragment_container_id";
    public static final String HIDE_SAVE_DRAFT = "hide_save_draft";
    public static final String READ_ONLY = "read_only";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, and only
     * CAMERA_INTENT and AUDIO_INTENT lead cleanupTempFiles to clean the form folder.
     */
    public static final int CAMERA_INTENT = 100;
    public static final int SIGNATURE_INTENT = 101;
    public static final int DRAWING_INTENT = 102;
    public static final int EDIT_INTENT = 103;
    public static final int CONTACTS_INTENT = 104;
    public static final int AUDIO_INTENT = 105;
    public static final int GALLERY_INTENT = 106;
    public static final int SCANNER_INTENT = 107;

    /**
     * Temporary file names are one of these prefixes followed by System.currentTimeMillis(), so
     * two captures in the same form get different names unless they start within the same
     * millisecond.
     */
    public static final String CAMERA_TEMP_IMAGE_FILE = "camera_temp_image_file";
    public static final String CAMERA_TEMP_IMAGE_FILE_PREFIX = "temp_image_";
    public static final String AUDIO_TEMP_FILE_PREFIX = "temp_audio_";
    public static final String AUDIO_TEMP_DECRYPTED_FILE_PREFIX = "temp_audio_decrypted_";
    public static final String IS_FORM_DRAFT = "is_form_draft";
    public static final String POSITIONS = "positions";
    public static final String DELETED_IMAGE_FILES = "deleted_image_files";

    /**
     * Ids for the confirm and alert dialogs this fragment shows; dialogPositive and dialogNegative
     * branch on them, and any id they do not handle is passed on to the PermissionManager.
     */
    public static final int DIALOG_ID_CANCEL_SECTION_FORM = 1;
    public static final int DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT = 2;
    public static final int DIALOG_ID_MAIN_FORM_HIDDEN_DATA = 3;
    public static final int DIALOG_ID_SECTION_FORM_HIDDEN_DATA = 4;
    public static final int DIALOG_ID_TRANSFER_USERS_NO_NETWORK = 5;
    public static final int DIALOG_ID_MAX_SCANS = 6;
    public static final int DIALOG_ID_DELETE_SCAN = 7;
    public static final int DIALOG_ID_SCAN_VALUE = 8;
    public static final int DIALOG_ID_DELETE_FILTER_REFERENCE_DATA = 9;

    /**
     * Instance number given to a new audio recording. This fragment only adds a recording when the
     * field's data list is empty and otherwise edits element 0, and removeAudio is called with
     * this same number.
     */
    public static final int DEFAULT_AUDIO_FORM_DATA_INSTANCE = 1;

    /**
     * One of the FORM_TYPE_* values, fixed in onCreate; the fragment is retained, so it keeps its
     * value across configuration changes.
     */
    private int formType;
    /**
     * The hosting activity, cast in onAttach; it receives draft saves, sends, abort requests and
     * signature-screen visibility changes.
     */
    private FormActivityListener listener;
    private CustomViewPager viewPager;
    /**
     * Holds only pages that are visible and lie before the next visible transfer point;
     * updateFooterButtons counts it, the tablet page list shows it and getPageViewListAdapter
     * returns it.
     */
    private CustomPageViewListAdapter pageListAdapter;
    /**
     * One PageView per form page, in form order, so an index here is both the pager position and
     * the page number; code throughout casts the elements back to PageView.
     */
    private ArrayList<View> pageViews;
    private com.sollaren.customappbuilder.models.Module module;
    private OrderJob orderJob;
    private TimekeepingEvent timekeepingEvent;
    /**
     * Pager position of the last visible page onPageSelected settled on; hidden pages and pages
     * past the transfer point do not become current, because the pager is moved away before this
     * would be updated.
     */
    private int currentPageNumber;
    private Button tocPages;
    private TextViewRobotoRegular buttonNext;
    private TextViewRobotoRegular buttonPrevious;
    private ListView pageList;
    /**
     * Set when onCreate throws or the form's engine version is unsupported; onCreateView and
     * onViewCreated then skip building pages while the activity closes the fragment.
     */
    private boolean fragmentAborted;
    /**
     * Content Uri the camera writes to; kept after launch so the write permission can be revoked
     * on devices before Android M once the result arrives.
     */
    private Uri uri;
    /**
     * Temporary camera output file. It is saved in the instance state because the camera result
     * can arrive after the fragment is recreated, and it is set back to null once the result is
     * processed.
     */
    private File cameraTempImageFile;
    /**
     * Vertical scroll offset of each page, taken in onSaveInstanceState and reapplied in addPages
     * only when its length still equals the page count.
     */
    private int[] positions;
    private FixedSpeedScroller scroller;
    private Field fieldScroller;
    private Form form;
    private FormData formData;
    /**
     * Path of the main-form section field this section form edits, and the instance number of the
     * item being edited, where -1 means a new item (see isEditSectionFormItem).
     */
    private String sectionFieldPath;
    private int sectionFieldInstanceNum;
    /**
     * Key of the form being edited: it names the form folder for images and audio and keys section
     * items, snapshots and transfer data in the data access object. For order forms it is the
     * order job id.
     */
    private long formHeaderId;
    /**
     * For section forms, whether closing returns to the section item list; it comes from the
     * addToStack argument of showSectionFormFragment.
     */
    private boolean cancelToList;
    /**
     * Page index and field index of the section field on the main form, parsed from
     * sectionFieldPath in onCreate.
     */
    private int sectionFieldPageIndex;
    private int sectionFieldIndex;
    /**
     * Index of the field whose button last launched an activity or dialog, read from the view's
     * tag. onActivityResult and the scan callbacks resolve it against the page shown now, so a
     * result lands on the right field only if the pager is still on the page where the button was
     * pressed.
     */
    private int currentActivityFieldIndex;
    /**
     * True when the form was loaded from a saved draft; decides whether cancelForm deletes the
     * form folder or restores the section snapshot, and which analytics event a save reports.
     */
    private boolean formDraft;
    /**
     * Paths of image, thumbnail and audio files the user removed or replaced. They are deleted
     * only when a draft is saved through saveForm, so a cancelled form leaves them on disk for the
     * restored data.
     */
    private List<String> deletedBinaryFiles;
    /**
     * Tablets show a side page list built in createPageList; phones get a table-of-contents button
     * instead.
     */
    private boolean tablet;
    private IDataAccess da;
    private Activity context;
    /**
     * Value handed back to the activity with saves and sends: an OrderJobTag for order forms, the
     * TimekeepingEvent for timekeeping forms, and unset otherwise.
     */
    private Object tag;
    private String moduleName;
    private DialogInfo dialogInfo;
    /**
     * The top-level form fragment, set only for section forms from the target fragment; section
     * forms read its Form and FormData and report back to it through sectionFormClosed.
     */
    private FormPagerFragment mainFormPagerFragment;
    /**
     * Id of the container this fragment's view was placed in; nested section forms, the section
     * item list and the scan list are put into the same container.
     */
    private int fragmentContainerId;
    /**
     * Index of the focused field on the current page, or -1 when none is focused; focusField
     * treats -1 as focus the page itself.
     */
    private int currentFieldIndex = -1;
    /**
     * Editor state reported by the focused field through stateChangeListener; saved with the
     * instance and passed back to CustomEditText.setState when focus is restored.
     */
    private Object currentFieldState;
    /**
     * Copy of currentFieldIndex taken in onSaveInstanceState. addPagesInit moves it back into
     * currentFieldIndex and resets it to -1, so the field focused at save time gets focus again
     * after the views are rebuilt.
     */
    private int savedFieldIndex = -1;
    private boolean hideSaveDraft;
    /**
     * For transfer forms, the last page number already received from earlier users, or -1; pages
     * up to it are checked for submissions and may open read-only.
     */
    private int lastReceivedTransferPageNumber = -1;
    private TransferForm transferForm;
    /**
     * Page number of the next visible transfer point, or -1 when the class applies no limit. Pages
     * from this number on are left out of the page list, cannot be swiped or jumped to, and are
     * skipped by checkReqFields; prevVisibleTransferPointPageNumber is the transfer page a form
     * may open on.
     */
    private int nextVisibleTransferPointPageNumber = -1;
    private int prevVisibleTransferPointPageNumber = -1;
    /**
     * Set in onCreate for declined transfers still marked New; showInitialDialogs shows the
     * decline message once and clears it.
     */
    private boolean showTransferDeclinedMessage = false;
    private boolean readOnly = false;
    private View view;
    /**
     * Created on first use by getCabApiBinaryDownloader.
     */
    private CabApiBinaryDownloader cabApiBinaryDownloader;
    /**
     * True once the declined-transfer batch download has finished or found nothing to fetch; saved
     * with the instance so the batch is not requested again after recreation.
     */
    private boolean allBinariesDownloaded = false;
    private PermissionManager permissionManager;
    /**
     * Lookups from a FieldPathUtils path to the page or field view. Keys use the form page's own
     * index (page.getIndex()), not the pager position; both maps are cleared and refilled in
     * addPages.
     */
    private Map<String, PageView> pageViewMap = new HashMap<>();
    private Map<String, FieldView> fieldViewMap = new HashMap<>();
    /**
     * Dialog opened by the focused field, if any; onStop dismisses it.
     */
    private Dialog currentFieldDialog;
    /**
     * Validated values keyed by API field id, passed into every PageView; set when a new module
     * form is opened with values and restored from the saved state.
     */
    private HashMap<String, String> apiFieldValues;

    /**
     * Saves the current FormData as a draft when the save-work broadcast arrives. It is registered
     * in onResume and unregistered in onPause, so this only happens while the fragment is resumed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent whose action is not the save-work action is ignored.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.SAVE_WORK", null)) {
                return;
            }

            Log.debug("{} broadcast received - saving work", intent.getAction());
            listener.onSaveFormDraft(formData, tag);
        }
    };

    /**
     * Field views tag each image thumbnail with its BinaryTag; a tap opens the image editor, or
     * first starts a download for a read-only image that is not on the device.
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.debug("thumbnailClickListener - launching edit image activity");
            BinaryTag binaryTag = (BinaryTag) v.getTag();
            showEditImageActivity(binaryTag);
        }
    };

    /**
     * Shared click handler for every button-style field. The clicked view's tag carries the field
     * index on the current page, and the field's control type decides which activity, fragment or
     * dialog opens.
     */
    private View.OnClickListener buttonFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored before anything is launched, because the matching onActivityResult branch
            // finds the field again through this index.
            currentActivityFieldIndex = (Integer) v.getTag();
            final FieldView currentField = getCurrentActivityField();

            switch (currentField.getFormField().getControlType()) {
                case Camera:
                    // A camera field takes at most 10 images through this path; with 10 already
                    // captured a message is shown and nothing is launched.
                    if (currentField.getFormFieldDataList().size() >= 10) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                    } else {
                        Log.debug("buttonFieldClickListener - launching camera");
                        // Without the camera permission the request is started and the click ends;
                        // the permission listener's onGranted does nothing, so the user taps again
                        // after granting.
                        if (!PermissionManager.checkPermission(context, Manifest.permission.CAMERA)) {
                            requestPermissions(Manifest.permission.CAMERA, R.string.camera_permission_info);
                            break;
                        }
                        // The photo goes to a temporary file in the form's image folder;
                        // onActivityResult later copies it to a file named by a new entity id.
                        String tempFileName = String.format(Locale.US, "%s%d", CAMERA_TEMP_IMAGE_FILE_PREFIX, System.currentTimeMillis());
                        String imagePath = Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), tempFileName, true, false);
                        cameraTempImageFile = new File(imagePath);
                        // The FileProvider authority used here is the application package name
                        // plus ".provider".
                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", cameraTempImageFile);
                        Log.debug("buttonFieldClickListener - cameraTempImageFile: {}, {}", cameraTempImageFile.toString(), uri.toString());
                        ExtAppsManager.launchCamera(FormPagerFragment.this, uri, CAMERA_INTENT);
                        // Applies the focus rule by hand: currentFieldIndex becomes -1 when v is a
                        // CustomButtonField and the tagged index otherwise.
                        focusChangeListener.onFocusChange(v, true);
                    }
                    break;
                case Signature:
                    // A signature field holds at most one signature through this path; once it has
                    // one, a message is shown instead of the signature screen.
                    if (currentField.getFormFieldDataList().size() >= 1) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.signature_limit));
                    } else {
                        Log.debug("buttonFieldClickListener - launching signature activity");
                        Intent signatureIntent = new Intent(context, SignatureActivity.class);
                        signatureIntent.putExtra("formFolder", String.valueOf(formData.getFormHeaderId()));
                        startActivityForResult(signatureIntent, SIGNATURE_INTENT);
                        // Tells the activity a signature screen is showing; the OK result branch
                        // in onActivityResult reports false again.
                        listener.onSignatureActivityVisibilityChange(true);
                        focusChangeListener.onFocusChange(v, true);
                    }
                    break;
                case Repeatable:
                case Table:
                    Log.debug("buttonFieldClickListener - launching section form");
                    // A read-only section field only lists its items; an editable one opens a
                    // blank item (instance -1) unless the section already holds its maximum number
                    // of items.
                    if (currentField.isReadOnly()) {
                        showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, currentField.isReadOnly(), getFragmentManager());
                    } else {
                        boolean limitReached = checkSectionMaxInstanceLimitAndShowError(getPageIndex(), currentActivityFieldIndex, currentField.getFormField());
                        if (!limitReached) {
                            showSectionFormFragment(getPageIndex(), currentActivityFieldIndex, -1, false, false, getFragmentManager());
                        }
                    }
                    break;
                case Email:
                    Log.debug("buttonFieldClickListener - launching contacts picker");
                    // A field that already has its maximum addresses shows a message; otherwise
                    // the contacts permission is checked first, as for the camera.
                    if (currentField.hasMaxEmailAddresses()) {
                        Utilities.showMessage(context, getResources().getString(R.string.max_email_address_limit));
                    } else {
                        if (!PermissionManager.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
                            requestPermissions(Manifest.permission.READ_CONTACTS, R.string.contacts_permission_info);
                            break;
                        }
                        ExtAppsManager.launchContactsPicker(FormPagerFragment.this, CONTACTS_INTENT);
                    }
                    break;
                case Audio:
                    Log.debug("buttonFieldClickListener - launching audio activity");
                    showAudioActivity(currentField);
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Scan:
                    // checkScanCount is given the current number of scans; when it refuses, the
                    // max-scans alert is shown instead of the scanner.
                    if (currentField.getFormField().checkScanCount(currentField.getFormFieldDataListSize())) {
                        Log.debug("buttonFieldClickListener - launching scan activity");
                        showScannerActivity(currentField);
                    } else {
                        showAlertDialog(DIALOG_ID_MAX_SCANS, R.string.max_scans_error, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returning false leaves long presses on ordinary fields unconsumed.
     */
    private View.OnLongClickListener fieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };

    /**
     * Long press on a camera field picks an image from the gallery instead of taking a photo,
     * except when BuildConfigUtils.isSecure() or isRepublic() is true. It returns true for every
     * camera field, so the long press is consumed even when no gallery is offered.
     */
    private View.OnLongClickListener buttonFieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            currentActivityFieldIndex = (Integer) v.getTag();
            final FieldView currentField = getCurrentActivityField();

            switch (currentField.getFormField().getControlType()) {
                case Camera:
                    if (!BuildConfigUtils.isSecure() && !BuildConfigUtils.isRepublic()) {
                        if (currentField.getFormFieldDataList().size() >= 10) {
                            Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                        } else {
                            Log.debug("buttonFieldLongClickListener - launching gallery");
                            ExtAppsManager.launchImageGalleryPicker(FormPagerFragment.this, GALLERY_INTENT);
                            focusChangeListener.onFocusChange(v, true);
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Handles taps on the banner a field shows once it has data: section fields list their items,
     * audio fields open playback and scan fields show their value or values.
     */
    private View.OnClickListener buttonFieldBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentActivityFieldIndex = (Integer) v.getTag();
            final FieldView currentField = getCurrentActivityField();

            switch (currentField.getFormField().getControlType()) {
                case Repeatable:
                case Table:
                    showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, currentField.isReadOnly(), getFragmentManager());
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Audio:
                    showAudioActivity(currentField);
                    focusChangeListener.onFocusChange(v, true);
                    break;
                case Scan:
                    // With an entry limit of one there is a single scan, so its value is shown in
                    // an alert; otherwise the scan list fragment opens over the form.
                    if (currentField.getFormField().getEntryLimit() == 1) {
                        showAlertDialog(DIALOG_ID_SCAN_VALUE, currentField.getScanValue(0), 0, 0);
                    } else {
                        showScanListFragment(currentField.isReadOnly());
                    }
                    focusChangeListener.onFocusChange(v, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Trash icon on a scan banner. It asks for confirmation with the first scan's FormFieldData as
     * the dialog tag, and dialogPositive passes that tag to onScanDeleted.
     */
    private View.OnClickListener buttonFieldBannerTrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentActivityFieldIndex = (Integer) v.getTag();
            final FieldView currentField = getCurrentActivityField();

            switch (currentField.getFormField().getControlType()) {
                case Scan:
                    FormFieldData formFieldData = currentField.getFormFieldDataList().get(0);
                    showConfirmDialog(DIALOG_ID_DELETE_SCAN, R.string.really_delete_scan, R.string.delete, R.string.cancel, formFieldData);
                    focusChangeListener.onFocusChange(v, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps currentFieldIndex equal to the tag of the focused field, so that field can be
     * refocused after the views are rebuilt; losing focus resets it to -1.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Check boxes, radio groups and button fields don't keep a focused field index
            if (!(v instanceof CheckBox || v instanceof RadioGroup || v instanceof CustomButtonField)) {
                if (hasFocus) {
                    currentFieldIndex = (Integer) v.getTag();
                } else {
                    currentFieldIndex = -1;
                }
            } else {
                currentFieldIndex = -1;
            }
        }
    };

    /**
     * Receives the focused editor's state and any dialog it opens, kept so the state can be saved
     * and restored and the dialog dismissed in onStop.
     */
    private StateChangeListener stateChangeListener = new StateChangeListener() {
        @Override
        public void onStateChange(Object state) {
            currentFieldState = state;
        }

        @Override
        public void onDialogStateChange(Dialog dialog) {
            currentFieldDialog = dialog;
        }
    };

    /**
     * Connects custom-list drop-downs to the form: choosing a row fills dependent child fields and
     * clears fields filtered by this one, and the drop-down asks here for other field values and
     * whether filtered data already exists.
     */
    private CustomListDropDown.CustomListListener customListListener = new CustomListDropDown.CustomListListener() {

        @Override
        public void onCustomListItemSelected(FormField filterFormField, CustomListDataRow selectedRow) {
            // Children are filled from the new row first; only then are filter references cleared,
            // which may delete section items and clear other fields.
            updateCustomListChildren(filterFormField, selectedRow);
            clearCustomListReferences(filterFormField);
        }

        @Override
        public String getFormFieldValue(String path) {
            Object value = form.getFieldValue(path);
            return value != null ? value.toString() : null;
        }

        @Override
        public boolean getReferencesHaveData(String path) {
            // Reports whether any field filtered by this path already holds data; the drop-down
            // then asks for confirmation through showDeleteReferenceDataConfirmDialog.
            boolean hasRefs = form.filterReferencesHaveData(path, 0);
            Log.debug("getReferencesHaveData(): path={}, hasRefs={}", path, hasRefs);
            return hasRefs;
        }

        @Override
        public void showDeleteReferenceDataConfirmDialog(String path) {
            Log.debug("showDeleteReferenceDataConfirmDialog(): Showing dialog, path={}", path);
            showConfirmDialog(DIALOG_ID_DELETE_FILTER_REFERENCE_DATA, R.string.custom_list_reference_data_exists,
                    R.string.ok, R.string.cancel, path);
        }
    };

    /**
     * Keeps the pager on pages the user may see. Landing past the next transfer point or on a
     * hidden page moves the pager again, and state is only updated when a visible, reachable page
     * is selected.
     */
    private ViewPager.OnPageChangeListener pageChangelistener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Log.debug("onPageSelected(): position={}", position);

            // Pages past the next transfer point can't be entered
            if (nextVisibleTransferPointPageNumber != -1 && position >= nextVisibleTransferPointPageNumber) {
                position = nextVisibleTransferPointPageNumber - 1;
                if (pageViews.get(position).getVisibility() == View.VISIBLE) {
                    viewPager.setCurrentItem(nextVisibleTransferPointPageNumber - 1);
                    return;
                }
            }

            // For a hidden page the search moves on in the direction of travel, past the landed
            // page (inc true). Example: current page 1, landing on hidden page 2, pages from 3 up
            // to the last reachable one are tried; if none is visible the pager goes back to page
            // 1.
            if (pageViews.get(position).getVisibility() == View.GONE) { // If we land on a conditionally hidden page
                int nextVisiblePage = getNextVisiblePage(position, currentPageNumber, true);
                viewPager.setCurrentItem(nextVisiblePage);
            } else {
                // Only here do currentPageNumber, the footer buttons and the page-list highlight
                // change.
                currentPageNumber = position;
                updateFooterButtons();
                pageListAdapter.setSelectedPage(currentPageNumber);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public FormPagerFragment() {
        // Required empty public constructor
    }

    /**
     * Registers each field view of a page under the path of the form page index and the field's
     * own index, the key used by getFieldView, the custom-list code and the calculation and
     * condition callbacks.
     */
    private void addPageFieldsToFieldMap(Map<String, FieldView> fieldViewMap, PageView pageView, int pageIndex) {
        int size = pageView.getFieldViews().size();

        for (int i = 0; i < size; i++) {
            FieldView fieldView = pageView.getFieldViews().valueAt(i);
            String path = FieldPathUtils.buildPath(pageIndex, fieldView.getFormField().getIndex());
            fieldViewMap.put(path, fieldView);
        }
    }

    private void addPageToPageMap(Map<String, PageView> pageViewMap, PageView pageView, int pageIndex) {
        pageViewMap.put(FieldPathUtils.buildPath(pageIndex), pageView);
    }

    /**
     * Finishes setup after addPages built the views, so it must run after it. The list adapter is
     * built before setFooterControls because updateFooterButtons reads its count, and
     * form.initCalcCondFieldValues() runs once the field views exist.
     */
    private void addPagesInit() {
        currentPageNumber = viewPager.getCurrentItem();
        createPageListAdapter();
        setFooterControls();
        form.initCalcCondFieldValues();
        // Section forms skip this; on other forms each section field's banner shows its stored
        // item count.
        if (formType != FORM_TYPE_SECTION) {
            updateSectionFieldBanners();
        }
        if (tablet) {
            createPageList(view);
        }
        // Restores the field focused when the instance state was saved, then clears the saved copy
        // so a later rebuild does not reuse it.
        if (savedFieldIndex != -1) {
            currentFieldIndex = savedFieldIndex;
            savedFieldIndex = -1;
        }

        // Posted so the page jump and focus happen after the views just created have been attached
        // and laid out.
        view.post(new Runnable() {
            @Override
            public void run() {

                // If skipping to next transfer page, focus there
                if (formType == FORM_TYPE_TRANSFER && prevVisibleTransferPointPageNumber != -1
                        && !form.getPages().get(prevVisibleTransferPointPageNumber).getTransferRules().getGotoFirstPage()) {
                    Log.debug("addPagesInit(): Goto page 1 is false - jumping to transfer page {}", prevVisibleTransferPointPageNumber);
                    viewPager.setCurrentItem(prevVisibleTransferPointPageNumber);
                }

                focusField(currentPageNumber, currentFieldIndex, currentFieldState);
            }
        });
    }

    /**
     * Returns true when the form can be sent now. When a visible transfer point lies ahead, the
     * user picker is shown and false is returned; sending then continues from
     * onTransferUserSelected or onNoTransferUsersAvailable.
     */
    private boolean addTransferSubmissionData() {
        FieldsContainer container = TransferForm.getNextVisibleTransferPointPage(form, formData, transferForm);

        if (container != null) {
            showTransferUserSelectDialog(container.getTransferRules());
            return false;
        } else {
            // No transfer point remains, so a transfer form records a Complete action with user id
            // -1 and an empty name before sending; other form types go straight on.
            if (formType == FORM_TYPE_TRANSFER) {
                formData.setTransfer(-1, "", TransferActionType.Complete, null, false,
                        da.getNewEntityId());
                Analytics.INSTANCE.transferCompleted();
            }
            return true;
        }
    }

    /**
     * A dirty section form asks whether to save or discard. Save reaches dialogPositive, which
     * calls doneSectionForm(true) and so skips the hidden-data check; discard reaches
     * dialogNegative and closes without saving.
     */
    private void cancelSectionForm() {
        Utilities.hideKeyboard(context, view);
        if (isDirty()) {
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_CANCEL_SECTION_FORM, R.string.section_form_save, R.string.save, R.string.discard, 0);
            dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
        } else {
            finishCancelSectionForm();
        }
    }

    /**
     * Refuses to send a transfer when its last submission time is later than the device's current
     * UTC time, showing an alert; a TestManager flag of 1 skips the check.
     */
    private boolean checkDeviceTimeLaterTransferSubmissionTime() {
        if (TestManager.INSTANCE.getDisableTransferTimeCheck() == 1) {
            return true;
        }
        DateTime now = DateTime.now(DateTimeZone.UTC);
        if (transferForm.getLastSubmitted().isAfter(now)) {
            //show the error and exit
            Log.error("checkDeviceTimeLaterTransferSubmissionTime(): Submission time={} > now={}", transferForm.getLastSubmitted().getMillis(), now.getMillis());
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, getString(R.string.bad_device_time_for_transfer), 0, 0);
            dialogFragment.show(getParentFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
            return false;
        }
        return true;
    }

    /**
     * Shows the maximum-items alert when the limit is reached and returns the same answer as
     * checkSectionMaxInstanceLimit, so callers decide whether to open a new item or close.
     */
    private boolean checkSectionMaxInstanceLimitAndShowError(int pageIndex, int fieldIndex, FormField sectionFormField) {
        boolean exceedsLimit = checkSectionMaxInstanceLimit(pageIndex, fieldIndex, sectionFormField);

        if (exceedsLimit) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT, R.string.section_max_item_warning, pageIndex, fieldIndex);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
        }

        return exceedsLimit;
    }

    // Cleans the form folder after a camera or audio request
    private void cleanupTempFiles(Context context, int requestCode, long formHeaderId) {
        // FileCleaner.cleanForm runs on the whole form folder; this happens after every audio
        // result, after a camera or audio result that is not OK, and when processing a camera
        // image fails.
        if (requestCode == CAMERA_INTENT || requestCode == AUDIO_INTENT) {
            FileCleaner.cleanForm(Utilities.getFormFolderPath(context, String.valueOf(formHeaderId)));
        }
    }

    /**
     * Clears everything filtered by this custom-list field. A section reference loses all its
     * stored items, its banner count drops to 0, its cached aggregate values are cleared and the
     * conditions and calculations depending on it rerun with 0; any other reference just has its
     * field value cleared.
     */
    private void clearCustomListReferences(FormField filterFormField) {
        String path = FieldPathUtils.buildPath(filterFormField.getPageIndex(), filterFormField.getIndex());
        Log.debug("clearCustomListReferences(): referenced path={}", path);

        if (filterFormField.getCustomListFilterReferences() != null) {
            for (String customListFilterReference : filterFormField.getCustomListFilterReferences()) {

                if (FieldPathUtils.isSectionFieldPath(customListFilterReference)) {
                    Log.debug("clearCustomListReferences(): Deleting section items path={}, referenced path={}", customListFilterReference, path);
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(customListFilterReference);
                    da.deleteSectionFormItems(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex());
                    updateSectionFieldBanner(FieldPathUtils.buildPath(pathValues.getPageIndex(), pathValues.getFieldIndex()), 0);

                    FormFieldData formFieldData = formData.findFieldValue(customListFilterReference);
                    if (formFieldData != null) {
                        formFieldData.clearAggregatValuesCache();
                    }
                    FormField sectionFormField = form.findFormField(customListFilterReference);
                    if (sectionFormField != null) {
                        form.updateConditionFields(sectionFormField, 0, false);
                        form.updateCalculationFields(sectionFormField, 0);
                    }

                } else {
                    FieldView filterFieldView = getFieldView(customListFilterReference);
                    if (filterFieldView != null) {
                        Log.debug("clearCustomListReferences(): Clearing path={}, referenced path={}", customListFilterReference, path);
                        filterFieldView.clearValue();
                    }
                }
            }
        }
    }

    private void clearFieldFocus() {
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Builds the adapter from visible pages before the next transfer point. Example: pages 0 to 4,
     * page 1 hidden by a condition and the transfer point at 3: the list holds pages 0 and 2.
     */
    private void createPageListAdapter() {
        ArrayList<PageView> pageViewsFiltered = new ArrayList<>();

        for (int i = 0; i < pageViews.size(); i++) {
            PageView pageView = (PageView) pageViews.get(i);
            boolean showPage = (pageView.getVisibility() == View.VISIBLE);
            if (nextVisibleTransferPointPageNumber != -1 && pageView.getPageNumber() >= nextVisibleTransferPointPageNumber) {
                showPage = false;
            }

            if (showPage) {
                pageViewsFiltered.add(pageView);
            }
        }

        pageListAdapter = new CustomPageViewListAdapter(context, pageViewsFiltered);
    }

    /**
     * Decryption runs on a background AsyncTask; the audio screen opens in onPostExecute, or an
     * error message appears if decryption failed.
     */
    private void decryptAudioFileAndShowAudioActivity(String encryptedFullPath, String decryptedFullPath, Intent audioIntent) {
        new AudioFileDecryptTask().execute(encryptedFullPath, decryptedFullPath, audioIntent);
    }

    /**
     * Deletes each queued file; called only from saveForm, when the data that dropped these files
     * is being saved.
     */
    private void deleteDeletedBinaryFiles() {
        if (deletedBinaryFiles != null && deletedBinaryFiles.size() > 0) {
            for (String fileName : deletedBinaryFiles) {
                Utilities.deleteFile(context, fileName);
            }
        }
    }

    /**
     * A dirty form is saved after the full checks, including hidden data unless quickSave is true,
     * and stays open when they fail; a form with no changes closes without saving. Closing asks
     * the main fragment to return to the item list.
     */
    private void doneSectionForm(boolean quickSave) {
        if (isDirty()) {
            boolean saved = saveSectionForm(quickSave, true);
            if (saved) {
                mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
            }
        } else {
            mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
        }
    }

    /**
     * Final step of every send path. Transfers must pass the clock check first, the section
     * snapshot is dropped for drafts and transfers because the stored items are now kept, and the
     * activity does the send through onSendForm.
     */
    private void doSendForm() {
        if (formType == FORM_TYPE_TRANSFER) {
            boolean laterTime = checkDeviceTimeLaterTransferSubmissionTime();
            if (!laterTime) {
                return;
            }
        }

        Utilities.hideKeyboard(context, view);

        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }

        listener.onSendForm(form, formData, tag);
        if (formType == FORM_TYPE_MODULE && !formData.isTransfer()) {
            Analytics.INSTANCE.formSubmit();
        }
    }

    /**
     * Sends only when no transfer user still has to be picked.
     */
    private void doSendFormWithTransferCheck() {
        boolean readyForSend = addTransferSubmissionData();
        if (readyForSend) {
            doSendForm();
        }
    }

    /**
     * For a declined transfer whose binaries are not yet all downloaded, builds a BinaryTag for
     * every binary value in the main form and in each stored section item and asks the downloader
     * for them as one batch. Returns true when a batch was requested; onViewCreated then leaves
     * the start-up dialogs to onBinaryBatchDownnloadComplete.
     */
    private boolean downloadBinariesForDecline() {
        boolean downloadRequested = false;
        if (formType == FORM_TYPE_TRANSFER && transferForm != null && transferForm.getDeclined()) {
            if (!allBinariesDownloaded) {
                String formHeaderIdStr = String.valueOf(formHeaderId);
                List<BinaryTag> binaryTags = new ArrayList<BinaryTag>();
                List<FormFieldData> formFieldDataList = formData.findBinaryFieldValues();
                for (FormFieldData formFieldData : formFieldDataList) {
                    // The image flag is true only for camera fields; other binary values are
                    // tagged as not images.
                    boolean isImage = form.findFormField(formFieldData.getPageIndex(), formFieldData.getFieldIndex(), formFieldData.getSectionFieldIndex()).getControlType() == FieldControlType.Camera;
                    binaryTags.add(BinaryTag.fromFormFieldData(formFieldData, isImage, false, formHeaderIdStr));
                }

                // Add section items
                formFieldDataList.clear();
                List<SectionFormItemsCount> sectionFormItemsCountList = da.getSectionFormItemsCounts(formHeaderId);
                for (SectionFormItemsCount sfic : sectionFormItemsCountList) {
                    // Skip any empty section items lists
                    if (sfic.getItemsCount() == 0) {
                        continue;
                    }

                    // Section items are numbered from 1 up to the stored count, e.g. a count of 3
                    // loads items 1, 2 and 3.
                    for (int i = 1; i <= sfic.getItemsCount(); i++) {
                        FormData sectionFormItemFormData = da.getSectionFormItem(formHeaderId, sfic.getPageIndex(), sfic.getFieldIndex(), i);

                        if (!sectionFormItemFormData.isEmpty()) {
                            formFieldDataList = sectionFormItemFormData.findBinaryFieldValues();

                            if (!formFieldDataList.isEmpty()) {
                                FormField sectionFormField = form.findFormField(sfic.getPageIndex(), sfic.getFieldIndex());
                                // A form built from the section definition resolves each item
                                // value's field indexes to a control type.
                                Form sectionForm = Form.createFromSection(sfic.getPageIndex(), sfic.getFieldIndex(), sectionFormField.getSection(), form, this.formData);
                                for (FormFieldData formFieldData : formFieldDataList) {
                                    boolean isImage = sectionForm.findFormField(formFieldData.getPageIndex(), formFieldData.getFieldIndex(), formFieldData.getSectionFieldIndex()).getControlType() == FieldControlType.Camera;
                                    binaryTags.add(BinaryTag.fromFormFieldData(formFieldData, isImage, true, formHeaderIdStr));
                                }
                            }
                        }
                    }
                }

                if (!binaryTags.isEmpty()) {
                    downloadRequested = getCabApiBinaryDownloader().requestBinaryBatchDownload(binaryTags);
                }

                // With nothing to fetch, or a batch request that was not accepted, everything is
                // marked downloaded so it is not tried again.
                if (downloadRequested) {
                    showProgressDialog();
                } else {
                    allBinariesDownloaded = true;
                }
            } else {
                Log.debug("downloadBinariesForDecline(): All binaries already downloaded");
            }
        }
        return downloadRequested;
    }

    /**
     * Returns to the main form, showing the item list again when cancelToList is set.
     */
    private void finishCancelSectionForm() {
        mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, cancelToList, readOnly, getFragmentManager());
    }

    /**
     * The downloader is bound to this form's header id and the transfer's creation time in UTC, so
     * transferForm must already be loaded when it is first needed.
     */
    private CabApiBinaryDownloader getCabApiBinaryDownloader() {
        if (cabApiBinaryDownloader == null) {
            cabApiBinaryDownloader = new CabApiBinaryDownloader(context, TAG, formHeaderId, transferForm.getCreated().withZone(DateTimeZone.UTC), this);
        }
        return cabApiBinaryDownloader;
    }

    /**
     * Finds the next or previous visible page
     */
    private int getNextVisiblePage(int index, int currentPageNumber, boolean inc) {
        // Direction comes from index relative to currentPageNumber, and inc says whether index
        // itself is skipped; forward searches stop before the next transfer point. Example: pages
        // 0 to 5, transfer point 4, current 1, index 2, inc false: pages 2 and 3 are tried, and if
        // both are hidden 1 is returned so the caller stays put. An index equal to the current
        // page searches backward.
        boolean forward = index - currentPageNumber > 0;

        if (forward) {
            int lastVisiblePage = (nextVisibleTransferPointPageNumber == -1 ? pageViews.size() : nextVisibleTransferPointPageNumber) - 1;

            int startIndex = inc ? index + 1 : index;
            for (int i = startIndex; i <= lastVisiblePage; i++) {
                if (pageViews.get(i).getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        } else {
            int startIndex = inc ? index - 1 : index;
            for (int i = startIndex; i >= 0; i--) {
                if (pageViews.get(i).getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        }

        return currentPageNumber; // no match so we're going to stay where we are
    }

    /**
     * Back handling for the activity, checked from the topmost overlay down: a scan list or
     * section item list is popped, and a section form goes through cancelSectionForm so unsaved
     * changes can be kept. Returns false when none is showing, leaving back to the caller.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ScannerListFragment");
        if (fragment != null) {
            fragmentManager.popBackStack();
            return true;
        }
        fragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
        if (fragment != null) {
            fragmentManager.popBackStack();
            return true;
        }
        fragment = fragmentManager.findFragmentByTag(SECTION_TAG);
        if (fragment != null) {
            ((FormPagerFragment) fragment).cancelSectionForm();
            return true;
        }
        return false;
    }

    /**
     * Moves to the page, scrolls so the field's top sits at the middle of the page (a page 800
     * pixels tall and a field at 1000 scroll to 600), fades the field background through the
     * transition over 3000 ms with 12 dp padding, and shows the message.
     */
    private void highlightField(CharSequence message, final PageView pageView, final FieldView fieldView, int pageNum) {
        viewPager.setCurrentItem(pageNum);
        int pageViewHeight = pageView.getBottom() - pageView.getTop();
        //Scroll to field for error visibility
        Handler handler = new Handler();
        // Posted so the scroll runs after the page change has been handled; the height used is
        // measured before posting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pageView.smoothScrollTo(0, fieldView.getTop() - pageViewHeight / 2);
            }
        });
        //Use transition to highlight
        TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.background_transition);
        fieldView.setBackground(transition);

        int padding = Utilities.convertDpToPixels(12, context);
        fieldView.setPadding(padding, padding, padding, 0);
        transition.startTransition(3000);

        Utilities.showMessage(context, message.toString());
    }

    /**
     * Factory for module forms. A formHeaderId above 0 opens the saved draft with that id,
     * anything else starts a new form. apiFieldValues, when not empty, is kept as a string that
     * onCreate decrypts into a map.
     */
    public static FormPagerFragment newInstance(com.sollaren.customappbuilder.models.Module module, long formHeaderId, boolean hideSaveDraft, String apiFieldValues) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, module.getName());
        args.putSerializable(MODULE, module);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);

        if (!TextUtils.isEmpty(apiFieldValues)) {
            args.putSerializable(API_FIELD_VALUES, apiFieldValues);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for an order job's status form; onCreate loads the order job and the form for the
     * given status index.
     */
    public static FormPagerFragment newInstance(String moduleName, long orderJobId, int statusIndex) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(ORDER_JOB_ID, orderJobId);
        args.putInt(STATUS_INDEX, statusIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory for a timekeeping event's start or end form, chosen in onCreate from the event.
     */
    public static FormPagerFragment newInstance(String moduleName, TimekeepingEvent timekeepingEvent) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory for a section form nested in a main form; the caller must make the main fragment its
     * target, which onCreate requires. instanceNum is -1 for a new item.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, String sectionFieldPath, int instanceNum, boolean cancelToList, boolean readOnly) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putString(SECTION_FIELD_PATH, sectionFieldPath);
        args.putInt(SECTION_FIELD_INSTANCE_NUM, instanceNum);
        args.putBoolean(CANCEL_TO_LIST, cancelToList);
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory for a transfer form. The sync status is stored by enum name and parsed back with
     * valueOf in onCreate, where it decides whether the decline message is shown.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, SyncStatusType syncStatus) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(FORM_HEADER_ID, formHeaderId);
        args.putString(SYNC_STATUS, syncStatus.name());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Starts a single download with a progress dialog unless one is already running, in which case
     * the request is ignored; onBinaryDownloadComplete or onBinaryDownloadError closes the dialog.
     */
    private void requestBinaryDownload(BinaryTag binaryTag) {
        Log.debug("requestBinaryDownload(): {}", binaryTag);
        if (!getCabApiBinaryDownloader().getRequestInProgress()) {
            showProgressDialog();
            getCabApiBinaryDownloader().requestBinary(binaryTag);
        }
    }

    /**
     * Requests one permission, explained with the string resource resId; the permission history is
     * read from and saved to the data access object. The grant and denial callbacks are empty, so
     * the action that needed the permission is not resumed.
     */
    private void requestPermissions(String permission, int resId) {
        permissionManager.requestPermissions(new String[]{permission}, da.getPermissionHistory(), new PermissionManager.Listener() {
            @Override
            public void onGranted(String permission, boolean wasDenied) {
            }

            @Override
            public void onDenied(String permission, String name) {
            }

            @Override
            public void savePermissionHistory(Set<String> values) {
                da.savePermissionHistory(values);
            }
        }, resId, false, true);
    }

    /**
     * Save-and-add for section forms: a dirty item that passes the checks is stored, then the form
     * resets to a blank item unless the section has reached its maximum, in which case it closes
     * to the item list. A form with no changes does nothing.
     */
    private void saveAddSectionForm(boolean quickSave) {
        if (isDirty()) {
            boolean saved = saveSectionForm(quickSave, false);
            if (saved) {
                boolean limitReached = checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex, null);
                if (!limitReached) {
                    // Generate new formData since we will be clearing all values
                    formData = new FormData();
                    formData.setFormHeaderId(formHeaderId);
                    form.setFormData(formData);

                    // Clear form and re-add pages to create field views with blank FormData objects
                    addPages();
                    addPagesInit();
                } else {
                    mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, false, getFragmentManager());
                }
            }
        }
    }

    /**
     * Required fields are checked first, then hidden fields that still hold data unless quickSave
     * skips that check. The hidden-data check may show a dialog and return false; its tag is 1
     * when checkForHiddenData is true (from doneSectionForm) and 0 otherwise (from
     * saveAddSectionForm), and dialogPositive uses it to resume the same action with quickSave
     * true.
     */
    private boolean saveSectionForm(boolean quickSave, boolean checkForHiddenData) {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();

        boolean formSaved = (checkReqFields() && (quickSave || checkExistHiddenFieldsWithValues(checkForHiddenData)));

        if (formSaved) {
            da.saveSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum, formData);
        }

        return formSaved;
    }

    /**
     * Opens the audio screen to record or to play back. A field without data records into a new
     * temporary file, except that a read-only one opens nothing; a field with data plays its
     * recording, stored encrypted under its binary id and decrypted first to a temporary file.
     * Durations go in milliseconds, e.g. a field max value of 120 becomes 120000.
     */
    private void showAudioActivity(FieldView audioField) {
        Intent audioIntent;
        String tempAudioFilePath = Utilities.getAudioPath(context, String.valueOf(formData.getFormHeaderId()), String.format(Locale.US, "%s%d", AUDIO_TEMP_FILE_PREFIX, System.currentTimeMillis()), true, false);
        int maxAudioDurationSeconds = 0;
        String tempDecryptedAudioFilePath = null;
        String origAudioFilePath = null;
        String encryptedAudioFilePath = null;

        if (audioField.getFormFieldDataList().size() == 0) { // Record new audio
            if (audioField.isReadOnly()) {
                return;
            }
            origAudioFilePath = tempAudioFilePath;
        } else { // Play back existing audio
            FormFieldData formFieldData = audioField.getFormFieldDataList().get(0);
            FormFieldBinaryData formFieldBinaryData = (FormFieldBinaryData) formFieldData.getValue();
            encryptedAudioFilePath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true);
            String tempDecryptedAudioFileName = String.format(Locale.US, "%s%d", AUDIO_TEMP_DECRYPTED_FILE_PREFIX, System.currentTimeMillis());
            origAudioFilePath = Utilities.getAudioPath(context, String.valueOf(formData.getFormHeaderId()), tempDecryptedAudioFileName, true, false);
            maxAudioDurationSeconds = formFieldBinaryData.getDurationSeconds();

            // A read-only recording may not have been downloaded yet
            if (audioField.isReadOnly() && !new File(encryptedAudioFilePath).exists()) {
                // Downloads instead of opening; when the download completes,
                // onBinaryDownloadComplete calls this method again and the file is then found.
                Log.debug("showAudioActivity(): Audio not found - downloading");
                BinaryTag binaryTag = new BinaryTag();
                binaryTag.setFormHeaderId(String.valueOf(formHeaderId));
                binaryTag.setPageIndex(formFieldData.getPageIndex());
                binaryTag.setFieldIndex(formFieldData.getFieldIndex());
                binaryTag.setFfbd(formFieldBinaryData);
                requestBinaryDownload(binaryTag);
                return;
            }
            tempDecryptedAudioFilePath = origAudioFilePath;
        }

        audioIntent = new Intent(context, AudioActivity.class);
        audioIntent.putExtra(AudioActivity.TEMP_AUDIO_FILE_NAME, tempAudioFilePath);
        audioIntent.putExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME, tempDecryptedAudioFilePath);
        audioIntent.putExtra(AudioActivity.AUDIO_FILE_NAME, origAudioFilePath);
        audioIntent.putExtra(AudioActivity.AUDIO_DURATION, maxAudioDurationSeconds * 1000);
        audioIntent.putExtra(AudioActivity.MAX_AUDIO_DURATION, audioField.getFormField().getMaxValue() * 1000);
        audioIntent.putExtra(AudioActivity.READ_ONLY, audioField.isReadOnly());

        // An encrypted path is set only in playback mode, so playback goes through the decrypt
        // task and recording opens the screen directly.
        if (!TextUtils.isEmpty(encryptedAudioFilePath)) {
            decryptAudioFileAndShowAudioActivity(encryptedAudioFilePath, tempDecryptedAudioFilePath, audioIntent);
        } else {
            startActivityForResult(audioIntent, AUDIO_INTENT);
        }
    }

    /**
     * Read-only images missing from the device are downloaded first, and onBinaryDownloadComplete
     * then reopens the editor; otherwise the editor gets the BinaryTag and returns it in its
     * EDIT_INTENT result.
     */
    private void showEditImageActivity(BinaryTag binaryTag) {
        if (binaryTag.isReadOnly() && binaryTag.isNotFound()) {
            Log.debug("showEditImageActivity(): Image not found - downloading");
            requestBinaryDownload(binaryTag);
        } else {
            Intent intent = new Intent(getActivity(), EditImageActivity.class);
            intent.putExtra("binary_tag", binaryTag);
            startActivityForResult(intent, EDIT_INTENT);
        }

    }

    /**
     * Runs once the form is ready, or after the declined-transfer batch download: the decline
     * message at most once, then the help dialog if it has not yet been shown for this form type.
     */
    private void showInitialDialogs() {
        if (showTransferDeclinedMessage) {
            showTransferDeclinedMessage = false;
            showTransferDeclineMessageDialog(transferForm);
        }

        showInfoDialog(false);
    }

    /**
     * Added over the form rather than replacing it and put on the back stack, so back removes only
     * the list; the list reads the current activity field's scans through getScanDataList.
     */
    private void showScanListFragment(boolean readOnly) {
        Fragment fragment = ScanListFragment.newInstance(readOnly);
        fragment.setTargetFragment(this, 0);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(fragmentContainerId, fragment, "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    /**
     * The scanner receives the number of scans already taken and the form field definition; its
     * result adds one FormFieldData per scanned value.
     */
    private void showScannerActivity(FieldView scanningField) {
        Intent scanIntent = new Intent(context, ScannerActivity.class);
        scanIntent.putExtra("initial_scan_count", scanningField.getFormFieldDataList().size());
        scanIntent.putExtra("scanner_form_field", scanningField.getFormField());
        startActivityForResult(scanIntent, SCANNER_INTENT);
    }

    /**
     * Replaces the current form in the shared container with a new section form and puts the
     * change on the back stack. This fragment becomes the section form's target, which its
     * onCreate needs, and addToStack becomes its cancelToList flag.
     */
    private void showSectionFormFragment(int pageIndex, int fieldIndex, int sectionFormInstanceNum, boolean addToStack, boolean readOnly, FragmentManager fragmentManager) {
        String sectionFieldPath = FieldPathUtils.buildPath(pageIndex, fieldIndex);
        Fragment fragment = FormPagerFragment.newInstance(moduleName, formHeaderId, sectionFieldPath, sectionFormInstanceNum, addToStack, readOnly);

        fragment.setTargetFragment(FormPagerFragment.this, 0);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(fragmentContainerId, fragment, FormPagerFragment.SECTION_TAG);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Refreshes a section item list that is already present; otherwise creates one and puts it in
     * the container of the fragment tagged TAG, so the top-level form must have been added under
     * that tag.
     */
    private void showSectionItemsListFragment(int pageIndex, int fieldIndex, boolean readOnly, FragmentManager fragmentManager) {
        SectionItemsListFragment sectionItemsListFragment = (SectionItemsListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");

        if (sectionItemsListFragment == null) {
            Fragment fragment = SectionItemsListFragment.newInstance(formHeaderId, pageIndex, fieldIndex, readOnly);
            fragment.setTargetFragment(this, 0);

            FormPagerFragment formPagerFragment = (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.TAG);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(formPagerFragment.getFragmentContainerId(), fragment, "com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            sectionItemsListFragment.refreshList();
        }
    }

    /**
     * The user picker needs network data; without it an alert is shown and the send stops there.
     */
    private void showTransferUserSelectDialog(TransferRules transferRules) {
        if (NetworkMonitor.getInstance().isNetworkDataAvailable()) {
            TransferUsersDialogFragment dialogFragment = TransferUsersDialogFragment.newInstance(transferRules.getUserIds(), transferRules.getGroupIds());
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment");
        } else {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(DIALOG_ID_TRANSFER_USERS_NO_NETWORK, R.string.transfer_users_network_error, 0, 0);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
            Analytics.INSTANCE.transferUsersNoNetwork();
        }
    }

    /**
     * Copies values of the chosen row into each child field that references this custom list. A
     * child is filled only when its column exists and the types fit: a Decimal column needs a
     * Decimal or Currency field, a DateTime column needs a DateTime field with the same format
     * when the column sets one, and any other column needs the same data type. A mismatch shows an
     * error and leaves that child untouched.
     */
    private void updateCustomListChildren(FormField filterFormField, CustomListDataRow selectedRow) {
        if (filterFormField.getCustomListChildReferences() != null) {
            CustomList customList = da.getCustomList(filterFormField.getCustomListFormFieldData().getCompanyModuleId());

            for (String customListChildReference : filterFormField.getCustomListChildReferences()) {
                FormField childFormField = form.findFormField(customListChildReference);

                if (childFormField != null) {
                    CustomListFormFieldReference reference = childFormField.getCustomListFormFieldReference();
                    CustomListColumn customListColumn = customList.getDefinition().getColumnByIndex(reference.getColumnIndex());
                    if (customListColumn == null) {
                        // The referenced column is missing from the list definition.
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_form_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} columnIndex={} Error=Column def not found",
                                customListChildReference, childFormField.getCaption(), reference.getColumnIndex());
                        Analytics.INSTANCE.customListError(false, true, false);
                    } else if (customListColumn.getDataType() == FieldDataType.Decimal && !(childFormField.getDataType() == FieldDataType.Decimal || childFormField.getDataType() == FieldDataType.Currency)) {
                        // A Decimal column can only feed Decimal or Currency fields.
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                customListChildReference, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                        Analytics.INSTANCE.customListError(false, false, true);
                    } else if (customListColumn.getDataType() == FieldDataType.DateTime && childFormField.getDataType() != FieldDataType.DateTime) {
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                customListChildReference, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                        Analytics.INSTANCE.customListError(false, false, true);
                    } else if (customListColumn.getDataType() == FieldDataType.DateTime && customListColumn.getDateTimeFormat() != null
                            && childFormField.getDateTimeFormat() != customListColumn.getDateTimeFormat()) {
                        // Date formats are compared only when the column has one set.
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} dateTimeFormat={} List caption={} dataType={} dateTimeFormat{} Error=Date time formats not equal",
                                customListChildReference, childFormField.getCaption(), childFormField.getDataType(), childFormField.getDateTimeFormat(), customListColumn.getCaption(), customListColumn.getDataType(), customListColumn.getDateTimeFormat());
                        Analytics.INSTANCE.customListError(false, false, true);
                    } else if (customListColumn.getDataType() != FieldDataType.Decimal && customListColumn.getDataType() != FieldDataType.DateTime &&
                            customListColumn.getDataType() != childFormField.getDataType()) {
                        // Any other column type must match the child's data type exactly.
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                customListChildReference, childFormField.getCaption(), childFormField.getDataType(), customListColumn.getCaption(), customListColumn.getDataType());
                        Analytics.INSTANCE.customListError(false, false, true);
                    } else {
                        FieldView fieldView = getFieldView(customListChildReference);
                        if (fieldView != null) {
                            CustomListDataValue dataValue = null;
                            // A null row means the selection was cleared; the child is then
                            // cleared without the no-value label.
                            if (selectedRow != null) {
                                dataValue = selectedRow.getValueByIndex(reference.getColumnIndex());
                            }
                            if (dataValue != null && !TextUtils.isEmpty(dataValue.getValue())) {
                                fieldView.enableNoValueInListLabel(false);
                                // Currency fields take a BigDecimal parsed from the text, e.g.
                                // "12.50"; other types take the string as it is.
                                if (childFormField.getDataType() == FieldDataType.Currency) {
                                    fieldView.setValue(new BigDecimal(dataValue.getValue()));
                                } else {
                                    fieldView.setValue(dataValue.getValue());

                                    // Update calculation and condition fields
                                    form.updateConditionFields(childFormField, 0, false);
                                    form.updateCalculationFields(childFormField, 0);
                                }
                            } else {
                                // A chosen row with no value in this column shows the no-value
                                // label before the child is cleared.
                                if (selectedRow != null) {
                                    Log.error("updateCustomListChildren(): Child path={} caption={} Error=No value in list", customListChildReference, childFormField.getCaption());
                                    Analytics.INSTANCE.customListNoValueInList();
                                    fieldView.enableNoValueInListLabel(true);
                                } else {
                                    Log.debug("updateCustomListChildren(): Child path={} caption={}, clearing field", customListChildReference, childFormField.getCaption());
                                }
                                fieldView.clearValue();

                                // Update calculation and condition fields
                                form.updateConditionFields(childFormField, 0, false);
                                form.updateCalculationFields(childFormField, 0);
                            }
                        } else {
                            Log.error("updateCustomListChildren(): Child path={} caption={} Error=Field view object is null", customListChildReference, childFormField.getCaption());
                        }
                    }
                } else {
                    Log.error("updateCustomListChildren(): Child path={} Error=Child form field not found", customListChildReference);
                }
            }
        } else {
            Log.error("updateCustomListChildren(): Parent path={} Error=No children found", FieldPathUtils.buildPath(filterFormField.getPageIndex(), filterFormField.getIndex()));
        }
    }

    /**
     * Shows or hides the page controls from the number of listed pages. Next is hidden on the last
     * listed page and previous on page 0; with at most one listed page both are hidden, and so is
     * the contents button on phones.
     */
    private void updateFooterButtons() {
        if (pageListAdapter.getCount() > 1) {
            if (!tablet) {
                tocPages.setVisibility(View.VISIBLE);
            }

            if (currentPageNumber == pageListAdapter.getLastPageNumber()) {
                buttonNext.setVisibility(View.GONE);
            } else {
                buttonNext.setVisibility(View.VISIBLE);
            }

            if (currentPageNumber == 0) {
                buttonPrevious.setVisibility(View.GONE);
            } else {
                buttonPrevious.setVisibility(View.VISIBLE);
            }
        } else {
            if (!tablet) {
                tocPages.setVisibility(View.GONE);
            }
            buttonNext.setVisibility(View.GONE);
            buttonPrevious.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the entry count on a section field's banner; a read-only field with items also loses
     * its no-data label.
     */
    private void updateSectionFieldBanner(String path, int itemsCount) {
        FieldView fieldView = getFieldView(path);
        if (fieldView != null) {
            if (fieldView.isReadOnly() && itemsCount > 0) {
                fieldView.hideNoDataLabel();
            }
            fieldView.setSectionFieldBannerEntriesCount(itemsCount);
        }
    }

    /**
     * Reads the stored item count of every section in this form and shows each on its field's
     * banner.
     */
    private void updateSectionFieldBanners() {
        List<SectionFormItemsCount> sectionFormItemsCounts = da.getSectionFormItemsCounts(formHeaderId);
        if (sectionFormItemsCounts.size() > 0) {

            for (SectionFormItemsCount sfic : sectionFormItemsCounts) {
                updateSectionFieldBanner(FieldPathUtils.buildPath(sfic.getPageIndex(), sfic.getFieldIndex()), sfic.getItemsCount());
            }
        }
    }

    /**
     * Validates api field id and values.
     * @param context Android context.
     * @param form CAB form.
     * @param fieldValues Field values keyed by API field ID.
     * @return A map containing valid values slotted by field IDs, or null if none are valid.
     */
    private HashMap<String, String> validateAndCleanApiFieldValues(Context context, Form form, HashMap<String, String> fieldValues) {
        // Each entry is kept only if its API field id names a field in the form and
        // FieldView.validateApiFieldValue accepts the value for that field; the rest are collected
        // by reason for one combined message.
        if (fieldValues != null && fieldValues.size() > 0) {
            List<String> fieldIdsNotFound = new ArrayList<>();
            List<String> dataTypeMismatchFieldIds = new ArrayList<>();
            HashMap<String, String> fieldValidValues = new HashMap<>();

            fieldValues.forEach((fieldId, fieldValue) -> {
                FormField formField = form.findFormFieldByApiFieldId(fieldId);
                if (formField != null) {
                    if (!FieldView.validateApiFieldValue(fieldValue, formField)) {
                        dataTypeMismatchFieldIds.add(fieldId);
                    } else {
                        fieldValidValues.put(fieldId, fieldValue);
                    }
                } else {
                    fieldIdsNotFound.add(fieldId);
                }
            });

            // Message layout: the not-found text with its ids, a line break, then the mismatch
            // text with its ids. Example: ids a and b not found and c mismatched give the
            // not-found text plus "a, b", a newline, then the mismatch text plus "c", the trailing
            // separators cut with setLength.
            StringBuilder error = new StringBuilder();
            if (fieldIdsNotFound.size() > 0) {
                error.append(context.getString(R.string.api_field_id_not_found));
                fieldIdsNotFound.forEach(id -> {
                    error.append(id);
                    error.append(", ");
                });
            }
            if (dataTypeMismatchFieldIds.size() > 0) {
                if (error.length() > 0) {
                    error.setLength(error.length() - 2);
                    error.append("\n");
                }
                error.append(context.getString(R.string.api_field_value_data_type_mismatch));
                dataTypeMismatchFieldIds.forEach((id) -> {
                    error.append(id);
                    error.append(", ");
                });
                error.setLength(error.length() - 2);
            }

            if (error.length() > 0) {
                Log.error("validateAndCleanApiFieldValues(): {}", error.toString());
                Utilities.showMessage(context, error.toString());
            }

            // Returns null when nothing passed, so callers treat all-invalid input like no input;
            // a null or empty input map is returned as given.
            return (fieldValidValues.size() == 0 ? null : fieldValidValues);
        }

        return fieldValues;
    }

    /**
     * Rebuilds every page from the form: clears the old views and lookup maps, creates one
     * PageView per form page with all the listeners, and gives the pager a new adapter. Called
     * from onCreateView and again when a section form resets for a new item.
     */
    public void addPages() {
        Log.debug("addPages(): Enter");
        pageViews.clear();
        viewPager.removeAllViews();
        pageViewMap.clear();
        fieldViewMap.clear();
        // Non-transfer forms use the fragment's read-only flag for every page; transfer forms
        // decide page by page below.
        boolean isReadOnly = readOnly;
        if (form != null && !form.isEmpty()) {
            TransferSubmission transferSubmission = null;
            boolean nextPageIsTransferPage = false;

            if (formType == FORM_TYPE_TRANSFER) {
                // Field data and calculated and conditional values are set up before the last
                // received page is worked out.
                form.createFormFieldDataIfNotExists();
                form.initCalcCondFieldValues();
                lastReceivedTransferPageNumber = transferForm.getLastReceivedTransferPageNumber(form, formData);
                Log.debug("addPages(): lastReceivedTransferPageNumber={}", lastReceivedTransferPageNumber);
            }

            int pageViewCount = this.form.getPages().size();

            for (int i = 0; i < pageViewCount; i++) {
                final int positionsIndex = i;
                final FormPage page = this.form.getPages().get(i);

                if (formType == FORM_TYPE_TRANSFER) {
                    isReadOnly = false;
                    // Only pages up to the last received one can carry an earlier submission.
                    // Example: last received page 2 means pages 0, 1 and 2 are looked up; a page
                    // with a submission that was not declined opens read-only, one with a declined
                    // submission or none stays editable.
                    if (lastReceivedTransferPageNumber > -1 && i <= lastReceivedTransferPageNumber) {
                        transferSubmission = transferForm.getSubmissionForPage(page.getIndex(), i, form, formData);
                        isReadOnly = (transferSubmission != null && !transferSubmission.getDeclined());

                        // See if next page is a transfer point page
                        int nextPageIndex = i + 1;
                        // Tells the PageView whether the following page is a transfer point.
                        if (nextPageIndex < pageViewCount && form.getPages().get(nextPageIndex).isTransferPage()) {
                            nextPageIsTransferPage = true;
                        } else {
                            nextPageIsTransferPage = false;
                        }
                    } else {
                        isReadOnly = false;
                        nextPageIsTransferPage = false;
                    }
                }

                final PageView pageView = new PageView(context, page, moduleName, formData, i, isReadOnly, nextPageIsTransferPage, transferSubmission, buttonFieldClickListener, buttonFieldLongClickListener, buttonFieldBannerClickListener, buttonFieldBannerTrashClickListener, thumbnailClickListener, fieldLongClickListener, focusChangeListener, stateChangeListener, form, customListListener, apiFieldValues);
                // Map keys use the form page index, while pageViews and the pager use the loop
                // position.
                addPageToPageMap(pageViewMap, pageView, page.getIndex());
                addPageFieldsToFieldMap(fieldViewMap, pageView, page.getIndex());
                pageView.setId(Utilities.generateViewId());
                pageViews.add(pageView);

                // Scroll pages back to their saved positions
                if (positions != null && positions.length == form.getPages().size()) {
                    pageView.post(new Runnable() {
                        @Override
                        public void run() {
                            pageView.scrollTo(0, positions[positionsIndex]);
                        }
                    });
                }
            }

            CustomFormPagerAdapter customFormPagerAdapter = new CustomFormPagerAdapter(pageViews);
            viewPager.setAdapter(customFormPagerAdapter);
            // The offscreen limit equals the page count, so the pager keeps every page instead of
            // only the neighbours of the current one.
            viewPager.setOffscreenPageLimit(pageViews.size());
        }
    }

    @Override
    public boolean canSaveWork() {
        return formType != FORM_TYPE_TIMEKEEPING && formType != FORM_TYPE_SECTION;
    }

    /**
     * Undoes the form on cancel. Transfers and drafts restore the section item snapshot taken when
     * they were opened; a form that is not a draft deletes its whole folder and all its section
     * items.
     */
    public void cancelForm() {
        if (formType == FORM_TYPE_TRANSFER) {
            da.restoreSectionFormSnapshot(formHeaderId);
        } else if (!formDraft) {
            Utilities.deleteFolder(context, String.valueOf(formHeaderId));
            da.deleteSectionFormItems(formHeaderId);
        } else {
            da.restoreSectionFormSnapshot(formHeaderId);
        }
    }

    /**
     * Looks for a field hidden by a condition that is not calculated but still holds data: a
     * hidden section field with stored items, or any other hidden field with values. The first one
     * found shows a confirm dialog and returns false, and the action resumes only if the user
     * confirms. The parameter is used only as the section dialog's tag, 1 or 0.
     */
    public boolean checkExistHiddenFieldsWithValues(boolean quickSave) {
        for (int i = 0; i < pageViews.size(); i++) {
            PageView pv = (PageView) pageViews.get(i);
            for (int j = 0; j < pv.getFieldViews().size(); j++) {
                int key = pv.getFieldViews().keyAt(j);
                FieldView fieldView = pv.getFieldViews().get(key);
                if (!fieldView.getFormField().isCalculationField() && fieldView.getVisibility() == View.GONE) {
                    if (fieldView.getFormField().isSectionField()) {
                        // Section item counts are keyed by the form page index, looked up from the
                        // pager position.
                        int sectionItemsCount = da.getSectionFormItemsCount(formHeaderId, ((FormPage) form.getPages().get(pv.getPageNumber())).getIndex(), fieldView.getFormField().getIndex());
                        if (sectionItemsCount > 0) {
                            Log.error("Main form hidden section field items exists: {}", fieldView.getFormField().getCaption());
                            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_MAIN_FORM_HIDDEN_DATA, R.string.submit_hidden_data_form_error, R.string.submit, R.string.cancel, tag);
                            dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
                            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
                            return false;
                        }
                    } else if ((fieldView.getFormFieldDataList() != null && fieldView.getFormFieldDataList().size() > 0) ||
                            (fieldView.getFormFieldData() != null && fieldView.getFormFieldData().getValue() != null)) {
                        if (form.isMainForm()) {
                            Log.error("Main form hidden field data exists: {}", fieldView.getFormField().getCaption());
                            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_MAIN_FORM_HIDDEN_DATA, R.string.submit_hidden_data_form_error, R.string.submit, R.string.cancel, tag);
                            dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
                            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
                            return false;
                        } else {
                            Log.error("Section form hidden field data exists: {}", fieldView.getFormField().getCaption());
                            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_SECTION_FORM_HIDDEN_DATA, R.string.submit_hidden_data_section_error, R.string.save, R.string.cancel, quickSave ? 1 : 0);
                            dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
                            dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Validates the pages the user can reach and stops at the first problem, which is highlighted
     * with a message. Pages from the next transfer point on and read-only pages are skipped;
     * control-type checks run first, then the required check.
     */
    public boolean checkReqFields() {
        int pageLimit = nextVisibleTransferPointPageNumber;
        if (pageLimit == -1) {
            pageLimit = pageViews.size();
        }

        for (int i = 0; i < pageLimit; i++) {
            PageView pv = (PageView) pageViews.get(i);
            if (pv.isReadOnly()) {
                continue;
            }

            for (int j = 0; j < pv.getFieldViews().size(); j++) {
                int key = pv.getFieldViews().keyAt(j);
                FieldView fieldView = pv.getFieldViews().get(key);


                switch (fieldView.getFormField().getControlType()) {
                    case Table:
                    case Repeatable:
                        int sectionMinInstanceCount = fieldView.getFormField().getSection().getMinInstanceCount();
                        FormField sectionFormField = fieldView.getFormField();
                        FormFieldData sectionFormFieldData = fieldView.getFormFieldData();
                        int sectionItemsCount = da.getSectionFormItemsCount(formHeaderId, sectionFormFieldData.getPageIndex(), sectionFormFieldData.getFieldIndex());
                        // Fewer stored items than the section's minimum fail, unless the section
                        // field is hidden.
                        if (sectionItemsCount < sectionMinInstanceCount && !sectionFormFieldData.isHidden()) {
                            Log.debug("Min section form limit not reached: actual: {} min: {}", sectionItemsCount, sectionMinInstanceCount);
                            String warning = String.format(getString(R.string.section_min_item_warning), sectionFormField.getCaption(), sectionMinInstanceCount);
                            highlightField(warning, pv, fieldView, i);
                            return false;
                        }
                        break;
                    case Email:
                        CustomEmailField emailField = (CustomEmailField) fieldView.getView();
                        // An empty email field passes here; a filled valid one is committed with
                        // updateEmailField.
                        if (!emailField.isEmpty()) {
                            if (!emailField.isValid()) {
                                highlightField(context.getResources().getString(R.string.invalid_email), pv, fieldView, i);
                                return false;
                            } else {
                                fieldView.updateEmailField();
                            }
                        }
                        break;
                    case StaticDropDown:
                        // A value not among the lookup keys, or among the plain values when there
                        // are no lookups, is set to null, so a stale choice counts as empty in the
                        // required check below.
                        if (fieldView.getFormField().getLookupValues() != null) {
                            if (!fieldView.getFormField().getLookupValues().containsKey(
                                    fieldView.getFormFieldData().getValue())) {
                                fieldView.getFormFieldData().setValue(null);
                            }
                        } else if (fieldView.getFormField().getValues() != null
                                && !fieldView.getFormField().getValues().contains(
                                fieldView.getFormFieldData().getValue())) {
                            fieldView.getFormFieldData().setValue(null);
                        }
                        break;
                    case Phone:
                        switch (fieldView.getFormField().getPhoneFormat()) {
                            case US:
                                if (fieldView.getFormFieldData().getValue() != null) {
                                    // US numbers need at least 10 digits once everything but
                                    // digits is removed; e.g. "12-34-567" leaves 7 and fails.
                                    String formatted = ((String) fieldView.getFormFieldData().getValue()).replaceAll("[^\\d]", "");
                                    if (formatted.length() < 10) {
                                        highlightField(context.getResources().getString(R.string.invalid_ptn), pv, fieldView, i);
                                        return false;
                                    }
                                }
                                break;

                        }
                }

                // A visible required field fails when it has no FormFieldData, or one with neither
                // values nor a value, and also nothing in its data list.
                if (fieldView.getFormField().isRequired() && fieldView.getVisibility() == View.VISIBLE) {
                    if (fieldView.getFormFieldData() == null || (fieldView.getFormFieldData().getValues() == null && fieldView.getFormFieldData().getValue() == null)) {
                        if (fieldView.getFormFieldDataList() == null || fieldView.getFormFieldDataList().size() <= 0) {
                            highlightField(String.format(context.getResources().getString(R.string.required_warning), fieldView.getFormField().getCaption()), pv, fieldView, i);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns what Section.exceedsMaximum says about the stored item count. With no field given,
     * it is looked up in the main form when this is a section form, whose own form is the section,
     * and in this form otherwise.
     */
    public boolean checkSectionMaxInstanceLimit(int pageIndex, int fieldIndex, FormField sectionFormField) {
        if (sectionFormField == null) {
            if (formType == FORM_TYPE_SECTION) {
                sectionFormField = mainFormPagerFragment.getForm().findFormField(pageIndex, fieldIndex);
            } else {
                sectionFormField = form.findFormField(pageIndex, fieldIndex);
            }
        }

        int itemsCount = da.getSectionFormItemsCount(formHeaderId, pageIndex, fieldIndex);
        if (sectionFormField.getSection().exceedsMaximum(itemsCount)) {
            Log.debug("Max section form item limit reached: actual: {} max: {}", itemsCount, sectionFormField.getSection().getMaxInstanceCount());
            return true;
        }

        return false;
    }

    /**
     * Clears the section field's cached aggregate values so they are computed afresh; called on
     * the main fragment when a section form closes.
     */
    public void clearSectionFormFieldAggValuesCache(int pageIndex, int fieldIndex) {
        FormFieldData formFieldData = formData.findFieldValue(pageIndex, fieldIndex);
        formFieldData.clearAggregatValuesCache();
    }

    /**
     * Tablet side list of pages; a tap maps the list entry to its page number and moves the pager
     * through onPageSelected.
     */
    public void createPageList(View v) {
        pageList = (ListView) v.findViewById(R.id.form_listview);
        pageList.setAdapter(pageListAdapter);

        pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                PageView pageView = (PageView) pageListAdapter.getItem(position);
                onPageSelected(pageView.getPageNumber());
            }
        });
    }

    @Override
    public void dialogDismissed(int id, long value, long parentId) {
    }

    /**
     * Discard on the cancel-section dialog closes the section form unsaved; other ids go to the
     * PermissionManager.
     */
    @Override
    public void dialogNegative(int id, Object tag) {
        if (id == DIALOG_ID_CANCEL_SECTION_FORM) {
            finishCancelSectionForm();
        } else {
            permissionManager.dialogNegative(id, tag);
        }
    }

    /**
     * Routes confirmations: hidden data on the main form continues sending; hidden data on a
     * section form resumes done or save-and-add from the 1/0 tag; save on the cancel-section
     * dialog saves and closes; scan deletion removes the tagged scan; filter reference deletion
     * opens that field's search screen. Other ids go to the PermissionManager.
     */
    @Override
    public void dialogPositive(int id, Object tag) {
        if (id == DIALOG_ID_MAIN_FORM_HIDDEN_DATA) {
            doSendFormWithTransferCheck();
        } else if (id == DIALOG_ID_SECTION_FORM_HIDDEN_DATA) {
            boolean quickSave = (Integer) tag == 1;

            if (quickSave) {
                doneSectionForm(true);
            } else {
                saveAddSectionForm(true);
            }
        } else if (id == DIALOG_ID_CANCEL_SECTION_FORM) {
            doneSectionForm(true);
        } else if (id == DIALOG_ID_DELETE_SCAN) {
            onScanDeleted((FormFieldData) tag);
        } else if (id == DIALOG_ID_DELETE_FILTER_REFERENCE_DATA) {
            if (tag != null && tag instanceof String) {
                String path = tag.toString();
                FieldView fieldView = getFieldView(path);
                Log.debug("dialogPositive(): Delete filter reference data, path={}", path);
                fieldView.showCustomListSearchScreen();
            }
        } else {
            permissionManager.dialogPositive(id, tag);
        }
    }

    /**
     * Focuses the page, or the field when a field index is given. A CustomEditText field also gets
     * its cursor placed at the end of the text and its saved state restored.
     */
    @SuppressLint("NewApi")
    public void focusField(int pageNum, int focusFieldIndex, Object state) {
        // Paths are built from the form page index of pageNum; a missing view is skipped.
        if (focusFieldIndex == -1) {
            String path = FieldPathUtils.buildPath(form.getPages().get(pageNum).getIndex());
            Log.debug("Focusing page {}", path);
            ScrollView sv = getPageView(path);

            if (sv != null) {
                sv.requestFocus();
            }
        } else {
            String path = FieldPathUtils.buildPath(form.getPages().get(pageNum).getIndex(), focusFieldIndex);
            Log.debug("Focusing field {}", path);
            FieldView fieldView = getFieldView(path);

            if (fieldView != null && fieldView.getView() != null) {
                fieldView.getView().requestFocus();

                // Placing cursor at the end of the text using selection handle
                if (fieldView.getView() instanceof CustomEditText) {
                    CustomEditText et = (CustomEditText) fieldView.getView();
                    et.setSelection(et.getText().length());
                    // Restores the editor state kept with the instance, or passes null when none
                    // was kept.
                    et.setState(state);
                    et.callOnClick();
                }
            }
        }
    }

    /**
     * Looks up currentActivityFieldIndex on the page the pager shows now.
     */
    public FieldView getCurrentActivityField() {
        return ((PageView) pageViews.get(viewPager.getCurrentItem())).getFieldViews().get(currentActivityFieldIndex);
    }

    public FieldView getFieldView(String path) {
        return fieldViewMap.get(path);
    }

    public Form getForm() {
        return form;
    }

    public FormData getFormData() {
        return formData;
    }

    public int getFragmentContainerId() {
        return fragmentContainerId;
    }

    /**
     * Form page index of the page shown, used as the page index of new FormFieldData.
     */
    public int getPageIndex() {
        return ((PageView) pageViews.get(viewPager.getCurrentItem())).getPage().getIndex();
    }

    public PageView getPageView(String path) {
        return pageViewMap.get(path);
    }

    /**
     * Returns the list of visible, reachable pages kept by createPageListAdapter and
     * updatePageListAdapter.
     */
    @Override
    public CustomPageViewListAdapter getPageViewListAdapter() {
        return pageListAdapter;
    }

    /**
     * Returns the data list of the current activity field, which holds its scans.
     */
    @Override
    public List<FormFieldData> getScanDataList() {
        FieldView fieldView = getCurrentActivityField();
        return fieldView.getFormFieldDataList();
    }

    public Object getTag2() {
        return tag;
    }

    public boolean isDirty() {
        return formData.isDirty();
    }

    /**
     * True when editing an existing section item, false for a new one (instance number -1).
     */
    public boolean isEditSectionFormItem() {
        return sectionFieldInstanceNum != -1;
    }

    /**
     * When bRight is true, a move to the next page is refused if that page is at or past the next
     * transfer point; e.g. with the point at 3 and current page 2, 3 >= 3 refuses it. Otherwise
     * the swipe is allowed.
     */
    @Override
    public boolean isSwipeAllowed(boolean bRight) {
        if (bRight) {
            int nextPageNumber = currentPageNumber + 1;
            if (nextVisibleTransferPointPageNumber != -1 && nextPageNumber >= nextVisibleTransferPointPageNumber) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles results of the screens the field buttons launched, for the field in
     * currentActivityFieldIndex on the current page. Images, signatures, audio and scans become
     * FormFieldData added to formData and the field view; failures show a message and are
     * reported. A result that is not OK only cleans up temporary files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("onActivityResult - requestCode: {} resultCode: {}", requestCode, resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // Gallery images are copied to a file named by a new entity id, with an overlay string
            // passed to transferImage.
            if (requestCode == GALLERY_INTENT) {
                Log.debug("onActivityResult - processing gallery image");
                String id;
                try {
                    Uri uri = data.getData();
                    Log.debug("Gallery image URI: {}", uri.toString());
                    id = String.valueOf(da.getNewEntityId());
                    File targetFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));
                    Utilities.transferImage(context, null, uri, targetFile, getString(R.string.form_image_overlay), false);
                } catch (OutOfMemoryError oome) {
                    Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                    Log.error("Error processing gallery image:", oome);
                    ErrorReporter.reporter.report(oome);
                    return;
                } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing gallery image:", e);
                    ErrorReporter.reporter.report(e);
                    return;
                }

                FieldView currentField = getCurrentActivityField();

                if (currentField != null && currentField.getFormField() != null && currentField.getFormFieldDataList() != null) {
                    // New entries are numbered after those the field already has: with 2 images
                    // the new one is instance 3.
                    FormFieldData formFieldData = new FormFieldData(getPageIndex(), currentField.getFormField().getIndex(), currentField.getFormFieldDataList().size() + 1);
                    formFieldData.setCaptured(new Date());
                    formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData formFieldBinaryData = new FormFieldBinaryData();
                    formFieldBinaryData.setId(id);
                    formFieldBinaryData.setBinaryDataType(0);
                    formFieldData.setValue(formFieldBinaryData);
                    formData.getFieldValues().add(formFieldData);
                    currentField.addImage(formFieldData, false);
                } else {
                    Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing gallery image");
                    ErrorReporter.reporter.report(new Exception("Error processing camera image"));
                }
            } else if (requestCode == CAMERA_INTENT) {
                Log.debug("onActivityResult - processing camera image");
                // Capture time is taken when the result arrives, before the image is processed.
                DateTime capturedDateTime = new DateTime();
                String id;

                try {
                    id = String.valueOf(da.getNewEntityId());
                    File targetFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));
                    // Copies the temporary camera file to its final path; the finally block clears
                    // the temporary reference whether or not this succeeds.
                    Utilities.transferImage(context, cameraTempImageFile, null, targetFile, null, true);
                } catch (OutOfMemoryError oome) {
                    Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                    Log.error("Error processing camera image:", oome);
                    ErrorReporter.reporter.report(oome);
                    cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
                    return;
                } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing camera image:", e);
                    ErrorReporter.reporter.report(e);
                    cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
                    return;
                } finally {
                    cameraTempImageFile = null;
                }

                FieldView currentField = getCurrentActivityField();

                if (currentField != null && currentField.getFormField() != null && currentField.getFormFieldDataList() != null) {
                    FormFieldData formFieldData = new FormFieldData(getPageIndex(), currentField.getFormField().getIndex(), currentField.getFormFieldDataList().size() + 1);
                    formFieldData.setCaptured(capturedDateTime.toDate());
                    formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData formFieldBinaryData = new FormFieldBinaryData();
                    formFieldBinaryData.setId(id);
                    formFieldBinaryData.setBinaryDataType(0);
                    formFieldData.setValue(formFieldBinaryData);
                    formData.getFieldValues().add(formFieldData);
                    currentField.addImage(formFieldData, false);
                } else {
                    Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing camera image");
                    ErrorReporter.reporter.report(new Exception("Error processing camera image"));
                }

                // On versions before M the write grant given to the camera for the Uri is revoked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && uri != null) {
                    context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else if (requestCode == SIGNATURE_INTENT) {
                Log.debug("onActivityResult - processing signature");
                listener.onSignatureActivityVisibilityChange(false);
                FieldView currentField = getCurrentActivityField();

                if (currentField != null && currentField.getFormField() != null && currentField.getFormFieldDataList() != null) {
                    FormFieldData formFieldData = new FormFieldData(getPageIndex(), currentField.getFormField().getIndex(), currentField.getFormFieldDataList().size() + 1);
                    formFieldData.setCaptured(new Date());
                    formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    FormFieldBinaryData formFieldBinaryData = new FormFieldBinaryData();
                    // The signature screen returns the id of the stored image.
                    formFieldBinaryData.setId(data.getStringExtra("id"));
                    formFieldBinaryData.setBinaryDataType(0);
                    formFieldData.setValue(formFieldBinaryData);
                    formData.getFieldValues().add(formFieldData);
                    currentField.addImage(formFieldData, true);
                } else {
                    Toast.makeText(context, R.string.error_signature, Toast.LENGTH_SHORT).show();
                    Log.debug("onActivityResult - error processing signature");
                    ErrorReporter.reporter.report(new Exception("Error processing signature"));
                }
            } else if (requestCode == DRAWING_INTENT) {
                // Drawing results need no processing
            } else if (requestCode == EDIT_INTENT) {
                Log.debug("onActivityResult - processing image edit");
                BinaryTag binaryTag = (BinaryTag) data.getSerializableExtra("binary_tag");
                boolean delete = data.getBooleanExtra("delete", false);
                // The image index in the tag counts from 0 and instance numbers from 1, hence the
                // +1.
                FormFieldData formFieldData = formData.findFieldValue(binaryTag.getPageIndex(), binaryTag.getFieldIndex(), binaryTag.getImageIndex() + 1);

                if (delete) {
                    // Deleting removes the value now and queues the image and thumbnail files for
                    // deletion on the next saveForm; keeping it copies over only the edited notes.
                    if (deletedBinaryFiles == null) {
                        deletedBinaryFiles = new ArrayList<String>();
                    }
                    deletedBinaryFiles.add(Utilities.getImagePath(context, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true));
                    deletedBinaryFiles.add(Utilities.getThumbnailPath(context, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true));
                    formData.removeFieldValue(formFieldData);
                    formData.setDirty(true);
                } else {
                    ((FormFieldBinaryData) formFieldData.getValue()).setNotes(binaryTag.getFfbd().getNotes());
                    formFieldData.setDirty(true);
                }

                // The field's thumbnails are refreshed, or the removed one dropped.
                FieldView fieldView = getFieldView(FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex()));
                fieldView.updateThumbnail(binaryTag, delete);
            } else if (requestCode == CONTACTS_INTENT) {
                Log.debug("onActivityResult - processing contact");
                Uri uri = data.getData();
                // The contact id is the last segment of the picked Uri; that contact's email rows
                // are queried and the first row's column named data1 is read.
                final String id = uri.getLastPathSegment();
                Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id=?", new String[]{id}, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String email = cursor.getString(cursor.getColumnIndex("data1"));

                        if (email == null || email.length() == 0) {
                            Utilities.showMessage(context, getResources().getString(R.string.missing_contact_email));
                        }

                        if (!Utilities.isEmailValid(email)) {
                            Utilities.showMessage(context, getResources().getString(R.string.invalid_email));
                        } else {
                            // A valid address is added to the email field that launched the
                            // picker.
                            getCurrentActivityField().addEmail(email);
                        }
                    } else {
                        Utilities.showMessage(context, getResources().getString(R.string.error_contact_email));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (requestCode == AUDIO_INTENT) {
                Log.debug("onActivityResult - processing audio recording");

                try {
                    // A missing result extra is read as cancel.
                    int audioIntentResult = data.getIntExtra(AudioActivity.RESULT, AudioActivity.RESULT_CANCEL);
                    FieldView currentField = getCurrentActivityField();

                    if (currentField != null && currentField.getFormField() != null && currentField.getFormFieldDataList() != null) {
                        if (audioIntentResult == AudioActivity.RESULT_SAVE) {
                            // The recording was saved, so either add it or update the existing one
                            if (currentField.getFormFieldDataList().size() == 0) { // Record new audio
                                Log.debug("onActivityResult - saving new audio recording");
                                // A new recording gets instance 1 and binary type 1; elsewhere
                                // this class treats type 0 as an image and type 1 as audio.
                                FormFieldData formFieldData = new FormFieldData(getPageIndex(), currentField.getFormField().getIndex(), DEFAULT_AUDIO_FORM_DATA_INSTANCE);
                                formFieldData.setCaptured(new Date());
                                formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                                FormFieldBinaryData formFieldBinaryData = new FormFieldBinaryData();
                                formFieldBinaryData.setId(String.valueOf(da.getNewEntityId()));
                                formFieldBinaryData.setBinaryDataType(1);
                                String targetFilePath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true);
                                String sourceFilePath = data.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                                // The recording is encrypted from the audio screen's file into the
                                // stored path named by a new entity id. The duration comes back in
                                // milliseconds and is kept in whole seconds, e.g. 65432 becomes
                                // 65.
                                EncryptDecryptFactory.create().encryptFile(sourceFilePath, targetFilePath, true);
                                int durationSeconds = data.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000;
                                formFieldBinaryData.setDurationSeconds(durationSeconds);
                                formFieldData.setValue(formFieldBinaryData);
                                formData.getFieldValues().add(formFieldData);
                                currentField.addAudio(formFieldData);
                                currentField.setAudioFieldBannerRecordingDuration(formFieldBinaryData.getDurationSeconds());
                            } else { // Update recording
                                Log.debug("onActivityResult - updating existing audio recording");
                                FormFieldData formFieldData = currentField.getFormFieldDataList().get(0);
                                formFieldData.setCaptured(new Date());
                                formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                                FormFieldBinaryData formFieldBinaryData = (FormFieldBinaryData) formFieldData.getValue();

                                // The previous recording file is deleted when the form is saved
                                if (deletedBinaryFiles == null) {
                                    deletedBinaryFiles = new ArrayList<String>();
                                }
                                // A replaced recording keeps its FormFieldData but gets a new id
                                // and file; the old file waits in deletedBinaryFiles for the next
                                // saveForm.
                                deletedBinaryFiles.add(Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true));
                                formFieldBinaryData.setId(String.valueOf(da.getNewEntityId()));
                                String targetFilePath = Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true);
                                String sourceFilePath = data.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                                EncryptDecryptFactory.create().encryptFile(sourceFilePath, targetFilePath, true);
                                int durationSeconds = data.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000;
                                formFieldBinaryData.setDurationSeconds(durationSeconds);
                                formFieldData.setDirty(true);
                                currentField.setAudioFieldBannerRecordingDuration(formFieldBinaryData.getDurationSeconds());
                            }
                        } else {
                            // The user may have deleted the existing recording before leaving the audio activity
                            boolean recordingDeletedByUser = data.getBooleanExtra(AudioActivity.EXISTING_AUDIO_DELETED, false);

                            // Only an existing recording can be deleted; its file is queued and
                            // its value, view entry and banner duration are removed.
                            if (recordingDeletedByUser && currentField.getFormFieldDataList().size() > 0) {
                                Log.debug("onActivityResult - delete audio recording");
                                FormFieldData formFieldData = currentField.getFormFieldDataList().get(0);
                                FormFieldBinaryData formFieldBinaryData = (FormFieldBinaryData) formFieldData.getValue();
                                if (deletedBinaryFiles == null) {
                                    deletedBinaryFiles = new ArrayList<String>();
                                }
                                deletedBinaryFiles.add(Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true));
                                formData.removeFieldValue(formFieldData);
                                formData.setDirty(true);
                                currentField.removeAudio(DEFAULT_AUDIO_FORM_DATA_INSTANCE);
                                currentField.setAudioFieldBannerRecordingDuration(0);
                            }
                        }
                    } else {
                        Toast.makeText(context, R.string.audio_error, Toast.LENGTH_SHORT).show();
                        Log.debug("onActivityResult - error processing audio recording");
                        ErrorReporter.reporter.report(new Exception("Error processing audio recording"));
                    }
                } catch (IOException | GeneralSecurityException e1) {
                    Toast.makeText(context, e1.getMessage(), Toast.LENGTH_LONG).show();
                    Log.error("Error processing audio recording:", e1);
                    ErrorReporter.reporter.report(e1);
                }

                // Temporary audio files in the form folder are cleaned whatever happened above.
                cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
            } else if (requestCode == SCANNER_INTENT) {
                // Each scanned value becomes its own FormFieldData, numbered on from the field's
                // current count: with 2 scans, three new values get instances 3, 4 and 5.
                List<String> scanValueList = data.getStringArrayListExtra("scan_data");
                FieldView currentField = getCurrentActivityField();
                int formDataInstanceNum = currentField.getFormFieldDataListSize() + 1;

                for (String scanValue : scanValueList) {
                    FormFieldData formFieldData = new FormFieldData(getPageIndex(), currentActivityFieldIndex, formDataInstanceNum);
                    FormFieldScanData formFieldScanData = new FormFieldScanData();
                    formFieldScanData.setScanValue(scanValue);
                    formFieldData.setValue(formFieldScanData);
                    currentField.addScan(formFieldData);
                    formData.getFieldValues().add(formFieldData);
                    formDataInstanceNum++;
                }

                // Scan values are written to the log only in internal builds.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("onActivityResult - scans: " + scanValueList.toString());
                } else {
                    Log.debug("onActivityResult - scan");
                }
            }
        } else {
            Log.debug("onActivityResult - result code is not OK");
            cleanupTempFiles(context, requestCode, formData.getFormHeaderId());
        }
    }

    /**
     * The activity must implement FormActivityListener; the cast throws ClassCastException
     * otherwise.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (FormActivityListener) activity;
    }

    /**
     * End of the declined-transfer batch: marks everything downloaded and shows the start-up
     * dialogs that onViewCreated deferred.
     */
    @Override
    public void onBinaryBatchDownnloadComplete() {
        Log.debug("onBinaryBatchDownnloadComplete()");
        closeProgressDialog();
        allBinariesDownloaded = true;
        showInitialDialogs();
    }

    /**
     * Section-item binaries from a batch are not pushed to any view; other downloads refresh their
     * field, and a single download reopens the editor or audio screen that asked for it.
     */
    @Override
    public void onBinaryDownloadComplete(BinaryTag binaryTag, boolean batchDownload) {

        Log.debug("onBinaryDownloadComplete(): {}, isBatch={}", binaryTag, batchDownload);

        // Batch downloads for section form items don't refresh the UI
        if (batchDownload && binaryTag.isSection()) {
            Log.error("onBinaryDownloadComplete(): Suppressing UI update because in batch and tag is a section");
        } else {
            String path = FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex());
            FieldView fieldView = fieldViewMap.get(path);

            if (fieldView != null) {
                // Type 0 is an image: its thumbnail is refreshed and, for a single request, the
                // editor opens. Type 1 is audio and opens playback only for a single request.
                if (binaryTag.getFfbd().getBinaryDataType() == 0) {
                    fieldView.updateThumbnail(binaryTag, false);
                    if (!batchDownload) {
                        Log.debug("onBinaryDownloadComplete(): Showing edit image activity");
                        showEditImageActivity(binaryTag);
                    }
                } else if (binaryTag.getFfbd().getBinaryDataType() == 1 && !batchDownload) {
                    Log.debug("onBinaryDownloadComplete(): Showing audio activity");
                    showAudioActivity(fieldView);
                }
            } else {
                Log.error("onBinaryDownloadComplete(): fieldView not found");
            }
        }

        // During a batch the progress dialog stays up until onBinaryBatchDownnloadComplete.
        if (!batchDownload) {
            closeProgressDialog();
        }
    }

    /**
     * Shows the error and records unauthorised, forbidden or gone responses as a login error. A
     * failed batch abandons the form: a section form closes, while a main form is cancelled,
     * restoring its snapshot, and popped off the back stack.
     */
    @Override
    public void onBinaryDownloadError(BinaryTag binaryTag, TransportError transportError, boolean batchDownload) {
        Log.debug("onBinaryDownloadError(): {} transportError={}, batchDownload={}", binaryTag, transportError.toString(), batchDownload);
        closeProgressDialog();
        Utilities.showMessage(context, transportError.toString());

        if (transportError.isUnauthroizedOrForbiddenOrGone()) {
            da.saveLoginError(transportError);
        }

        if (batchDownload) {
            if (formType == FORM_TYPE_SECTION) {
                finishCancelSectionForm();
            } else {
                cancelForm();
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Decides what this fragment edits and loads it. With saved state it rebuilds from the
     * serialized FormData; otherwise it reads the arguments in the order module, order job,
     * timekeeping event, section path, form header id. Any IllegalArgumentException shows a toast,
     * is reported and aborts the fragment through the listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Deep links stay disabled while a form is open; onDestroy allows them again.
            DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);

            Bundle arguments = getArguments();
            // The instance is retained across configuration changes and adds its own menu items.
            setRetainInstance(true);
            setHasOptionsMenu(true);
            da = DataAccess.getInstance();
            tablet = Utilities.isTablet();
            moduleName = arguments.getString(MODULE_NAME);

            // Restoring: the FormData and its header id come from the saved state, and the form
            // type from the type key onSaveInstanceState wrote or, for section and transfer forms,
            // from the arguments.
            if (savedInstanceState != null) {
                formData = (FormData) savedInstanceState.getSerializable(FORM_DATA);
                formHeaderId = formData.getFormHeaderId();

                if (savedInstanceState.containsKey(MODULE)) {
                    formType = FORM_TYPE_MODULE;
                    module = (com.sollaren.customappbuilder.models.Module) savedInstanceState.getSerializable(MODULE);
                    if (form == null) {
                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                    if (savedInstanceState.containsKey(API_FIELD_VALUES)) {
                        apiFieldValues = (HashMap<String, String>) savedInstanceState.getSerializable(API_FIELD_VALUES);
                    }

                } else if (savedInstanceState.containsKey(ORDER_JOB_ID)) {
                    formType = FORM_TYPE_ORDER;
                    long orderJobId = savedInstanceState.getLong(ORDER_JOB_ID);
                    Log.debug("onCreate w savedInstanceState - orderJobId: {} statusIndex: {}", orderJobId, savedInstanceState.getInt(STATUS_INDEX));
                    orderJob = da.getOrderJob(orderJobId);
                    orderJob.setFormDataStatusIndex(savedInstanceState.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                } else if (savedInstanceState.containsKey(TIMEKEEPING_EVENT)) {
                    formType = FORM_TYPE_TIMEKEEPING;
                    timekeepingEvent = (TimekeepingEvent) arguments.getSerializable(TIMEKEEPING_EVENT);
                    tag = timekeepingEvent;
                    TimekeepingStatusDefinition timekeepingStatusDefinition = da.getModuleTimekeeingDefinition(timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion())
                            .findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());
                    if (timekeepingEvent.isStart()) {
                        form = timekeepingStatusDefinition.getStartForm();
                    } else {
                        form = timekeepingStatusDefinition.getEndForm();
                    }
                } else if (arguments.containsKey(SECTION_FIELD_PATH)) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null && targetFragment instanceof FormPagerFragment) {
                        formType = FORM_TYPE_SECTION;
                        mainFormPagerFragment = (FormPagerFragment) targetFragment;
                        sectionFieldPath = arguments.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = arguments.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = arguments.getBoolean(CANCEL_TO_LIST);
                        readOnly = arguments.getBoolean(READ_ONLY);
                        Form mainForm = mainFormPagerFragment.getForm();
                        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = pathValues.getPageIndex();
                        sectionFieldIndex = pathValues.getFieldIndex();
                        FormField sectionFormField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        Log.debug("Re-starting section form: {} - path: {}", sectionFormField.getCaption(), sectionFieldPath);
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionFormField.getSection(), mainForm, mainFormPagerFragment.getFormData());
                        transferForm = da.getTransferForm(formHeaderId, true);
                    } else {
                        throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                    }
                } else if (arguments.containsKey(FORM_HEADER_ID)) {
                    formType = FORM_TYPE_TRANSFER;
                    transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());
                    // Transfer state written by onSaveInstanceState; -1 and false when absent.
                    lastReceivedTransferPageNumber = savedInstanceState.getInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, -1);
                    allBinariesDownloaded = savedInstanceState.getBoolean(ALL_BINARIES_DOWNLOADED, false);
                } else {
                    throw new IllegalArgumentException("Invalid FormPagerFragment saved state");
                }

                // Scroll positions, field indexes, editor state, camera file and queued deletions
                // are restored for every form type.
                if (savedInstanceState.containsKey(POSITIONS)) {
                    positions = savedInstanceState.getIntArray(POSITIONS);
                }

                currentActivityFieldIndex = savedInstanceState.getInt(CURRENT_ACTIVITY_FIELD_INDEX);
                currentFieldIndex = savedInstanceState.getInt(CURRENT_FIELD_INDEX);
                currentFieldState = savedInstanceState.getSerializable(CURRENT_FIELD_STATE);

                if (savedInstanceState.containsKey(CAMERA_TEMP_IMAGE_FILE)) {
                    cameraTempImageFile = (File) savedInstanceState.getSerializable(CAMERA_TEMP_IMAGE_FILE);
                }

                formDraft = savedInstanceState.getBoolean(IS_FORM_DRAFT);

                if (savedInstanceState.containsKey(DELETED_IMAGE_FILES)) {
                    deletedBinaryFiles = savedInstanceState.getStringArrayList(DELETED_IMAGE_FILES);
                }

                fragmentContainerId = savedInstanceState.getInt(FRAGMENT_CONTAINER_ID, 0);
                hideSaveDraft = savedInstanceState.getBoolean(HIDE_SAVE_DRAFT);
            } else if (arguments != null) {
                if (arguments.containsKey(MODULE)) {
                    formType = FORM_TYPE_MODULE;
                    module = (com.sollaren.customappbuilder.models.Module) arguments.getSerializable(MODULE);
                    formHeaderId = arguments.getLong(FORM_HEADER_ID, 0);

                    // A header id above 0 opens a saved draft; a snapshot of its section items is
                    // taken so cancelForm can restore them.
                    if (formHeaderId > 0) {
                        // Form is saved as draft, and the form data must be loaded
                        formData = da.getSavedFormData(formHeaderId);
                        da.createSectionFormSnapshot(formHeaderId);
                        formDraft = true;
                        Log.debug("Loading form draft: {}", formHeaderId);
                        Analytics.INSTANCE.formDraftOpened();
                    } else {
                        // A new module form gets a new entity id as header id and records module
                        // id, version, creation time and last known location.
                        Log.debug("Starting new form: {}", module.getName());
                        formData = new FormData();
                        formData.setCompanyModuleId(module.getCompanyModuleId());
                        formHeaderId = da.getNewEntityId();
                        formData.setFormHeaderId(formHeaderId);
                        formData.setModuleVersion(module.getVersion());
                        formData.setCreated(new Date());
                        formData.setCreatedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                        hideSaveDraft = arguments.getBoolean(HIDE_SAVE_DRAFT);

                        // API field values arrive as an encrypted string; they are decrypted into
                        // a map and filtered by validateAndCleanApiFieldValues, which keeps only
                        // recognised, type-valid entries.
                        if (arguments.containsKey(API_FIELD_VALUES)) {
                            String json = arguments.getString(API_FIELD_VALUES);
                            if (!TextUtils.isEmpty(json)) {
                                HashMap<String, String> values = EncryptDecryptUtils.decryptHashMap(
                                        json,
                                        EncryptDecryptFactory.create(),
                                        BaseModel.getGson());
                                apiFieldValues = validateAndCleanApiFieldValues(requireContext(), form, values);
                            }
                        }
                        Analytics.INSTANCE.formOpened();
                    }

                    if (form == null) {
                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                } else if (arguments.containsKey(ORDER_JOB_ID)) {
                    formType = FORM_TYPE_ORDER;
                    long orderJobId = arguments.getLong(ORDER_JOB_ID);
                    Log.debug("Starting order form - orderJobId: {} statusIndex: {}", orderJobId, arguments.getInt(STATUS_INDEX));
                    orderJob = da.getOrderJob(orderJobId);
                    orderJob.setFormDataStatusIndex(arguments.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                    formData = new FormData();
                    // The order job id doubles as the header id, and any field values the job
                    // already has are copied in.
                    formHeaderId = orderJobId;
                    formData.setFormHeaderId(formHeaderId);

                    if (orderJob.hasFormData()) {
                        formData.getFieldValues().addAll(orderJob.getFormData().getFieldValues());
                    }
                } else if (arguments.containsKey(TIMEKEEPING_EVENT)) {
                    formType = FORM_TYPE_TIMEKEEPING;
                    timekeepingEvent = (TimekeepingEvent) arguments.getSerializable(TIMEKEEPING_EVENT);
                    Log.debug("Starting timekeeping form - id: {}", timekeepingEvent.getId());
                    tag = timekeepingEvent;
                    TimekeepingStatusDefinition timekeepingStatusDefinition = da.getModuleTimekeeingDefinition(timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion())
                            .findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());

                    if (timekeepingEvent.isStart()) {
                        form = timekeepingStatusDefinition.getStartForm();
                    } else {
                        form = timekeepingStatusDefinition.getEndForm();
                    }

                    formData = new FormData();
                    // A new timekeeping form starts with empty data under a new entity id.
                    formHeaderId = da.getNewEntityId();
                    formData.setFormHeaderId(formHeaderId);
                } else if (arguments.containsKey(SECTION_FIELD_PATH)) {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null && targetFragment instanceof FormPagerFragment) {
                        formType = FORM_TYPE_SECTION;
                        mainFormPagerFragment = (FormPagerFragment) targetFragment;
                        formHeaderId = arguments.getLong(FORM_HEADER_ID);
                        sectionFieldPath = arguments.getString(SECTION_FIELD_PATH);
                        sectionFieldInstanceNum = arguments.getInt(SECTION_FIELD_INSTANCE_NUM);
                        cancelToList = arguments.getBoolean(CANCEL_TO_LIST);
                        readOnly = arguments.getBoolean(READ_ONLY);
                        Form mainForm = mainFormPagerFragment.getForm();
                        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(sectionFieldPath);
                        sectionFieldPageIndex = pathValues.getPageIndex();
                        sectionFieldIndex = pathValues.getFieldIndex();
                        FormField sectionFormField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        Log.debug("Starting section form: {} - path: {}", sectionFormField.getCaption(), sectionFieldPath);
                        // Instance -1 starts a blank item; any other number loads that stored
                        // item.
                        if (sectionFieldInstanceNum == -1) { // New item
                            formData = new FormData();
                        } else { // Loading existing item
                            formData = da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum);
                        }
                        formData.setFormHeaderId(formHeaderId);
                        form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionFormField.getSection(), mainForm, mainFormPagerFragment.getFormData());
                        transferForm = da.getTransferForm(formHeaderId, true);
                    } else {
                        throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                    }
                } else if (arguments.containsKey(FORM_HEADER_ID)) {
                    formType = FORM_TYPE_TRANSFER;
                    formHeaderId = arguments.getLong(FORM_HEADER_ID);
                    transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());
                    // A transfer without a form definition cannot open; the exception aborts the
                    // fragment through the catch below.
                    if (form == null || form.isEmpty()) {
                        throw new IllegalArgumentException("Form definition not found for transfer");
                    }

                    // Form is saved as draft, and the form data must be loaded
                    formData = da.getSavedFormData(formHeaderId);
                    if (formData == null) {
                        Log.debug("Starting transfer form - formHeaderId: {}", formHeaderId);
                        formData = new FormData();
                        transferForm.addSubmissionsToFormData(formData);
                        Analytics.INSTANCE.transferOpened();
                    } else {
                        Log.debug("Loading transfer form draft - formHeaderId: {}", formHeaderId);
                        formDraft = true;
                        Analytics.INSTANCE.transferDraftOpened();
                    }

                    formData.setFormHeaderId(formHeaderId);
                    formData.setCompanyModuleId(transferForm.getCompanyModuleId());
                    formData.setModuleVersion(transferForm.getVersion());
                    formData.setCreated(new Date(transferForm.getCreated().getMillis()));

                    // Each transfer opened from its arguments snapshots its section items so
                    // cancelForm can restore them.
                    da.createSectionFormSnapshot(formHeaderId);

                    SyncStatusType syncStatus = SyncStatusType.valueOf(arguments.getString(SYNC_STATUS));
                    // The decline message is shown on open only for a declined transfer whose sync
                    // status is New.
                    showTransferDeclinedMessage = (transferForm.getDeclined() && syncStatus == SyncStatusType.New);
                } else {
                    throw new IllegalArgumentException("FormPagerFragment needs a module or order job ID or timekeeping event or a section formField path");
                }

                // A form needing an unsupported engine version is aborted: the flag stops the
                // views from being built and the activity is told to close the fragment.
                if (!form.isEngineVersionSupported()) {
                    fragmentAborted = true;
                    Log.error("Form display aborted due to form engine version not supported - {}", form.getEngineVersionsStr());
                    Utilities.showMessage(context, context.getResources().getString(R.string.form_engine_error));
                    listener.fragmentAbort();
                }
            }

            // Transfer points are worked out for every form type; the rest of the class treats -1
            // as no limit.
            nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
            prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, form, formData);
            Log.debug("onCreate(): prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}", prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

            // Set these as they may just have been created
            form.setFormData(formData);
            // The form needs the data access object, and reports calculation and condition results
            // to this fragment through setCalculationResult and setConditionResult.
            form.setDataAccess(da);
            form.setCalcCondResultListener(this);
            permissionManager = new PermissionManager(requireActivity(), this);
        } catch (IllegalArgumentException iae) {
            Toast.makeText(getActivity(), iae.getMessage(), Toast.LENGTH_LONG).show();
            Log.error("Error in onCreate", iae);
            ErrorReporter.reporter.report(iae);
            fragmentAborted = true;
            listener.fragmentAbort();
        }
    }

    /**
     * Transfer forms add their own menu; forms that are not the main form clear the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (formType == FORM_TYPE_TRANSFER) {
            inflater.inflate(R.menu.menu_transfer_form, menu);
        } else {
            if (form != null && !form.isMainForm()) {
                menu.clear();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
        view = inflater.inflate(R.layout.fragment_form_pager, container, false);
        // The container id is recorded so nested fragments can be put in the same place.
        fragmentContainerId = container.getId();

        if (!fragmentAborted) {
            viewPager = (CustomViewPager) view.findViewById(R.id.form_viewpager);
            viewPager.setPageTransformer(true, new DepthPageTransformer());
            viewPager.setOnPageChangeListener(pageChangelistener);
            viewPager.setListener(this);
            pageViews = new ArrayList<View>();
            addPages();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    /**
     * No one can receive the transfer, so the form is submitted with user id -1 and an empty name,
     * then sent.
     */
    @Override
    public void onNoTransferUsersAvailable() {
        formData.setTransfer(-1, "", TransferActionType.Submit, null, formType != FORM_TYPE_TRANSFER, da.getNewEntityId());
        Analytics.INSTANCE.formTransferredNoUser();
        doSendForm();
    }

    /**
     * Help items force the help dialog; the transfer items open the cancel (1) or decline (0)
     * dialog or show the decline message again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.form_menu_help:
            case R.id.form_time_menu_help:
                showInfoDialog(true);
                return true;
            case R.id.menu_transfer_form_help:
                showInfoDialog(true);
                return true;
            case R.id.menu_transfer_form_cancel:
                showTransferDeclineOrCancelDialog(1);
                return true;
            case R.id.menu_transfer_form_decline_message:
                showTransferDeclineMessageDialog(transferForm);
                return true;
            case R.id.menu_transfer_form_decline:
                showTransferDeclineOrCancelDialog(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * Page number from the contents list or tablet list; moves the pager to the PageView with that
     * number.
     */
    @Override
    public void onPageSelected(int page) {
        for (int i = 0; i < pageViews.size(); i++) {
            if (((PageView) pageViews.get(i)).getPageNumber() == page) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Hides save when drafts are not allowed; for transfers, hides the decline message unless the
     * form was declined, and the decline item for the first user.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (hideSaveDraft) {
            MenuItem menuItem = menu.findItem(R.id.form_menu_save);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        } else if (formType == FORM_TYPE_TRANSFER) {
            if (!transferForm.getDeclined()) {
                MenuItem menuItem = menu.findItem(R.id.menu_transfer_form_decline_message);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

            if (transferForm.isFirstUser()) {
                MenuItem menuItem = menu.findItem(R.id.menu_transfer_form_decline);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Writes a type key (module, order job or timekeeping event) plus the form data, focus, scroll
     * positions, camera file, queued deletions and transfer state. Section and transfer forms
     * write no type key here; onCreate recognises them from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (module != null) {
            outState.putSerializable(MODULE, module);
        }

        if (orderJob != null) {
            outState.putLong(ORDER_JOB_ID, orderJob.getOrderJobId());
            outState.putInt(STATUS_INDEX, orderJob.getFormDataStatusIndex());
        }

        if (timekeepingEvent != null) {
            outState.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        }

        outState.putSerializable(FORM_DATA, formData);

        outState.putInt(CURRENT_ACTIVITY_FIELD_INDEX, currentActivityFieldIndex);
        outState.putInt(CURRENT_FIELD_INDEX, currentFieldIndex);

        if (currentFieldState != null) {
            outState.putSerializable(CURRENT_FIELD_STATE, (Serializable) currentFieldState);
        }

        if (pageViews != null) {
            // One scroll offset per form page, read from the page view at the same position.
            positions = new int[form.getPages().size()];

            for (int i = 0, positionsLength = positions.length; i < positionsLength; i++) {
                int scrollY = pageViews.get(i).getScrollY();
                positions[i] = scrollY;
            }

            outState.putIntArray(POSITIONS, positions);
        }

        if (cameraTempImageFile != null) {
            outState.putSerializable(CAMERA_TEMP_IMAGE_FILE, cameraTempImageFile);
        }

        // Kept so addPagesInit can restore the focused field if the views are rebuilt while the
        // instance is retained.
        savedFieldIndex = currentFieldIndex;
        outState.putBoolean(IS_FORM_DRAFT, formDraft);

        if (deletedBinaryFiles != null) {
            outState.putStringArrayList(DELETED_IMAGE_FILES, (ArrayList<String>) deletedBinaryFiles);
        }

        outState.putInt(FRAGMENT_CONTAINER_ID, fragmentContainerId);
        outState.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);
        outState.putInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, lastReceivedTransferPageNumber);
        outState.putBoolean(ALL_BINARIES_DOWNLOADED, allBinariesDownloaded);

        if (apiFieldValues != null) {
            outState.putSerializable(API_FIELD_VALUES, apiFieldValues);
        }
    }

    /**
     * Removes the scan from its field view and from formData and marks the data changed.
     */
    @Override
    public void onScanDeleted(FormFieldData formFieldData) {
        FieldView fieldView = getCurrentActivityField();
        fieldView.removeScan(formFieldData);
        formData.removeFieldValue(formFieldData);
        formData.setDirty(true);
    }

    /**
     * Dismisses any field dialog and the help dialog so no window is left open after the fragment
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (currentFieldDialog != null && currentFieldDialog.isShowing()) {
            currentFieldDialog.dismiss();
        }

        if (dialogInfo != null) {

            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }

            dialogInfo = null;
        }
    }

    /**
     * Action 0 declines and anything else cancels; the message is stored with the action and the
     * form is sent.
     */
    @Override
    public void onTransferDeclineOrCancel(int actionType, String message) {
        formData.setTransfer(-1, "", actionType == 0 ? TransferActionType.Decline : TransferActionType.Cancel, message, false, da.getNewEntityId());

        if (formData.isTransferCancel()) {
            Analytics.INSTANCE.transferCancelled();
        } else {
            Analytics.INSTANCE.transferDeclined();
        }

        doSendForm();
    }

    /**
     * Records the chosen user as the transfer target and sends; the fifth argument is true for
     * every form type but transfer.
     */
    @Override
    public void onTransferUserSelected(TransferUser user) {
        formData.setTransfer(user.getId(), user.getName(), TransferActionType.Transfer, null, formType != FORM_TYPE_TRANSFER, da.getNewEntityId());
        Analytics.INSTANCE.formTransferred();
        doSendForm();
    }

    /**
     * Finishes setup once the view exists. If the declined-transfer batch starts, the start-up
     * dialogs wait for onBinaryBatchDownnloadComplete; otherwise they show now.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!fragmentAborted) {
            addPagesInit();

            // When a batch download starts, the initial dialogs are shown once it completes
            boolean dialogsDeferred = downloadBinariesForDecline();
            if (!dialogsDeferred) {
                showInitialDialogs();
            }
        }
    }

    /**
     * Saves a draft without validation: queued binary deletions run, the section snapshot is
     * dropped for drafts and transfers, and the activity stores formData. Analytics records
     * whether this is a first save or a repeat.
     */
    public void saveForm() {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();
        deleteDeletedBinaryFiles();

        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }

        listener.onSaveFormDraft(formData, tag);

        if (formType == FORM_TYPE_MODULE) {
            if (!formDraft) {
                Analytics.INSTANCE.formDraftSavedFirst();
            } else {
                Analytics.INSTANCE.formDraftSavedAgain();
            }
        } else if (formType == FORM_TYPE_TRANSFER) {
            if (!formDraft) {
                Analytics.INSTANCE.transferDraftSavedFirst();
            } else {
                Analytics.INSTANCE.transferDraftSavedAgain();
            }
        }
    }

    /**
     * Called on the main fragment when a section form ends: the section's cached aggregates are
     * cleared, the section form is popped, and the item list is shown again when cancelToList is
     * true.
     */
    public void sectionFormClosed(int pageIndex, int fieldIndex, boolean cancelToList, boolean readOnly, FragmentManager fragmentManager) {
        clearSectionFormFieldAggValuesCache(pageIndex, fieldIndex);
        fragmentManager.popBackStack();
        if (cancelToList) {
            showSectionItemsListFragment(pageIndex, fieldIndex, readOnly, fragmentManager);
        }
    }

    /**
     * Add from the item list: a new item (-1) that returns to the list when closed.
     */
    public void sectionItemsListFragmentAdd(int pageIndex, int fieldIndex, FragmentManager fragmentManager) {
        showSectionFormFragment(pageIndex, fieldIndex, -1, true, false, fragmentManager);
    }

    public void sectionItemsListFragmentItemSelected(int pageIndex, int fieldIndex, int sectionFormInstanceNum, boolean readOnly, FragmentManager fragmentManager) {
        showSectionFormFragment(pageIndex, fieldIndex, sectionFormInstanceNum, true, readOnly, fragmentManager);
    }

    /**
     * Send button: required fields, then the hidden-data check, then any transfer user choice,
     * then the send.
     */
    public void sendForm() {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();

        if (checkReqFields() && checkExistHiddenFieldsWithValues(false)) {
            doSendFormWithTransferCheck();
        }
    }

    @Override
    public void setCalculationResult(String fieldFullyQualifiedPath, Object result) {
        // Inside a section form a section path is reduced to a two-part path of page 1 and the
        // section field index; results for paths with no field view are dropped.
        if (formType == FORM_TYPE_SECTION && FieldPathUtils.isSectionFieldPath(fieldFullyQualifiedPath)) { // If is in a nested section then convert the 3 part array to 2 part array using the section numbers
            FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldFullyQualifiedPath);
            fieldFullyQualifiedPath = FieldPathUtils.buildPath(1, pathValues.getSectionFieldIndex());
        }

        FieldView fieldView = getFieldView(fieldFullyQualifiedPath);
        if (fieldView != null) {
            fieldView.setValue(result);
        }
    }

    /**
     * Shows or hides the field or page a condition names. In a section form, section paths are
     * reduced to page and section field index; on other forms, a page change recomputes the
     * transfer points, may move the pager, and refreshes the page list and footer.
     */
    @Override
    public void setConditionResult(String fieldFullyQualifiedPath, boolean resultIsFalse) {
        if (formType == FORM_TYPE_SECTION) {
            if (FieldPathUtils.isSectionFieldPath(fieldFullyQualifiedPath)) { // If is in a nested section then convert the 3 part array to 2 part array using the section numbers  { 1, 2, 3 } -> { 1, 3 }
                FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldFullyQualifiedPath);
                fieldFullyQualifiedPath = FieldPathUtils.buildPath(pathValues.getPageIndex(), pathValues.getSectionFieldIndex());
            }
            LinearLayout v = getFieldView(fieldFullyQualifiedPath);
            if (v != null) {
                v.setVisibility(resultIsFalse ? View.GONE : View.VISIBLE);
            }
        } else {
            if (FieldPathUtils.isFieldPath(fieldFullyQualifiedPath)) {
                LinearLayout view = getFieldView(fieldFullyQualifiedPath);

                if (view != null) {
                    view.setVisibility(resultIsFalse ? View.GONE : View.VISIBLE);
                }
            } else {
                PageView view = getPageView(fieldFullyQualifiedPath);

                if (view != null) {
                    view.setVisibility(resultIsFalse ? View.GONE : View.VISIBLE);

                    // Page visibility changed, so recompute the transfer point pages
                    nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                    prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, form, formData);
                    Log.debug("setConditionResult(): prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}", prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

                    // When the current page is the one just made visible and is not page 0, the
                    // pager goes to the nearest visible page before it, if there is one.
                    if (currentPageNumber == view.getPageNumber() && !resultIsFalse) {

                        if (currentPageNumber > 0) {
                            int nextVisiblePage = getNextVisiblePage(currentPageNumber - 1, currentPageNumber, false);

                            if (nextVisiblePage != currentPageNumber) {
                                viewPager.setCurrentItem(nextVisiblePage);
                            }
                        }
                    }

                    updatePageListAdapter(view);
                    updateFooterButtons();
                }
            }
        }
    }

    /**
     * Wires the footer for the form type. Section forms get cancel, save-and-add (new editable
     * items only) and done; timekeeping forms get cancel and send; order, module and transfer
     * forms get save draft and send, or cancel and send when drafts are hidden. Page navigation is
     * wired only for forms with more than one page.
     */
    public void setFooterControls() {
        Button send = (Button) view.findViewById(R.id.form_footer_button_send);
        Button save = (Button) view.findViewById(R.id.form_footer_button_draft);
        Button cancel = (Button) view.findViewById(R.id.form_footer_button_cancel);
        Button addSection = (Button) view.findViewById(R.id.form_footer_button_save_add);
        Button doneSection = (Button) view.findViewById(R.id.form_footer_button_done);

        switch (formType) {
            case FORM_TYPE_SECTION:
                save.setVisibility(View.GONE);
                send.setVisibility(View.GONE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelSectionForm();
                    }
                });
                cancel.setVisibility(View.VISIBLE);
                if (readOnly) {
                    // With only cancel left, it is centred in the footer.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    cancel.setLayoutParams(params);
                    addSection.setVisibility(View.GONE);
                } else {
                    addSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveAddSectionForm(false);
                        }
                    });
                    addSection.setVisibility(isEditSectionFormItem() ? View.GONE : View.VISIBLE);
                }
                if (readOnly) {
                    doneSection.setVisibility(View.GONE);
                } else {
                    doneSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            doneSectionForm(false);
                        }
                    });
                    doneSection.setVisibility(View.VISIBLE);
                }
                break;
            case FORM_TYPE_TIMEKEEPING:
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utilities.hideKeyboard(context, FormPagerFragment.this.view);
                        ((TimekeepingActivity) listener).onCancelPressed(timekeepingEvent);
                    }
                });
                cancel.setVisibility(View.VISIBLE);
                save.setVisibility(View.GONE);
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendForm();
                    }
                });
                break;
            case FORM_TYPE_ORDER:
            case FORM_TYPE_MODULE:
            case FORM_TYPE_TRANSFER:
                if (!hideSaveDraft) {
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveForm();
                        }
                    });
                } else {
                    save.setVisibility(View.GONE);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utilities.hideKeyboard(context, FormPagerFragment.this.view);
                            ((FormActivity) listener).onBackPressed();
                        }
                    });
                    cancel.setVisibility(View.VISIBLE);
                }
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendForm();
                    }
                });
                break;
        }

        if (form.getPages() != null && form.getPages().size() > 1) {
            tocPages = (Button) view.findViewById(R.id.form_footer_button_pages);
            buttonNext = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_next);
            buttonPrevious = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_previous);
            updateFooterButtons();

            if (!tablet) {
                tocPages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FormTocDialogFragment dialogFragment = FormTocDialogFragment.newInstance();
                        dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
                        dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment");
                    }
                });
            }

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Next tries the following page and onward (inc false includes it), stopping
                    // before the transfer point. Example: current 1, page 2 hidden, page 3
                    // visible: the pager moves to 3.
                    if (currentPageNumber < form.getPages().size() - 1) {
                        int desiredPage = currentPageNumber + 1;
                        int nextVisiblePage = getNextVisiblePage(desiredPage, currentPageNumber, false);

                        if (nextVisiblePage != currentPageNumber) {
                            viewPager.setCurrentItem(nextVisiblePage);
                        }
                    }
                }
            });

            buttonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Previous searches backward from the page before the current one; if none is
                    // visible the pager stays.
                    if (currentPageNumber > 0) {
                        int desiredPage = currentPageNumber - 1;
                        int nextVisiblePage = getNextVisiblePage(desiredPage, currentPageNumber, false);

                        if (nextVisiblePage != currentPageNumber) {
                            viewPager.setCurrentItem(nextVisiblePage);
                        }
                    }
                }
            });
        }
    }

    public void setForm(Form form) {
        this.form = form;
    }

    /*
     * Show the help dialog when forced or when it hasn't been shown yet for this form type
     */
    public void showInfoDialog(boolean force) {
        // Help appears when forced, or the first time a timekeeping or module form opens; the
        // shown flag is stored at once, after push-received processing is turned off in the
        // activity.
        if (force || (formType == FORM_TYPE_TIMEKEEPING && !da.getFormTimeHelpShown()) || (formType == FORM_TYPE_MODULE && !da.getFormHelpShown())) {
            ((BaseActionBarActivity) getActivity()).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();

            if (formType == FORM_TYPE_TIMEKEEPING) {
                da.setFormTimeHelpShown();
            } else {
                da.setFormHelpShown();
            }

            dialogInfo = new DialogInfo(getActivity(), formType == FORM_TYPE_TIMEKEEPING ? 4 : 0, null, null);
            dialogInfo.show();
        }
    }

    public void showTransferDeclineMessageDialog(TransferForm transferForm) {
        TransferDeclineMessageDialogFragment dialogFragment = TransferDeclineMessageDialogFragment.newInstance(transferForm.getName(), transferForm.getLastUserName(), transferForm.getDeclineNotes());
        dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment");
    }

    /**
     * Decline (0) shows the user the form goes back to; cancel shows "Me".
     */
    public void showTransferDeclineOrCancelDialog(int actionType) {
        String declineToUserName = actionType == 0 ? transferForm.getDeclineToUserName() : "Me";
        TransferDeclineOrCancelDialogFragment dialogFragment = TransferDeclineOrCancelDialogFragment.newInstance(actionType, declineToUserName);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment");
    }

    /**
     * Adds or removes one page in the list after its visibility changed, treating pages at or past
     * the transfer point as hidden.
     */
    public void updatePageListAdapter(PageView pageView) {
        boolean visible = (pageView.getVisibility() == View.VISIBLE);

        if (nextVisibleTransferPointPageNumber != -1 && pageView.getPageNumber() >= nextVisibleTransferPointPageNumber) {
            visible = false;
        }

        pageListAdapter.updateList(pageView, visible);
    }

    /**
     * Decrypts a stored recording off the main thread. Parameters are, in order, the encrypted
     * path, the decrypted target path and the audio Intent; a null result means decryption failed,
     * and a progress dialog covers the work.
     */
    private class AudioFileDecryptTask extends AsyncTask<Object, Void, Intent> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Intent doInBackground(Object[] params) {
            Intent audioIntent = null;

            try {
                String origAudioFilePath = params[0].toString();
                String tempDecryptedAudioFilePath = params[1].toString();
                audioIntent = (Intent) params[2];
                EncryptDecryptFactory.create().decryptFile(origAudioFilePath, tempDecryptedAudioFilePath, false);
            } catch (GeneralSecurityException | IOException e) {
                Log.error("AudioFileDecryptTask.doInBackground(): ", e);
                audioIntent = null;
            }

            return audioIntent;
        }

        @Override
        protected void onPostExecute(Intent audioIntent) {
            super.onPostExecute(audioIntent);
            closeProgressDialog();

            if (audioIntent != null) {
                startActivityForResult(audioIntent, AUDIO_INTENT);
            } else {
                Utilities.showMessage(context, getString(R.string.error_showing_audio_screen));
            }
        }
    }
}
