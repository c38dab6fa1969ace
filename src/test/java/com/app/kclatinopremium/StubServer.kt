package com.app.kclatinopremium

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject

/** Runs stubs/server.py (the backend stand-in) for tests, always on one port per JVM: the app reads its API base once. */
object StubServer {
    private val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    val base: String get() = "http://127.0.0.1:$port/"
    private var proc: Process? = null
    init { Runtime.getRuntime().addShutdownHook(Thread { stop() }) }

    /** Starts a fresh stub (fresh in-memory state) on a copy of stubs/data.json changed by edit. */
    fun start(edit: (JSONObject) -> Unit = {}) {
        stop()
        val data = File.createTempFile("kc-data", ".json").apply { deleteOnExit() }
        data.writeText(JSONObject(File("stubs/data.json").readText()).also(edit).toString())
        System.setProperty("kc.api.base", base)
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--data", data.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        proc = p
        repeat(200) {
            if (!p.isAlive) error("stub exited with ${p.exitValue()}")
            try { Socket("127.0.0.1", port).close(); return } catch (_: Exception) { Thread.sleep(50) }
        }
        error("stub did not answer on $port")
    }

    fun stop() { proc?.run { destroy(); waitFor() }; proc = null }
}
