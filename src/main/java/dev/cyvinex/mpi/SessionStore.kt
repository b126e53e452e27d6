package dev.cyvinex.mpi

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One DataStore per file: DataStore refuses two active instances on the same file.
private val stores = mutableMapOf<File, DataStore<Preferences>>()

/** The signed-in session, kept in DataStore preferences so that a restart restores it. */
class SessionStore(ctx: Context) {
    private val file = ctx.preferencesDataStoreFile("session")
    private val data = synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } }
    private val tokenKey = stringPreferencesKey("token")
    private val emailKey = stringPreferencesKey("email")

    val token: Flow<String?> = data.data.map { it[tokenKey] }
    val email: Flow<String?> = data.data.map { it[emailKey] }

    suspend fun save(token: String, email: String) {
        data.edit { it[tokenKey] = token; it[emailKey] = email }
    }

    suspend fun clear() {
        data.edit { it.clear() }
    }
}
