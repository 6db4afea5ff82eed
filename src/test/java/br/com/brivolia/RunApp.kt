/*
 * One long test acts as the host loop. Every pass moves the looper clock 100 ms, sleeps 100 ms of
 * real time, and hands queued service and activity starts and stops to Robolectric controllers. It
 * then prints the screen's text whenever it differs from the last pass. tela holds the single
 * foreground activity, servicos holds live services by class name, and paginaAvisada holds the
 * last URL reported as loaded.
 */
package br.com.brivolia

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here: Robolectric stands in for Android and this class plays the host's part, no
 * more. It launches the manifest's launcher activity, types -Dcodigo and pairs, then starts each
 * activity and service that the app asks for, moves the main looper's clock on in real time, and
 * tells the WebView when its page has loaded. It prints each screen as it changes, for -Dsegundos.
 * The server is stubs/server.py, reached through the proxy at -Dporta. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only one activity is live at a time. abrir replaces it, and atenderPedidos clears it once it
     * is finishing.
     */
    private var tela: ActivityController<out Activity>? = null
    private val servicos = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Keeps onPageFinished to one call per URL. It is reset whenever a new activity opens, so that
     * activity's first page is reported.
     */
    private var paginaAvisada: String? = null
    private val inicio = System.currentTimeMillis()

    @Test
    fun executar() {
        // The proxy is set before any connection. porta defaults to 8099.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", System.getProperty("porta", "8099"))
        ServidorDeTeste.conectarRede(true)
        // The launcher intent comes from the manifest. !! fails the run if there is none.
        abrir(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val main = tela!!.get()
        // The safe calls cover MainActivity finishing without a layout when a code is already
        // saved. The default "" fails the 6-character check, so without -Dcodigo an unpaired app
        // stays on the form.
        main.findViewById<EditText>(R.id.editCodigo)?.setText(System.getProperty("codigo", ""))
        mostrar()
        main.findViewById<Button>(R.id.btnVincular)?.performClick()

        var ultima = ""
        // The end time counts from inicio, set when the test instance was built. The default run
        // lasts 90 s.
        val fim = inicio + 1000L * System.getProperty("segundos", "90").toInt()
        while (System.currentTimeMillis() < fim) {
            // The fake clock moves as far as the real sleep, so the app's timers run at roughly
            // real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            atenderPedidos()
            val agora = descrever()
            if (agora != ultima) { ultima = agora; mostrar(agora) }
        }
    }

    /**
     * Each queue yields one entry per pass, so at most one service start, one stop and one
     * activity start are handled every 100 ms.
     */
    private fun atenderPedidos() {
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            val controller = servicos.getOrPut(intent.component!!.className) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            // The controller is created only on a class's first start. Later starts reuse it and
            // deliver another start command with flags 0 and startId 1.
            controller.startCommand(0, 1)
        }
        shadowApp.nextStoppedService?.let { servicos.remove(it.component!!.className)?.destroy() }
        // Services that stopped themselves are destroyed and dropped from the map.
        servicos.entries.removeIf { shadowOf(it.value.get()).isStoppedBySelf.also { parou -> if (parou) it.value.destroy() } }
        shadowApp.nextStartedActivity?.let { abrir(it) }
        val atual = tela ?: return
        // A finishing activity that started nothing is torn down. The loop then shows no screen
        // until another start arrives.
        if (atual.get().isFinishing) { atual.pause().stop().destroy(); tela = null; return }
        // The renderer is the host's part: a page that the WebView was asked for has loaded.
        val web = atual.get().findViewById<WebView>(R.id.webView) ?: return
        val url = shadowOf(web).lastLoadedUrl
        if (url != paginaAvisada) {
            paginaAvisada = url
            if (url != null) shadowOf(web).webViewClient.onPageFinished(web, url)
        }
    }

    private fun abrir(intent: Intent) {
        val atual = tela
        // A new start of the class already on screen, if it is not finishing, is ignored rather
        // than building a second instance.
        if (atual != null && !atual.get().isFinishing && atual.get().javaClass.name == intent.component!!.className) return
        atual?.pause()?.stop()
        // The old activity is always paused and stopped, but destroyed only if it is finishing.
        // Otherwise it is left stopped and no longer tracked.
        if (atual != null && atual.get().isFinishing) atual.destroy()
        @Suppress("UNCHECKED_CAST")
        tela = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        paginaAvisada = null
    }

    /**
     * Walks the visible view tree depth first. Hidden subtrees are skipped, and the children of
     * the WebView and of the player view are not walked.
     */
    private fun descrever(): String {
        val activity = tela?.get() ?: return "(nenhuma tela)"
        val partes = mutableListOf<String>()
        fun percorrer(v: View) {
            if (v.visibility != View.VISIBLE) return
            when {
                v is WebView -> partes += "site: ${shadowOf(v).lastLoadedUrl}"
                v is TextView && v.text.isNotEmpty() -> partes += v.text.toString().replace('\n', ' ')
                v is ProgressBar && v.id == R.id.progressDownload -> partes += "${v.progress}%"
                v.id == R.id.imageView -> partes += "imagem: ${itemNoAr(activity)}"
                v.id == R.id.playerView -> partes += "vídeo: ${itemNoAr(activity)}"
            }
            if (v is ViewGroup && v !is WebView && v.id != R.id.playerView) for (i in 0 until v.childCount) percorrer(v.getChildAt(i))
        }
        percorrer(activity.window.decorView)
        // The latest toast stays in every line until another replaces it.
        ShadowToast.getTextOfLatestToast()?.let { partes += "aviso: $it" }
        return "${activity.javaClass.simpleName} | ${partes.joinToString(" | ")}"
    }

    private fun itemNoAr(activity: Activity): String {
        // currentIndex is read by reflection from the current activity. This only runs for the
        // image and player views, and an index out of the playlist's range prints "?".
        val indice = activity.javaClass.getDeclaredField("currentIndex").apply { isAccessible = true }.getInt(activity)
        return MockDatabase.playlistAtual.getOrNull(indice)?.let { "${it.nome} (${it.localPath.substringAfterLast('/')})" } ?: "?"
    }

    private fun mostrar(texto: String = descrever()) {
        // Elapsed seconds with one decimal: 12345 ms prints as "[  12.3 s]".
        println("[%6.1f s] %s".format((System.currentTimeMillis() - inicio) / 1000.0, texto))
    }
}
