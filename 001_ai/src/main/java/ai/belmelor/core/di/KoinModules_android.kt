package ai.belmelor.core.di

import ai.belmelor.core.api.AndroidNetworkMonitor
import ai.belmelor.core.api.NetworkMonitor
import ai.belmelor.core.auth.BelmelorSupabase
import ai.belmelor.core.common.AndroidAppContext
import ai.belmelor.core.common.AndroidAppSettings
import ai.belmelor.core.common.AndroidPreferences
import ai.belmelor.core.common.AppContext
import ai.belmelor.core.common.AppSettings
import ai.belmelor.core.common.BelmelorConstants
import ai.belmelor.core.common.Preferences
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val platformModule = module {
    // One instance for the whole app, over the SharedPreferences the SDK was built with, so
    // AppSettings and Preferences read and write the same store.
    single<AppSettings> {
        AndroidAppSettings(get())
    }
    single<Preferences> { AndroidPreferences(get()) }
    single<AppContext> { AndroidAppContext(androidContext()) }
    single<NetworkMonitor> { AndroidNetworkMonitor() }
    single { BelmelorSupabase(BelmelorConstants.URLs.SUPABASE_URL, BelmelorConstants.Authentication.SUPABASE_KEY) }
}
