/*
 * Syncs a paired device with the server before playback. It reads the stored pairing code and
 * requests the playlist for that code and the device's ANDROID_ID. It then clears stale media and
 * downloads missing files into a private folder. All network and file work runs in one IO
 * coroutine on lifecycleScope, switching to the main thread only to update txtStatus and
 * progressBar. Depending on the server's answer, the activity hands off to MainActivity, restarts
 * itself, or stores the playlist in MockDatabase and opens PlayerActivity. Any exception also ends
 * at PlayerActivity, without replacing the stored playlist.
 */
package br.com.brivolia

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.brivolia.api.PlaylistItem
import br.com.brivolia.api.BrivoLiaApi
import br.com.brivolia.network.FileDownloader
import coil.Coil
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SyncActivity : AppCompatActivity() {

    /**
     * Resolved once, on first access, to the absolute path of the BrivoLia folder under filesDir,
     * creating it if needed. Every local path check and the cleanup pass are measured against this
     * folder.
     */
    private val pastaApp: String by lazy {
        val dir = File(filesDir, "BrivoLia")
        if (!dir.exists()) dir.mkdirs()
        dir.absolutePath
    }

    private val BASE_URL = "https://app.mediaplayer.example/"

    lateinit var txtStatus: TextView
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Mantém a tela ligada enquanto a sincronização acontece
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_sync)

        // Exibe a versão do app
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versao = pInfo.versionName
            val txtAppVersion = findViewById<TextView>(R.id.txtAppVersion)
            txtAppVersion.text = "Versão $versao"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        txtStatus = findViewById(R.id.txtStatus)
        progressBar = findViewById(R.id.progressDownload)

        // Touching pastaApp here makes sure the folder exists before the sync coroutine lists or
        // writes into it.
        val dir = File(pastaApp); if (!dir.exists()) dir.mkdirs()

        // Carrega a logomarca do servidor
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        // The logo loads asynchronously through Coil and does not hold up the sync.
        val loader = Coil.imageLoader(imgLogo.context)
        val request = ImageRequest.Builder(imgLogo.context)
            .data("https://app.mediaplayer.example/logoapp.webp")
            .target(imgLogo)
            .crossfade(true)
            .error(R.mipmap.ic_launcher) // Imagem usada se o carregamento falhar
            .build()
        loader.enqueue(request)

        iniciarSincronizacao()
    }

    /**
     * Both paths are resolved canonically, so ".." segments and symlinks are collapsed before
     * comparing. The target must start with the base plus a separator, so a sibling folder such as
     * BrivoLia2 fails, and the folder itself does not count as inside. An IOException while
     * resolving yields false.
     */
    private fun dentroDaPastaApp(caminho: String): Boolean {
        return try {
            val base = File(pastaApp).canonicalFile
            val alvo = File(caminho).canonicalFile
            alvo.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    private fun obterIdDoAparelho(): String {
        // Falls back to a fixed placeholder when the system returns null, so the request always
        // carries some hardware value.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "ID_DESCONHECIDO"
    }

    private fun iniciarSincronizacao() {
        lifecycleScope.launch(Dispatchers.IO) {
            var playlistProcessada: List<PlaylistItem> = emptyList()

            try {
                withContext(Dispatchers.Main) { txtStatus.text = "Conectando ao servidor..." }
                val prefs = getSharedPreferences("BrivoLiaPrefs", android.content.Context.MODE_PRIVATE)
                // A missing preference and an empty string are treated alike: both mean the device
                // is unpaired.
                val codigo = prefs.getString("pairing_code", "") ?: ""
                val hardwareId = obterIdDoAparelho()

                if (codigo.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        startActivity(Intent(this@SyncActivity, MainActivity::class.java)); finish()
                    }
                    // Returning here skips the final hand-off, so PlayerActivity is never started
                    // for an unpaired device.
                    return@launch
                }

                val retrofit = Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create()).build()
                val api = retrofit.create(BrivoLiaApi::class.java)

                // Indica se a sincronização vem logo após o login
                val isFreshLogin = intent.getIntExtra("is_login", 0)
                
                val response = api.getPlaylist(codigo, hardwareId, isFreshLogin)

                // A non-2xx status or an empty body is turned into an exception so that it reaches
                // the offline branch below, which still opens the player.
                if (!response.isSuccessful || response.body() == null) {
                    throw Exception("Erro HTTP: ${response.code()}")
                }
                val dadosServidor = response.body()!!

                // Salva a orientação de tela enviada pelo servidor
                val config = dadosServidor.config
                val orientacaoDB = config?.orientacao ?: "landscape"
                // The orientation is saved before the sucesso check, so it is updated even when
                // access is denied.
                prefs.edit().putString("orientacao_tela", orientacaoDB).apply()
                
                if (!dadosServidor.sucesso) {
                    withContext(Dispatchers.Main) {
                        txtStatus.text = dadosServidor.erro ?: "Acesso negado."; txtStatus.setTextColor(android.graphics.Color.RED)
                    }

                    val tipoErro = dadosServidor.tipo_erro ?: ""
                    val erroMsg = dadosServidor.erro ?: ""

                    // Código inválido ou aparelho não reconhecido: desfaz o pareamento e volta à tela inicial
                    if (tipoErro == "HARDWARE" || erroMsg.contains("inválido", true)) { 
                        prefs.edit().remove("pairing_code").apply()
                        kotlinx.coroutines.delay(4000L)
                        withContext(Dispatchers.Main) {
                            val intent = android.content.Intent(this@SyncActivity, MainActivity::class.java)
                            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }
                    }

                    // Pendência financeira: aguarda e reinicia a sincronização
                    if (tipoErro == "FINANCEIRO") { 
                        // Waits two minutes with the message on screen, then starts a fresh
                        // SyncActivity and finishes this one, so the whole sync is retried from
                        // the start.
                        kotlinx.coroutines.delay(120000L) 
                        withContext(Dispatchers.Main) {
                            val intent = android.content.Intent(this@SyncActivity, SyncActivity::class.java)
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // Any other error type leaves the message on screen and never reaches the
                    // player.
                    return@launch 
                }

                val itensApi = dadosServidor.playlist ?: emptyList()

                // Ajusta as URLs e caminhos locais
                playlistProcessada = itensApi.map { it.toLocalItem(pastaApp, BASE_URL) }

                withContext(Dispatchers.Main) { txtStatus.text = "Sincronizando arquivos..." }

                // Limpeza de arquivos antigos
                val pasta = File(pastaApp)
                if (pasta.exists()) {
                    // Runs before downloading, so files whose names match a current item are kept
                    // and reused. With an empty playlist, every file in the folder is removed.
                    // Site items have no local file and add no kept names.
                    val arquivosValidos = playlistProcessada.filter { it.type != "site" }.map { File(it.localPath).name }
                    pasta.listFiles()?.forEach { if (it.name !in arquivosValidos) it.delete() }
                }

                val total = playlistProcessada.size
                var baixados = 0

                for (itemLocal in playlistProcessada) {
                    // baixados counts items already satisfied, and the status line numbers from
                    // it. For example, with 5 items where the first two are sites and the third is
                    // cached, the fourth shows "Baixando mídia 4/5".
                    if (itemLocal.type == "site") { baixados++; continue }

                    // Items whose local path resolves outside the app folder are neither
                    // downloaded nor counted.
                    if (!dentroDaPastaApp(itemLocal.localPath)) continue

                    val file = File(itemLocal.localPath)
                    // A zero-length file is treated as missing and downloaded again.
                    if (file.exists() && file.length() > 0) { baixados++; continue }

                    withContext(Dispatchers.Main) {
                        txtStatus.text = "Baixando mídia ${baixados + 1}/$total\n${itemLocal.nome}"
                        progressBar.progress = 0
                    }
                    
                    // Each progress report launches its own main-thread coroutine, so the bar is
                    // always set on the main thread whatever thread the callback runs on.
                    val sucesso = FileDownloader.downloadFile(itemLocal.urlDownload, itemLocal.localPath) { p ->
                        lifecycleScope.launch(Dispatchers.Main) { progressBar.progress = p }
                    }
                    
                    if (sucesso) baixados++
                }
                
                // Reached only after the loop finishes. Items whose download returned false are
                // still part of the published playlist.
                MockDatabase.playlistAtual = playlistProcessada
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception from the steps above lands here. MockDatabase keeps whatever
                // playlist it held before, and execution goes on to the player hand-off.
                withContext(Dispatchers.Main) { txtStatus.text = "Modo Offline. Carregando cache..." }
                delay(2000)
            }

            // Reached after either a completed sync or the offline branch; the early returns above
            // skip it.
            withContext(Dispatchers.Main) { txtStatus.text = "Iniciando player..." }
            delay(500)
            withContext(Dispatchers.Main) {
                startActivity(Intent(this@SyncActivity, PlayerActivity::class.java)); finish()
            }
        }
    }
}
