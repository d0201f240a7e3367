/*
 * Sets up the app's only Compose content. On creation it registers notification channels, turns on
 * edge-to-edge drawing, then renders AppNavigation inside BmlTheme, passing the launching intent's
 * push_type and push_id extras.
 */
package com.teltara.parentapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.teltara.parentapp.core.designsystem.BmlTheme
import com.teltara.parentapp.navigation.AppNavigation
import com.teltara.parentapp.push.BmlMessagingService

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ensure notification channels exist before the first push
        // arrives.
        BmlMessagingService.createChannels(this)

        enableEdgeToEdge()

        setContent {
            BmlTheme {
                // Either extra is null when the intent lacks it.
                AppNavigation(
                    intent.getStringExtra("push_type"),
                    intent.getStringExtra("push_id")
                )
            }
        }
    }
}
