/*
 * Runs one AR capture session for a shipment, from camera setup through upload or discard.
 * onCreate checks the camera permission, and initializeARCore builds the scanner, the instruction
 * sequence and the view, then launches coroutines that forward barcode, distance, instruction and
 * progress flows to the UI. stopScanning pauses capture and collects a ScanResult. It adds the
 * last known location, validates the snapshots and shows a completion dialog. The dialog's finish
 * button uploads through the view model, can ask for manual dimensions and a shipment name, and
 * then finishes. The scanner, view and instructions are lateinit and set only when ARCore setup
 * succeeds, so later methods check isInitialized before using them.
 */
package ai.belmelor.core.ui.scanner

import ai.belmelor.core.R
import ai.belmelor.core.common.Log
import ai.belmelor.core.files.SnapshotFiles
import ai.belmelor.core.scanning.ARCoreScanner
import ai.belmelor.core.scanning.ScanResult
import ai.belmelor.core.scanning.barcodes.BaseBarcode
import ai.belmelor.core.scanning.guidance.ScanningInstructions
import ai.belmelor.core.scanning.pointclouds.PointCloudFrame
import ai.belmelor.core.scanning.validation.SnapshotValidation
import ai.belmelor.core.scanning.validation.SnapshotValidator
import ai.belmelor.core.shipments.models.LocationData
import ai.belmelor.core.ui.common.showManualDimensionsDialog
import ai.belmelor.core.ui.common.showShipmentCreationDialog
import ai.belmelor.core.view_models.ObjectCaptureViewModelInternal
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.ar.core.ArCoreApk
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ScanActivity : AppCompatActivity() {
    /**
     * Read lazily because the intent is not available when the activity is constructed. A missing
     * extra falls back to an empty string, which is still passed to the view model factory.
     */
    private val sessionId: String by lazy {
        intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
    }
    /**
     * Defaults to true when the extra is absent, matching the default in start. When false, the
     * completion dialog hides the weight and notes inputs.
     */
    private val showWeightInput: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_SHOW_WEIGHT_INPUT, true)
    }
    /**
     * Passed straight to the ARCoreScanner constructor together with arcoreSessionPath.
     */
    private val recordArcoreSession: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_RECORD_ARCORE_SESSION, false)
    }
    private val arcoreSessionPath: String? by lazy {
        intent.getStringExtra(EXTRA_ARCORE_SESSION_PATH)
    }
    /**
     * When true, pressing the finish button opens the manual dimensions dialog before any rename
     * prompt.
     */
    private val promptManualDimensions: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_PROMPT_MANUAL_DIMENSIONS, false)
    }

    companion object {
        private const val TAG = "ScanActivity"

        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_SHOW_WEIGHT_INPUT = "show_weight_input"
        private const val EXTRA_RECORD_ARCORE_SESSION = "record_arcore_session"
        private const val EXTRA_ARCORE_SESSION_PATH = "arcore_session_path"
        private const val EXTRA_PROMPT_MANUAL_DIMENSIONS = "prompt_manual_dimensions"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start the scan from a context that is not an
         * activity. The default arguments match the fallbacks used by the lazy fields, so omitted
         * options and missing extras behave the same.
         */
        fun start(context: Context, sessionId: String, showWeightInput: Boolean = true, recordArcoreSession: Boolean = false, arcoreSessionPath: String? = null, promptManualDimensions: Boolean = false) {
            val intent = Intent(context, ScanActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_SHOW_WEIGHT_INPUT, showWeightInput)
                putExtra(EXTRA_RECORD_ARCORE_SESSION, recordArcoreSession)
                putExtra(EXTRA_ARCORE_SESSION_PATH, arcoreSessionPath)
                putExtra(EXTRA_PROMPT_MANUAL_DIMENSIONS, promptManualDimensions)
            }
            context.startActivity(intent)
        }

        /**
         * Pairs the text shown to the user with the value stored as the shipment name.
         */
        data class NamingOption(val label: String, val value: String) {
            companion object {
                fun shipmentNamingOptions(
                    barcodes: List<BaseBarcode>,
                    additional: List<NamingOption>
                ): List<NamingOption> {
                    // Formatted with the device locale at call time as an abbreviated month, the
                    // day, the year and 24-hour time. Each call therefore offers the current time.
                    val timestamp = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date())

                    // The order is the additional options first, then one entry per barcode, then
                    // the timestamp last. For example, two additional options and one barcode with
                    // text ABC give four entries, and "ABC (barcode)" is third. Duplicate barcodes
                    // produce duplicate entries.
                    return buildList {
                        addAll(additional)
                        barcodes.forEach { barcode ->
                            add(NamingOption("${barcode.text} (barcode)", barcode.text))
                        }
                        add(NamingOption("$timestamp (date)", timestamp))
                    }
                }
            }
        }

    }

    /**
     * Koin creates the view model with sessionId as its parameter. Because the delegate is lazy,
     * the intent is read only on first access.
     */
    private val viewModel: ObjectCaptureViewModelInternal by viewModel { parametersOf(sessionId) }
    /**
     * These are assigned only inside the try block of initializeARCore. If ARCore is unsupported
     * or setup throws, they stay uninitialized, which is why other methods check isInitialized.
     */
    lateinit var view: ScanView
    lateinit var arCoreScanner: ARCoreScanner
    lateinit var scanningInstructions: ScanningInstructions

    /**
     * Set only after the preview is attached. onResume retries initialization while this is false
     * and the camera permission is granted.
     */
    private var isArCoreReady = false
    private var scanStartTime: Long = 0
    private var isUploadingShipment = false

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the permission check, so pressing back discards the shipment even when
        // onCreate returns early.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                discardShipmentAndFinish()
            }
        })

        // Without the camera permission nothing else is set up here. Initialization happens later,
        // from the permission result or from onResume.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            CameraPermissionHelper.requestCameraPermission(this)
            return
        }

        initializeARCore()

        // getExternalFilesDir returns null when external storage is unavailable, so the log falls
        // back to internal app storage.
        val baseDirPath = getExternalFilesDir(null)?.absolutePath
            ?: filesDir.absolutePath

        Log.startWriting(baseDirPath)

        // initializeARCore may have returned or failed before creating the scanner, so the cleanup
        // of captured images and old temp folders runs only when the scanner exists.
        if (this::arCoreScanner.isInitialized) {
            arCoreScanner.cleanupCapturedImages()
            SnapshotFiles.cleanupOldTempFoldersAndZips(3)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The scanner refreshes its orientation only when it exists, because ARCore setup may have
        // been skipped.
        if (this::arCoreScanner.isInitialized) {
            arCoreScanner.updateOrientation()
        }
    }

    @SuppressLint("MissingPermission")
    private fun initializeARCore() {
        // Location is requested without waiting for the answer, and scanning continues either way.
        // The result comes back under request code 1001. A denial only makes getCurrentLocation
        // return null.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1001
            )
        }

        // checkARCoreSupport has already shown a message and called finish in every failing case.
        if (!checkARCoreSupport()) {
            return
        }

        try {
            arCoreScanner = ARCoreScanner(this, arcoreSessionMp4Path = arcoreSessionPath, recordArcoreSessions = recordArcoreSession)
            scanningInstructions = ScanningInstructions()

            // The view must exist before attachPreview, because the preview renders into its
            // surfaceView. Adding it as a lifecycle observer lets it receive this activity's
            // lifecycle events.
            view = ScanView(this)
            lifecycle.addObserver(view)
            setContentView(view.root)

            scanStartTime = System.currentTimeMillis()
            arCoreScanner.attachPreview(view.surfaceView)

            // Set before the instructions start, so a failure in the earlier steps leaves it
            // false.
            isArCoreReady = true

            scanningInstructions.nextInstruction()
            scanningInstructions.addToLog("Started scanning")

            // The collectors are launched before beginInstructions, so they are already collecting
            // when the instruction sequence starts.
            setupBarcodeObservation()
            setupDistanceObservation()
            setupInstructionObservation()
            setUpEstimatedProgressObservation()

            scanningInstructions.beginInstructions()

        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            showErrorAndFinish("Failed to start ARCore: ${e.message}")
        }
    }

    private fun setupBarcodeObservation() {
        // Each collector runs in lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            arCoreScanner.observeNewBarcodes().collect(ScanBarcodeCollector(this@ScanActivity))
        }
    }

    private fun setupDistanceObservation() {
        lifecycleScope.launch {
            arCoreScanner.observeDistanceWarning().collect(ScanDistanceCollector(this@ScanActivity))
        }
    }

    /**
     * Two launches are needed because collect suspends until its flow completes. Collecting both
     * flows in one coroutine would delay the second until the first ended.
     */
    private fun setupInstructionObservation() {
        lifecycleScope.launch {
            scanningInstructions.currentInstruction.collect(ScanInstructionCollector(this@ScanActivity))
        }
        lifecycleScope.launch {
            scanningInstructions.instructionLog.collect(ScanInstructionLogCollector(this@ScanActivity))
        }
    }

    private fun setUpEstimatedProgressObservation(){
        lifecycleScope.launch {
            // Each progress value is logged and forwarded to the view's progress display.
            arCoreScanner.estimatedProgress.collect { estimatedProgress ->
                Log.d(TAG, "scan progress: $estimatedProgress")
                view.updateScanProgress(estimatedProgress)
            }
        }
    }

    /**
     * Only SUPPORTED_INSTALLED allows scanning. Every other availability, including transient or
     * unknown states, and any exception from the check itself, shows a message, finishes the
     * activity and returns false.
     */
    private fun checkARCoreSupport(): Boolean {
        return try {
            when (ArCoreApk.getInstance().checkAvailability(this)) {
                ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
                    true
                }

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

    private fun showErrorAndFinish(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation(): android.location.Location? {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val locationManager = getSystemService(LOCATION_SERVICE) as android.location.LocationManager

        return try {
            locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Ends capture and moves on to the completion dialog. While an upload is flagged as in
     * progress, it only shows a toast and returns.
     */
    fun stopScanning() {
        if (isUploadingShipment) {
            Toast.makeText(this, "Please wait, upload in progress...", Toast.LENGTH_SHORT).show()
            return
        }

        // Capturing is paused and the instructions are ended before the suspended capture starts.
        if (this::arCoreScanner.isInitialized) {
            arCoreScanner.pauseCapturing()
        }

        if (this::scanningInstructions.isInitialized) {
            scanningInstructions.endInstructions()
        }

        lifecycleScope.launch {
            try {
                view.stopScanning()
                val scanResult = arCoreScanner.captureScan()
                val location = getCurrentLocation()
                // updateLocation may return null, and then the original metadata is kept. With no
                // location at all, the metadata is used unchanged.
                val updatedLocationMetadata = if (location != null) scanResult.metadata.updateLocation(
                    LocationData(
                        latitude = location.latitude,
                        longitude = location.longitude
                    )
                ) ?: scanResult.metadata else scanResult.metadata
                val updatedShipmentData = scanResult.copy(metadata = updatedLocationMetadata)
                // Validation uses the captured frames converted to snapshot infos, the full pose
                // list and the scanner's estimated progress.
                val validationResult = SnapshotValidator.validateSnapshots(
                    snapshots = PointCloudFrame.toSnapshotInfos(updatedShipmentData.frames ),
                    poses = updatedShipmentData.allPoses,
                    estimatedProgress = updatedShipmentData.estimatedProgress
                )

                showScanCompletionDialog(updatedShipmentData, validationResult)

            } catch (e: Exception) {
                Log.e(TAG, "Error completing scan", e)
                Toast.makeText(this@ScanActivity, "Error completing scan: ${e.message}", Toast.LENGTH_LONG).show()
                navigateBackToShipments()
            }
        }
    }

    internal fun navigateBackToShipments() {
        finish()
    }

    /**
     * Hides and pauses the preview and deletes the scanner's temp files. It then relaunches the
     * same intent, so the new instance gets the same session id and options.
     */
    private fun restartActivity() {

        // stop surface view rendering immediately
        view.surfaceView.visibility = View.INVISIBLE

        view.onPause(this)
        view.restartScanning()
        if (this::arCoreScanner.isInitialized) {
            arCoreScanner.cleanUpTempFiles()
        }

        view.instructionOverlay.visibility = View.INVISIBLE
        finish()
        startActivity(intent)
    }

    @SuppressLint("SetTextI18n")
    private fun showScanCompletionDialog(scannerData: ScanResult, validationResult: SnapshotValidation) {

        val qualityText = validationResult.qualityDescription
        // A failed validation shows its summary with no prefix, and a warning-only result shows it
        // prefixed with "Note: ". The barcode count appears only when barcodes were found. trimEnd
        // drops the newline left by the last appendLine.
        val message = buildString {
            appendLine("Scan completed!")
            appendLine()
            appendLine("Quality: $qualityText")
            if (validationResult.hasFailed || validationResult.hasWarnings){
                val status = if(validationResult.hasFailed) "" else "Note: "
                appendLine(status + validationResult.summaryMessage)
            }
            if (scannerData.barcodes.isNotEmpty()) {
                appendLine()
                appendLine("Barcodes detected: ${scannerData.barcodes.size}")
            }
        }.trimEnd()

        val dialogView = layoutInflater.inflate(R.layout.dialog_scan_complete, null)
        dialogView.findViewById<TextView>(R.id.dialogMessage).text = message

        val weightInput = dialogView.findViewById<EditText>(R.id.weightInput)
        val notesInput = dialogView.findViewById<EditText>(R.id.notesInput)
        // The whole row around each input is hidden, not just the field. A hidden input stays
        // empty, so it reads back as null.
        if (validationResult.hasFailed || !showWeightInput) {
            (weightInput.parent as? ViewGroup)?.visibility = View.GONE
            (notesInput.parent as? ViewGroup)?.visibility = View.GONE
        }

        // The dialog cannot be cancelled, so it closes only through the retry or finish buttons.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialogView.findViewById<LinearLayout>(R.id.btnRetry).setOnClickListener {
            restartActivity()
            dialog.dismiss()
        }

        val finishButton = dialogView.findViewById<LinearLayout>(R.id.btnFinishShipment)
        // On failure, the finish button's second child is relabelled Cancel. If that child is not
        // a TextView, the safe cast makes this do nothing.
        if (validationResult.hasFailed) {
            ((finishButton.getChildAt(1)) as? TextView)?.text = "Cancel"
        }
        finishButton.setOnClickListener {
            dialog.dismiss()
            // The upload runs only when validation did not fail. The dimension and naming steps
            // below run in both cases.
            if(!validationResult.hasFailed){
                startScanDataUpload(scannerData, validationResult, getWeightInputValue(weightInput), getNotesInputValue(notesInput))
            }

            lifecycleScope.launch {
                // The manual dimensions prompt and the rename prompt run in order in the same
                // coroutine.
                if (promptManualDimensions) {
                    showManualDimensionsDialog(this@ScanActivity) { dimensions ->
                        viewModel.captureManualDimensions(dimensions)
                    }
                }
                // The view model decides whether a rename is needed. Its extra options are
                // destructured into label and value pairs and placed ahead of the barcode and date
                // options.
                if (viewModel.shouldRenameShipment()) {
                    val additionalOptions = viewModel.getAdditionalNamingOptions()
                        .map { (label, value) -> NamingOption(label, value) }
                    val namingOptions = NamingOption.shipmentNamingOptions(
                        scannerData.barcodes,
                        additionalOptions
                    )
                    // Choosing a title renames the shipment and finishes through the view model.
                    // Discarding removes the temp files and the shipment before closing.
                    showShipmentCreationDialog(
                        this@ScanActivity,
                        namingOptions,
                        onCreate = { title ->
                            viewModel.renameShipment(title)
                            finishScanActivity()
                        },
                        onDiscard = {
                            discardShipmentAndFinish()
                            navigateBackToShipments()
                        },
                    )
                } else {
                    // With no rename needed, the view model is told the session is done and the
                    // activity closes.
                    finishScanActivity()
                }
            }
        }

        dialog.show()
    }

    private fun showScanValidationDialog(scannerData: ScanResult, validationResult: SnapshotValidation) {
        val title = if (validationResult.hasFailed) "Scan Quality Issues" else "Scan Quality Warning"
        val icon = if (validationResult.hasFailed) android.R.drawable.ic_dialog_alert else android.R.drawable.ic_dialog_info

        val message = buildString {
            appendLine(validationResult.summaryMessage)
            appendLine()
            appendLine(validationResult.desciptionMessage)
            appendLine()
            if(validationResult.hasFailed){
                appendLine("The scan has quality issues that may affect accuracy.")
                appendLine("You can redo the scan or submit it as a failed scan for review.")
            }else{
                appendLine("The scan has minor quality warnings but can still be submitted.")
                appendLine("You can redo the scan for better quality or submit it as-is.")
            }
        }

        val alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(false)

        alertDialog.setPositiveButton("Redo Scan") { _, _ ->
            restartActivity()
        }
        alertDialog.setNegativeButton(if (validationResult.hasFailed) "Submit as Failed" else "Submit Anyway") { _, _ ->
            showScanCompletionDialog(scannerData, validationResult)
        }

        alertDialog.setNeutralButton("Cancel") { _, _ ->
            discardShipmentAndFinish()
            navigateBackToShipments()
        }

        alertDialog.show()
    }

    /**
     * The view model is notified before the activity finishes.
     */
    internal fun finishScanActivity() {
        viewModel.finish()
        finish()
    }

    private fun showShippingWarnings(warnings: List<String>, onContinue: () -> Unit) {
        val warningText = warnings.joinToString(separator = "\n\n• ", prefix = "• ")
        AlertDialog.Builder(this)
            .setTitle("Shipping Considerations")
            .setMessage("Please note the following:\n\n$warningText")
            .setPositiveButton("Continue") { _, _ ->
                onContinue()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun startScanDataUpload(
        scannerData: ScanResult,
        validationResult: SnapshotValidation,
        weight: Float? = null,
        notes: String? = null
    ) {
        // A parsed weight replaces the metadata weight, and a null keeps the scanned one. For
        // example, "12.5" gives 12.5 and a blank field keeps the original value. Notes always
        // replace the ScanResult notes, even with null.
        val metadataWithWeight = weight?.let { updatedWeight ->
            scannerData.metadata.copy(weight = updatedWeight)
        } ?: scannerData.metadata
        val updatedScannerData = scannerData.copy(metadata = metadataWithWeight, notes = notes)

        // Falls back to the folder id "scannerTemp" when the scanner reports no current folder.
        val currentScanFolderId = arCoreScanner.currentScanFolderId ?: "scannerTemp"
        viewModel.upload(
                scanFolderId = currentScanFolderId,
                weight = updatedScannerData.metadata.weight,
                notes = updatedScannerData.notes,
        location = updatedScannerData.metadata.location,
        barcodes = updatedScannerData.barcodes,
        tappedPoint = updatedScannerData.jsonData.tappedPoint,
        captureStartedAt = updatedScannerData.startedAt,
        captureCompletedAt = updatedScannerData.finishedAt,
                validationResult = validationResult,
            )

        Log.d("BelmelorSample", "Upload starting")
    }
    /**
     * Failures are logged rather than rethrown, so the callers still finish the activity.
     */
    private fun discardScan() {
        try {
            if (this::arCoreScanner.isInitialized) {
                arCoreScanner.cleanUpTempFiles()
            }
            Log.d(TAG, "Successfully discarded shipment.")
        } catch (e: Exception) {
            Log.e(TAG, "Error discarding scan", e)
        }
    }
    private fun discardShipment() {
        lifecycleScope.launch {
            viewModel.discardShipment()
        }
    }
    /**
     * Deletes the local temp files, starts the view model discard, and then finishes the activity.
     */
    fun discardShipmentAndFinish() {
        discardScan()
        discardShipment()
        finish()
    }
    fun discardScanAndFinish() {
        discardScan()
        finish()
    }

    /**
     * Local cleanup and finish come first, then the view model is told about the cancellation.
     */
    fun cancel() {
        discardScanAndFinish()
        viewModel.cancel()
    }

    /**
     * Retries setup once the camera permission has been granted, for example after returning from
     * settings. Full-screen mode is applied only when ARCore is ready.
     */
    override fun onResume() {
        super.onResume()
        if (!isArCoreReady && CameraPermissionHelper.hasCameraPermission(this)) {
            initializeARCore()
        }
        if (isArCoreReady) {
            try {
                Log.d(TAG, "ARCore scanner ready")
                FullScreenHelper.setFullScreenOnWindowFocusChanged(this, true)
            } catch (e: Exception) {
                Log.e(TAG, "Error in onResume", e)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (::view.isInitialized) {
            try {
                view.onPause(this)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Pauses the view, stops the AR session and ends the instructions. Each step is guarded
     * because setup may have stopped early.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (this::view.isInitialized) {
            try {
                view.onPause(this)
            } catch (e: Exception) {
                Log.w(TAG, "Error pausing view", e)
            }
        }

        if (this::arCoreScanner.isInitialized) {
            try {
                arCoreScanner.stopSession()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to stop session and/or clean up temp files.", e)
            }
        }
        if (this::scanningInstructions.isInitialized) {
            scanningInstructions.endInstructions()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Request code 0 is handled as the camera permission result. A grant starts ARCore
            // setup from here.
            0 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeARCore()
                } else {
                    // When the helper reports that a rationale should be shown, the dialog asks
                    // for the permission again. Otherwise it sends the user to the app settings.
                    // In both dialogs, Exit finishes the activity.
                    if (CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                        AlertDialog.Builder(this)
                            .setTitle("Camera Permission Required")
                            .setMessage("This app requires camera access to scan shipments using AR technology. Please grant camera permission to continue.")
                            .setPositiveButton("Grant Permission") { _, _ ->
                                CameraPermissionHelper.requestCameraPermission(this)
                            }
                            .setNegativeButton("Exit") { _, _ ->
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Camera Permission Required")
                            .setMessage("Camera permission is required for scanning. Please enable it in app settings.")
                            .setPositiveButton("Open Settings") { _, _ ->
                                CameraPermissionHelper.launchPermissionSettings(this)
                            }
                            .setNegativeButton("Exit") { _, _ ->
                                finish()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
            // A location denial is only reported. Scans continue without location data.
            1001 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Location permission denied - shipments won't include location data", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Trims the text and returns null when it is blank. Unparseable input such as "12kg" throws
     * NumberFormatException, which is caught and turned into null. An input of " 7.5 " returns
     * 7.5f.
     */
    private fun getWeightInputValue(weightInput: EditText): Float? {
        return try {
            val weightText = weightInput.text.toString().trim()
            if (weightText.isNotEmpty()) weightText.toFloat() else null
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * Blank or whitespace-only notes become null instead of an empty string.
     */
    private fun getNotesInputValue(notesInput: EditText): String? {
        val notesText = notesInput.text.toString().trim()
        return notesText.ifEmpty { null }
    }

}
