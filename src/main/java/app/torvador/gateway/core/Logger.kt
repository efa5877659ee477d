/*
 * Routes every log call to one replaceable sink, and only debug messages are held back by a flag.
 */
package app.torvador.gateway.core

/**
 * Shared logging facade. Messages go to the sink that the application installs; debug messages
 * are dropped unless debug logging is enabled.
 */
object Logger {
    const val DEBUG = 3
    const val INFO = 4
    const val WARN = 5
    const val ERROR = 6

    @Volatile private var debugEnabled = false
    /**
     * Until setSink runs, every message is discarded; both fields are volatile, so a sink or flag
     * set on one thread is seen by calls made on others.
     */
    @Volatile private var sink: (Int, String, String, Throwable?) -> Unit = { _, _, _, _ -> }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun setSink(sink: (level: Int, tag: String, message: String, throwable: Throwable?) -> Unit) {
        this.sink = sink
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        // The flag is checked on each call, so a change applies from the next message; info, warn
        // and error always reach the sink.
        if (debugEnabled) sink(DEBUG, tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) = sink(INFO, tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = sink(WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = sink(ERROR, tag, message, throwable)
}
