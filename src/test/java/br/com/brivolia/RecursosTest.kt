/*
 * Uses reflection over the int fields of the app's R classes and recyclerview's R classes. Every
 * field except those in semUso must resolve to a resource of the same type and name in the
 * br.com.brivolia package, and the exact count is checked.
 */
package br.com.brivolia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The given R.java files keep their ids in the built resource table. */
@RunWith(RobolectricTestRunner::class)
class RecursosTest {
    // Fields of the given R that no job uses, so no resource is made for them.
    private val semUso = setOf("drawable/bg_botao_gradiente", "drawable/ic_launcher_background", "drawable/ic_launcher_foreground",
        "xml/backup_rules", "xml/data_extraction_rules", "mipmap/ic_launcher_foreground", "mipmap/ic_launcher_monochrome",
        "mipmap/ic_launcher_round", "color/ic_launcher_background")

    @Test
    fun idsDadosBatemComATabela() {
        val res = RuntimeEnvironment.getApplication().resources
        var conferidos = 0
        for (classe in R::class.java.classes + androidx.recyclerview.R::class.java.classes) {
            // styleable holds attribute indexes and arrays, not resource ids, so it is left out.
            if (classe.simpleName == "styleable") continue
            for (campo in classe.fields.filter { it.type == Int::class.javaPrimitiveType }) {
                val nome = "${classe.simpleName}/${campo.name}"
                if (nome in semUso) continue
                // getResourceName returns "package:type/name". nome is also the failure message,
                // so a mismatch names the field.
                assertEquals(nome, "br.com.brivolia:$nome", res.getResourceName(campo.getInt(null)))
                conferidos++
            }
        }
        // The fixed count catches fields that were skipped unnoticed. Adding or removing an R
        // field changes it.
        assertEquals(53, conferidos)
    }
}
