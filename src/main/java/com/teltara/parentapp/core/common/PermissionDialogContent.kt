/*
 * Holds the permission dialogs' texts as composable lambdas stored in vals, so callers reuse the
 * same instance each time. The button labels take a RowScope receiver to fit a Material button's
 * content slot. The title and body take none, because they fill a dialog's title and text slots.
 */
package com.teltara.parentapp.core.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the permission dialogs: their button labels, and the notification prompt's title and
 * text.
 */
object PermissionDialogContent {
    /**
     * The RowScope receiver is what lets this be passed straight in as a dialog button's content.
     */
    internal val explainConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aage badhein"
        )
    }

    /**
     * It has the same words as settingsDismissLabel and notificationDismissLabel but is a separate
     * lambda, so changing one leaves the others as they are.
     */
    internal val explainDismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    internal val settingsConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Settings kholein"
        )
    }

    internal val settingsDismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    internal val notificationConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Chalu karein"
        )
    }

    internal val notificationDismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abhi nahi"
        )
    }

    /**
     * No RowScope here, as the title and text go into dialog slots rather than button rows.
     */
    internal val notificationTitle: @Composable () -> Unit = {
        Text(
            text = "Notifications chalu karein?"
        )
    }

    internal val notificationText: @Composable () -> Unit = {
        Text(
            text = "Bachche ki attendance aur fees due hone ki khabar aapko notification se milegi. Hum promotional spam nahi bhejte."
        )
    }
}
