package br.com.brivolia.api

/**
 * orientacao is nullable, so callers must handle it being absent.
 */
data class AppConfig(
    val sync_time: Int,
    val vencimento: String,
    val orientacao: String? // Campo para giro de tela
)
