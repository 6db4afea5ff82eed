package br.com.brivolia.api

/**
 * sucesso is required; comando, erro and tipo_erro default to null.
 */
data class PingResponse(
    val sucesso: Boolean,
    val comando: String? = null,
    val erro: String? = null,
    val tipo_erro: String? = null // Recebe a categoria do erro do PHP
)
