/*
 * Shows a maintenance screen with three actions: opening the system settings, downloading and
 * installing an app update, and leaving maintenance mode. The update runs in an IO coroutine. It
 * requests a package, follows redirects by hand, writes the file to app-specific storage, and
 * compares its signing certificates with the installed app's before it hands the file to the
 * system installer. The buttons are disabled while the download runs and are re-enabled on the
 * main thread after success or failure. Leaving clears the "modo_tecnico" preference that
 * WatchdogService also reads, then restarts the task at SyncActivity.
 */
package br.com.brivolia

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MaintenanceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during layout inflation or listener setup is caught and shown as a toast
        // rather than ending the activity, and every view lookup is null-checked in case the
        // layout lacks an id.
        try {
            setContentView(R.layout.activity_maintenance)

            val btnConfiguracoes = findViewById<Button>(R.id.btnConfiguracoes)
            val btnAtualizarApp = findViewById<Button>(R.id.btnAtualizarApp)
            val btnSairManutencao = findViewById<Button>(R.id.btnSairManutencao)
            val imgLogoManutencao = findViewById<ImageView>(R.id.imgLogoManutencao)

            if (imgLogoManutencao != null) {
                Glide.with(this).load("https://app.signage.example/logoapp.webp").into(imgLogoManutencao)
            }

            btnConfiguracoes?.setOnClickListener {
                val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
                startActivity(intent)
            }

            // The controls are disabled before the download starts, so a second tap cannot start a
            // parallel download; baixarEInstalarApk re-enables them on every outcome.
            btnAtualizarApp?.setOnClickListener {
                btnAtualizarApp.text = "Baixando atualização..."
                btnAtualizarApp.isEnabled = false
                btnSairManutencao?.isEnabled = false
                btnConfiguracoes?.isEnabled = false
                baixarEInstalarApk(btnAtualizarApp, btnSairManutencao, btnConfiguracoes)
            }

            btnSairManutencao?.setOnClickListener {
                val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
                // WatchdogService stops itself whenever this key is true, so clearing it lets a
                // later start of that service monitor again.
                prefs.edit().putBoolean("modo_tecnico", false).apply()
                val intent = Intent(this, SyncActivity::class.java)
                // NEW_TASK with CLEAR_TASK discards the current back stack, so Back cannot return
                // to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Erro fatal no layout: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Downloads, verifies and installs the update off the main thread, and touches the buttons
     * only inside withContext(Main).
     */
    private fun baixarEInstalarApk(
        botaoAtualizar: Button?,
        botaoSair: Button?,
        botaoConfig: Button?
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val urlDownload = "https://apk.signage.example/"
                var urlAtual = URL(urlDownload)
                var conexao = urlAtual.openConnection() as HttpURLConnection
                // Redirects are disabled so the loop below can follow them itself, including ones
                // that change protocol, which HttpURLConnection does not follow on its own.
                conexao.instanceFollowRedirects = false
                conexao.connect()

                // Segue redirecionamentos manualmente (no máximo 5)
                var statusCode = conexao.responseCode
                var tentativas = 0
                // Example: 302 then 302 then 200 takes two passes and ends with status 200. After
                // five redirects, or if a 3xx response has no Location header, the loop stops and
                // the remaining 3xx status falls into the server-error branch.
                while (statusCode in 300..399 && tentativas < 5) {
                    val novaUrl = conexao.getHeaderField("Location") ?: break
                    conexao.disconnect()
                    // The two-argument URL constructor resolves a relative Location against the
                    // current URL, so a path-only value keeps the same host.
                    urlAtual = URL(urlAtual, novaUrl)
                    conexao = urlAtual.openConnection() as HttpURLConnection
                    conexao.instanceFollowRedirects = false
                    conexao.connect()
                    statusCode = conexao.responseCode
                    tentativas++
                }

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    val diretorioCache = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    // The name is fixed, and FileOutputStream truncates the file, so each download
                    // overwrites the previous one.
                    val arquivoApk = File(diretorioCache, "atualizacao_brivolia.apk")

                    conexao.inputStream.use { input ->
                        FileOutputStream(arquivoApk).use { output ->
                            input.copyTo(output)
                        }
                    }

                    // A package that fails the signature check is deleted and never reaches the
                    // installer; the exception goes to the catch block, which shows its message.
                    if (!assinaturaConfere(arquivoApk)) {
                        arquivoApk.delete()
                        throw Exception("Assinatura do pacote não confere com o aplicativo instalado")
                    }

                    // Starting the installer and changing the views must happen on the main
                    // thread. The buttons are restored as soon as the installer activity is
                    // launched.
                    withContext(Dispatchers.Main) {
                        instalarApk(arquivoApk)
                        botaoAtualizar?.text = "Atualizar BrivoLia"
                        botaoAtualizar?.isEnabled = true
                        botaoSair?.isEnabled = true
                        botaoConfig?.isEnabled = true
                    }
                } else {
                    // This branch also receives any 3xx status left over when the redirect loop
                    // ends.
                    conexao.disconnect()
                    throw Exception("Erro no servidor: $statusCode")
                }
            } catch (e: Exception) {
                // This catches network, file and signature failures alike and offers a retry.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@MaintenanceActivity,
                        "Falha ao baixar arquivo: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    botaoAtualizar?.text = "Tentar Novamente"
                    botaoAtualizar?.isEnabled = true
                    botaoSair?.isEnabled = true
                    botaoConfig?.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns true only when the archive's package name matches this app's and its signers agree
     * with the installed signers; any failed lookup or null field counts as a mismatch. From
     * Android P, an APK with several signers needs an identical signer set. An APK with one signer
     * passes if every current signer appears in its rotation history, so a rotated key whose
     * lineage includes the installed certificate is accepted. Older versions compare the legacy
     * signature sets for equality.
     */
    @Suppress("DEPRECATION")
    private fun assinaturaConfere(apkFile: File): Boolean {
        val pm = packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val arquivo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (arquivo.packageName != packageName) return false
            val apk = arquivo.signingInfo ?: return false
            val atual = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
            val assinaturasAtuais = atual.apkContentsSigners ?: return false
            // Without this check, an empty current set would make the `all` test below vacuously
            // true.
            if (assinaturasAtuais.isEmpty()) return false
            return if (apk.hasMultipleSigners()) {
                val assinaturasApk = apk.apkContentsSigners ?: return false
                assinaturasApk.toSet() == assinaturasAtuais.toSet()
            } else {
                val historico = apk.signingCertificateHistory ?: return false
                assinaturasAtuais.all { it in historico }
            }
        } else {
            val arquivo = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            if (arquivo.packageName != packageName) return false
            val assinaturasApk = arquivo.signatures ?: return false
            val assinaturasAtuais = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
            return assinaturasAtuais.isNotEmpty() && assinaturasApk.toSet() == assinaturasAtuais.toSet()
        }
    }

    /**
     * From Android N, handing a file URI to another app throws FileUriExposedException, so a
     * FileProvider content URI with a read grant is used instead. getUriForFile throws
     * IllegalArgumentException unless a provider is declared under this authority and covers the
     * file's directory.
     */
    private fun instalarApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the installer start as its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = "$packageName.provider"
            val contentUri = FileProvider.getUriForFile(this, authority, apkFile)
            intent.setDataAndType(
                contentUri,
                "application/vnd.android.package-archive"
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        startActivity(intent)
    }
}
