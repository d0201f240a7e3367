/*
 * Runs a phone-number OTP login in Compose, driven entirely by the states of
 * AuthViewModel.uiState. A phone step collects a mobile number and calls sendOtp. When the state
 * becomes FirebaseApproved, the screen starts Firebase phone verification and sends each Firebase
 * callback back into the view model. An OtpSent state shows the code step, and Success hands the
 * token and phone to onLoginSuccess. The resend countdown lives in LoginScreen and is passed down
 * to OtpStep, which only reads it.
 */
package com.teltara.parentapp.feature.auth

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teltara.parentapp.core.common.BmlButton
import com.teltara.parentapp.core.common.BmlButtonVariant
import com.teltara.parentapp.core.common.BmlTextField
import com.teltara.parentapp.core.designsystem.accent
import com.teltara.parentapp.core.designsystem.accentSoft
import com.teltara.parentapp.core.designsystem.canvas
import com.teltara.parentapp.core.designsystem.danger
import com.teltara.parentapp.core.designsystem.dangerSoft
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.designsystem.muted
import com.teltara.parentapp.core.designsystem.surfaceColor
import com.teltara.parentapp.core.designsystem.textColor
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Owns the side effects of the flow (Firebase verification, the countdown and the success
 * callback) and picks which step to render from the current state.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onLoginSuccess: (token: String, phone: String) -> Unit,
    title: String = "Parent Login",
    subtitle: String = "Apne bachche ki fee aur attendance dekhne ke liye apna mobile number verify karein.",
    note: String = "Sirf dekhna: fee status aur attendance. Kuch bhi badla nahi ja sakta.",
    initialPhone: String = "",
) {
    val state by viewModel.uiState.collectAsState()
    // setActivity below needs an Activity, so this cast requires the screen to be hosted where
    // LocalContext is one.
    val activity = LocalContext.current as Activity
    // Seconds left before resend is allowed, where 0 means enabled; being in remember rather than
    // rememberSaveable, it starts again from 0 after the composable is recreated.
    var resendCountdown by remember { mutableStateOf(0) }

    // Keyed on state, so it reruns on each distinct state value. The check for 0 means a repeated
    // OtpSent while a countdown is running, say at 42, does not reset it to 60.
    LaunchedEffect(state) {
        when (val s = state) {
            is AuthUiState.Success -> onLoginSuccess(s.token, s.phone)
            is AuthUiState.OtpSent -> if (resendCountdown == 0) resendCountdown = 60
            else -> Unit
        }
    }

    // The server approved the phone; hand it to Firebase for verification.
    LaunchedEffect(state) {
        // A local copy is needed because a delegated property like state cannot be smart-cast to
        // FirebaseApproved.
        val s = state
        if (s is AuthUiState.FirebaseApproved) {
            // Firebase reports back on one of three paths: instant or auto-retrieved verification
            // hands over a credential, failure hands over a message with "Network error" used when
            // it is null, and a sent SMS hands over the verificationId needed later to verify the
            // typed code.
            val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    viewModel.onFirebaseAutoVerified(credential)
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    viewModel.onFirebaseError(e.message ?: "Network error")
                }

                override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken,
                ) {
                    viewModel.onFirebaseCodeSent(verificationId)
                }
            }
            // The 10-digit number gets the India prefix, so 9876543210 becomes +919876543210. The
            // 60-second auto-retrieval timeout matches the 60-second resend countdown.
            val options = PhoneAuthOptions.newBuilder()
                .setPhoneNumber("+91${s.phone}")
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callbacks)
                .build()
            // The call is not suspending and returns at once, with results arriving only through
            // the callbacks. Cancelling this effect on a later state change therefore does not
            // stop a verification already started.
            PhoneAuthProvider.verifyPhoneNumber(options)
        }
    }

    // The effect reschedules itself: each decrement changes the key, which relaunches the effect
    // for another one-second wait. A value of 60 so reaches 0 after about 60 seconds, and it stops
    // early if the screen leaves composition.
    LaunchedEffect(resendCountdown) {
        if (resendCountdown > 0) {
            delay(1000)
            resendCountdown -= 1
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(canvas),
        contentAlignment = Alignment.Center,
    ) {
        // Scrolling keeps the card reachable on short screens or when the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))

            Text(
                text = title,
                color = textColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = subtitle,
                color = muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(32.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = surfaceColor,
                shadowElevation = 2.dp,
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // Any state not matched here, FirebaseApproved included, falls to the phone
                    // step. Only Error supplies a banner message there.
                    when (val s = state) {
                        is AuthUiState.Loading -> Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }

                        // Verify and resend use the number the OTP was sent to.
                        is AuthUiState.OtpSent -> OtpStep(
                            phone = s.phone,
                            devCode = s.devCode,
                            resendCountdown = resendCountdown,
                            onVerify = { code -> viewModel.verifyOtp(s.phone, code, s.verificationId, s.isFirebase) },
                            onResend = { viewModel.sendOtp(s.phone) },
                            onBack = { viewModel.backToPhone() },
                        )

                        is AuthUiState.Success -> Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("Login ho gaya! Dashboard khul raha hai…", color = accent)
                        }

                        else -> PhoneStep(
                            initialPhone = initialPhone,
                            errorMessage = (s as? AuthUiState.Error)?.message,
                            onSend = { viewModel.sendOtp(it) },
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            Text(
                text = note,
                color = muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun PhoneStep(
    initialPhone: String,
    errorMessage: String?,
    onSend: (String) -> Unit,
) {
    var phone by remember { mutableStateOf(initialPhone) }
    // A number is valid only with exactly 10 digits and a first digit from 6 to 9. For example,
    // 9876543210 passes and 5876543210 keeps the button disabled.
    val valid = phone.length == 10 && phone[0] in '6'..'9'

    Text("Mobile number", color = textColor, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))

    // The banner and its spacer appear only when a message exists, so the layout does not shift
    // otherwise.
    if (errorMessage != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = dangerSoft,
        ) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(12.dp),
                color = danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
    }

    BmlTextField(
        value = phone,
        onValueChange = { input -> phone = input.filter(Char::isDigit).take(10) },
        placeholder = "10-digit mobile number",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
    Spacer(Modifier.height(16.dp))

    BmlButton(
        text = "OTP bhejein",
        onClick = { onSend(phone) },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid,
    )
}

@Composable
private fun OtpStep(
    phone: String,
    devCode: String?,
    resendCountdown: Int,
    onVerify: (code: String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // The code starts empty each time OtpStep enters composition, such as after going back and
    // sending again.
    var code by remember { mutableStateOf("") }

    Text("OTP darj karein", color = textColor, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text("$phone par 6-digit code bheja gaya hai", color = muted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(12.dp))

    // The hint appears only when the state carries a devCode, showing the code on screen instead
    // of needing the SMS.
    if (devCode != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = accentSoft,
        ) {
            Text(
                text = "Development mode: aapka code hai $devCode",
                modifier = Modifier.padding(12.dp),
                color = ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
    }

    BmlTextField(
        value = code,
        onValueChange = { input -> code = input.filter(Char::isDigit).take(6) },
        placeholder = "6-digit OTP",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    Spacer(Modifier.height(16.dp))

    // Verify becomes enabled only at exactly 6 digits, so a partial code cannot be submitted.
    BmlButton(
        text = "Verify karein",
        onClick = { onVerify(code) },
        modifier = Modifier.fillMaxWidth(),
        enabled = code.length == 6,
    )

    Spacer(Modifier.height(8.dp))
    // Resend stays disabled until the shared countdown reaches 0, and the label shows the
    // remaining seconds, such as "Resend karein (42s)".
    BmlButton(
        text = if (resendCountdown > 0) "Resend karein (${resendCountdown}s)" else "Resend karein",
        onClick = onResend,
        modifier = Modifier.fillMaxWidth(),
        variant = BmlButtonVariant.Ghost,
        enabled = resendCountdown == 0,
    )

    Spacer(Modifier.height(4.dp))
    // Always enabled, so the user can abandon this number through backToPhone even while the
    // countdown is running.
    BmlButton(
        text = "Dusra number use karein",
        onClick = onBack,
        modifier = Modifier.fillMaxWidth(),
        variant = BmlButtonVariant.Ghost,
    )
}
