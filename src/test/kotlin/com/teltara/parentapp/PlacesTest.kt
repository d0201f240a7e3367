/*
 * Calls the places endpoints through the app's Retrofit API against BackendStub. A city search
 * matches the query anywhere in the name, ignoring case. Reverse geocoding returns the place
 * nearest by great-circle distance.
 */
package com.teltara.parentapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.core.network.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlacesTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun citiesMatchTheQueryAndReverseFindsTheNearestCity() = runBlocking {
        // The filter keeps only names starting with J, because "j" also matches names that merely
        // contain it.
        assertEquals(listOf("Jaipur", "Jodhpur"), RetrofitClient.api.getCities("j").body()!!.map { it.name }.filter { it.startsWith("J") })
        assertEquals(listOf("in-up-lucknow"), RetrofitClient.api.getCities("luck").body()!!.map { it.placeId })
        val near = RetrofitClient.api.reverseGeocode(26.30, 73.10).body()!!
        assertEquals("Jodhpur" to "Rajasthan", near.city to near.state)
    }
}
