package com.teltara.parentapp.core.common

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences store: the session's token and phone (SessionManager). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "bml_session")
