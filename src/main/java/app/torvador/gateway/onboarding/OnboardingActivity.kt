package app.torvador.gateway.onboarding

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

@Composable
private fun OnboardingRoot() {
    val context = LocalContext.current
    // Keyed on context so the state is rebuilt only if the context changes. The application
    // context is used so the state does not hold the Activity. This one instance goes to every
    // screen, so values entered on earlier steps stay visible later.
    val state = remember(context) { OnboardingState(context.applicationContext) }
    val navController = rememberNavController()

    // Route strings here must match the ones passed to navigate(), or navigation to that route
    // fails at runtime.
    NavHost(navController = navController, startDestination = "welcome") {
        composable("welcome") {
            WelcomeScreen(
                onGetStarted = {
                    navController.navigate("pair_code") {
                        // Removing welcome itself from the back stack means Back on pair_code does
                        // not return to welcome.
                        popUpTo("welcome") { inclusive = true }
                    }
                },
                onOpenSettings = { navController.navigate("connect") },
            )
        }
        composable("pair_code") {
            PairCodeScreen(
                state = state,
                onPaired = { navController.navigate("name_sims") },
                onScanQr = { navController.navigate("connect") },
                onBack = { navController.popBackStack() },
                onSkip = { navController.navigate("setup") },
            )
        }
        composable("name_sims") {
            NameSimsScreen(
                state = state,
                onSave = { navController.navigate("connect") },
                onBack = { navController.popBackStack() },
            )
        }
        // onRescan navigates to this same route without launchSingleTop, so each rescan pushes a
        // new entry and Back pops one at a time.
        composable("connect") {
            ConnectAccountScreen(
                state = state,
                onContinue = { navController.navigate("setup") },
                onRescan = { navController.navigate("connect") },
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
                onNext = { navController.navigate("background_work") },
                onOpenSystemSettings = { navController.navigate("background_work") },
                onBack = { navController.popBackStack() },
            )
        }
        // This step gets no state, so it neither reads nor writes onboarding data.
        composable("background_work") {
            BackgroundWorkScreen(
                onNext = { navController.navigate("test_sms") },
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
                onGoToDashboard = {},
                onBack = { navController.popBackStack() },
            )
        }
    }
}
