package ai.belmelor.core.ui.scanner

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.ARCoreScanner
import ai.belmelor.core.scanning.ARCoreScanner.ScanResult
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.guidance.ScanningInstructions
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.scanning.validation.SnapshotValidator
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.ui.manual_dimensions.ManualDimensionsDialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.google.ar.core.ArCoreApk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suppresses the lint warning for the hard-coded and concatenated strings passed to setText.
 */
@SuppressLint("SetTextI18n")
class ScanActivity : AppCompatActivity() {

    companion object {
        private const val TAG: String = "ScanActivity"

        /** Modifiable at beginning of current activity */
        var deps: Dependencies = Dependencies()

        /**
         * Host-injectable dependencies.
         *
         * Default `deps` returns "no-op" stubs so a host can construct the activity without
         * wiring every field. Hosts that want the activity's upload / rename / cancel behaviour
         * to dispatch their real implementations override these slots before launching.
         */
        data class Dependencies(
            /** Whether to enable shipment rename. */
            val shouldRenameShipment: () -> Boolean = { false },
            /** Whether to show the weight input in the completion dialog. */
            val shouldShowWeightInput: Boolean = true,
            /** Called for the shipment rename flow with the user-chosen name. */
            val onRenameShipment: (newName: String) -> Unit = { _ -> },
            /**
             * Returns a list of additional naming options (label/value pairs) to show in the rename dialog.
             * They are listed before the barcode + date suggestions.
             */
            val getAdditionalNamingOptions: () -> List<NamingOption> = { emptyList() },
            /** Called when the user cancels the scan flow. */
            val onCancel: () -> Unit = {},
            /** Called when the scan flow finished normally. */
            val onFinish: () -> Unit = {},
            /**
             * Called when the user tapped "Finish" in the completion dialog and the scan is ready to upload.
             * Receives the scan result, the scan folder id and the validation result.
             */
            val onUpload: (context: Context, scanResult: ScanResult, scanFolderId: String, validation: SnapshotValidation) -> Unit = { _, _, _, _ -> },
            /** Called when the user discards a shipment. */
            val onDiscardShipment: () -> Unit = {},
            /** Optional callback receiving manually entered dimensions. */
            val onManualDimensions: ((Dimensions) -> Unit)? = null,
            /** When non-null, the ARCore session recording is written to this MP4 path. */
            val arcoreSessionMp4Path: String? = null,
            /** Whether ARCore sessions are recorded; passed on to [ARCoreScanner]. */
            val recordArcoreSessions: Boolean = false,
        )

        /**
         * @property label Display text shown in the dropdown (e.g. "<barcode> (barcode)")
         * @property value The actual title value applied when this option is selected
         */
        data class NamingOption(val label: String, val value: String) {
            companion object {
                /**  Generates a list of naming options from the host options, barcodes and current date.
                 * Barcode and date labels are suffixed with their source ("(barcode)", "(date)")
                 * so users understand where each suggestion comes from.  */
                fun shipmentNamingOptions(barcodes: List<BaseBarcode>): List<NamingOption> {
                    // Formatted in the device's default locale, and the label and the value use
                    // the same text.
                    val today = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date())
                    return buildList {
                        // Host-injected options come first so they prioritize above the defaults.
                        addAll(deps.getAdditionalNamingOptions())
                        // One option per barcode in list order; duplicate barcodes yield duplicate
                        // entries.
                        barcodes.forEach { barcode -> add(NamingOption("${barcode.text} (barcode)", barcode.text)) }
                        add(NamingOption("$today (date)", today))
                    }
                }
            }
        }
    }

    lateinit var view: ScanView
    lateinit var arCoreScanner: ARCoreScanner
    lateinit var scanningInstructions: ScanningInstructions

    private var isArCoreReady = false
    private var scanStartTime = 0L
    private var isUploadingShipment: Boolean = false

    // =============================================
    // Activity Lifecycle
    // =============================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Add back button callback
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back press discards both the scan files and the host shipment, then closes the
                // activity.
                discardShipmentAndFinish()
            }
        })

        // Without camera permission the rest of onCreate, including log and temp cleanup, is
        // skipped; initialisation resumes from onRequestPermissionsResult or onResume.
        if(!CameraPermissionHelper.hasCameraPermission(this)) {
            CameraPermissionHelper.requestCameraPermission(this)
            return
        }
        initializeARCore()

        // Clean up old log files and temp folders.
        val baseDirPath = getExternalFilesDir( null)?.absolutePath ?: filesDir.absolutePath
        // Log files older than seven days are deleted before the current one is rotated.
        val sevenDaysAgo = Clock.System.now().minus(7.days)
        Log.deleteLogFiles(baseDirPath, sevenDaysAgo)
        Log.rotateLogFile(baseDirPath)
        // Scanner cleanup runs only when ARCore was supported and the scanner constructed without
        // throwing.
        if(this::arCoreScanner.isInitialized) {
            arCoreScanner.cleanupCapturedImages()
            SnapshotFiles.cleanupOldTempFoldersAndZips(3)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before the scanner exists, orientation changes are ignored.
        if(this::arCoreScanner.isInitialized) {
            arCoreScanner.updateOrientation()
        }
    }

    /** Initialize ARCore scanner and UI components */
    private fun initializeARCore() {
        // The location request is not awaited; scanning starts regardless, and denial only means
        // no location in the metadata.
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ){
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 1001
            )
        }

        // Check ARCore support
        if (!checkARCoreSupport()) {
            return
        }

        try {
            arCoreScanner = ARCoreScanner(
                this,
                arcoreSessionMp4Path = deps.arcoreSessionMp4Path,
                recordArcoreSessions = deps.recordArcoreSessions
            )
            scanningInstructions = ScanningInstructions()
            view = ScanView(this)
            lifecycle.addObserver(view)
            // Set the content view
            setContentView(view.root)
            // Start timing and tracking
            scanStartTime = System.currentTimeMillis()

            arCoreScanner.attachPreview(view.surfaceView)
            // Set only after the scanner, view and preview are all in place; onResume and onPause
            // rely on it before touching view.
            isArCoreReady = true

            scanningInstructions.nextInstruction()
            scanningInstructions.addToLog("Started scanning")

            setupBarcodeObservation()
            setupDistanceObservation()
            setupInstructionObservation()
            setUpEstimatedProgressObservation()

            // Started after the observers are launched so instruction and log updates are
            // collected from the start.
            scanningInstructions.beginInstructions()

        } catch (e: Exception) {
            // e.message can be null, in which case "null" is logged.
            Log.e(TAG, e.message.toString())
            showErrorAndFinish("Failed to start ARCore: ${e.message}")
        }
    }

    /**
     * Setup barcode observation using coroutines
     */
    private fun setupBarcodeObservation() {
        // Use ARCore's StateFlow for continuous observation
        lifecycleScope.launch {
            arCoreScanner.observeNewBarcodes().collect { newBarcodes ->
                val currentList = view.currentBarcodes.toMutableList()
                // A barcode counts as already seen only when both value and symbologyName match;
                // the same text in two symbologies counts twice.
                val barcodesToAdd = newBarcodes.filterNot { barcode ->
                    currentList.any { existingBarcode ->
                        existingBarcode.value == barcode.value && existingBarcode.symbologyName == barcode.symbologyName
                    }
                }

                if (barcodesToAdd.isNotEmpty()) {
                    currentList.addAll(barcodesToAdd)
                    // Only the count is pushed to the view; currentList is a local copy of
                    // view.currentBarcodes.
                    view.updateStats(barcodeCount = currentList.size)
                }
            }
        }
    }

    /**
     * Setup distance observation using coroutines
     */
    private fun setupDistanceObservation() {
        lifecycleScope.launch {
            arCoreScanner.observeDistanceWarning().collect { warning ->
                view.setDistanceWarning(warning)
            }
        }
    }

    private fun setupInstructionObservation() {
        // Observe current instruction text
        lifecycleScope.launch {
            scanningInstructions.currentInstruction.collect { instruction ->
                view.updateInstruction(instruction)
            }
        }

        // Observe instruction log
        lifecycleScope.launch {
            scanningInstructions.instructionLog.collect { log ->
                view.updateInstructionLog(log)
            }
        }
    }

    private fun setUpEstimatedProgressObservation() {
        lifecycleScope.launch {
            arCoreScanner.estimatedProgress.collect { progress ->
                view.progressHorizontalBar.progress = progress.toInt()
                // toInt() drops the fraction, so a progress of 99.9 becomes 99 and keeps Finish
                // disabled.
                val isFinished = progress.toInt() >= 100
                view.finishButton.isEnabled = isFinished
            }
        }
    }

    // =============================================
    // ARCore Support Check
    // =============================================

    /** Check if ARCore is supported and available on this device */
    private fun checkARCoreSupport(): Boolean {
        return try {
            val availability = ArCoreApk.getInstance().checkAvailability(this)

            when (availability) {
                ArCoreApk.Availability.SUPPORTED_INSTALLED -> true

                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD -> {
                    showErrorAndFinish("Please update ARCore")
                    false
                }

                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> {
                    showErrorAndFinish("Please install Google Play Services for AR")
                    false
                }

                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> {
                    showErrorAndFinish("This device does not support AR")
                    false
                }

                else -> {
                    showErrorAndFinish("AR support is unknown for this device")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking ARCore support", e)
            showErrorAndFinish("Unable to determine AR support")
            false
        }
    }

    /** Show error message and finish activity */
    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    private fun getCurrentLocation(): Location? {
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) return null

        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Last known fixes only, GPS preferred over network; the result may be stale, and null
            // or any exception leaves the scan without location.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            null
        }
    }

    fun stopScanning() {

        // Refuses to stop while isUploadingShipment is set, leaving capture running.
        if (isUploadingShipment) {
            Toast.makeText(this, "Please wait, upload in progress...", Toast.LENGTH_SHORT).show()
            return
        }

        if(this::arCoreScanner.isInitialized) arCoreScanner.pauseCapturing()
        if(this::scanningInstructions.isInitialized) scanningInstructions.endInstructions()

        // For ARCore: End scanning and process data
        lifecycleScope.launch {
            try {
                view.stopScanning()

                // Get the scan result from ARCore
                val scannerData = arCoreScanner.captureScan()
                val location = getCurrentLocation()

                // The location is added only when one is available; otherwise the metadata is kept
                // as captured.
                val updatedMetadata = if (location != null) {
                    scannerData.metadata.updateLocation(
                        LocationData(location.latitude, location.longitude)
                    )
                } else scannerData.metadata

                val updatedScannerData = scannerData.copy(metadata = updatedMetadata)

                // Validate snapshots
                val validationResult = SnapshotValidator.validateSnapshots(
                    updatedScannerData.frames,
                    updatedScannerData.allPoses,
                    updatedScannerData.estimatedProgress
                )

                // Show detailed completion dialog
                showScanCompletionDialog(updatedScannerData, validationResult)

            } catch (e: Exception) {
                // Any failure in capture or validation ends the activity without a completion
                // dialog.
                Log.e(TAG, "Error completing scan", e)
                Toast.makeText(this@ScanActivity, "Error completing scan: ${e.message}", Toast.LENGTH_LONG).show()
                // Reset to shipments screen on error
                navigateBackToShipments()
            }
        }
    }

    private fun navigateBackToShipments() {
        finish()
    }

    private fun restartActivity() {
        // The captured temp files are removed before the relaunch so the new instance starts a
        // fresh scan.
        view.surfaceView.visibility = View.INVISIBLE
        view.onPause(this)
        view.restartScanning()
        if(this::arCoreScanner.isInitialized) {
            arCoreScanner.cleanUpTempFiles()
        }
        view.instructionOverlay.visibility = View.INVISIBLE

        finish()
        // Relaunches with the same intent, so the new instance runs onCreate again with the same
        // extras.
        startActivity(intent)
    }

    private fun showScanCompletionDialog(
        scannerData: ScanResult,
        validationResult: SnapshotValidation
    ) {
        // Compute quality label
        val qualityLevel = when {
            // hasFailed is checked first, so a failed scan reads "Low" even when it also has
            // warnings.
            validationResult.hasFailed -> "Low"
            validationResult.hasWarnings -> "Medium"
            else -> "High"
        }
        val qualityIcon = if (qualityLevel == "High") "✓" else "⚠️"
        val qualityText = "$qualityLevel $qualityIcon"

        // Build dialog message body
        val message = buildString {
            appendLine("Scan completed!")
            appendLine()
            appendLine("Quality: $qualityText")

            if (validationResult.hasFailed || validationResult.hasWarnings) {
                // Failures show the summary as-is; warnings-only scans get a "Note: " prefix.
                val status = if (validationResult.hasFailed) "" else "Note: "
                appendLine("$status${validationResult.summaryMessage}")
            }

            // Show barcode count if any
            if (scannerData.barcodes.isNotEmpty()) {
                appendLine()
                appendLine("Barcodes detected: ${scannerData.barcodes.size}")
            }
        }.trimEnd()

        // Inflate custom view
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_scan_complete, null)

        // Set message
        val messageView: TextView = dialogView.findViewById(R.id.dialogMessage)
        messageView.text = message

        // Set up weight input if needed
        val weightInput: EditText = dialogView.findViewById(R.id.weightInput)
        // A failed scan has no upload to carry a weight, so the input's parent container is hidden
        // along with the field.
        if (validationResult.hasFailed || !deps.shouldShowWeightInput) {
            (weightInput.parent as? ViewGroup)?.visibility = View.GONE
        }

        // Create dialog
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // Set retry button
        dialogView.findViewById<LinearLayout>(R.id.btnRetry).setOnClickListener {
            restartActivity()
            dialog.dismiss()
        }

        // Set submit/cancel button
        val submitButton: LinearLayout = dialogView.findViewById(R.id.btnFinishShipment)
        // A failed scan is never uploaded, so the same button only closes the dialog; the label is
        // assumed to be its second child, and nothing changes if that child is not a TextView.
        if (validationResult.hasFailed) {
            (submitButton.getChildAt(1) as? TextView)?.text = "Cancel"
        }
        submitButton.setOnClickListener {
            // Dismissed before the upload and the follow-up dialog so the non-cancelable dialog
            // never stays on screen behind them.
            dialog.dismiss()
            if (!validationResult.hasFailed) {
                // Start upload process
                startScanDataUpload(scannerData, validationResult, getWeightInputValue(weightInput))
            }
            // Runs for failed scans too: no upload happens, but the rename or finish step still
            // follows.
            lifecycleScope.launch {
                // Offer renaming the shipment, otherwise finish the scan flow
                if (deps.shouldRenameShipment()) {
                    showShipmentCreationDialog(NamingOption.shipmentNamingOptions(scannerData.barcodes))
                } else {
                    finishScanActivity()
                }
            }
        }

        dialog.show()
    }

    /**
     * Show a modal dialog for manual dimension input and suspend until the user saves or cancels.
     */
    suspend fun showManualDimensionsDialog() : Unit = suspendCancellableCoroutine { cont ->
        ManualDimensionsDialog(
            this,
            onSave = { dimensions ->
                deps.onManualDimensions?.invoke(dimensions)
                cont.resume(Unit)
            },
            onCancel = {
                cont.resume(Unit)
            }
        ).show()
    }

    /**
     * Shows a dropdown dialog with naming options before creating the shipment.
     */
    fun showShipmentCreationDialog(options: List<NamingOption>) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(64, 0, 64, 0)
        }

        val labels: List<String> = options.map { it.label }

        // Adapter that always lists every option, whatever text has been typed
        val unfilteringAdapter = object : ArrayAdapter<String>(this, R.layout.dropdown_item, labels) {
            // Every label stays in its original order, so the click position is always a valid
            // index into options.
            override fun getFilter(): Filter = object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults =
                    FilterResults().apply {
                        values = labels
                        count = labels.size
                    }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    notifyDataSetChanged()
                }
            }
        }

        val input = AutoCompleteTextView(this).apply {
            hint = "Enter shipment title"
            // first() throws on an empty list; shipmentNamingOptions always adds the date option,
            // so its result is never empty.
            setText(options.first().value)
            this.threshold = 0
            setAdapter(unfilteringAdapter)
            
            // Set the value when selecting an item
            setOnItemClickListener { _, _, position, _ ->
                setText(options[position].value)
            }

            // Only show dropdown arrow if there are multiple options
            if (options.size > 1) {
                setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_dropdown_arrow, 0
                )

                // open dropdown arrow only on right button click
                setOnTouchListener { v, event ->
                    val drawableStart = width - compoundPaddingRight
                    // Only an ACTION_UP right of width - compoundPaddingRight (the arrow area)
                    // opens the dropdown and consumes the event; other touches return false so
                    // normal text editing still works.
                    if (event.action == MotionEvent.ACTION_UP &&
                        (event.x >= drawableStart)
                    ) {
                        v.performClick()
                        this.showDropDown()
                        true
                    } else false
                }
            }
        }
        container.addView(input)

        val creationDialog = AlertDialog.Builder(this)
            .setTitle("Create New Shipment")
            .setMessage("Enter a title for your new shipment:")
            .setView(container)
            .setPositiveButton("Create", null)
            .setNegativeButton("Discard") { _, _ ->
                discardShipmentAndFinish()
                navigateBackToShipments()
            }
            .setCancelable(false) // Force user to make a choice
            .show()
        creationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val shipmentTitle = input.text.toString().trim()
                // Titles are trimmed, so whitespace-only input counts as empty and neither rename
                // nor finish happens.
                if (shipmentTitle.isNotEmpty()) {
                    creationDialog.dismiss()
                    // Dispatch the new shipment title via the deps closure; the host app
                    // provides the persistence.
                    deps.onRenameShipment(shipmentTitle)
                    // The host receives the title before onFinish fires.
                    finishScanActivity()
                } else {
                    // Show error toast
                    Toast.makeText(this, "Title cannot be empty", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * Shows the scan quality issues and lets the user redo, submit or cancel the scan.
     */
    private fun showScanValidationDialog(
        scannerData: ScanResult,
        validationResult: SnapshotValidation) {

        val title = if (validationResult.hasFailed) "Scan Quality Issues" else "Scan Quality Warning"
        val icon = if (validationResult.hasFailed) android.R.drawable.ic_dialog_alert else android.R.drawable.ic_dialog_info

        val message = buildString {
            // Show only the brief summary message to keep the modal clean
            appendLine(validationResult.summaryMessage)
            appendLine()
            appendLine(validationResult.desciptionMessage)
            appendLine()
            if (validationResult.hasFailed) {
                appendLine("The scan has quality issues that may affect accuracy.")
                appendLine("You can redo the scan or submit it as a failed scan for review.")
            } else {
                appendLine("The scan has minor quality warnings but can still be submitted.")
                appendLine("You can redo the scan for better quality or submit it as-is.")
            }
        }

        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(false) // Must make user choose

        // Redo Scan - Return to ARCore scanner
        dialogBuilder.setPositiveButton("Redo Scan") { _, _ -> restartActivity() }
        // Both labels lead to the completion dialog, which still skips the upload for a failed
        // scan.
        dialogBuilder.setNegativeButton(if (validationResult.hasFailed) "Submit as Failed" else "Submit Anyway") { _, _ ->
            showScanCompletionDialog(scannerData, validationResult)
        }
        // Discards both the local scan files and the host shipment before leaving.
        dialogBuilder.setNeutralButton("Cancel") { _, _ ->
            discardShipmentAndFinish()
            navigateBackToShipments()
        }
        dialogBuilder.show()
    }

    fun finishScanActivity() {
        // The host is notified before the activity finishes.
        deps.onFinish()
        finish()
    }

    private fun showShippingWarnings(warnings: List<String>, onContinue: () -> Unit) {
        // With "\n\n• " as separator and "• " as prefix, ["A", "B"] becomes "• A\n\n• B".
        val warningText = warnings.joinToString("\n\n• ", "• ")

        AlertDialog.Builder(this)
            .setTitle("Shipping Considerations")
            .setMessage("Please note the following:\n\n$warningText")
            .setPositiveButton("Continue") { _, _ ->
                onContinue()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Shows a success toast and restarts the scan flow.
     */
    private fun showSuccessAndFinish(shipmentId: String, scanId: String) {
        Toast.makeText(this, "Shipment created successfully!", Toast.LENGTH_LONG).show()

        // The new instance is started before this one finishes, using the same intent.
        startActivity(intent)
        finish()
    }

    /** Hand the scan data over to the host for uploading */
    private fun startScanDataUpload(
        scannerData: ScanResult,
        validationResult: SnapshotValidation,
        weight: Float? = null
    ) {
        // Apply the entered weight, if any, to the metadata
        val updatedScanData = scannerData.metadata.let { metadata ->
            scannerData.copy(
                metadata = if(weight != null) metadata.copy(weight = weight) else metadata,
            )
        }

        // When the scanner reports no folder id, "scannerTemp" is passed as the folder id.
        deps.onUpload(this, updatedScanData, this.arCoreScanner.getCurrentScanFolderId() ?: "scannerTemp", validationResult)
        Log.d("BelmelorSample", "Upload starting")
    }

    /** Discard the current scan (back button) */
    private fun discardScan() {
        // Errors are logged and not rethrown, so callers still go on to finish().
        try {
            if(this::arCoreScanner.isInitialized) arCoreScanner.cleanUpTempFiles()
            Log.d(TAG, "Successfully discarded shipment.")
        } catch (e: Exception) {
            Log.e(TAG, "Error discarding scan", e)
        }
    }

    /** Async discard. Launched on lifecycleScope so it doesn't block UI navigation,
     *  then signals the host via [Dependencies.onDiscardShipment]. */
    private fun discardShipment() {
        // lifecycleScope dispatches on Dispatchers.Main.immediate, so when called from the main
        // thread the host callback runs before launch returns, and therefore before the finish()
        // in discardShipmentAndFinish.
        lifecycleScope.launch {
            deps.onDiscardShipment()
        }
    }

    /** Fire-and-forget discard for back-press flows */
    fun discardShipmentAndFinish() {
        // Local temp files are cleaned first, then the host is told to discard the shipment, then
        // the activity closes.
        discardScan()
        discardShipment()
        finish()
    }

    /** Fire-and-forget discard of the scan only.
     *  Does NOT call onDiscardShipment. */
    fun discardScanAndFinish() {
        discardScan()
        finish()
    }

    /** cancel button press */
    fun cancel() {
        // Only the scan files are discarded; onDiscardShipment is not called, only onCancel, after
        // finish() has been requested.
        discardScanAndFinish()
        deps.onCancel()
    }

    // =============================================
    // Activity Lifecycle
    // =============================================

    override fun onResume() {
        super.onResume()

        // Covers the return from the camera permission prompt; if onRequestPermissionsResult
        // already initialised ARCore, isArCoreReady is true and this is skipped.
        if(!isArCoreReady && CameraPermissionHelper.hasCameraPermission(this)) {
            initializeARCore()
        }

        if (isArCoreReady) {
            try {
                Log.d(TAG, "ARCore scanner ready")

                //Hide navigation bar for more space
                FullScreenHelper.setFullScreenOnWindowFocusChanged(this, true)

            } catch (e: Exception) {
                Log.e(TAG, "Error in onResume", e)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isArCoreReady) {
            try {
                // Exceptions from the view's pause are swallowed so onPause always completes.
                view.onPause(this)
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if(this::arCoreScanner.isInitialized) {
            try {
                // A failing session stop is only logged, so instructions are still ended below.
                arCoreScanner.stopSession()
            } catch (_: Exception) {
                Log.w(TAG, "Failed to stop session and/or clean up temp files.")
            }
        }

        if(this::scanningInstructions.isInitialized) scanningInstructions.endInstructions()
    }

    // =============================================
    // Permissions
    // =============================================

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            0 -> {
                // An empty grantResults means the request was interrupted and is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeARCore()
                } else {
                    // Check if user selected "Don't ask again"
                    if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                        // Permission denied permanently - redirect to settings
                        AlertDialog.Builder(this)
                            .setTitle("Camera Permission Required")
                            .setMessage("Camera permission is required for scanning. Please enable it in app settings.")
                            .setPositiveButton("Open Settings") { _, _ ->
                                CameraPermissionHelper.launchPermissionSettings(this)
                            }
                            .setNegativeButton("Exit") { _, _ -> finish() }
                            .setCancelable(false)
                            .show()
                    } else {
                        // Show explanation and allow retry
                        AlertDialog.Builder(this)
                            .setTitle("Camera Permission Required")
                            .setMessage("This app requires camera access to scan shipments using AR technology. Please grant camera permission to continue.")
                            .setPositiveButton("Grant Permission") { _, _ ->
                                CameraPermissionHelper.requestCameraPermission(this)
                            }
                            .setNegativeButton("Exit") { _, _ -> finish() }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
            1001 -> {
                // Location denial only warns; scanning continues without location data.
                if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "Location permission denied - shipments won't include location data", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Safely extracts the weight value from the EditText input field
     * @return Float weight value or null if invalid/empty
     */
    private fun getWeightInputValue(weightInput: EditText): Float? {
        return try {
            val weightText = weightInput.text.toString().trim()
            // "12.5" gives 12.5; "12,5", "abc" and blank text give null; toFloat also accepts
            // forms such as "1e3", which gives 1000.0.
            if (weightText.isNotEmpty()) weightText.toFloat() else null
        } catch (e: NumberFormatException) {
            null // Invalid number format
        }
    }

}
