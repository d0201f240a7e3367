/*
 * Routes are plain string constants, so navigation matches on these exact values.
 */
package com.teltara.parentapp.navigation

/** All destination route constants. */
object Dest {
    const val SPLASH         = "splash"
    const val LOGIN          = "login"
    const val CHILDREN       = "children"
    const val DELETE_ACCOUNT = "delete_account"
}
