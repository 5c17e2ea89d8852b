package cn.obmerex.HTBrowser

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * Edits the default SharedPreferences that init_webview reads for each new tab.
 */
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
