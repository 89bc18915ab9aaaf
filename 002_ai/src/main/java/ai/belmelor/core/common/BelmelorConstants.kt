package ai.belmelor.core.common

// Most internal settings go in here.
object BelmelorConstants {
    // MARK: - Profile

    enum class Profiles {
        DEV,
        PROD;
    }

    /**
     * Mutable, and read on every access by FORTRESS_API_ORIGIN and SHOW_NTEP_REQS, so setting it
     * switches both at once; it starts as DEV.
     */
    var PROFILE = Profiles.DEV

    object Authentication {
        const val FLOW_USER_DEFAULTS_KEY = "authFlow"
        const val TRIAL_DAYS: Int = 14
        /**
         * A var rather than const so it can be assigned at runtime; it starts empty.
         */
        var CHANGELOGS_EMAIL_API_TOKEN = ""
        /** The sign-in service's public key; like the token, assigned at runtime. */
        var SUPABASE_KEY = ""

        object MetadataKeys {
            const val MY_CARRIER_ORIGIN_LOCATION_ID = "origin_location_id"
        }
    }

    object URLs {
        var CHANGELOGS_EMAIL_BASE_URL = ""
        var SUPABASE_URL = ""
        
        // MARK: - Fortress API URLs
        /** When set, the API origin to use instead of the profile's host (e.g. a local backend). */
        var FORTRESS_API_ORIGIN_OVERRIDE: String? = null

        val FORTRESS_API_ORIGIN: String
            get() = FORTRESS_API_ORIGIN_OVERRIDE ?: when (PROFILE) {
                Profiles.PROD -> "https://prod-internal-api.app.example/api"
                Profiles.DEV -> "https://nonprod-internal-api.app.example/api"
            }

        // MARK: - Authentication URLs
        const val SIGN_UP_LINK: String = "https://app.example/signup"
        const val FORGOT_PASSWORD_REDIRECT_LINK: String = "https://app.example/reset-password"
        const val APP_STORE_URL: String = "https://play.google.com/store/apps/details?id=com.example.scannerapp"

        // MARK: - Feedback URL
        /**
         * Returns the feedback form URL.
         * @param email Currently unused
         * @return The feedback form URL
         */
        fun createFeedbackLink(email: String? = null): String {
            val baseUrl = "https://feedback.example/ebd/form"
            return baseUrl;
        }
    }

    object Scanner {
        const val TEMP_FOLDER_NAME = "scannerTemp"
        const val MAX_SCAN_FILES_SAVED_LOCALLY = 3
        const val SNAPSHOT_INTERVALS = 0.33f

        // Barcode scans preferences
        const val BARCODE_RECOGNITION_COUNT_MIN = 2 // Number of times a barcode must be detected before considered valid
        const val BARCODE_CONFIDENCE_MIN = 0.6f // Minimum confidence value to consider a barcode valid
        const val BARCODE_DISPLAY_TIMEOUT = 5000L

        // Constants for distance warning displayed during scan tracking failure
        const val DISTANCE_WARNING_DISPLAY_TIMEOUT = 3000L
        const val DISTANCE_WARNING_FILTERING_CONFIDENCE = 0.7f
        const val DISTANCE_WARNING_FILTERING_METERS = 2.5f
        const val DISTANCE_WARNING_SEARCH_PERCENTAGE_X = 0.5f
        const val DISTANCE_WARNING_SEARCH_PERCENTAGE_Y = 0.3f

        const val FLOOR_VERTICAL_TOLERANCE = 0.0381
        /**
         * 0.3048 is the meters-per-foot factor, so this is one foot, 0.3048 m.
         */
        const val FLOOR_MIN_EXTENT_SIDE_SIZE = 1.0 * 0.3048
        
        // Turns on point cloud validation and debugging
        const val VALIDATION_DEBUG = false
        
        // Modify with flashlight states, values will determine lighting intensity for pallet scans
        const val FLASHLIGHT_LIGHTING_INTENSITY_ON = 0.25
        const val FLASHLIGHT_LIGHTING_INTENSITY_OFF = 0.55

        // Object Detection
        const val OBJECT_DETECTION_INTERVAL_MS = 50L
        const val OBJECT_DETECTION_CONFIDENCE_MIN = 0.75f
        const val OBJECT_DETECTION_IOU_THRESHOLD = 0.45f

        // Debug mode for object detection
        const val OBJECT_DETECTION_DEBUG_SAVE = false
        const val OBJECT_DETECTION_DEBUG_INTERVAL_MS = 2000L
        const val YOLO_DEBUG_FOLDER_NAME = "yolo_debug"
    }

    object Processing {
        const val SAVING_BAG_FILES = false
        const val DISPLAY_CLOUD_DIMENSIONS = false
    }

    object Files {
        const val PLY_FOLDER_NAME = "PLY_FILES"
        const val JPG_FOLDER_NAME = "JPG_FILES"
        const val SNAPSHOTS_FOLDER_NAME = "SNAPSHOT_FILES"
        const val BILL_OF_LADING_FOLDER_NAME = "BILL_OF_LADINGS"
        const val WRITE_ASYNC_CHECK_INTERVAL = 100L
        const val PLY_HEADERS_LINE_COUNT_CHECK = 50
        const val ARCORE_SESSION_FOLDER_NAME = "ARCORE_SESSION_FILES"
    }

    object Uploading {
        // Upload preferences
        const val DELETE_LOCAL_FILES_AFTER_UPLOAD = true // Default: true

        object MetadataKeys {
            // Scan Approval / Disapproval - [BillData]
            const val SCAN_APPROVAL = "approved_scan_quality"
            // whether BOL has been reviewed
            const val REVIEWED = "reviewed"
            const val DISAPPROVAL_REASONS = "disapproval_reasons"

            // validation results
            const val VALIDATION_RESULTS = "validation_results"

            const val PICK_TICKET_JOB_ID = "pick_ticket_job_id"
        }
    }

    object UI {
        const val ENABLE_EDITING_DIMENSIONS = true
        val SHOW_RAW_DIMENSIONS = false;
        /**
         * Recomputed per access; true only while PROFILE is PROD.
         */
        val SHOW_NTEP_REQS: Boolean
            get() = PROFILE == Profiles.PROD
    }

    object App {
        // Constants for app name and version
        var APP_NAME = ""
        var VERSION_NAME = ""
    }

    object Device {
        /**
         * Copied once from deviceInfo on first access to Device, so id is "unknown" whenever that
         * lookup failed.
         */
        val ID = deviceInfo.id
        val MODEL = deviceInfo.model
        val MANUFACTURER = deviceInfo.manufacturer
    }
}
