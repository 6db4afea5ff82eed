/*
 * A parameterized Robolectric test: each case gives the ping reply body, the activity expected
 * next, and whether pairing_code must survive. The player starts paired and offline with an empty
 * playlist, then the network comes on. The test waits up to 25 s in real time for the activity the
 * app opens and checks the exact ping URL that was sent.
 */
package br.com.brivolia

import android.content.Context
import br.com.brivolia.ServidorDeTeste.Resposta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Job 4: the network comes back, the player pings and obeys the server. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class PingTest(private val resposta: String, private val destino: Class<*>, private val codigoFica: Boolean) {
    companion object {
        /**
         * The test name is the reply JSON. RESTART_APP goes to MainActivity and keeps the code,
         * RELOAD_PLAYLIST goes to SyncActivity and keeps it, and a LOGOUT failure goes to
         * MainActivity and removes the code.
         */
        @JvmStatic
        @Parameters(name = "{0}")
        fun casos() = listOf(
            arrayOf("""{"sucesso":true,"comando":"RESTART_APP"}""", MainActivity::class.java, true),
            arrayOf("""{"sucesso":true,"comando":"RELOAD_PLAYLIST"}""", SyncActivity::class.java, true),
            arrayOf("""{"sucesso":false,"erro":"Sessão encerrada","tipo_erro":"LOGOUT"}""", MainActivity::class.java, false)
        )
    }

    @Test
    fun obedeceAoServidorQuandoARedeVolta() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString("pairing_code", "ABC123").commit()
        ServidorDeTeste.iniciar()
        ServidorDeTeste.respostas["/api/api_ping.php"] = Resposta(200, resposta.toByteArray())
        // An empty playlist leaves the player nothing to show, so the ping decides the next
        // screen.
        MockDatabase.playlistAtual = emptyList()
        // The network is off before the player starts, so switching it on two lines below is the
        // change the player reacts to.
        ServidorDeTeste.conectarRede(false)
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        ServidorDeTeste.conectarRede(true)

        assertEquals(destino.name, ServidorDeTeste.proximaAtividade(25).component!!.className)
        // The query must match exactly: the pairing code plus the two version values written here.
        assertTrue("https://app.signage-server.example/api/api_ping.php?codigo=ABC123&versao_tv=2&versao_app=1.4" in ServidorDeTeste.pedidos)
        assertEquals(codigoFica, prefs.contains("pairing_code"))
    }
}
