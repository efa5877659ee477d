package app.torvador.gateway

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import app.torvador.gateway.locale.LocaleContextWrapper
import app.torvador.gateway.onboarding.OnboardingActivity
import app.torvador.gateway.ui.theme.TorvaDorTheme
import app.torvador.gateway.update.AppUpdateController
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * One controller per activity instance; onDestroy releases it.
     */
    private val updateController = AppUpdateController()
    private val updateReadyToInstall = mutableStateOf(false)

    /**
     * Wrapping here, before onCreate, makes every resource lookup in this activity use the locale
     * from LocaleContextWrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check for a newer version; flag when it's ready to install.
        updateController.checkForUpdate(applicationContext) {
            // Flipping this Compose state is what lets the restart snackbar appear; it stays false
            // until the callback fires.
            updateReadyToInstall.value = true
        }
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Enable edge-to-edge display
        enableEdgeToEdge()

        setContent {
            TorvaDorTheme {
                // remember keeps one SnackbarHostState across recompositions, so the snackbar and
                // the Scaffold's host share it.
                val snackbarHostState = remember { SnackbarHostState() }
                UpdateReadySnackbar(
                    state = snackbarHostState,
                    readyToInstall = updateReadyToInstall,
                    onRestart = { updateController.completeUpdate() },
                )
                // innerPadding keeps RootGate clear of the Scaffold's reserved areas.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { innerPadding ->
                    RootGate(
                        onStartSetup = {
                            startActivity(Intent(this, OnboardingActivity::class.java))
                        },
                        modifier = Modifier.padding(innerPadding),
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Release before super.onDestroy so the controller is torn down while the activity is
        // still valid.
        updateController.release()
        super.onDestroy()
    }
}
