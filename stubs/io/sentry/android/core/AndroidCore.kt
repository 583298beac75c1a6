// Stand-in for the shrunk Sentry Android core classes that HostAdapter calls; written from its callers.
package io.sentry.android.core

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import io.sentry.SentryOptions
import io.sentry.g0_2

class SentryAndroidOptions : SentryOptions() {
    fun getFatalLogger() = getLogger()
}

open class V_2 : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

class P_2(@JvmField val a: g0_2)

class N_2(@JvmField val a: Int)
