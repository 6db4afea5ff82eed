/*
 * Robolectric tests of MainActivity's two paths. The tests share the BrivoLiaPrefs preferences
 * through the application context, and each test relies on starting with no pairing_code. setup()
 * drives the activity through onCreate to onResume. The shadow application then pops the queued
 * service and activity starts one at a time for the assertions.
 */
package br.com.brivolia

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("BrivoLiaPrefs", Context.MODE_PRIVATE)

    @Test
    fun codigoDigitadoEhSalvoEAbreSincronizacaoComLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedService pops the first queued start. This proves the watchdog starts even
        // when the form is shown.
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        activity.findViewById<EditText>(R.id.editCodigo).setText("ABC123")
        // performClick runs the listener synchronously, so the code is already stored in memory
        // when the next line reads it.
        activity.findViewById<Button>(R.id.btnVincular).performClick()

        assertEquals("ABC123", prefs.getString("pairing_code", null))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SyncActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("is_login", 0))
        // isFinishing is true because the listener called finish() after starting SyncActivity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun codigoVazioOuCurtoEhRecusado() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both inputs fail the 6-character check. The empty string and the 5-character one each
        // produce the same toast, so only the latest toast needs checking.
        for (codigo in listOf("", "ABC12")) {
            activity.findViewById<EditText>(R.id.editCodigo).setText(codigo)
            activity.findViewById<Button>(R.id.btnVincular).performClick()
        }
        assertFalse(prefs.contains("pairing_code"))
        // A null here proves that neither rejected click opened SyncActivity.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Digite o código de 6 caracteres", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codigoSalvoVaiDiretoParaSincronizacao() {
        // commit() writes synchronously, so the code is in place before onCreate reads it.
        prefs.edit().putString("pairing_code", "ABC123").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The watchdog start sits in a separate queue, so the first started activity is
        // SyncActivity, opened without the form.
        assertEquals(SyncActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
