package ai.belmelor.core.common

/**
 * Global compile-time + runtime constants that control build-specific behavior across the app.
 */
object BelmelorConstants {

    /**
     * PROFILE starts as DEV, so it must be set to PROD before FORTRESS_API_ORIGIN or
     * SHOW_NTEP_REQS are read if production is wanted.
     */
    enum class Profiles {
        DEV, PROD
    }

    /** Controls which backend environment (DEV/PROD) the app connects to. */
    var PROFILE: Profiles = Profiles.DEV

    /** General app metadata. */
    object App {
        /**
         * Mutable and empty here; they must be assigned before anything reads them.
         */
        var APP_NAME = ""
        var VERSION_NAME = ""
    }

    /** Per-device metadata. */
    object Device {
        /**
         * Read once when Device is first accessed and never refreshed afterwards.
         */
        val MODEL = deviceInfo.model
        val MANUFACTURER = deviceInfo.manufacturer
    }

    /** URL-related constants. */
    object URLs {
        /** Base backend URL changes depending on PROD vs DEV environment */
        val FORTRESS_API_ORIGIN: String
            get() = when (PROFILE) {
                // Evaluated on every read, so reassigning PROFILE switches the origin at once; a
                // copy kept elsewhere will not follow.
                Profiles.PROD -> "https://prod-internal-api.company.example/api"
                Profiles.DEV -> "https://nonprod-internal-api.company.example/api"
            }

        // URL & link configs
        const val SIGN_UP_LINK = "https://company.example/signup"
        const val FORGOT_PASSWORD_REDIRECT_LINK = "https://company.example/reset-password"

        /** Change Logs configs - */
        var CHANGELOGS_EMAIL_BASE_URL = ""

        /**
         * Returns the feedback form link; the email is currently not used.
         */
        fun createFeedbackLink(email: String? = null): String {
            return "https://feedback.company.example/ebd/feedback-form"
        }

        const val APP_STORE_URL =
            "https://play.google.com/store/apps/details?id=com.example.scannerapp"
    }

    /** Authentication-related configuration. */
    object Authentication {
        const val TRIAL_DAYS = 14

        /** Change Logs configs - */
        var CHANGELOGS_EMAIL_API_TOKEN = ""

        object MetadataKeys {
            const val MY_CARRIER_ORIGIN_LOCATION_ID = "origin_location_id"
        }

        const val FLOW_USER_DEFAULTS_KEY = "authFlow"
    }

    /** Scanner capture & AR/LiDAR configuration constants. */
    object Scanner {
        /**
         * Const values are inlined into each caller at compile time, so changing one means
         * rebuilding every user.
         */
        const val TEMP_FOLDER_NAME = "scannerTemp"
        const val MAX_SCAN_FILES_SAVED_LOCALLY = 3

        // control
        const val SNAPSHOT_INTERVALS = 0.33f // in seconds

        const val BARCODE_RECOGNITION_COUNT_MIN = 2
        const val BARCODE_CONFIDENCE_MIN = .6f
        const val BARCODE_DISPLAY_TIMEOUT = 5000L // 5 seconds

        const val DISTANCE_WARNING_DISPLAY_TIMEOUT = 3000L // 3 seconds in milliseconds
        const val DISTANCE_WARNING_FILTERING_CONFIDENCE = .7f
        const val DISTANCE_WARNING_FILTERING_METERS = 2.5f
        const val DISTANCE_WARNING_SEARCH_PERCENTAGE_X = 0.5f
        const val DISTANCE_WARNING_SEARCH_PERCENTAGE_Y = 0.3f

        // floor detection
        const val FLOOR_VERTICAL_TOLERANCE = 0.0381
        const val FLOOR_MIN_EXTENT_SIDE_SIZE = .3048

        const val VALIDATION_DEBUG = false

        // flashlight
        const val FLASHLIGHT_LIGHTING_INTENSITY_ON: Double =
            0.25
        const val FLASHLIGHT_LIGHTING_INTENSITY_OFF: Double =
            0.55

        // object detection
        const val OBJECT_DETECTION_INTERVAL_MS =
            50L  // ~20fps max frame rate for YOLO object detection
        const val OBJECT_DETECTION_CONFIDENCE_MIN = .75f
        /**
         * In non-maximum suppression, a box overlapping a higher-scoring one by more than 0.45 IoU
         * is dropped; a lower value drops more boxes.
         */
        const val OBJECT_DETECTION_IOU_THRESHOLD = 0.45f  // strictness of bounding box NMS

        // debug
        // object detection debug saving
        const val OBJECT_DETECTION_DEBUG_SAVE = false
        const val OBJECT_DETECTION_DEBUG_INTERVAL_MS = 2000L // save one every 2 seconds
        const val YOLO_DEBUG_FOLDER_NAME = "yolo_debug"
    }

    /** File storage folder naming + filesystem behavior. */
    object Files {
        const val PLY_FOLDER_NAME = "PLY_FILES"
        const val JPG_FOLDER_NAME = "JPG_FILES"
        const val SNAPSHOTS_FOLDER_NAME = "SNAPSHOT_FILES"
        const val BILL_OF_LADING_FOLDER_NAME = "BILL_OF_LADINGS"
        const val ARCORE_SESSION_FOLDER_NAME = "ARCORE_SESSION_FILES"
        const val WRITE_ASYNC_CHECK_INTERVAL = 100L
        const val PLY_HEADERS_LINE_COUNT_CHECK = 50
    }

    /** Processing and cloud dimension options. */
    object Processing {
        const val SAVING_BAG_FILES = false
        const val FETCH_CLOUD_DIMENSIONS = true
        const val DISPLAY_CLOUD_DIMENSIONS = false
    }

    /** UI visibility and presentation options. */
    object UI {
        // only shown in production
        val SHOW_NTEP_REQS: Boolean
            get() = PROFILE == Profiles.PROD

        val SHOW_RAW_DIMENSIONS = false

        const val ENABLE_EDITING_DIMENSIONS =
            true
    }

    /**
     * Uploading options.
     */
    object Uploading {
        const val DELETE_LOCAL_FILES_AFTER_UPLOAD = true

        object MetadataKeys {
            /**
             * The string values are the actual keys; renaming a constant is harmless, but changing
             * a value stops matching entries written under the old string.
             */
            const val SCAN_APPROVAL = "approved_scan_quality"
            const val REVIEWED = "reviewed"
            const val DISAPPROVAL_REASONS = "disapproval_reasons"
            const val VALIDATION_RESULTS = "validation_results"

            const val PICK_TICKET_JOB_ID = "pick_ticket_job_id"
        }
    }
}
