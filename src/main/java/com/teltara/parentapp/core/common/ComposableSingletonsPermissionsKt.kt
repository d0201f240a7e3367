package com.teltara.parentapp.core.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose Composable singletons cache.
 */
object ComposableSingletonsPermissionsKt {
    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aage badhein"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "Settings kholein"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = "Chalu karein"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_7: @Composable () -> Unit = {
        Text(
            text = "Notifications chalu karein?"
        )
    }

    /**
     * Compose Composable singletons cache.
     */
    internal val lambda_8: @Composable () -> Unit = {
        Text(
            text = "Bachche ki attendance aur fees due hone ki khabar aapko notification se milegi. Hum promotional spam nahi bhejte."
        )
    }

}
