package com.teltara.parentapp.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.teltara.parentapp.core.common.NotificationPermissionPrompt
import com.teltara.parentapp.core.common.SessionManager
import com.teltara.parentapp.core.config.FeatureUnavailable
import com.teltara.parentapp.core.config.RemoteConfigGate
import com.teltara.parentapp.core.config.RemoteConfigRepository
import com.teltara.parentapp.core.config.isFeatureEnabled
import com.teltara.parentapp.feature.auth.AuthViewModel
import com.teltara.parentapp.feature.auth.LoginScreen
import com.teltara.parentapp.feature.children.ChildrenScreen
import com.teltara.parentapp.feature.children.ChildrenViewModel
import com.teltara.parentapp.splash.SplashScreen
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    pendingPreview: String? = null,
    pendingDeepLink: String? = null
) {
    RemoteConfigGate(ComposableSingletons.lambda_1)
}

@Composable
internal fun AppNavHost(modifier: Modifier) {
    val navController = rememberNavController()
    // Every destination change calls RemoteConfigRepository.applyPending(). Keying on
    // navController and removing the listener in onDispose keeps at most one listener attached.
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            RemoteConfigRepository.applyPending()
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose { navController.removeOnDestinationChangedListener(listener) }
    }
    val context = LocalContext.current
    val sessionManager = remember { SessionManager(context) }
    val scope = rememberCoroutineScope()

    // Until tokenFlow emits, the token reads as null, so every guard below treats the user as
    // signed out.
    val sessionToken by sessionManager.tokenFlow.collectAsState(initial = null)

    // These view models live only as long as this composition, and each one is shared by every
    // visit to its route.
    val authViewModel = remember { AuthViewModel() }
    val childrenViewModel = remember { ChildrenViewModel() }

    NavHost(navController = navController, startDestination = "splash", modifier = modifier) {

        // Splash is popped inclusively so Back never returns to it. The route is chosen from the
        // token value at the moment onFinish runs.
        composable("splash") {
            SplashScreen(onFinish = {
                val dest = if (sessionToken != null) "children" else "login"
                navController.navigate(dest) { popUpTo("splash") { inclusive = true } }
            })
        }

        composable("login") {
            // The login screen is shown only while the "otp_enabled" flag is on.
            if (!isFeatureEnabled("otp_enabled")) {
                FeatureUnavailable()
            } else {
                LoginScreen(
                    viewModel = authViewModel,
                    onLoginSuccess = { token: String, phone: String ->
                        // Cache the token in shared prefs and register it for push messages.
                        val plainToken = token
                        val prefs = context.getSharedPreferences("bml_parent_token_cache", android.content.Context.MODE_PRIVATE)
                        prefs.edit().putString("auth_token", plainToken).apply()
                        com.teltara.parentapp.push.BmlMessagingService.registerCurrentToken(context, plainToken)
                        // The dashboard opens once the session is stored, so its guard sees it.
                        scope.launch {
                            sessionManager.saveSession(token = token, phone = phone)
                            navController.navigate("children") { popUpTo("login") { inclusive = true } }
                            // Back to the phone step, so a later visit to login (after sign-out,
                            // expiry or deletion) does not sign in again with this token.
                            authViewModel.backToPhone()
                        }
                    }
                )
            }
        }

        composable("children") {
            // Entering this route without a session redirects to login and removes children from
            // the back stack. LaunchedEffect(Unit) fires once per entry.
            if (sessionToken == null) {
                // No session; send the user back to login
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    navController.navigate("login") { popUpTo("children") { inclusive = true } }
                }
            } else {
                NotificationPermissionPrompt()
                ChildrenScreen(
                    token = sessionToken!!,
                    viewModel = childrenViewModel,
                    onSessionExpired = {
                        android.content.Context.MODE_PRIVATE.let {
                            val prefs = context.getSharedPreferences("bml_parent_token_cache", it)
                            prefs.edit().remove("auth_token").apply()
                        }
                        com.teltara.parentapp.push.BmlMessagingService.unregisterToken(context)
                        scope.launch { sessionManager.clearSession() }
                        navController.navigate("login") { popUpTo("children") { inclusive = true } }
                    },
                    onSignOut = {
                        context.getSharedPreferences("bml_parent_token_cache", android.content.Context.MODE_PRIVATE)
                            .edit().remove("auth_token").apply()
                        com.teltara.parentapp.push.BmlMessagingService.unregisterToken(context)
                        scope.launch { sessionManager.clearSession() }
                        navController.navigate("login") { popUpTo("children") { inclusive = true } }
                    },
                    onDeleteAccount = { navController.navigate("delete_account") }
                )
            }
        }

        composable("delete_account") {
            val authToken = sessionToken
            val currentPhoneNumber by sessionManager.phoneFlow.collectAsState(initial = null)
            // popUpTo(0) empties the whole back stack, so Back cannot reopen a screen that needed
            // the session.
            if (authToken == null) {
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    navController.navigate("login") {
                        popUpTo(0)
                    }
                }
            } else if (currentPhoneNumber != null) {
                // The number is known before the screen starts, since its field reads it once.
                // Keying remember on authToken builds a new view model whenever the token changes.
                // This view model sends the token with a "Bearer " prefix.
                val deleteSessionViewModel = remember(authToken) {
                    AuthViewModel(deleteBearer = "Bearer $authToken")
                }
                // Back leaves deletion by popping to the previous entry.
                BackHandler { navController.popBackStack() }
                LoginScreen(
                    viewModel = deleteSessionViewModel,
                    onLoginSuccess = { _, _ ->
                        context.getSharedPreferences("bml_parent_token_cache", android.content.Context.MODE_PRIVATE)
                            .edit().remove("auth_token").apply()
                        runCatching { com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken() }
                        scope.launch { sessionManager.clearSession() }
                        android.widget.Toast.makeText(
                            context,
                            "Aapka parent account delete ho gaya.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        navController.navigate("login") {
                            popUpTo(0)
                        }
                    },
                    title = "Account delete karein",
                    subtitle = "Aapka number har bachche se hata diya jayega aur ye app is number par kaam karna band kar dega. Confirm karne ke liye OTP verify karein.",
                    note = "Bachche ki fees, attendance ya library ka record nahi badalta. Library dobara aapka number jod sakti hai.",
                    initialPhone = currentPhoneNumber.orEmpty()
                )
            }
        }
    }
}
