/*
 * Builds the app's screen graph of splash, login, children dashboard and account deletion, where
 * each route picks its next screen from the stored session token. SessionManager supplies the
 * token as a flow, so route guards and the splash redirect follow its latest value. Sign-in writes
 * the token to shared prefs, to push registration and to the session store. Sign-out, expiry and
 * deletion undo those steps and return to login. Each destination change also lets
 * RemoteConfigRepository apply any pending config values.
 */
package com.teltara.parentapp.navigation

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import com.teltara.parentapp.core.config.Flags
import com.teltara.parentapp.core.config.RemoteConfigGate
import com.teltara.parentapp.core.config.RemoteConfigRepository
import com.teltara.parentapp.core.config.isFeatureEnabled
import com.teltara.parentapp.feature.auth.AuthViewModel
import com.teltara.parentapp.feature.auth.LoginScreen
import com.teltara.parentapp.feature.children.ChildrenScreen
import com.teltara.parentapp.feature.children.ChildrenViewModel
import com.teltara.parentapp.push.BmlMessagingService
import com.teltara.parentapp.splash.SplashScreen
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

/**
 * Entry composable; it hands AppContent.navHost to RemoteConfigGate, which decides what is drawn.
 */
@Composable
fun AppNavigation(
    pendingPreview: String? = null,
    pendingDeepLink: String? = null
) {
    RemoteConfigGate(AppContent.navHost)
}

/**
 * Session manager, scope and both view models are remembered here rather than inside a route, so
 * the screens share them and they outlive single visits to a destination.
 */
@Composable
internal fun AppNavHost(modifier: Modifier) {
    val navController = rememberNavController()
    // Removing the listener on dispose means a new navController, or leaving composition, does not
    // leave an old listener applying config.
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

    // Starts as null until the flow first emits, so any code that reads it before then treats the
    // user as signed out.
    val sessionToken by sessionManager.tokenFlow.collectAsState(initial = null)

    // One AuthViewModel serves the login route across visits, which is why it is reset to the
    // phone step after a successful sign-in.
    val authViewModel = remember { AuthViewModel() }
    val childrenViewModel = remember { ChildrenViewModel() }

    NavHost(navController = navController, startDestination = Dest.SPLASH, modifier = modifier) {

        composable(Dest.SPLASH) {
            // The token is read when the splash finishes, not when it starts; popping SPLASH
            // inclusively keeps back from the next screen from returning to it.
            SplashScreen(onFinish = {
                val dest = if (sessionToken != null) Dest.CHILDREN else Dest.LOGIN
                navController.navigate(dest) { popUpTo(Dest.SPLASH) { inclusive = true } }
            })
        }

        composable(Dest.LOGIN) {
            // When the OTP flag is off, the login route shows an unavailable notice instead of the
            // form.
            if (!isFeatureEnabled(Flags.OTP)) {
                FeatureUnavailable()
            } else {
                LoginScreen(
                    viewModel = authViewModel,
                    onLoginSuccess = { token: String, phone: String ->
                        // Cache the token in shared prefs and register it for push messages.
                        val prefs = context.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE)
                        prefs.edit().putString("auth_token", token).apply()
                        BmlMessagingService.registerCurrentToken(context, token)
                        // The dashboard opens once the session is stored, so its guard sees it.
                        scope.launch {
                            sessionManager.saveSession(token = token, phone = phone)
                            navController.navigate(Dest.CHILDREN) { popUpTo(Dest.LOGIN) { inclusive = true } }
                            // Back to the phone step, so a later visit to login (after sign-out,
                            // expiry or deletion) does not sign in again with this token.
                            authViewModel.backToPhone()
                        }
                    }
                )
            }
        }

        composable(Dest.CHILDREN) {
            // Sign-out, expiry and a missing session all arrive here as null; the redirect pops
            // CHILDREN so back does not reopen the dashboard.
            if (sessionToken == null) {
                // No session; send the user back to login
                LaunchedEffect(Unit) {
                    navController.navigate(Dest.LOGIN) { popUpTo(Dest.CHILDREN) { inclusive = true } }
                }
            } else {
                NotificationPermissionPrompt()
                ChildrenScreen(
                    token = sessionToken!!,
                    viewModel = childrenViewModel,
                    onSessionExpired = {
                        context.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE)
                            .edit().remove("auth_token").apply()
                        BmlMessagingService.unregisterToken(context)
                        scope.launch { sessionManager.clearSession() }
                        navController.navigate(Dest.LOGIN) { popUpTo(Dest.CHILDREN) { inclusive = true } }
                    },
                    onSignOut = {
                        context.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE)
                            .edit().remove("auth_token").apply()
                        BmlMessagingService.unregisterToken(context)
                        scope.launch { sessionManager.clearSession() }
                        navController.navigate(Dest.LOGIN) { popUpTo(Dest.CHILDREN) { inclusive = true } }
                    },
                    onDeleteAccount = { navController.navigate(Dest.DELETE_ACCOUNT) }
                )
            }
        }

        composable(Dest.DELETE_ACCOUNT) {
            val authToken = sessionToken
            // Collected only inside this route; until it emits a number and while the token is
            // present, neither branch matches and the route draws nothing.
            val currentPhoneNumber by sessionManager.phoneFlow.collectAsState(initial = null)
            if (authToken == null) {
                LaunchedEffect(Unit) {
                    // Unlike the other redirects, this one pops by id 0 instead of by a route name
                    // before it opens login.
                    navController.navigate(Dest.LOGIN) {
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
                // Back leaves the delete flow by popping one entry, which is the dashboard when
                // the screen was opened through onDeleteAccount.
                BackHandler { navController.popBackStack() }
                LoginScreen(
                    viewModel = deleteSessionViewModel,
                    onLoginSuccess = { _, _ ->
                        context.getSharedPreferences("bml_parent_token_cache", Context.MODE_PRIVATE)
                            .edit().remove("auth_token").apply()
                        runCatching { FirebaseMessaging.getInstance().deleteToken() }
                        scope.launch { sessionManager.clearSession() }
                        Toast.makeText(
                            context,
                            "Aapka parent account delete ho gaya.",
                            Toast.LENGTH_LONG
                        ).show()
                        navController.navigate(Dest.LOGIN) {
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
