/*
 * Registers the app's core dependencies with Koin. It shares one IO dispatcher and one coroutine
 * scope, and binds each implementation to its interface as a singleton. One
 * `FortressApiServiceImpl` instance answers both API interfaces. The two capture view models are
 * built per request from a caller-supplied session id.
 */
package ai.belmelor.core.di

import ai.belmelor.core.about.AboutRepository
import ai.belmelor.core.about.AboutRepositoryImpl
import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.FortressApiServiceImpl
import ai.belmelor.core.auth.ApiKeySessionRepository
import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.auth.AuthRepositoryImpl
import ai.belmelor.core.auth.SessionRepository
import ai.belmelor.core.documents.DocumentsRepository
import ai.belmelor.core.documents.DocumentsRepositoryImpl
import ai.belmelor.core.ntep.EventLogsService
import ai.belmelor.core.ntep.EventLogsServiceImpl
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.ProfileRepositoryImpl
import ai.belmelor.core.settings.SettingsRepository
import ai.belmelor.core.settings.SettingsRepositoryImpl
import ai.belmelor.core.shipments.ShipmentUploadService
import ai.belmelor.core.shipments.ShipmentUploadServiceImpl
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.ShipmentsRepositoryImpl
import ai.belmelor.core.view_models.DocumentCaptureViewModelInternal
import ai.belmelor.core.view_models.ObjectCaptureViewModelInternal
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Declared as a `var`, so other code can assign a different Module to this name before Koin loads
 * it.
 */
var coreModule: Module = module {
    single<CoroutineDispatcher> { Dispatchers.IO }
    // `SupervisorJob` keeps one failing child coroutine from cancelling this shared scope or its
    // siblings.
    single { CoroutineScope(get<CoroutineDispatcher>() + SupervisorJob()) }

    // services
    singleOf(::FortressApiServiceImpl) { bind<ApiService>(); bind<FortressApiService>() }
    // `singleOf` fills constructor parameters by type with `get()`. Anything asking for
    // `SessionRepository` receives this `ApiKeySessionRepository`.
    singleOf(::ApiKeySessionRepository) bind SessionRepository::class

    // repos
    singleOf(::AuthRepositoryImpl) bind AuthRepository::class
    // Singletons are created on first lookup, not in declaration order. A repository can therefore
    // depend on a binding declared further down, as long as nothing forms a cycle.
    singleOf(::DocumentsRepositoryImpl) bind DocumentsRepository::class
    singleOf(::OrganizationRepositoryImpl) bind OrganizationRepository::class
    singleOf(::ProfileRepositoryImpl) bind ProfileRepository::class
    singleOf(::ShipmentsRepositoryImpl) bind ShipmentsRepository::class
    singleOf(::EventLogsServiceImpl) bind EventLogsService::class
    singleOf(::AboutRepositoryImpl) bind AboutRepository::class
    singleOf(::SettingsRepositoryImpl) bind SettingsRepository::class

    // services
    singleOf(::ShipmentUploadServiceImpl) bind ShipmentUploadService::class

    // view models
    viewModel { (sessionId: String) -> ObjectCaptureViewModelInternal(sessionId, get(), get(), get(), get()) }
    // The session id comes from `parametersOf` at injection. Other constructor arguments are
    // resolved by type with `get()`: four for object capture, three for document capture.
    viewModel { (sessionId: String) -> DocumentCaptureViewModelInternal(sessionId, get(), get(), get()) }
}
