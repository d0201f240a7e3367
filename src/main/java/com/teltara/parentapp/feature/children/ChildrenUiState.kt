package com.teltara.parentapp.feature.children

import com.teltara.parentapp.core.models.Child

/**
 * Children list ka UI state.
 *  - Success: data (cache ya network se) + selected bachche ka index
 *  - Loading/Error: jab dikhane ko kuch na ho, ya session expire ho gaya ho
 */
sealed class ChildrenUiState {
    data object Loading : ChildrenUiState()
    /**
     * fromCache stays true until a network response replaces the shown list.
     */
    data class Success(
        val children: List<Child>,
        val selectedIndex: Int = 0,
        val fromCache: Boolean = false
    ) : ChildrenUiState()
    /**
     * isExpired is set only on a 401.
     */
    data class Error(val message: String, val isExpired: Boolean = false) : ChildrenUiState()
}
