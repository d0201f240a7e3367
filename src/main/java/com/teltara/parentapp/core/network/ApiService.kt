/*
 * Declares the parent app's backend endpoints as suspend Retrofit calls, each wrapped in a
 * Response so callers check the status code rather than having non-2xx replies throw. Paths have
 * no leading slash, so they resolve against the base URL that ends in '/'. Calls that need it take
 * the Authorization header value as an argument, while the OTP, places and device-token delete
 * calls send no such header.
 */
package com.teltara.parentapp.core.network

import com.teltara.parentapp.core.models.Child
import com.teltara.parentapp.core.models.CityResult
import com.teltara.parentapp.core.models.OtpSendRequest
import com.teltara.parentapp.core.models.OtpSendResponse
import com.teltara.parentapp.core.models.OtpVerifyRequest
import com.teltara.parentapp.core.models.OtpVerifyResponse
import com.teltara.parentapp.core.models.ParentDeleteRequest
import com.teltara.parentapp.core.models.ReverseResult
import com.teltara.parentapp.push.DeviceTokenRequest

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/v1/parent/otp/send")
    suspend fun sendOtp(@Body request: OtpSendRequest): Response<OtpSendResponse>

    @POST("api/v1/parent/otp/verify")
    suspend fun verifyOtp(@Body request: OtpVerifyRequest): Response<OtpVerifyResponse>

    /**
     * The token string is sent verbatim as the header value, so the caller must supply any scheme
     * prefix itself.
     */
    @GET("api/v1/parent/children")
    suspend fun getChildren(
        @Header("Authorization") token: String
    ): Response<List<Child>>

    @GET("api/v1/places/cities")
    suspend fun getCities(@Query("q") q: String): Response<List<CityResult>>

    @GET("api/v1/places/reverse")
    suspend fun reverseGeocode(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Response<ReverseResult>

    @POST("api/v1/parent/devices")
    suspend fun registerDeviceToken(
        @Header("Authorization") authToken: String,
        @Body request: DeviceTokenRequest
    ): Response<Unit>

    /**
     * The token becomes a URL path segment, which Retrofit percent-encodes.
     */
    @DELETE("api/v1/parent/devices/{token}")
    suspend fun deleteDeviceToken(
        @Path("token") fcmToken: String
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "api/v1/parent/account", hasBody = true)
    suspend fun deleteParentAccount(
        @Header("Authorization") token: String,
        @Body request: ParentDeleteRequest
    ): Response<ResponseBody>
}
