/*
 * Tests MaintenanceActivity's buttons on one activity built in a field initializer, so each test
 * method gets a fresh instance. The update tests send the app's HTTPS requests to ServidorDeTeste.
 * Each test scripts the answers by path and then waits in real time until the update button is
 * enabled again.
 */
package br.com.brivolia

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import br.com.brivolia.ServidorDeTeste.Resposta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MaintenanceActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
    private val atualizar = activity.findViewById<Button>(R.id.btnAtualizarApp)

    @Test
    fun configuracoesESairVoltamASincronizacao() {
        activity.findViewById<Button>(R.id.btnConfiguracoes).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val prefs = app.getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        // The flag is set to true first, so the exit button must actively clear it.
        prefs.edit().putBoolean("modo_tecnico", true).commit()
        activity.findViewById<Button>(R.id.btnSairManutencao).performClick()
        // The default is true, so this passes only if false was written. A removed key would read
        // as true and fail.
        assertFalse(prefs.getBoolean("modo_tecnico", true))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, intent.component!!.className)
        // The bitwise test requires FLAG_ACTIVITY_CLEAR_TASK among the intent's flags, so the
        // synchronisation screen replaces the task.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /**
     * The button must be disabled as soon as it is clicked. The helper then waits up to 20 s for
     * it to be enabled again with the retry label, checks that the exit button is enabled too, and
     * returns the latest toast text.
     */
    private fun atualizarEEsperar(): String {
        atualizar.performClick()
        assertFalse(atualizar.isEnabled)
        ServidorDeTeste.esperar { atualizar.isEnabled }
        assertEquals("Tentar Novamente", atualizar.text.toString())
        assertTrue(activity.findViewById<Button>(R.id.btnSairManutencao).isEnabled)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun atualizacaoRecusadaOuFalhaReabilitaOsBotoes() {
        ServidorDeTeste.iniciar()
        // The root path redirects to another host. Every host reaches the same test server through
        // the proxy, so the /brivolia.apk answer serves the redirected request. That body is not a
        // package, so the signature check fails.
        ServidorDeTeste.respostas["/"] = Resposta(302, location = "https://apk.signage.example/brivolia.apk")
        ServidorDeTeste.respostas["/brivolia.apk"] = Resposta(200, "não é um pacote".toByteArray())
        assertEquals("Falha ao baixar arquivo: Assinatura do pacote não confere com o aplicativo instalado", atualizarEEsperar())
        // pedidos records the Host header plus the URI, so both entries prove that the redirect
        // was followed across hosts.
        assertTrue(ServidorDeTeste.pedidos.containsAll(listOf("https://apk.signage.example/", "https://apk.signage.example/brivolia.apk")))

        // Replacing the entry for "/" on the same activity shows that a retry makes a new request.
        // A 500 gives a different message with the status in it.
        ServidorDeTeste.respostas["/"] = Resposta(500)
        assertEquals("Falha ao baixar arquivo: Erro no servidor: 500", atualizarEEsperar())
    }
}
