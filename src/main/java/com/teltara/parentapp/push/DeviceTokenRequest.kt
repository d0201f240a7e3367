package com.teltara.parentapp.push

/** Body of POST api/v1/parent/devices: this device's FCM token. */
data class DeviceTokenRequest(val token: String)
