/*
 * Robolectric tests that run WatchdogService through create and one start command, advance the
 * main looper three seconds, then check the result. Two tests store a pairing code and check which
 * activity the service launched; the third turns on modo_tecnico and checks that the service
 * stopped itself.
 */
package br.com.brivolia

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)

    private fun telaTrazidaEmTresSegundos(): String? {
        // Empties the reported process list before the service starts, so every run begins from
        // the same process state.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Yields null when no activity was started within the three simulated seconds.
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun trazOPlayerComCodigoDeSeisCaracteres() {
        prefs.edit().putString("pairing_code", "ABC123").commit()
        assertEquals(PlayerActivity::class.java.name, telaTrazidaEmTresSegundos())
    }

    @Test
    fun trazOPareamentoSemCodigoValido() {
        // Three characters falls short of the six the player case uses, so pairing is expected
        // instead.
        prefs.edit().putString("pairing_code", "ABC").commit()
        assertEquals(MainActivity::class.java.name, telaTrazidaEmTresSegundos())
    }

    @Test
    fun modoTecnicoParaOServico() {
        val controller = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1)
        // The flag is written after the start command, so the test relies on the service reading
        // it while the looper runs.
        prefs.edit().putBoolean("modo_tecnico", true).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
