/*
 * Hosts the Compose app and, in debug builds only, captures an update invitation from a VIEW
 * intent. The invitation is observable state, survives recreation through the saved instance
 * bundle, and stays set until consumeUpdateInvitation clears it.
 */
package kr.meltetia.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    internal var updateInvitation by mutableStateOf<String?>(null)
        private set

    private fun readInvitation(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Accepts only scheme meltetia with authority update, no path or fragment, and origin as
        // the sole query parameter name.
        if (
            uri.scheme != "meltetia" || uri.encodedAuthority != "update" ||
            !uri.path.isNullOrEmpty() || uri.fragment != null ||
            uri.queryParameterNames != setOf("origin")
        ) return
        // A repeated origin parameter, or a value outside 1 to 2048 characters, sets the
        // invitation to null and clears any earlier one.
        updateInvitation = uri.getQueryParameters("origin").singleOrNull()?.takeIf { it.length in 1..2048 }
    }

    internal fun consumeUpdateInvitation() { updateInvitation = null }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readInvitation(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("updateInvitation", updateInvitation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start reads the launch intent; on recreation the saved value is restored instead
        // of reading that intent again.
        if (savedInstanceState == null) readInvitation(intent)
        else updateInvitation = savedInstanceState.getString("updateInvitation")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.DKGRAY,
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.DKGRAY,
            ),
        )
        setContent {
            MaterialTheme(colorScheme = palette) {
                DevelopmentHost { api -> AppHome(api) }
            }
        }
    }
}
