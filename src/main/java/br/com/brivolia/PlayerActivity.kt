/*
 * Runs a looping playlist of sites, images and videos full screen, showing each item in one of
 * three stacked views (WebView, ImageView, PlayerView) and hiding the others. Control moves in a
 * cycle: tocarProximoItem shows the item at currentIndex, then a player end or error event, a
 * page-load error or a timer from iniciarTimerManual calls avancarFila, which moves the index on
 * and calls tocarProximoItem again. The isTransitioning flag and the single imageTimerJob keep two
 * advances from overlapping. Two background coroutines ping the server every five minutes and
 * after a reconnect, and the server's reply can restart, resync or unpair the device.
 */
package br.com.brivolia

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.net.http.SslError
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import br.com.brivolia.api.PlaylistItem
import br.com.brivolia.api.BrivoLiaApi

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlayerActivity : AppCompatActivity() {
    /**
     * Set while tocarProximoItem is switching items; every path that calls avancarFila checks it
     * first, so a late player event or timer during a switch does not skip a second item.
     */
    private var isTransitioning = false
    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var webView: WebView
    private lateinit var rootLayout: FrameLayout

    private var exoPlayer: ExoPlayer? = null

    // Lendo do MockDatabase
    private val playlist: List<PlaylistItem> = MockDatabase.playlistAtual

    /**
     * Index into playlist of the item on screen; avancarFila wraps it to 0 after the last item.
     */
    private var currentIndex = 0
    private var pingJob: Job? = null
    private var monitorInternetJob: Job? = null
    /**
     * Written on the main thread at start and by the monitor coroutine afterward; true means the
     * last check saw no usable network, so the next connected check pings at once.
     */
    private var estavaOffline = false
    private var cliquesVoltar = 0
    /**
     * Counts items skipped in a row because their file, network or page load failed; reaching
     * playlist.size means every item failed, which triggers a 10 second pause in tocarProximoItem.
     */
    private var tentativasDePulo = 0
    private var tempoUltimoClique = 0L
    /**
     * Numeric version code of the installed package, filled in onCreate and sent with every ping.
     */
    private var versaoAtualTv = 1
    /**
     * The one pending timed advance, used for images, loaded sites and live streams; starting a
     * new timer or clearing the screen cancels it.
     */
    private var imageTimerJob: Job? = null

    /**
     * Locks landscape and keeps the screen on, reads the version code, binds views, then applies
     * the optional portrait rotation; the WebView and player must be configured before
     * tocarProximoItem shows the first item, and the background jobs and back-button handler start
     * last.
     */
    @SuppressLint("UnsafeIntentLaunch")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28; below that the int versionCode is read. toInt
        // keeps only the low 32 bits of the long.
        versaoAtualTv = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode

        rootLayout = findViewById(R.id.rootLayout)
        playerView = findViewById(R.id.playerView)
        imageView = findViewById(R.id.imageView)
        webView = findViewById(R.id.webView)

        val preferencias = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        val orientacaoConfigurada = preferencias.getString("orientacao_tela", "landscape")
        // Portrait here does not change requestedOrientation; the window stays landscape and only
        // the root layout is rotated in place.
        if (orientacaoConfigurada == "portrait") {
            forcarRotacaoLayout()
        }

        playerView.useController = false
        configurarWebView()
        inicializarExoPlayer()
        tocarProximoItem()

        iniciarPingEmSegundoPlano()
        iniciarMonitorDeInternet()
        configurarBotaoVoltar()
    }

    /**
     * Runs inside post so width and height are already measured. The root view turns 90 degrees
     * about its center, its layout size is swapped, and it is shifted so the new center lands on
     * the old one. For a 1920x1080 screen: translationX = (1920-1080)/2 = 420, translationY =
     * -420, and the view is resized to 1080x1920, which appears 1920 wide by 1080 tall once
     * rotated.
     */
    private fun forcarRotacaoLayout() {
        rootLayout.post {
            val larguraOriginal = rootLayout.width.toFloat()
            val alturaOriginal = rootLayout.height.toFloat()

            rootLayout.rotation = 90f
            rootLayout.translationX = (larguraOriginal - alturaOriginal) / 2f
            rootLayout.translationY = (alturaOriginal - larguraOriginal) / 2f

            val params = rootLayout.layoutParams
            params.width = alturaOriginal.toInt()
            params.height = larguraOriginal.toInt()
            rootLayout.layoutParams = params
        }
    }

    /**
     * True only when the active network has a Wi-Fi, cellular or Ethernet transport; it does not
     * check that the network actually reaches the internet. Used both before playing online items
     * and to gate pings.
     */
    private fun temInternet(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Reports the pairing code and both version values to the server and acts on the reply. A
     * successful body hands its command to executarComandoRemoto on the main thread; a failed body
     * with a logout-type error unpairs the device. Non-2xx responses are ignored and any exception
     * is only logged, so the calling loops keep running. A new Retrofit instance is built on every
     * call.
     */
    private suspend fun fazerPingAgora() {
        val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        val codigoSalvo = prefs.getString("pairing_code", "") ?: return

        val versaoDoApp = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName ?: "Desconhecida"
        } catch (e: Exception) {
            Log.e("PingDebug", "Erro ao pegar versão do App: ${e.message}")
            "Desconhecida"
        }

        val retrofit = Retrofit.Builder().baseUrl("https://app.signage-server.example/").addConverterFactory(
            GsonConverterFactory.create()).build()

        val api = retrofit.create(BrivoLiaApi::class.java)

        try {
            val response = api.pingServidor(codigoSalvo, versaoAtualTv, versaoDoApp)
            if (response.isSuccessful) {
                val body = response.body()

                if (body != null && body.sucesso) {
                    withContext(Dispatchers.Main) {
                        executarComandoRemoto(body.comando)
                    }

                } else {
                    // A missing body or missing fields fall back to empty strings, so the checks
                    // below simply fail instead of throwing.
                    val tipoErro = body?.tipo_erro ?: ""
                    val mensagemErro = body?.erro ?: ""

                    // Só desloga em LOGOUT, HARDWARE ou código inválido
                    if (tipoErro == "LOGOUT" || tipoErro == "HARDWARE" || mensagemErro.contains("inválido", ignoreCase = true)) {

                        // Unpairing runs on the main thread because it touches views and starts an
                        // activity: the stored code is removed first so the next launch must pair
                        // again, playback is cleared, and MainActivity replaces the whole task.
                        withContext(Dispatchers.Main) {
                            prefs.edit().remove("pairing_code").apply()

                            limparMemoriaAntesDoProximoItem()

                            val intent = android.content.Intent(this@PlayerActivity, MainActivity::class.java)
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PingDebug", "Erro: ${e.message}")
        }
    }
    /**
     * Waits five minutes (300000 ms) before the first ping, then pings every five minutes while a
     * network is present; the loop ends when lifecycleScope is cancelled, since delay throws on
     * cancellation.
     */
    private fun iniciarPingEmSegundoPlano() {
        pingJob = lifecycleScope.launch(Dispatchers.IO) {
            if (!isActive) return@launch
            delay(300000)
            while (true) {
                if (temInternet()) fazerPingAgora()
                if (!isActive) break
                delay(300000)
            }
        }
    }

    /**
     * Checks every 15 seconds; an offline-to-online change triggers an immediate ping so remote
     * commands arrive without waiting for the five-minute loop. The first state is read before the
     * loop, so a device that starts offline pings on its first reconnect.
     */
    private fun iniciarMonitorDeInternet() {
        estavaOffline = !temInternet()
        monitorInternetJob = lifecycleScope.launch(Dispatchers.IO) {
            if (!isActive) return@launch
            delay(15000)
            while (true) {
                val conectado = temInternet()
                if (!conectado) estavaOffline = true
                else if (conectado && estavaOffline) {
                    estavaOffline = false
                    fazerPingAgora()
                }
                if (!isActive) break
                delay(15000)
            }
        }
    }

    /**
     * JavaScript and DOM storage are on for web content, caching is off so each load fetches the
     * page again, and the black background hides white flashes between items.
     */
    private fun configurarWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE

            setRenderPriority(WebSettings.RenderPriority.HIGH)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setBackgroundColor(android.graphics.Color.BLACK)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling stops any load whose certificate fails checks.
                handler?.cancel()
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // Clearing the WebView loads about:blank, and that load must not start a timer for
                // the next item.
                if (url == "about:blank") return
                webView.visibility = View.VISIBLE
                // A site's display time starts only after the page finishes, using the duration of
                // the current playlist item.
                iniciarTimerManual(playlist[currentIndex].durationMs)
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count; a broken subresource such as an image or script
                // leaves the page on screen.
                if (request?.isForMainFrame != true) return
                tentativasDePulo++
                agendarPuloImediato()
            }
        }
    }

    /**
     * Muted player shared by all video items; it advances the queue when a video ends or fails,
     * unless a switch is already under way.
     */
    private fun inicializarExoPlayer() {
        exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer?.volume = 0f
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    if (!isTransitioning) avancarFila()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                if (!isTransitioning) avancarFila()
            }
        })
        playerView.player = exoPlayer
    }

    /**
     * Shared teardown for item changes, unpairing, maintenance mode and destroy. Only the view
     * currently visible is reset, so with nothing shown it does nothing apart from cancelling the
     * timer.
     */
    private fun limparMemoriaAntesDoProximoItem() {
        imageTimerJob?.cancel()

        if (webView.visibility == View.VISIBLE) {
            webView.visibility = View.INVISIBLE
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
        }

        if (imageView.visibility == View.VISIBLE) {
            imageView.visibility = View.INVISIBLE
            Glide.with(applicationContext).clear(imageView)
            imageView.setImageDrawable(null)
        }

        if (playerView.visibility == View.VISIBLE) {
            playerView.visibility = View.INVISIBLE
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
        }
    }

    /**
     * Shows playlist[currentIndex] after checking it can play. An item is skipped through
     * agendarPuloImediato when it is a local file that does not exist, or needs the network while
     * none is present; each skip raises tentativasDePulo. When the count reaches the playlist
     * size, every item has failed in turn, so the screen is cleared and the same index is retried
     * after 10 seconds. Example: with 3 offline sites, three skips bring the count to 3 and the
     * fourth call waits. An empty playlist does nothing.
     */
    private fun tocarProximoItem() {
        if (playlist.isEmpty()) return
        isTransitioning = true

        if (tentativasDePulo >= playlist.size) {
            tentativasDePulo = 0
            lifecycleScope.launch(Dispatchers.Main) {
                limparMemoriaAntesDoProximoItem()
                delay(10000)
                isTransitioning = false
                tocarProximoItem()
            }
            return
        }

        val itemAtual = playlist[currentIndex]

        // Any path starting with http, https included, counts as online media and is streamed
        // instead of read from disk.
        val isOnlineMedia = itemAtual.localPath.startsWith("http", ignoreCase = true)

        // Só pula por falta de arquivo se for um arquivo LOCAL realmente faltando.
        // Deixamos o vídeo online passar e tentar carregar.
        if (itemAtual.type != "site" && !isOnlineMedia && !File(itemAtual.localPath).exists()) {
            tentativasDePulo++;
            // isTransitioning is cleared before scheduling the skip because agendarPuloImediato
            // only advances when it is false.
            isTransitioning = false;
            agendarPuloImediato()
            return
        }

        // Só pula por falta de internet se ele realmente precisar de internet
        if ((itemAtual.type == "site" || isOnlineMedia) && !temInternet()) {
            tentativasDePulo++;
            isTransitioning = false;
            agendarPuloImediato()
            return
        }

        // A playable item resets the failure streak.
        tentativasDePulo = 0
        limparMemoriaAntesDoProximoItem()

        when (itemAtual.type) {
            "site" -> {
                webView.visibility = View.VISIBLE
                webView.loadUrl(itemAtual.localPath)
                // No timer starts here for sites; onPageFinished starts it, and onReceivedError
                // skips the item.
                isTransitioning = false
            }
            "image" -> {
                imageView.visibility = View.VISIBLE
                Glide.with(this).load(itemAtual.localPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView)
                isTransitioning = false
                iniciarTimerManual(itemAtual.durationMs)
            }
            "video" -> {
                playerView.visibility = View.VISIBLE
                exoPlayer?.setMediaItem(MediaItem.fromUri(itemAtual.localPath))
                exoPlayer?.prepare(); exoPlayer?.play()
                isTransitioning = false

                // HLS playlists (.m3u8) may be live and never reach STATE_ENDED, so they get a
                // timer: durationMs if positive, else 60000 ms. Other videos advance only through
                // the player listener.
                if (isOnlineMedia && itemAtual.localPath.contains(".m3u8", ignoreCase = true)) {
                    val tempoLive = if (itemAtual.durationMs > 0) itemAtual.durationMs else 60000L
                    iniciarTimerManual(tempoLive)
                }
            }
        }
    }

    /**
     * RESTART_APP sends the device back to MainActivity and RELOAD_PLAYLIST to SyncActivity, both
     * clearing the task; a null or any other command is ignored.
     */
    private fun executarComandoRemoto(comando: String?) {
        if (comando == null) return

        if (comando == "RESTART_APP") {
            val intent = android.content.Intent(this, MainActivity::class.java)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
        else if (comando == "RELOAD_PLAYLIST") {
            val intent = android.content.Intent(this, SyncActivity::class.java)
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * The 50 ms delay runs the advance as a new main-thread task, so a skip never recurses into
     * tocarProximoItem from within itself.
     */
    private fun agendarPuloImediato() {
        lifecycleScope.launch(Dispatchers.Main) { delay(50); if (!isTransitioning) avancarFila() }
    }

    /**
     * Cancelling the earlier job keeps only one timer alive; when it fires it advances unless a
     * switch is under way.
     */
    private fun iniciarTimerManual(tempoMs: Long) {
        imageTimerJob?.cancel()
        imageTimerJob = lifecycleScope.launch { delay(tempoMs); if (!isTransitioning) avancarFila() }
    }

    /**
     * Example: with 4 items, index 3 wraps to 0.
     */
    private fun avancarFila() {
        currentIndex = if (currentIndex + 1 >= playlist.size) 0 else currentIndex + 1
        tocarProximoItem()
    }

    /**
     * Unless the activity is finishing, it is brought back to the front 500 ms after being paused;
     * REORDER_TO_FRONT with SINGLE_TOP reuses the existing instance when one is in the task.
     */
    override fun onPause() {
        super.onPause()
        if (!isFinishing) {
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            handler.postDelayed({
                try {
                    val intent = android.content.Intent(this, PlayerActivity::class.java)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    android.util.Log.e("FocoDebug", "Erro: ${e.message}")
                }
            }, 500)
        }
    }

    /**
     * Five back presses, each within 2 seconds of the one before, enter maintenance mode; a slower
     * press restarts the count at 1, and after the first press the toast asks for 4 more.
     * Maintenance saves modo_tecnico, stops WatchdogService, clears the screen and releases the
     * player before opening MaintenanceActivity.
     */
    private fun configurarBotaoVoltar() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val tempoAtual = System.currentTimeMillis()
                if (tempoAtual - tempoUltimoClique < 2000) cliquesVoltar++
                else cliquesVoltar = 1
                tempoUltimoClique = tempoAtual

                if (cliquesVoltar >= 5) {
                    android.widget.Toast.makeText(this@PlayerActivity, "Modo Manutenção Ativado", android.widget.Toast.LENGTH_SHORT).show()

                    // 1. Salva que estamos em modo técnico
                    getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("modo_tecnico", true).apply()

                    // 2. Para o WatchdogService
                    stopService(android.content.Intent(this@PlayerActivity, WatchdogService::class.java))

                    // 3. Limpa os vídeos/imagens que estão na memória
                    limparMemoriaAntesDoProximoItem()

                    // 4. Libera o ExoPlayer
                    exoPlayer?.release()
                    // Nulling the field makes the later release in onDestroy do nothing.
                    exoPlayer = null

                    try {
                        // 5. Abre a tela de manutenção, sem flags
                        val intent = android.content.Intent(this@PlayerActivity, MaintenanceActivity::class.java)

                        startActivity(intent)
                        finish() // Encerra a PlayerActivity

                    } catch (e: Exception) {
                        // If starting fails, the activity does not finish; the error is logged and
                        // shown in a toast.
                        android.util.Log.e("BrivoLia", "CRASH EVITADO: MaintenanceActivity não encontrada.", e)
                        android.widget.Toast.makeText(this@PlayerActivity, "ERRO: Adicione a MaintenanceActivity no AndroidManifest.xml!", android.widget.Toast.LENGTH_LONG).show()
                    }
                } else {
                    android.widget.Toast.makeText(this@PlayerActivity, "Pressione voltar mais ${5 - cliquesVoltar} vezes para manutenção", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Clears the views, destroys the WebView and releases the player, then cancels the three jobs;
     * lifecycleScope also cancels its coroutines at destroy.
     */
    override fun onDestroy() {
        super.onDestroy(); limparMemoriaAntesDoProximoItem(); webView.destroy(); exoPlayer?.release()
        pingJob?.cancel(); monitorInternetJob?.cancel(); imageTimerJob?.cancel()
    }
}
