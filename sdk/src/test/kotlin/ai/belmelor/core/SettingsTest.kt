/*
 * Robolectric test that settings written through one SettingsRepositoryImpl are read back by a
 * second one built on the same shared preferences, and that a reset restores the default.
 */
package ai.belmelor.core

import ai.belmelor.core.common.AndroidPreferences
import ai.belmelor.core.settings.SettingsRepositoryImpl
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsPersistInSharedPreferences() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("host", Context.MODE_PRIVATE)
        val settings = SettingsRepositoryImpl(AndroidPreferences(prefs))
        // 5 is the upload count read when the preferences hold no value for it.
        assertEquals(5, settings.uploadImageCount)
        settings.uploadImageCount = 9
        settings.promptManualDimensions = true
        val reopened = SettingsRepositoryImpl(AndroidPreferences(prefs))
        assertEquals(9, reopened.uploadImageCount)
        assertTrue(reopened.promptManualDimensions)
        reopened.resetToDefaults()
        // The reset goes through reopened but is checked on the first instance, which shows that
        // the instances read the preferences rather than a copy of their own.
        assertEquals(5, settings.uploadImageCount)
    }
}
