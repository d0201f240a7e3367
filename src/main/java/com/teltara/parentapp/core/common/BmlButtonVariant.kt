package com.teltara.parentapp.core.common

/**
 * Visual style of a button.
 */
enum class BmlButtonVariant {
    /**
     * Reordering entries changes every variant's ordinal and comparison order.
     */
    Primary,

    Accent,

    Outlined,

    Ghost
}
