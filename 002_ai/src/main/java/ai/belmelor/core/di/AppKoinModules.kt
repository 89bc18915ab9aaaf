/*
 * Declares two Koin modules, with appModule holding app-wide singletons for versioning and carrier
 * data and uiModule holding view models, where Koin fills each constructor parameter by type from
 * the graph.
 */
package ai.belmelor.core.di

import ai.belmelor.core.mycarrier.MyCarrierApiService
import ai.belmelor.core.mycarrier.MyCarrierRepository
import ai.belmelor.core.mycarrier.MyCarrierRepositoryImpl
import ai.belmelor.core.versioning.AppVersioningRepository
import ai.belmelor.core.versioning.AppVersioningRepositoryImpl
import ai.belmelor.core.versioning.IsAppOutdatedUseCase
import ai.belmelor.core.view_models.AboutViewModel
import ai.belmelor.core.view_models.AuthViewModel
import ai.belmelor.core.view_models.MainViewModel
import ai.belmelor.core.view_models.ProfileViewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

var appModule: Module = module {
    singleOf(::IsAppOutdatedUseCase)

    singleOf(::MyCarrierApiService)

    // bind adds the interface as an extra lookup type, so callers asking for
    // AppVersioningRepository get this same single instance.
    singleOf(::AppVersioningRepositoryImpl).bind<AppVersioningRepository>()
    singleOf(::MyCarrierRepositoryImpl).bind<MyCarrierRepository>()
}

var uiModule: Module = module {
    // Every constructor dependency here must be registered in a loaded module, or resolution
    // fails.
    viewModelOf(::AboutViewModel)
    viewModelOf(::AuthViewModel)
    viewModelOf(::ProfileViewModel)
    // The optional session callbacks are not Koin types, so the four repositories are passed by hand.
    viewModel { MainViewModel(get(), get(), get(), get()) }
}
