/*
 * Streams one HTTP response into a local file and blocks the calling thread until the body ends or
 * fails. Progress is reported on that same thread. The callback sees rising percentages, then a
 * final 100 on success only.
 */
package br.com.brivolia.network

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object FileDownloader {
    /**
     * Downloads url into caminho, reporting 0 to 100 through onProgress as bytes arrive. Any HTTP
     * error, exception or short body returns false and leaves no partial file.
     */
    fun downloadFile(url: String, caminho: String, onProgress: (Int) -> Unit): Boolean {
        val arquivo = File(caminho)
        return try {
            val conexao = URL(url).openConnection() as HttpURLConnection
            try {
                if (conexao.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("Erro HTTP: ${conexao.responseCode}")
                }
                // contentLengthLong is -1 when the server sends no length. In that case no
                // intermediate progress is reported, the size check below is skipped, and only the
                // final 100 arrives.
                val total = conexao.contentLengthLong
                var recebidos = 0L
                conexao.inputStream.use { input ->
                    FileOutputStream(arquivo).use { output ->
                        val buffer = ByteArray(8192)
                        var lidos = input.read(buffer)
                        while (lidos >= 0) {
                            output.write(buffer, 0, lidos)
                            recebidos += lidos
                            // The value is multiplied before the division to keep integer
                            // precision. With total 20000, the first 8192 bytes report 819200 /
                            // 20000 = 40, and 16384 bytes report 81.
                            if (total > 0) onProgress((recebidos * 100 / total).toInt())
                            lidos = input.read(buffer)
                        }
                    }
                }
                // A body that ends early, such as 12000 of 20000 bytes, counts as a failure and
                // goes to the catch that deletes the file.
                if (total > 0 && recebidos != total) throw IOException("Download incompleto: $recebidos de $total bytes")
                onProgress(100)
                true
            } finally {
                // The connection is closed on success and on failure, before the outer catch runs.
                conexao.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This runs for every failure, including a non-200 status before anything is written,
            // so a file already at caminho is removed too. By now the output stream has been
            // closed by use.
            arquivo.delete()
            false
        }
    }
}
