/*
 * Every test in the JVM shares one instance. The server and proxy start, on free loopback ports,
 * the first time the object is used. iniciar clears the scripted answers and the request log and
 * points the HTTPS proxy properties at the proxy. A request then goes as a CONNECT to the proxy,
 * is tunnelled to the server, and gets the answer set for its path. esperar and proximaAtividade
 * poll in real time, and conectarRede switches Robolectric's network state.
 */
package br.com.brivolia

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The tests' own HTTPS server, with the certificate of stubs/tls.p12, reached as the app's hosts
 * through a CONNECT proxy set as https.proxyHost and https.proxyPort. Each path answers the status,
 * body and Location header set for it.
 */
object ServidorDeTeste {
    /**
     * A Resposta with only a status has an empty body and no Location header.
     */
    class Resposta(val status: Int, val corpo: ByteArray = ByteArray(0), val location: String? = null)

    /**
     * A concurrent map, because the server's handler thread reads the answers while tests write
     * them.
     */
    val respostas = ConcurrentHashMap<String, Resposta>()
    /**
     * Each entry is the full URL, including the query, rebuilt as https plus the Host header plus
     * the URI.
     */
    val pedidos: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val senha = "brivolia".toCharArray()
    private val chaves = KeyStore.getInstance("PKCS12").apply { File("stubs/tls.p12").inputStream().use { load(it, senha) } }

    /**
     * Port 0 picks a free port, and backlog 0 takes the system default.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            // Only key managers are given, from tls.p12. The trust managers and the random source
            // fall back to the defaults.
            init(KeyManagerFactory.getInstance("SunX509").apply { init(chaves, senha) }.keyManagers, null, null)
        })
        createContext("/") { troca ->
            pedidos.add("https://" + troca.requestHeaders.getFirst("Host") + troca.requestURI)
            // The lookup uses only the path, so query strings do not matter. Paths with no answer
            // get a 404.
            val resposta = respostas[troca.requestURI.path] ?: Resposta(404)
            resposta.location?.let { troca.responseHeaders.add("Location", it) }
            // A length of -1 tells HttpServer that there is no body, so Resposta(500) sends just
            // the status.
            troca.sendResponseHeaders(resposta.status, if (resposta.corpo.isEmpty()) -1 else resposta.corpo.size.toLong())
            troca.responseBody.use { it.write(resposta.corpo) }
        }
        start()
    }

    /** Answers each CONNECT and joins its tunnel to server. */
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { escuta ->
        thread(isDaemon = true) { while (true) escuta.accept().let { thread(isDaemon = true) { runCatching { tunel(it) } } } }
    }

    private fun tunel(cliente: Socket) = cliente.use {
        val entrada = cliente.getInputStream()
        var fim = 0
        // Reads the CONNECT request byte by byte, shifting each byte into fim so it always holds
        // the last four. The loop stops at the blank line (CR LF CR LF), and check fails if the
        // stream ends first. The requested host is never read, so every tunnel leads to the
        // server.
        while (fim != 0x0d0a0d0a) fim = (fim shl 8) or entrada.read().also { check(it >= 0) }
        // After the 200, raw bytes are relayed in both directions, so the TLS handshake happens
        // between the app and the server.
        cliente.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        Socket(InetAddress.getLoopbackAddress(), server.address.port).use { destino ->
            thread(isDaemon = true) { runCatching { destino.getInputStream().transferTo(cliente.getOutputStream()); cliente.shutdownOutput() } }
            entrada.transferTo(destino.getOutputStream())
        }
    }

    /**
     * Call this before each test: it clears the previous test's answers and log and repoints the
     * proxy properties, which RunApp also sets.
     */
    fun iniciar() {
        respostas.clear(); pedidos.clear()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
    }

    /** Runs the main looper, in real time, until condicao holds. */
    fun esperar(segundos: Int = 20, condicao: () -> Boolean) {
        // The default is 20 s. idle() runs only tasks that are already due and does not move the
        // fake clock, so the wait relies on work posted from other threads.
        val fim = System.currentTimeMillis() + segundos * 1000
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            Thread.sleep(50)
        }
        // Failing with an AssertionError makes the timeout a test failure.
        throw AssertionError("nada aconteceu em $segundos s")
    }

    /** Runs the main looper until the app starts an activity, and returns its intent. */
    fun proximaAtividade(segundos: Int = 20): Intent {
        var intent: Intent? = null
        // nextStartedActivity pops the queue, so the intent is captured in the same call that
        // tests it.
        esperar(segundos) { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Turns the default network, a Wi-Fi one, on or off. */
    fun conectarRede(ativa: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(ativa)
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // With the network off, activeNetwork may be null, and then no capabilities are set.
        cm.activeNetwork?.let { shadowOf(cm).setNetworkCapabilities(it, capacidades) }
    }
}
