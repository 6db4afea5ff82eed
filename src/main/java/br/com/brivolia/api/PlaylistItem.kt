/*
 * Holds one playlist entry ready for playback, with its duration in milliseconds.
 */
package br.com.brivolia.api

data class PlaylistItem(
    val nome: String,
    val type: String,
    val localPath: String,
    val urlDownload: String,
    val durationMs: Long
)
