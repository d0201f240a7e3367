/*
 * Holds one child's enrolment record as decoded by Gson, whose @SerializedName keys map snake_case
 * JSON onto camelCase properties. It covers fee and due state, trial state, library contact
 * details, shift timing, seat and room, and recent attendance entries. Nullable properties are
 * those the JSON may omit or send as null.
 */
package com.teltara.parentapp.core.models

import com.google.gson.annotations.SerializedName

/**
 * Dates and shift times stay raw strings; nothing here parses them or checks isDue against
 * dueAmount.
 */
data class Child(
    val id: Int,
    @SerializedName("student_name") val studentName: String,
    @SerializedName("monthly_fee") val monthlyFee: Double,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("paid_till") val paidTill: String?,
    @SerializedName("trial_until") val trialUntil: String?,
    @SerializedName("is_due") val isDue: Boolean,
    @SerializedName("on_trial") val onTrial: Boolean,
    @SerializedName("due_amount") val dueAmount: Double,
    @SerializedName("library_name") val libraryName: String,
    @SerializedName("library_address") val libraryAddress: String,
    @SerializedName("library_city") val libraryCity: String?,
    @SerializedName("library_phone") val libraryPhone: String?,
    @SerializedName("shift_name") val shiftName: String,
    @SerializedName("shift_start") val shiftStart: String,
    @SerializedName("shift_end") val shiftEnd: String,
    @SerializedName("seat_number") val seatNumber: String?,
    @SerializedName("room_name") val roomName: String?,
    @SerializedName("recent_attendance") val recentAttendance: List<String> = emptyList()
)
