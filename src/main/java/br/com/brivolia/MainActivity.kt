/*
 * Runs on every launch and starts WatchdogService before checking anything, so the service starts
 * whether or not the form is shown. The pairing code lives under pairing_code in the BrivoLiaPrefs
 * preferences, which the other screens read and, on a refused device, clear. A stored code skips
 * the form and this screen. Otherwise the form's button saves the trimmed code and opens
 * SyncActivity.
 */
package br.com.brivolia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest

/**
 * Launcher and pairing screen: starts WatchdogService, then goes on to SyncActivity with the saved
 * pairing code, or asks for a 6-character code and saves it.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, WatchdogService::class.java))

        val prefs = getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        // A null value and an empty string both count as unpaired, so an empty stored code still
        // shows the form.
        if (!prefs.getString("pairing_code", null).isNullOrEmpty()) {
            // finish() keeps this screen off the back stack, and return skips setContentView, so
            // no layout is inflated on this path.
            startActivity(Intent(this, SyncActivity::class.java)); finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Carrega a logomarca do servidor
        val imgLogoLogin = findViewById<ImageView>(R.id.imgLogoLogin)
        // The load is queued without blocking. If it fails, the launcher icon is shown instead and
        // the form still works.
        val request = ImageRequest.Builder(imgLogoLogin.context)
            .data("https://app.mediaplayer.example/logoapp.webp")
            .target(imgLogoLogin)
            .crossfade(true)
            .error(R.mipmap.ic_launcher) // Imagem usada se o carregamento falhar
            .build()
        Coil.imageLoader(imgLogoLogin.context).enqueue(request)

        val editCodigo = findViewById<EditText>(R.id.editCodigo)
        findViewById<Button>(R.id.btnVincular).setOnClickListener {
            // The code is trimmed before its length is checked, so " ABC123 " is stored as
            // "ABC123". "ABC12" or an empty field gets a toast, and nothing is stored or opened.
            val codigo = editCodigo.text.toString().trim()
            if (codigo.length != 6) {
                Toast.makeText(this, "Digite o código de 6 caracteres", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // apply() puts the value in memory at once and writes it to disk later, so
            // SyncActivity sees the code when it reads these preferences.
            prefs.edit().putString("pairing_code", codigo).apply()
            val intent = Intent(this, SyncActivity::class.java)
            // is_login 1 marks a fresh pairing. The path for a saved code opens SyncActivity with
            // no extras.
            intent.putExtra("is_login", 1)
            startActivity(intent)
            finish()
        }
    }
}
