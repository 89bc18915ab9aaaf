package ai.belmelor.core.di

import ai.belmelor.core.common.AndroidAppSettings
import ai.belmelor.core.common.AppSettings
import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val platformModule = module {
    // One instance for the whole app, stored in a private preferences file. Renaming the file
    // leaves earlier saved values unread.
    single<AppSettings> {
        val context = androidContext()
        val sharedPreferences = context.getSharedPreferences("belmelor_prefs", Context.MODE_PRIVATE)
        AndroidAppSettings(sharedPreferences)
    }
}
