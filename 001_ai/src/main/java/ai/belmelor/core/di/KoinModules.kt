/*
 * Registers the core Koin singletons: one Fortress API service implementation and four repository
 * implementations, each bound to its interface so that consumers inject the interface rather than
 * the concrete class.
 */
package ai.belmelor.core.di

import ai.belmelor.core.api.ApiService
import ai.belmelor.core.api.FortressApiService
import ai.belmelor.core.api.FortressApiServiceImpl
import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.auth.AuthRepositoryImpl
import ai.belmelor.core.organization.OrganizationRepository
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepository
import ai.belmelor.core.profile.ProfileRepositoryImpl
import ai.belmelor.core.shipments.ShipmentsRepository
import ai.belmelor.core.shipments.ShipmentsRepositoryImpl
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

var coreModule: Module = module {
    // ─── API ──────────────────────────────────────────────────────────────────
    singleOf(::FortressApiServiceImpl) {
        // Both bindings point at the same single instance, so code injecting ApiService and code
        // injecting FortressApiService share one object and its state.
        bind<ApiService>()
        bind<FortressApiService>()
    }

    // ─── Repositories ─────────────────────────────────────────────────────────
    singleOf(::AuthRepositoryImpl) bind AuthRepository::class
    // singleOf builds each class from its constructor reference, so every constructor parameter
    // must be resolvable from a loaded Koin module.
    singleOf(::OrganizationRepositoryImpl) bind OrganizationRepository::class
    singleOf(::ProfileRepositoryImpl) bind ProfileRepository::class
    singleOf(::ShipmentsRepositoryImpl) bind ShipmentsRepository::class
}
