/*
 * Tests SyncActivity against ServidorDeTeste. Before each test, the answers are cleared and
 * pairing code ABC123 is stored. Each test scripts api_player.php, builds the activity, and waits
 * through proximaAtividade for the screen it opens. The downloads land in pasta, and the result is
 * checked in the preferences and in MockDatabase.playlistAtual. The last test calls FileDownloader
 * directly.
 */
package br.com.brivolia

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import br.com.brivolia.ServidorDeTeste.Resposta
import br.com.brivolia.network.FileDownloader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
    private val pasta = File(app.filesDir, "BrivoLia")

    @Before
    fun preparar() {
        ServidorDeTeste.iniciar()
        prefs.edit().putString("pairing_code", "ABC123").commit()
    }

    private fun playlist(json: String) {
        ServidorDeTeste.respostas["/api/api_player.php"] = Resposta(200, json.toByteArray())
    }

    @Test
    fun baixaAsMidiasApagaAsAntigasEAbreOPlayer() {
        // A stale file in the media folder must be deleted by the sync.
        pasta.mkdirs(); File(pasta, "antigo.mp4").writeText("x")
        // 20000 bytes of value 7, so the file's exact length proves the whole body arrived.
        ServidorDeTeste.respostas["/midias/foto.png"] = Resposta(200, ByteArray(20000) { 7 })
        // A relative caminho_url is fetched from the server's host, while the website item stays a
        // URL. The server's types imagem and website become image and site below.
        playlist("""{"sucesso":true,"config":{"sync_time":10,"vencimento":"2099-01-01","orientacao":"portrait"},
            "playlist":[{"nome":"Foto","tipo":"imagem","caminho_url":"midias/foto.png","duracao_segundos":5},
            {"nome":"Site","tipo":"website","caminho_url":"http://site.example/","duracao_segundos":10}]}""")

        val activity = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        val intent = ServidorDeTeste.proximaAtividade()

        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // startsWith, because more query parameters may follow the code.
        assertTrue(ServidorDeTeste.pedidos.any { it.startsWith("https://app.mediaplayer.example/api/api_player.php?codigo=ABC123") })
        assertEquals(20000L, File(pasta, "foto.png").length())
        assertFalse(File(pasta, "antigo.mp4").exists())
        // The download bar must have reached 100 before the player opens.
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressDownload).progress)
        // The server's orientacao is stored as orientacao_tela, the key PlayerActivityTest uses to
        // rotate the layout.
        assertEquals("portrait", prefs.getString("orientacao_tela", null))
        assertEquals(listOf("image", "site"), MockDatabase.playlistAtual.map { it.type })
        // The image item's localPath points at the file downloaded into pasta.
        assertEquals(File(pasta, "foto.png").path, MockDatabase.playlistAtual[0].localPath)
    }

    @Test
    fun recusaDeHardwareDesfazOPareamento() {
        // A HARDWARE error returns to MainActivity, removes the pairing code, and shows the
        // server's message in txtStatus.
        playlist("""{"sucesso":false,"erro":"Aparelho não autorizado","tipo_erro":"HARDWARE","config":null,"playlist":null}""")
        val activity = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, ServidorDeTeste.proximaAtividade().component!!.className)
        assertFalse(prefs.contains("pairing_code"))
        assertEquals("Aparelho não autorizado", activity.findViewById<TextView>(R.id.txtStatus).text.toString())
    }

    @Test
    fun semServidorEntraEmModoOffline() {
        // A 500 from the playlist API still opens the player, which is offline mode.
        ServidorDeTeste.respostas["/api/api_player.php"] = Resposta(500)
        val activity = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        assertEquals(PlayerActivity::class.java.name, ServidorDeTeste.proximaAtividade().component!!.className)
        assertEquals("Iniciando player...", activity.findViewById<TextView>(R.id.txtStatus).text.toString())
    }

    @Test
    fun downloadRecusadoNaoDeixaArquivo() {
        pasta.mkdirs()
        val destino = File(pasta, "falta.mp4")
        // No answer is set for that path, so the server sends 404. downloadFile returns false and
        // leaves no file behind.
        assertFalse(FileDownloader.downloadFile("https://app.mediaplayer.example/midias/falta.mp4", destino.path) {})
        assertFalse(destino.exists())
    }
}
