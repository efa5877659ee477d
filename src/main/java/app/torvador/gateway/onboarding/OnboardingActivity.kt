/*
 * Builds the onboarding flow as one Compose navigation graph inside an activity. The activity only
 * sets themed content, and OnboardingRoot creates a single OnboardingState from the application
 * context and passes that same instance to every screen that takes one, so input from earlier
 * steps is visible to later ones. Moving between steps is given to the screens as callbacks that
 * push or pop named routes on a shared NavController.
 */
package app.torvador.gateway.onboarding

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.torvador.gateway.onboarding.screens.BackgroundWorkScreen
import app.torvador.gateway.onboarding.screens.ConnectAccountScreen
import app.torvador.gateway.onboarding.screens.NameSimsScreen
import app.torvador.gateway.onboarding.screens.PairCodeScreen
import app.torvador.gateway.onboarding.screens.PermissionsScreen
import app.torvador.gateway.onboarding.screens.SetupDeviceScreen
import app.torvador.gateway.onboarding.screens.SuccessScreen
import app.torvador.gateway.onboarding.screens.TestSmsScreen
import app.torvador.gateway.ui.theme.TorvaDorTheme

/** The setup flow, from the welcome screen to the first test SMS. */
class OnboardingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TorvaDorTheme { OnboardingRoot() } }
    }
}

@Composable
private fun OnboardingRoot() {
    val context = LocalContext.current
    // Keyed on the context, and plain remember does not survive activity recreation, so rotating
    // the device builds a fresh state object; the state is given the application context rather
    // than the activity.
    val state = remember(context) { OnboardingState(context.applicationContext) }
    val navController = rememberNavController()

    // Each route string passed to navigate must exactly match one declared with composable here,
    // or navigation throws IllegalArgumentException.
    NavHost(navController = navController, startDestination = "welcome") {
        composable("welcome") {
            WelcomeScreen(
                onGetStarted = {
                    navController.navigate("pair_code") {
                        // Welcome is removed from the back stack, so Back from the pair code
                        // screen leaves the activity instead of showing welcome again.
                        popUpTo("welcome") { inclusive = true }
                    }
                },
                onOpenSettings = { navController.navigate("connect") },
            )
        }
        composable("pair_code") {
            PairCodeScreen(
                state = state,
                onSubmitted = { navController.navigate("setup") },
                onNameSims = { navController.navigate("name_sims") },
                onBack = { navController.popBackStack() },
                onOpenManual = { navController.navigate("connect") },
            )
        }
        composable("name_sims") {
            NameSimsScreen(
                state = state,
                onSave = { navController.navigate("connect") },
                onBack = { navController.popBackStack() },
            )
        }
        // The pair-with-a-code option goes back to the pair code screen as a new entry, so Back
        // returns here.
        composable("connect") {
            ConnectAccountScreen(
                state = state,
                onManualContinue = { navController.navigate("setup") },
                onOpenPairCode = { navController.navigate("pair_code") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("setup") {
            SetupDeviceScreen(
                state = state,
                onNext = { navController.navigate("permissions") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("permissions") {
            PermissionsScreen(
                state = state,
                onContinue = { navController.navigate("background_work") },
                onSkip = { navController.navigate("background_work") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("background_work") {
            BackgroundWorkScreen(
                onContinue = { navController.navigate("test_sms") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("test_sms") {
            TestSmsScreen(
                state = state,
                onFinish = { navController.navigate("success") },
                onOpenGuide = { navController.navigate("test_sms") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("success") {
            SuccessScreen(
                state = state,
                // Leaving onboarding returns to MainActivity, which shows the dashboard once paired.
                onGoToDashboard = { (context as? Activity)?.finish() },
                onBack = { navController.popBackStack() },
            )
        }
    }
}
