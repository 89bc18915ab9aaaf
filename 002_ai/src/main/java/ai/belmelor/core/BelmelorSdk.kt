/*
 * Builds the SDK from a configured Builder by putting injected dependencies and plugin modules
 * into a new Koin graph, checking that a SessionRepository resolves, and then fetching every
 * repository eagerly in the constructor. Capture sessions are created by documentSession and
 * objectSession and registered with Belmelor.CaptureSession. Each comes back with a deferred
 * launcher that starts its activity on the main dispatcher in sdkScope. The start...Activity
 * methods call that launcher at once. The ActivityChain extensions hold it back and wire each
 * step's onFinish to launch the next step. Sessions created in one chain, or in one
 * startCaptureActivities call, share one mutable queueIds list.
 */
package ai.belmelor.core

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.auth.SessionRepository
import ai.belmelor.core.common.AppContext
import ai.belmelor.core.common.Log
import ai.belmelor.core.di.appModule
import ai.belmelor.core.di.coreModule
import ai.belmelor.core.di.platformModule
import ai.belmelor.core.di.uiModule
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.files.BaseFiles
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.settings.AndroidDebugSettingsImpl
import ai.belmelor.core.settings.DebugSettings
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.shared_preferences.InMemorySharedPreferences
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.models.Dimensions
import ai.belmelor.core.common.currentApplicationContext
import ai.belmelor.core.ui.document_capture.DocumentCaptureActivity
import ai.belmelor.core.ui.manual_dimensions.ManualDimensionsDialog
import ai.belmelor.core.ui.scanner.ScanActivity
import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * BelmelorSdk is the main class for interacting with the Belmelor SDK.
 * It is built once via `Belmelor.builder`, and its services come from the Koin graph it starts.
 */
class BelmelorSdk private constructor(
    private val koin: Koin,
    private val pluginRegistry: Map<String, KClass<*>>,
) : AndroidBelmelor {

    companion object {
        private const val TAG = "BelmelorSdk"

        /**
         * Holds the SDK from the most recent successful build; a build that throws leaves the
         * previous value unchanged.
         */
        private var _instance: BelmelorSdk? = null

        /**
         * The last successfully built SDK; throws until build has succeeded once.
         */
        val instance: Belmelor
            get() = _instance ?: throw IllegalStateException("BelmelorSdk is not built; call Belmelor.builder ... .build() first.")

        /**
         * One shared Builder whose state accumulates across uses: nothing here clears
         * pendingPlugins, so plugins added before one build are still pending at the next.
         */
        val builder = Builder()

        private fun buildInternal(builder: Builder): BelmelorSdk {
            // An explicit context takes precedence over currentApplicationContext, and in both
            // cases only its application context reaches Koin.
            val context = (builder.context ?: currentApplicationContext()).applicationContext
            val sdkModule = module {
                // User-injected dependencies
                single<SharedPreferences> { builder.sharedPreferences ?: InMemorySharedPreferences() }
                // A String is bound only when apiKey was called, so without a key this module
                // declares no String definition.
                builder.apiKey?.let { apiKey -> single<String> { apiKey } }
            }
            // Plugins come after the built-in modules, so a plugin declaring an already known type
            // replaces the built-in definition.
            val pluginRegistry = mutableMapOf<String, KClass<*>>()
            // Each plugin's key is mapped to the class that getPlugin later resolves from Koin;
            // when two plugins share a key, the map keeps the class of the later one.
            val pluginModules = builder.pendingPlugins.map { p ->
                @Suppress("UNCHECKED_CAST")
                val pending = p as Builder.PendingPlugin<Any>
                pluginRegistry[pending.plugin.key] = pending.plugin.instanceClass
                pending.plugin.module(pending.configure)
            }
            // Each build replaces the previous graph.
            stopKoin()
            val koin = startKoin {
                androidContext(context)
                modules(listOf(sdkModule, platformModule, coreModule, appModule, uiModule) + pluginModules)
            }.koin

            // Ensure Auth was initialized, otherwise throw an error
            if (runCatching { koin.get<SessionRepository>() }.isFailure) {
                throw IllegalStateException("Auth must be initialized with the useApiKey config function or with the belmelor-auth plugin.")
            }
            // Runs only after the auth check has passed and before the constructor fetches any
            // repository.
            BaseFiles.init(koin.get<AppContext>())

            // The constructor fetches every repository eagerly, so any failure surfaces from build.
            return BelmelorSdk(koin, pluginRegistry).also {
                // Set only after construction succeeded; each successful build replaces it.
                _instance = it
            }
        }
    }

    /**
     * The Koin scope shares its SupervisorJob, so one failing session collector does not cancel
     * the others.
     */
    private val sdkScope: CoroutineScope = koin.get()

    // Session
    internal val session: SessionRepository = koin.get()

    /**
     * These properties initialize in declaration order before the init block, so profile is
     * already assigned when the Log callback below can read it.
     */
    override val settings: SettingsRepository = koin.get()
    override val profile: ProfileRepository = koin.get()
    override val organization: OrganizationRepository = koin.get()
    override val shipments: ShipmentsRepository = koin.get()
    override val documents: DocumentsRepository = koin.get()
    override val uploadService: ShipmentUploadService = koin.get()
    override val about: AboutRepository = koin.get()

    init {
        // The lambda reads cachedUserProfile each time Log invokes it, so it follows later profile
        // changes, and it yields an empty string while no profile is cached.
        Log.init(sdkScope, koin.get()) { profile.cachedUserProfile.value?.id ?: "" }
    }

    /**
     * Built anew on every read. Without a plugin under the "DebugSettings" key, the defaults are used.
     */
    internal val debugSettings: DebugSettings
        get() = AndroidDebugSettingsImpl(getPlugin<Any>("DebugSettings"))

    /**
     * Collects configuration through chained calls, where each setter stores its value and returns
     * this builder; build checks for auth before handing itself to buildInternal.
     */
    class Builder : Belmelor.Builder, AndroidBelmelor.Builder {
        // Builder state
        internal var apiKey: String? = null

        // Dependencies
        internal var context: Context? = null
        // When left null, buildInternal binds an InMemorySharedPreferences in its place.
        internal var sharedPreferences: SharedPreferences? = null

        // Keeps the configure block together with its plugin until buildInternal passes it to
        // plugin.module.
        data class PendingPlugin<C : Any>(val plugin: BelmelorPlugin<C>, val configure: C.() -> Unit)
        // Insertion order becomes the order of the plugin modules in Koin, so for the same type a
        // later plugin overrides an earlier one.
        internal val pendingPlugins: MutableList<PendingPlugin<*>> = mutableListOf()

        override fun context(context: Context): Builder = apply {
            this.context = context
        }

        override fun sharedPreferences(preferences: SharedPreferences): Builder = apply {
            this.sharedPreferences = preferences
        }

        // Auth config
        override fun apiKey(key: String): Builder = apply {
            // Calling apiKey again replaces the key, and only the last value reaches the Koin
            // module.
            this.apiKey = key
        }

        // Plugins
        override fun <C : Any> plugin(plugin: BelmelorPlugin<C>, configure: C.() -> Unit): Builder = apply {
            // Plugins are appended without deduplication, so adding the same plugin twice yields
            // two modules.
            pendingPlugins.add(PendingPlugin(plugin, configure))
        }

        override fun build() {
            // This checks only for an auth plugin's key. Whether that plugin really provides a
            // SessionRepository is checked again during buildInternal.
            if (apiKey == null) {
                // The key must match exactly; for example, with apiKey unset and only a plugin
                // keyed "DebugSettings" pending, build throws.
                val hasAuthPlugin = pendingPlugins.any { it.plugin.key == "BelmelorAuth" }
                if (!hasAuthPlugin) {
                    throw IllegalStateException("You must call .apiKey() or .belmelorAuth() before .build()")
                }
            }
            // The built SDK is not returned; callers reach it through BelmelorSdk.instance.
            buildInternal(this)
        }
    }

    /**
     * Returns the plugin instance registered under the given key, or null if none exists.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getPlugin(key: String): T? {
        // A key not registered in this build returns null without touching Koin, and a registered
        // class with no Koin definition also gives null through getOrNull.
        val instanceClass = pluginRegistry[key] ?: return null
        // Because T is erased, as? T checks nothing here; a wrong type parameter only fails where
        // the caller uses the result.
        return koin.getOrNull<Any>(instanceClass) as? T
    }

    internal fun launchDocumentCaptureSession(
        context: Context,
        queueIds: MutableList<String>,
        configure: Belmelor.DocumentCaptureLauncher.() -> Unit,
    ): Pair<Belmelor.DocumentCaptureSession, () -> Job> {
        // The configured launcher itself serves as the DocumentCaptureConfig, with no scan id, no
        // dimensions prompt and no naming dialog.
        val launcher = Belmelor.DocumentCaptureLauncher().apply(configure)
        return documentSession(context, queueIds, launcher, null, false, false)
    }

    internal fun launchPhotoCaptureSession(
        context: Context,
        queueIds: MutableList<String>,
        configure: Belmelor.PhotoCaptureLauncher.() -> Unit,
    ): Pair<Belmelor.DocumentCaptureSession, () -> Job> {
        // For example, if promptManualDimensions and showNamingDialog are both left null and
        // uploadShipmentId is set, the prompt follows settings.promptManualDimensions and the
        // naming dialog is off.
        val launcher = Belmelor.PhotoCaptureLauncher().apply(configure)
        // Null overrides leave the choice to the settings and to whether a shipment is given.
        return documentSession(
            context, queueIds, launcher.toDocumentCaptureConfig(), launcher.uploadShipmentScanId,
            launcher.promptManualDimensions ?: settings.promptManualDimensions,
            launcher.showNamingDialog ?: (launcher.uploadShipmentId == null),
        )
    }

    /**
     * Unlike the photo path, the fallback for promptManualDimensions is resolved inside
     * objectSession's launcher, so it reads the settings value at launch time.
     */
    internal fun launchObjectCaptureSession(
        context: Context,
        queueIds: MutableList<String>,
        configure: Belmelor.ObjectCaptureLauncher.() -> Unit,
    ): Pair<Belmelor.ObjectCaptureSession, () -> Job> =
        objectSession(context, queueIds, Belmelor.ObjectCaptureLauncher().apply(configure))

    /**
     * The session is registered before this returns, so the id passed to the activity is already
     * known to Belmelor.CaptureSession. Nothing starts until the returned function is called, and
     * each call launches a new coroutine that starts the activity again.
     */
    private fun documentSession(
        context: Context,
        queueIds: MutableList<String>,
        config: Belmelor.DocumentCaptureConfig,
        uploadShipmentScanId: String?,
        promptManualDimensions: Boolean,
        nameShipment: Boolean,
    ): Pair<DocumentCaptureSessionImpl, () -> Job> {
        val session = DocumentCaptureSessionImpl(
            uploadService = uploadService,
            shipmentsRepository = shipments,
            documentsRepository = documents,
            scope = sdkScope,
            queueIds = queueIds,
            config = config,
            uploadShipmentScanId = uploadShipmentScanId,
        )
        Belmelor.CaptureSession.register(session)
        return session to {
            // The returned Job is this coroutine in sdkScope and covers only the start call, not
            // the activity's lifetime.
            sdkScope.launch(Dispatchers.Main) {
                DocumentCaptureActivity.start(
                    context, session.id, config.titlesNoun, config.cropImage,
                    promptManualDimensions = promptManualDimensions, nameShipment = nameShipment,
                )
            }
        }
    }

    /**
     * Same register-then-defer shape as documentSession; debugSettings is read inside the
     * launcher, so each launch builds a fresh AndroidDebugSettingsImpl from the plugin present at
     * that moment.
     */
    private fun objectSession(
        context: Context,
        queueIds: MutableList<String>,
        config: Belmelor.ObjectCaptureConfig,
    ): Pair<ObjectCaptureSessionImpl, () -> Job> {
        val session = ObjectCaptureSessionImpl(
            uploadService = uploadService,
            shipmentsRepository = shipments,
            scope = sdkScope,
            fetchProcessedResults = config.fetchProcessedResults,
            queueIds = queueIds,
            config = config,
        )
        Belmelor.CaptureSession.register(session)
        return session to {
            sdkScope.launch(Dispatchers.Main) {
                ScanActivity.start(
                    context, session.id, config.showWeightInput,
                    debugSettings.recordArcoreSessions, debugSettings.arcoreSessionMp4Path,
                    config.promptManualDimensions ?: settings.promptManualDimensions,
                )
            }
        }
    }

    /**
     * Launches at once and discards the Job; each call gets its own new queueIds list, so this
     * session is linked to no other.
     */
    override fun startDocumentCaptureActivity(
        context: Context,
        configure: Belmelor.DocumentCaptureLauncher.() -> Unit,
    ): Belmelor.DocumentCaptureSession =
        launchDocumentCaptureSession(context, mutableListOf(), configure).let { (session, launch) -> launch(); session }

    override fun startPhotoCaptureActivity(
        context: Context,
        configure: Belmelor.PhotoCaptureLauncher.() -> Unit,
    ): Belmelor.DocumentCaptureSession =
        launchPhotoCaptureSession(context, mutableListOf(), configure).let { (session, launch) -> launch(); session }

    override fun startObjectCaptureActivity(
        context: Context,
        configure: Belmelor.ObjectCaptureLauncher.() -> Unit,
    ): Belmelor.ObjectCaptureSession =
        launchObjectCaptureSession(context, mutableListOf(), configure).let { (session, launch) -> launch(); session }

    /**
     * Steps added to the chain call back into this SDK through its sdk property and use this
     * context.
     */
    override fun startActivityChain(context: Context): ActivityChain = ActivityChain(this, context)

    @Deprecated("Please use the identical startDocumentAndScanActivities function.")
    override fun startCaptureActivities(
        context: Context,
        configure: Belmelor.CaptureActivitiesLauncher.() -> Unit,
    ): Belmelor.CaptureActivitiesSession {
        val launcher = Belmelor.CaptureActivitiesLauncher().apply(configure)
        // Both sessions share the queue ids, so the object capture lands on the document's shipment.
        val queueIds = mutableListOf<String>()
        // The object session is created and registered first but not launched; its launcher is
        // kept for the document's onFinish.
        val (objSession, launchObject) = objectSession(context, queueIds, launcher.objectCaptureConfig)
        val documentConfig = launcher.documentCaptureConfig
        // The existing onFinish is captured before it is replaced, so the caller's callback still
        // runs before object capture starts; the launcher's config is changed in place.
        val originalFinish = documentConfig.onFinish
        documentConfig.onFinish = {
            originalFinish()
            launchObject()
        }
        // Only the document activity starts here, and object capture opens only if the document
        // flow calls onFinish.
        val (docSession, launchDocument) = documentSession(context, queueIds, documentConfig, null, false, false)
        launchDocument()
        return CaptureActivitiesSessionImpl(docImpl = docSession, objImpl = objSession)
    }

    override fun promptManualDimensionsForShipmentScan(
        context: Context,
        scanId: String,
        configure: Belmelor.ManualDimensionsConfig.() -> Unit,
    ) {
        val config = Belmelor.ManualDimensionsConfig().apply { configure() }

        // Not dismissable; onSave starts the background save and then calls the caller's callback
        // without waiting for the update to finish.
        ManualDimensionsDialog(
            context = context,
            dismissable = false,
            initialLength = config.initialLength,
            initialWidth = config.initialWidth,
            initialHeight = config.initialHeight,
            onSave = { dimensions ->
                saveManualDimensions(scanId, dimensions)
                config.onSave?.invoke(dimensions)
            },
            onDismiss = { config.onDismiss?.invoke() },
        ).show()
    }

    private fun saveManualDimensions(scanId: String, dimensions: Dimensions) {
        // Runs in sdkScope without being awaited: getOrThrow turns a failed Result into an
        // exception that is only logged, so callers get no failure signal.
        sdkScope.launch {
            try {
                shipments.updateShipmentScanManualDimensions(scanId, dimensions).getOrThrow()
            } catch (e: Exception) {
                Log.e(TAG, "Error updating manual dimensions (scan id: $scanId): ${e.message}", e)
            }
        }
    }
}

/**
 * Wraps the new session as the chain's first typed step, so the caller later gets every step's
 * session back with its type and in order.
 */
fun ActivityChain.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.DocumentCaptureSession> =
    addDocumentCapture(viewBuilder).let { ChainStep1(it, this) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun ActivityChain.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.DocumentCaptureSession> =
    addPhotoCapture(viewBuilder).let { ChainStep1(it, this) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun ActivityChain.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.ObjectCaptureSession> =
    addObjectCapture(viewBuilder).let { ChainStep1(it, this) }

/**
 * Keeps session1 from the previous step and adds the new session as session2 on the same chain.
 */
fun <S1> ChainStep1<S1>.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.DocumentCaptureSession> =
    chain.addDocumentCapture(viewBuilder).let { ChainStep2(session1, it, chain) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1> ChainStep1<S1>.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.DocumentCaptureSession> =
    chain.addPhotoCapture(viewBuilder).let { ChainStep2(session1, it, chain) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1> ChainStep1<S1>.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.ObjectCaptureSession> =
    chain.addObjectCapture(viewBuilder).let { ChainStep2(session1, it, chain) }


/**
 * Carries both earlier sessions forward next to the new third one.
 */
fun <S1, S2> ChainStep2<S1, S2>.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.DocumentCaptureSession> =
    chain.addDocumentCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1, S2> ChainStep2<S1, S2>.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.DocumentCaptureSession> =
    chain.addPhotoCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1, S2> ChainStep2<S1, S2>.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.ObjectCaptureSession> =
    chain.addObjectCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }


/**
 * The caller's builder runs first, and the onFinish it leaves is then wrapped. nextStepLaunch is
 * captured by reference, so a later assignment through registerStep's callback still takes effect.
 * With steps A then B, A's onFinish runs the user callback and then B's launcher; the last step's
 * value stays null.
 */
fun ActivityChain.addDocumentCapture(viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit): Belmelor.DocumentCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchDocumentCaptureSession(context, queueIds) {
        viewBuilder()

        // This must be read after viewBuilder runs, or the user's onFinish would be overwritten
        // instead of wrapped.
        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    // The launch action goes to the chain instead of being called, so the chain decides when this
    // step starts.
    registerStep(launchAction) { nextStepLaunch = it }

    return session
}

/**
 * Same wiring as addDocumentCapture, for a step created through launchPhotoCaptureSession.
 */
fun ActivityChain.addPhotoCapture(viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit): Belmelor.DocumentCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchPhotoCaptureSession(context, queueIds) {
        viewBuilder()

        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    registerStep(launchAction) { nextStepLaunch = it }

    return session
}
/**
 * Same wiring for an object step, so an object step can also be followed by a step of any kind.
 */
fun ActivityChain.addObjectCapture(viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit): Belmelor.ObjectCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchObjectCaptureSession(context, queueIds) {
        viewBuilder()

        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    registerStep(launchAction) { nextStepLaunch = it }

    return session
}
