package br.com.brivolia

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The tests' own HTTP server, reached as the app's hosts through http.proxyHost and
 * http.proxyPort. Each path answers the status, body and Location header set for it.
 */
object ServidorDeTeste {
    class Resposta(val status: Int, val corpo: ByteArray = ByteArray(0), val location: String? = null)

    val respostas = ConcurrentHashMap<String, Resposta>()
    val pedidos: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { troca ->
            pedidos.add(troca.requestURI.toString())
            val resposta = respostas[troca.requestURI.path] ?: Resposta(404)
            resposta.location?.let { troca.responseHeaders.add("Location", it) }
            troca.sendResponseHeaders(resposta.status, if (resposta.corpo.isEmpty()) -1 else resposta.corpo.size.toLong())
            troca.responseBody.use { it.write(resposta.corpo) }
        }
        start()
    }

    fun iniciar() {
        respostas.clear(); pedidos.clear()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    /** Runs the main looper, in real time, until condicao holds. */
    fun esperar(segundos: Int = 20, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            Thread.sleep(50)
        }
        throw AssertionError("nada aconteceu em $segundos s")
    }

    /** Runs the main looper until the app starts an activity, and returns its intent. */
    fun proximaAtividade(segundos: Int = 20): Intent {
        var intent: Intent? = null
        esperar(segundos) { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Turns the default network, a Wi-Fi one, on or off. */
    fun conectarRede(ativa: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(ativa)
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, capacidades) }
    }
}
