package uniffi.moq

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MoqServer : Disposable, AutoCloseable, MoqServerInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, so registering it does not keep this object
        // reachable. The cleaner can then free the Rust object once this wrapper is unreachable,
        // even if destroy() is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a fake object. UniffiCleanAction skips freeing it, and
        // uniffiCloneHandle() throws, so any method call on it fails.
        this.handle = 0
        this.cleanable = null
    }

    constructor() :
        this(
    UniffiWithHandle,
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_constructor_moqserver_new(
        _status)
}
    )

    /**
     * @suppress
     *
     * Disconnect the object from the underlying Rust object.
     *
     * It can be called more than once, but once called, interacting with the object
     * causes an `IllegalStateException`.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // destroy() is already idempotent through compareAndSet. The lock only serialises concurrent
    // close() calls.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy() releases. Each in-flight call
    // adds 1. Whichever decrement reaches 0 runs the free: destroy() if no call is running,
    // otherwise the last finishing call. For example, destroy() during one call goes 2 -> 1, and
    // the call's finally goes 1 -> 0 and frees.
    private val callCounter: AtomicLong = AtomicLong(1)

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall() { status ->
                    UniffiLib.uniffi_moq_ffi_fn_free_moqserver(handle, status)
            }
        }
    }


    /**
     * @suppress
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means destroy() has already released the last reference and the Rust
            // object may be freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a freshly cloned handle rather than the stored one. The stored handle
            // stays owned by this object and is released only by the clean action.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
    UniffiLib.uniffi_moq_ffi_fn_clone_moqserver(handle, status)
}
    }

    
    @Throws(MoqException::class, kotlin.coroutines.cancellation.CancellationException::class)

    override suspend fun `accept`(): MoqRequest? {
        // callWithHandle returns once the Rust future is created, so the call counter is released
        // before the future is polled. The future works from the cloned handle passed at creation.
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_moq_ffi_fn_method_moqserver_accept(
                    handle,
                    
                )
            },
        { future, callback, continuation -> UniffiLib.ffi_moq_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_moq_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_moq_ffi_rust_future_free_rust_buffer(future) },
        { FfiConverterOptionalTypeMoqRequest.lift(it) },
        // Error FFI converter
        MoqException.ErrorHandler,
        )
    }

    
    override  fun `cancel`()  {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_cancel(
          it, _status)
}
        }
    }

    
    @Throws(MoqException::class)
    override  fun `certFingerprints`(): List<String> {
            return FfiConverterSequenceString.lift(
    callWithHandle {
    // Rust-side failures surface as MoqException through the error handler, before the returned
    // buffer is lifted into a list.
    uniffiRustCallWithError(MoqException.ErrorHandler) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_cert_fingerprints(
          it, _status)
}
    }
    )
    }

    
    @Throws(MoqException::class, kotlin.coroutines.cancellation.CancellationException::class)

    override suspend fun `listen`(): String {
        return uniffiRustCallAsync(
        callWithHandle { handle ->
            UniffiLib.uniffi_moq_ffi_fn_method_moqserver_listen(
                    handle,
                    
                )
            },
        { future, callback, continuation -> UniffiLib.ffi_moq_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_moq_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_moq_ffi_rust_future_free_rust_buffer(future) },
        { FfiConverterString.lift(it) },
        // Error FFI converter
        MoqException.ErrorHandler,
        )
    }

    
    @Throws(MoqException::class)
    override  fun `setBind`(`addr`: kotlin.String) {
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_bind(
          it,
        FfiConverterString.lower(`addr`),_status)
}
        }
    }

    
    override  fun `setConsume`(`origin`: MoqOriginProducer?) {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_consume(
          it,
        FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`),_status)
}
        }
    }

    
    override  fun `setPublish`(`origin`: MoqOriginProducer?) {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_publish(
          it,
        FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`),_status)
}
        }
    }

    
    override  fun `setTlsCert`(`paths`: List<String>) {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_tls_cert(
          it,
        FfiConverterSequenceString.lower(`paths`),_status)
}
        }
    }

    
    override  fun `setTlsGenerate`(`hostnames`: List<String>) {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_tls_generate(
          it,
        FfiConverterSequenceString.lower(`hostnames`),_status)
}
        }
    }

    
    override  fun `setTlsKey`(`paths`: List<String>) {
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqserver_set_tls_key(
          it,
        FfiConverterSequenceString.lower(`paths`),_status)
}
        }
    }

    companion object
    
}
