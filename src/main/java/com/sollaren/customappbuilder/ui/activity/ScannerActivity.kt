package com.sollaren.customappbuilder.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.ui.ids.ViewIds
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.FormField
import com.sollaren.customappbuilder.models.ScanParameters
import com.sollaren.customappbuilder.models.ValidationTypes
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.PermissionManager
import com.sollaren.federal.R
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Scanner activity used for capturing barcodes from the camera.
 */
class ScannerActivity : BaseFragmentActivity(), ISaveWork, BarcodeCallback, InputDialogInterface,
    ConfirmDialogFragment.Listener {

    /**
     * List of scanned data.
     */
    private lateinit var scanData: MutableList<String>

    /**
     * Field definition
     */
    private lateinit var scannerFormField: FormField

    /**
     * Initial scan count
     */
    private var initialScanCount = 0

    /**
     * Media player used when a scan is successful.
     */
    private lateinit var successSound: MediaPlayer

    /**
     * Media player used for audio feedback when a scan is unsuccessful.
     */
    private lateinit var errorSound: MediaPlayer

    /**
     * Vibrator used for tactile feedback.
     */
    private lateinit var vibrator: Vibrator

    /**
     * Handler used for callbacks.
     */
    private lateinit var handler: Handler

    /**
     * Object responsible for managing Marshmallow runtime permissions.
     */
    private lateinit var permissionManager: PermissionManager

    /**
     * @return true if data can be saved else false.
     */
    override fun canSaveWork(): Boolean {
        // Always false. Scanned values leave this screen only through the result intent set in
        // closeScreen.
        return false
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState bundle for previously saved state
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_scanner)

        // Keep screen on while using the scanner
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The no-argument Handler binds to the looper of the calling thread. Since this runs in
        // onCreate, every delayed callback runs on the main thread.
        handler = Handler()

        // Check if previous state was saved
        scanData = savedInstanceState?.let { it.getStringArrayList(SCAN_DATA) as MutableList<String> } ?: ArrayList()
        //This is for scanning a generic barcode
        if(intent.hasExtra(DEFAULT_SINGLE_GENERIC_SCAN)){
            // A generic scan builds its own field. An entry limit of 1 sends results through the
            // single-scan branch, which closes after the first valid value. Manual entry off hides
            // its button.
            initialScanCount = 0
            updateStatusLabel()
            scannerFormField = FormField()
            scannerFormField.entryLimit = 1
            val scanParameters = ScanParameters()
            scanParameters.validationType = ValidationTypes.None
            scanParameters.allowManualEntry = false
            scannerFormField.scanParameters = scanParameters
        }
        else {
            // If scan count is not saved, set scan count to 0 and update status label
            initialScanCount = intent.getIntExtra(INITIAL_SCAN_COUNT, 0)
            updateStatusLabel()
            // Unless DEFAULT_SINGLE_GENERIC_SCAN is passed, callers must supply a FormField under
            // SCANNER_FORM_FIELD. Without it, this cast throws and onCreate fails.
            scannerFormField = intent.getSerializableExtra(SCANNER_FORM_FIELD) as FormField
        }
        // This must run after scannerFormField is assigned, because it reads
        // scanParameters.allowManualEntry.
        setupScreenButtons()
        updateStatusLabel()

        // Init scanner
        initScanner(intent)

        // Init beep sounds and vibrator
        initBeepAndVibrate()

        // Init permission manager and request camera permission
        permissionManager = PermissionManager(this, null)
        // The permission request runs last: the granted callback starts decoding and the
        // inactivity timer, which need the scanner view and handler set up above.
        requestPermissions()
    }

    /**
     * Called when the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).resume()
    }

    /**
     * Called when the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).pause()
    }

    /**
     * Called when the activity is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // MediaPlayer.create gives null when a sound can't be loaded, which leaves it uninitialized.
        if (this::successSound.isInitialized) successSound.release()
        if (this::errorSound.isInitialized) errorSound.release()
        super.onDestroy()
    }

    /**
     * Save the state of the activity before it was paused.
     *
     * @param outState bundle to which we are saving the activity state
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // scanData is restored in onCreate under SCAN_DATA. initialScanCount is not saved; it is
        // read again from the intent.
        super.onSaveInstanceState(outState)

        // Save current state of the activity
        outState.putStringArrayList(SCAN_DATA, scanData as ArrayList<String>)
    }

    /**
     * Called when a key is pressed. Allow the scanner to receive events.
     *
     * @param keyCode int representation of the pressed key
     * @param event   event representing the key press
     *
     * @return true if we handled the key
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Handle the event for the scanner
        return (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).onKeyDown(keyCode,
            event) || super.onKeyDown(keyCode, event)
    }

    /**
     * Handle the result of the Marshmallow runtime permission request.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Called when the positive button at the bottom of the fragment is pressed.
     *
     * @param dialogId integer representing the dialog ID
     * @param data     optional bundle containing the data.
     */
    override fun dialogPositive(dialogId: Int, data: Any?) {
        // Handle the event for the permission manager
        permissionManager.dialogPositive(dialogId, data)
    }

    /**
     * Called when the negative button at the bottom of the fragment is pressed.
     *
     * @param dialogId integer representing the dialog ID
     * @param data     any miscellaneous data or null
     */
    override fun dialogNegative(dialogId: Int, data: Any?) {
        // Handle the event for the permission manager
        permissionManager.dialogNegative(dialogId, data)
    }

    /**
     * Called when the cancel button is pressed.
     *
     * @param dialogId number representing the dialog ID
     */
    override fun dialogCancel(dialogId: Int) {
        // Any cancelled dialog restarts decoding, whatever its dialogId. showManualEntryDialog
        // stopped the scan before showing the input dialog.
        startScan()
    }

    /**
     * Called when the ok button on the input dialog is pressed.
     *
     * @param id    integer representing the dialog ID
     * @param value text entered by the user
     */
    override fun dialogOk(id: Int, value: String?) {
        // The input dialog must pass non-null text, or this throws. Manual text goes through the
        // same limit and validation checks as a camera scan.
        processScanResult(value!!)
    }

    /**
     * A barcode has been decoded.
     */
    override fun barcodeResult(rawResult: BarcodeResult) {
        processScanResult(rawResult)
    }

    /**
     * Allows adding additional points.
     */
    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}

    /**
     * Process the scan result.
     *
     * @param scanResult the object containing all of the scan data
     */
    private fun processScanResult(scanResult: BarcodeResult) {
        // Hide viewfinder
        hideScanViewFinder()

        // Get raw text from scan
        val scanText = scanResult.text
        processScanResult(scanText)
    }

    /**
     * Process the scan result.
     *
     * @param scanText the scanned text
     */
    private fun processScanResult(scanText: String) {
        // Scanned values are written to the log only in internal builds.
        if (BuildConfigUtils.isCabInternal()) {
            //Don't log scan text in production
            Log.debug("processScanResult(): scan={}", scanText)
        }

        // Disable manual entry and inactivity timer here so they don't get triggered if the user
        // presses the manual entry button in the 1st or 2nd seconds after a valid scan
        disableManualEntry()
        // Every path below restarts the timer except a valid single-entry scan, which closes the
        // screen instead. Stopping first keeps only one timeout pending.
        stopInactivityTimer()

        // Check entry limit
        val entryLimit = scannerFormField.entryLimit
        // With an entry limit of 1, checkScanCount is skipped. A valid scan ends the screen after
        // SCAN_TOAST_DURATION, so the manual entry button and inactivity timer are not turned back
        // on in that path.
        if (entryLimit == 1) {
            // Scan must be validated when entry limit is 1
            val scanValidated = scannerFormField.validateScanText(scanText)
            if (scanValidated) {
                // Show success message with scan data
                showSuccessToast(scanText)
                // Play success sound and vibrate
                playSuccessAndVibrate()
                // Add scan data to the list
                scanData.add(scanText)
                // Return to the fragment automatically after a short delay
                closeScreenWithDelay()
            } else {
                // Show error message about invalid scan
                showErrorToast(INVALID_SCAN)
                // Play error sound and vibrate
                playErrorAndVibrate()
                // Resume scanner after a short delay
                resumeScannerWithDelay()
                // Restart inactivity timer
                startInactivityTimer()
            }
        } else {
            // Check scan limit
            val scanLimitOk = scannerFormField.checkScanCount(scanData.size + initialScanCount)
            // The limit check counts values the field held before this screen opened plus this
            // session's scans, and runs before the new scan is added. For example,
            // initialScanCount 3 and two scans here pass 5 to checkScanCount. Scans over the limit
            // are never validated.
            if (scanLimitOk) {
                // In the multi-entry branch, a valid scan adds to the list and the status label,
                // and scanning resumes. An invalid one is dropped.
                val scanValidated = scannerFormField.validateScanText(scanText)
                if (scanValidated) {
                    // Show success message with scan data
                    showSuccessToast(scanText)
                    // Play success sound and vibrate
                    playSuccessAndVibrate()
                    // Add scan data to the list
                    scanData.add(scanText)
                    // Update status label
                    updateStatusLabel()
                    // Resume scanner after a short delay
                    resumeScannerWithDelay()
                } else {
                    // Show error message about invalid scan
                    showErrorToast(INVALID_SCAN)
                    // Play error sound and vibrate
                    playErrorAndVibrate()
                    // Resume scanner after a short delay
                    resumeScannerWithDelay()
                }
            } else {
                // Show error message about scan limit being reached
                showErrorToast(SCAN_LIMIT_REACHED)
                // Play error sound and vibrate
                playErrorAndVibrate()
                // Resume scanner after a short delay
                resumeScannerWithDelay()
            }
            // Restart inactivity timer
            startInactivityTimer()
        }
    }

    /**
     * Set up the buttons for the screen.
     */
    private fun setupScreenButtons() {
        findViewById<Button>(ViewIds.scannerCloseButton).setOnClickListener { closeScreen() }

        // Create button for manual entry if it's allowed
        val allowManualEntry = scannerFormField.scanParameters.allowManualEntry
        // When manual entry is not allowed, the button is hidden here. resumeScannerWithDelay also
        // leaves it disabled.
        if (allowManualEntry) {
            findViewById<Button>(ViewIds.scannerManualEntryButton).setOnClickListener { showManualEntryDialog() }
        } else {
            findViewById<Button>(ViewIds.scannerManualEntryButton).visibility = View.GONE
        }
    }

    /**
     * Set the status label with the number of barcodes scanned.
     */
    private fun updateStatusLabel() {
        // Update status label with the number of barcodes scanned
        val numScanItems = scanData.size + initialScanCount
        // The label stays hidden until at least one item exists. For example, initialScanCount 2
        // with no scans in this session shows 2. The count never drops, so the label is never
        // hidden again.
        if (numScanItems > 0) {
            findViewById<TextView>(ViewIds.scannerStatusLabel).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.scannerStatusLabel).text = getString(
                R.string.scan_status, numScanItems
            )
        }
    }

    /**
     * Initialize the media players and vibrator.
     */
    private fun initBeepAndVibrate() {
        // Initialize sounds
        successSound = MediaPlayer.create(this, R.raw.success_beep)
        errorSound = MediaPlayer.create(this, R.raw.error_beep)

        // Initialize vibrator
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Initialize the scanner.
     *
     * @param intent intent from the calling activity
     */
    private fun initScanner(intent: Intent) {
        // Initialize scanner
        // Set the listener that the scanner uses to communicate with the scanner state
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).barcodeView.addStateListener(
            scannerStateListener
        )
        // Initialize the scanner view from the intent
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).initializeFromIntent(
            intent
        )
    }

    /**
     * Request the camera permission.
     */
    private fun requestPermissions() {
        val requestedPermissions = arrayOf<String>(Manifest.permission.CAMERA)
        val permissionHistory = DataAccess.getInstance().permissionHistory
        permissionManager.requestPermissions(requestedPermissions,
            permissionHistory,
            object : PermissionManager.Listener {
                // Denial closes the screen, which still returns whatever scanData holds, including
                // values restored from saved state.
                override fun onDenied(permissionsRequested: String, permissionsDenied: String) {
                    // If the camera permission is denied no point on keeping the activity open
                    closeScreen()
                }

                // The inactivity timer starts only after the camera permission is granted. Before
                // that, nothing closes the screen by timeout.
                override fun onGranted(permissionsApproved: String, hasPermissionBeenGranted: Boolean) {
                    startScan()
                    startInactivityTimer()
                }

                override fun savePermissionHistory(permissionHistory: Set<String>) {
                    DataAccess.getInstance().savePermissionHistory(permissionHistory)
                }
            },
            R.string.camera_permission_info,
            false,
            true)
    }

    /**
     * Show the scan view finder.
     */
    private fun showScanViewFinder() {
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).viewFinder.visibility =
            View.VISIBLE
    }

    /**
     * Hide the scan view finder.
     */
    private fun hideScanViewFinder() {
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).viewFinder.visibility = View.GONE
    }

    /**
     * Start the inactivity timer.
     */
    private fun startInactivityTimer() {
        // Set a timer to close the activity after a period of inactivity
        handler.postDelayed(inactivityTimeoutCallback, INACTIVITY_TIMEOUT)
    }

    /**
     * Stop the inactivity timer.
     */
    private fun stopInactivityTimer() {
        // Remove inactivity callbacks
        handler.removeCallbacks(inactivityTimeoutCallback)
    }

    /**
     * Start the scan.
     */
    private fun startScan() {
        // Show viewfinder
        showScanViewFinder()

        // Start decoding
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).decodeSingle(
            this
        )
    }

    /**
     * Stop the scan.
     */
    private fun stopScan() {
        // Hide viewfinder
        hideScanViewFinder()

        // Stop decoding
        (findViewById<DecoratedBarcodeView>(ViewIds.scannerView)).barcodeView.stopDecoding()
    }

    /**
     * Display a toast that tells the user the scan was successful.
     *
     * @param barcode result text from the scan
     */
    private fun showSuccessToast(barcode: String) {
        val message = getString(R.string.scan_success_message, barcode)
        showCustomToast(message)
    }

    /**
     * Display a toast that tells the user the scan failed.
     */
    private fun showErrorToast(error: Int) {
        var message: String
        // Any code other than the two known reasons shows the generic unknown-error text.
        when (error) {
            SCAN_LIMIT_REACHED -> message = getString(R.string.scan_limit_reached)
            INVALID_SCAN -> message = getString(R.string.invalid_scan_value)
            else -> message = getString(R.string.unknown_error)
        }
        showCustomToast(message, true)
    }

    /**
     * Display a custom toast with some text and icon.
     *
     * @param message text displayed inside the toast
     * @param error   True if error, else false for success
     */
    private fun showCustomToast(message: String, error: Boolean = false) {
        val toast = Toast(this)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        val layout = layoutInflater.inflate(R.layout.dialog_scan_status, null)
        toast.view = layout

        // Get icons and text views
        val successIcon = layout.findViewById<ImageView>(R.id.dialog_scan_success_icon)
        val errorIcon = layout.findViewById<ImageView>(R.id.dialog_scan_error_icon)
        val textView = layout.findViewById<TextView>(R.id.dialog_scan_message)

        // Set the appropriate icon visible based on the if error or not
        if (error) {
            successIcon.visibility = View.GONE
            errorIcon.visibility = View.VISIBLE
        } else {
            successIcon.visibility = View.VISIBLE
            errorIcon.visibility = View.GONE
        }

        // Set the message
        textView.text = message

        // Display the toast
        toast.show()
    }

    /**
     * Show the input dialog fragment for the user to manually enter some text.
     */
    private fun showManualEntryDialog() {
        // Hide viewfinder
        stopScan()
        // dialogOk ignores the dialog ID, so any OK from an input dialog is processed as a scan.
        val dialogFragment = InputDialogFragment.newInstance(DIALOG_ID_MANUAL_ENTRY,
            getString(R.string.enter_barcode))
        dialogFragment.show(fragmentManager,
            "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment")
    }

    /**
     * Resume the scanner after a delay.
     */
    private fun resumeScannerWithDelay() {
        // For 2000 ms (equal to SCAN_TOAST_DURATION) the viewfinder stays hidden and manual entry
        // stays disabled, so the feedback toast can show before the next scan is taken.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The screen may already be finishing from the close button, a permission denial
                // or the inactivity timeout. This check keeps a late callback from restarting
                // decoding.
                if (!isFinishing) {
                    // Resume scanner
                    startScan()
                    
                    val allowManualEntry =
                        scannerFormField.scanParameters.allowManualEntry
                    
                    // Enable manual entry button if allowed
                    if (allowManualEntry) {
                        enableManualEntry()
                    }
                }
            }
        }, 2000)
    }

    /**
     * Disable the manual entry button.
     */
    private fun disableManualEntry() {
        val manualEntryButton: Button = findViewById(ViewIds.scannerManualEntryButton)
        manualEntryButton.isEnabled = false
    }

    /**
     * Enable the manual entry button.
     */
    private fun enableManualEntry() {
        val manualEntryButton: Button = findViewById(ViewIds.scannerManualEntryButton)
        manualEntryButton.isEnabled = true
    }

    /**
     * Play success sound and vibrate.
     */
    private fun playSuccessAndVibrate() {
        // Vibrate for 100 milliseconds for success
        vibrator.vibrate(SUCCESS_VIBRATION_DURATION)
        successSound.start()
    }

    /**
     * Play error sound and vibrate.
     */
    private fun playErrorAndVibrate() {
        // Vibrate for 500 milliseconds for error
        vibrator.vibrate(ERROR_VIBRATION_DURATION)
        errorSound.start()
    }

    /**
     * The result is always RESULT_OK, including after a denied permission, the close button or a
     * timeout. The list may be empty, and it holds only this session's scans, not
     * initialScanCount.
     */
    private fun closeScreen() {
        // Stop inactivity timer
        stopInactivityTimer()

        // Return the scan data
        val returnIntent = Intent()
        // The cast works because scanData is always an ArrayList: it is created as one in onCreate
        // or restored from the bundle.
        returnIntent.putStringArrayListExtra(SCAN_DATA, scanData as ArrayList<String>)

        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Only the valid single-entry path uses this delay, so the success toast, sound and vibration
     * play before the screen finishes.
     */
    private fun closeScreenWithDelay() {
        // Return to the app after a short delay
        handler.postDelayed(object: Runnable {
            override fun run() {
                // A timeout or close button may have finished the screen during the delay. This
                // check keeps closeScreen from setting the result and finishing a second time.
                if (!isFinishing) {
                    closeScreen()
                }
            }
        }, SCAN_TOAST_DURATION)
    }

    /**
     * Callback that is run when the activity has been inactive for a period of time.
     */
    private val inactivityTimeoutCallback: Runnable = object : Runnable {
        // Posted by startInactivityTimer with INACTIVITY_TIMEOUT (120000 ms, two minutes) and
        // removed on every processed result or close. The screen closes only after two minutes
        // with no result.
        override fun run() {
            if (!isFinishing) {
                Log.debug("inactivityTimeoutCallback(): Closing scanner screen due to inactivity")
                closeScreen()
            }
        }
    }

    /**
     * Listener used for error reporting.
     */
    private val scannerStateListener: CameraPreview.StateListener = object : CameraPreview.StateListener {

        override fun previewSized() {
            //Don't care
        }

        override fun previewStarted() {
            //Don't care
        }

        override fun previewStopped() {
            //Don't care

        }

        // Camera errors are only logged. They do not close the screen or return a result.
        override fun cameraError(error: Exception) {
            Log.error("Scanner camera error: ", error)
        }

        override fun cameraClosed() {
            //Don't care
        }
    }


    /**
     * INITIAL_SCAN_COUNT, SCANNER_FORM_FIELD and DEFAULT_SINGLE_GENERIC_SCAN are read from the
     * incoming intent. SCAN_DATA is used both for the result extra and for saved instance state.
     */
    companion object {
        /**
         * Logger for the class.
         */
        private val Log: Logger = LoggerFactory.getLogger(
            ScannerActivity::class.java)

        /**
         * Dialog ID for manual entry.
         */
        private const val DIALOG_ID_MANUAL_ENTRY = 1

        /**
         * Key for the initial scan count passed to the activity.
         */
        const val INITIAL_SCAN_COUNT = "initial_scan_count"

        /**
         * Key for the field that is being scanned into.
         */
        const val SCANNER_FORM_FIELD = "scanner_form_field"

        /**
         * Key for the scan data being returned by the activity.
         */
        const val SCAN_DATA = "scan_data"

        /**
         * Key that requests a single generic scan.
         */
        const val DEFAULT_SINGLE_GENERIC_SCAN = "default_single_generic_scan"

        /**
         * Reason for the error.
         */
        private const val SCAN_LIMIT_REACHED = 1

        /**
         * Reason for the error.
         */
        private const val INVALID_SCAN = 2

        /**
         * Time of inactivity after which the screen is closed.
         */
        private const val INACTIVITY_TIMEOUT: Long = 120000 //2 min

        /**
         * Duration of the success vibration.
         */
        private const val SUCCESS_VIBRATION_DURATION: Long = 100

        /**
         * Duration of the error vibration.
         */
        private const val ERROR_VIBRATION_DURATION: Long = 500

        /**
         * Duration of the success toast.
         */
        private const val SCAN_TOAST_DURATION: Long = 2000
    }
}
