/*
 * Tests PlayerActivity's playback loop. The playlist is in MockDatabase.playlistAtual, and local
 * files sit under filesDir/BrivoLia. avancar moves the main looper's fake clock, so item durations
 * and retries are checked to the millisecond. Before each test the network is on and a pairing
 * code is stored. The WebView's page-load and error events are raised by hand.
 */
package br.com.brivolia

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.brivolia.api.PlaylistItem
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
    /**
     * apply runs mkdirs when the test instance is built, so foto can be written without creating
     * its folder.
     */
    private val pasta = File(app.filesDir, "BrivoLia").apply { mkdirs() }
    private val foto = File(pasta, "foto.png")

    @Before
    fun preparar() {
        ServidorDeTeste.conectarRede(true)
        prefs.edit().putString("pairing_code", "ABC123").commit()
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due in
     * that span.
     */
    private fun avancar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The same path is passed for both path arguments of PlaylistItem.
     */
    private fun item(nome: String, type: String, path: String, ms: Long) = PlaylistItem(nome, type, path, path, ms)

    @Test
    fun tocaImagemPulaArquivoFaltandoCarregaSiteERepete() {
        // The image file only has to exist on disk for its item to be shown.
        foto.writeBytes(ByteArray(10))
        MockDatabase.playlistAtual = listOf(
            item("Foto", "image", foto.path, 5000),
            item("Video", "video", File(pasta, "falta.mp4").path, 0),
            item("Site", "site", "http://site.example/", 8000)
        )
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val imagem = activity.findViewById<ImageView>(R.id.imageView)
        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals(View.VISIBLE, imagem.visibility)

        // At 5100 ms the image's 5000 ms are over. The video is skipped because falta.mp4 does not
        // exist, so the site loads at once, with both the image and the player view hidden.
        avancar(5100)
        assertEquals(View.INVISIBLE, imagem.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<PlayerView>(R.id.playerView).visibility)
        assertEquals("http://site.example/", shadowOf(web).lastLoadedUrl)

        // Robolectric's WebView loads nothing, so the load finishing is reported by hand through
        // the client the activity set.
        shadowOf(web).webViewClient.onPageFinished(web, "http://site.example/")
        // The proxy answers false for isForMainFrame and null for every other method. It stands
        // for an error on a sub-resource such as an icon.
        val icone = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "isForMainFrame") false else null }
        shadowOf(web).webViewClient.onReceivedError(web, icone as WebResourceRequest, null)
        // The sub-resource error must not cut the site short. 7000 ms later it is still on screen,
        // and after another 1100 ms its 8000 ms are over and the loop is back at the image.
        avancar(7000)
        assertEquals(View.INVISIBLE, imagem.visibility)
        avancar(1100)
        assertEquals(View.VISIBLE, imagem.visibility)
    }

    @Test
    fun quandoTodosFalhamEsperaDezSegundosETentaDeNovo() {
        // Every item fails at first: the only file is missing.
        foto.delete()
        MockDatabase.playlistAtual = listOf(item("Foto", "image", foto.path, 5000))
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        avancar(1000)
        foto.writeBytes(ByteArray(10))
        // The file appears at 1000 ms, but the image is still hidden at 9000 ms. It shows by 11000
        // ms, which fits one retry about 10 s after the failure.
        avancar(8000)
        val imagem = activity.findViewById<ImageView>(R.id.imageView)
        assertEquals(View.INVISIBLE, imagem.visibility)
        avancar(2000)
        assertEquals(View.VISIBLE, imagem.visibility)
    }

    @Test
    fun siteSemRedeEhPuladoERetratoGiraOLayout() {
        ServidorDeTeste.conectarRede(false)
        prefs.edit().putString("orientacao_tela", "portrait").commit()
        MockDatabase.playlistAtual = listOf(item("Site", "site", "http://site.example/", 8000))
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        avancar(100)
        // With no network the site item is skipped, and no URL was ever loaded.
        assertNull(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The portrait value in orientacao_tela rotates the root layout by 90 degrees.
        assertEquals(90f, activity.findViewById<FrameLayout>(R.id.rootLayout).rotation)
    }

    @Test
    fun fecharComImagemNaTelaLiberaOPlayer() {
        foto.writeBytes(ByteArray(10))
        MockDatabase.playlistAtual = listOf(item("Foto", "image", foto.path, 5000))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // The cast to ExoPlayer makes isReleased readable after the lifecycle ends.
        val player = controller.get().findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        controller.get().finish()
        // finish() and then the lifecycle down to destroy, with an image on screen rather than a
        // video. The player must still be released.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun cincoToquesEmVoltarAbremAManutencao() {
        MockDatabase.playlistAtual = emptyList()
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // Four presses only count down: the toast says one press is left, no activity starts, and
        // modo_tecnico stays false.
        repeat(4) { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals("Pressione voltar mais 1 vezes para manutenção", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(prefs.getBoolean("modo_tecnico", false))

        // The fifth press sets modo_tecnico, stops WatchdogService and opens MaintenanceActivity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(prefs.getBoolean("modo_tecnico", false))
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(MaintenanceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
