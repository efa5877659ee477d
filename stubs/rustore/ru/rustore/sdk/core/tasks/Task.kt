// Stand-in for the RuStore SDKs' task type (not served by any registry): a result that arrives
// once, handed to the listeners added before or after it.
package ru.rustore.sdk.core.tasks

class Task<T> {
    private var done = false
    private var value: T? = null
    private var error: Throwable? = null
    private val onSuccess = mutableListOf<(T) -> Unit>()
    private val onFailure = mutableListOf<(Throwable) -> Unit>()

    @Synchronized
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (done) { if (error == null) listener(value as T) } else onSuccess += listener
        return this
    }

    @Synchronized
    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        if (done) error?.let(listener) else onFailure += listener
        return this
    }

    @Synchronized
    fun succeed(result: T) {
        done = true
        value = result
        onSuccess.forEach { it(result) }
    }

    @Synchronized
    fun fail(e: Throwable) {
        done = true
        error = e
        onFailure.forEach { it(e) }
    }
}
