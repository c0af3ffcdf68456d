/*
 * Describes one release: version identifiers, download location, notes, force flag and date.
 */
package com.example

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
    val publishedDate: String = ""
)
