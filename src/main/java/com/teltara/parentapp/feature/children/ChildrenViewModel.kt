package com.teltara.parentapp.feature.children

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltara.parentapp.core.common.parseApiError
import com.teltara.parentapp.core.data.ChildrenCache
import com.teltara.parentapp.core.network.RetrofitClient
import com.teltara.parentapp.core.network.onReconnect
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Offline-first: RAM me list na ho tab bhi disk cache (ChildrenCache) se turant dikha do,
 * phir network se taaza list laao — network call fail ho to bhi cached list bani rahe.
 */
class ChildrenViewModel : ViewModel() {

    private val _uiState = MutableStateFlow<ChildrenUiState>(ChildrenUiState.Loading)
    val uiState: StateFlow<ChildrenUiState> = _uiState

    /** Reconnect hone par refresh ke liye — har load call par set hota hai. */
    private var lastToken: String? = null

    init {
        // Net wapas aate hi taaza children list.
        onReconnect {
            // Nothing happens on reconnect until load has run once and set lastToken.
            lastToken?.let { load(it) }
        }
    }

    fun load(token: String) {
        lastToken = token
        viewModelScope.launch {
            // Read before the state is overwritten below, so the selected child survives a reload.
            val keepIndex = (_uiState.value as? ChildrenUiState.Success)?.selectedIndex ?: 0
            // RAM pehle. Agar RAM me kuch nahi, to disk cache — network se pehle
            // wahi dikhao taaki spinner na dikhe.
            val fromRam = (_uiState.value as? ChildrenUiState.Success)?.children
            val cached = fromRam ?: ChildrenCache.read()
            _uiState.value = if (cached != null) {
                ChildrenUiState.Success(cached, keepIndex, fromCache = true)
            } else {
                ChildrenUiState.Loading
            }

            try {
                val res = RetrofitClient.api.getChildren("Bearer $token")
                val list = res.body()
                if (res.isSuccessful && list != null) {
                    ChildrenCache.write(list)
                    // Keeps the previous selection inside the new list: index 3 with 2 children
                    // becomes 1; an empty list gives 0.
                    val safeIndex = keepIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))
                    _uiState.value = ChildrenUiState.Success(list, safeIndex, fromCache = false)
                } else if (res.code() == 401) {
                    // A 401 also wipes the disk cache, so an expired session shows no stale
                    // children.
                    ChildrenCache.clear()
                    _uiState.value = ChildrenUiState.Error(
                        parseApiError(res.errorBody()?.string()),
                        isExpired = true
                    )
                } else if (cached == null) {
                    // Other errors replace the screen only when nothing was cached; otherwise the
                    // cached list stays.
                    _uiState.value = ChildrenUiState.Error(parseApiError(res.errorBody()?.string()))
                }
                // Cached list dikha rahe the to baaki errors par chup raho — cached list bani rahegi.
            } catch (e: Exception) {
                // Coroutine cancel CancellationException se hota hai — use catch nahi karna,
                // dobara throw karo.
                if (e is CancellationException) throw e
                // Same rule as HTTP errors: a network failure never hides an already shown list.
                if (cached == null) {
                    // Koi cache nahi + network failed. Raw OS error ko user-facing Hinglish me.
                    val userMsg = if (e is IOException) "Internet chahiye — connection check karke dobara try karein."
                                  else e.message ?: "Kuch gadbad ho gayi, dobara koshish karein."
                    _uiState.value = ChildrenUiState.Error(userMsg)
                }
            }
        }
    }

    fun selectChild(index: Int) {
        val s = _uiState.value
        if (s is ChildrenUiState.Success) {
            // Ignored while Loading or Error, since there is no list to select from.
            _uiState.value = s.copy(selectedIndex = index)
        }
    }
}
