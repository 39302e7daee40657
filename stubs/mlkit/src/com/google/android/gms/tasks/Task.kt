// Stand-in for play-services' Task (com.google.android.gms.tasks), the type ML Kit's
// TextRecognizer.process returns; play-services is not served by Maven Central. Only the
// listener chain ViewportOcrExtractor uses is declared.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCanceledListener {
    fun onCanceled()
}

class Task<T> internal constructor() {
    private val lock = Any()
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = ArrayList<OnSuccessListener<T>>()
    private val failureListeners = ArrayList<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        val l = listener as OnSuccessListener<T>
        val fireNow = synchronized(lock) {
            if (!done) successListeners.add(l)
            done && failure == null
        }
        @Suppress("UNCHECKED_CAST")
        if (fireNow) l.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        val fireNow = synchronized(lock) {
            if (!done) failureListeners.add(listener)
            done && failure != null
        }
        if (fireNow) listener.onFailure(failure!!)
        return this
    }

    // This stand-in's tasks are never cancelled, so the listener is only kept to match the chain.
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this

    internal fun complete(value: T?, error: Exception?) {
        val (ok, bad) = synchronized(lock) {
            result = value
            failure = error
            done = true
            val s = successListeners.toList()
            val f = failureListeners.toList()
            successListeners.clear()
            failureListeners.clear()
            s to f
        }
        @Suppress("UNCHECKED_CAST")
        if (error == null) ok.forEach { it.onSuccess(value as T) } else bad.forEach { it.onFailure(error) }
    }

    companion object {
        /** Runs [block] on a worker thread and completes the task with its result or failure. */
        internal fun <T> runAsync(name: String, block: () -> T): Task<T> {
            val task = Task<T>()
            Thread({
                try {
                    task.complete(block(), null)
                } catch (e: Exception) {
                    task.complete(null, e)
                }
            }, name).apply { isDaemon = true }.start()
            return task
        }
    }
}
