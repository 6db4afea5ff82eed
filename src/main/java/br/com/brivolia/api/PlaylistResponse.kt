package br.com.brivolia.api

/**
 * config and playlist are nullable with no default, so callers must null-check both.
 */
data class PlaylistResponse(
    val sucesso: Boolean,
    val erro: String? = null,
    val tipo_erro: String? = null, // Recebe a categoria do erro do PHP
    val config: AppConfig?,
    val playlist: List<ItemPlaylistApi>?
)
