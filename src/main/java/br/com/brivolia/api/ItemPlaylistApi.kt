/*
 * Converts one server playlist entry into a local PlaylistItem, choosing its URL and file path by
 * type.
 */
package br.com.brivolia.api

data class ItemPlaylistApi(
    val nome: String,
    val tipo: String,
    val caminho_url: String,
    val duracao_segundos: Int
) {
    fun toLocalItem(pastaApp: String, baseUrl: String): PlaylistItem {
        // Sites usam o caminho direto; mídias recebem a URL base como prefixo
        val isSite = tipo == "website"
        val urlFinal = if (isSite) caminho_url else baseUrl + caminho_url

        val nomeArquivo = caminho_url.substringAfterLast("/")
        // Example: caminho_url "m/a.mp4" with pastaApp "/p" gives localPath "/p/a.mp4", while
        // sites keep their URL as localPath.
        val pathFisico = if (isSite) urlFinal else "$pastaApp/$nomeArquivo"

        // Any tipo other than website or imagem becomes video, and the duration in seconds is
        // converted to milliseconds.
        return PlaylistItem(
            nome = nome,
            type = if (isSite) "site" else if (tipo == "imagem") "image" else "video",
            localPath = pathFisico,
            urlDownload = urlFinal, // URL completa
            durationMs = (duracao_segundos * 1000).toLong()
        )
    }
}
