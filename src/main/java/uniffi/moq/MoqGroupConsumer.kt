package uniffi.moq

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class MoqGroupConsumer: Disposable, AutoCloseable, MoqGroupConsumerInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Lets the Rust object be freed once this wrapper becomes unreachable, even if destroy is
        // never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object. The clean action skips freeing it, and
        // uniffiCloneHandle throws.
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, and each running call adds one. The handle is
    // freed only when the count reaches zero. For example, with two calls in flight, destroy takes
    // it from 3 to 2, and the last call to finish takes it from 1 to 0 and cleans.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Repeated calls are harmless because destroy acts only on its first call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle, not the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            } 
            uniffiRustCall { status -> 
                UniffiLib.uniffi_moq_ffi_fn_free_moqgroupconsumer(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_moq_ffi_fn_clone_moqgroupconsumer(handle, status)
        }
    }

    
    override fun cancel(): kotlin.Unit {
    return callWithHandle {
            it -> 
    uniffiRustCall() { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqgroupconsumer_cancel(it, status)
}
    }
}
    
    
    @Throws(MoqException::class)
     override suspend fun readFrame(): kotlin.ByteArray? {
        return uniffiRustCallAsync(
            callWithHandle {
                it -> 
        UniffiLib.uniffi_moq_ffi_fn_method_moqgroupconsumer_read_frame(
                    it
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_moq_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_moq_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_moq_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalByteArray.lift(it) },
            // Error FFI converter
            MoqException.ErrorHandler,
        )
    }
    
    override fun sequence(): kotlin.ULong {
    return callWithHandle {
            it -> 
    FfiConverterULong.lift(
        uniffiRustCall() { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqgroupconsumer_sequence(
                        it,
                         status)
}
    )
    }
}
    
    

    /**
     * @suppress
     */
    public companion object
    
}
