package uniffi.moq

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A handle to a request for a new session.
 */
open class MoqRequest
    : Disposable, AutoCloseable, MoqRequestInterface
{

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Has no native handle and no cleaner. uniffiCloneHandle throws and the clean action returns
    // without freeing.
    internal constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(
        private val handle: Long
    ) : Runnable {
        override fun run() {
            // A zero handle means the object was built without a native handle, so there is
            // nothing to free.
            if (handle == 0L) {
                // Fake object leaked handle is a no-op
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_moq_ffi_fn_free_moqrequest(handle, status)
            // A failure while freeing is raised as an exception from the cleaner.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    protected val handle: Long

    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. Each call in flight adds 1, and whichever
    // decrement reaches 0 runs the cleaner.
    private val callCounter = AtomicLong(1L)
    
    // With two calls in flight the counter is 3. Destroy drops it to 2, and the second call to
    // finish takes it to 0 and frees the handle.
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs only if no call is in flight. Otherwise the last call's finally block frees
                // the handle.
                cleanable?.clean()
            }
        }
    }

    @kotlin.jvm.Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // If the method acquires more than one handle, retries could result in each handle being
        // individually valid at the time the method is called, but not all being valid at the same time
        // A loop (or similar construct) is required to fix this
        while(true) {
            // Retried until the compareAndSet succeeds, so a concurrent destroy or call never
            // leaves the count off by one.
            val c = this.callCounter.get()
            when {
                c == 0L -> throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
                // Refuses the call rather than let the increment wrap to a negative count.
                c == Long.MAX_VALUE -> throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
            // Now we can safely do the method call without the handle being freed concurrently
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                // Decrement always, even if exception is thrown
                try {
                    // A fresh clone is taken for every call while the count is held, so the handle
                    // cannot be freed mid-call.
                    return block(this.uniffiCloneHandle())
                } finally {
                    // This decrement always matches the increment we performed above.
                    if (this.callCounter.decrementAndGet() == 0L) {
                        cleanable?.clean()
                    }
                }
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val uniffiHandle = UniffiLib.uniffi_moq_ffi_fn_clone_moqrequest(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return uniffiHandle
    }

    
    override fun `cancel`() =
        
        callWithHandle {
            uniffiRustCall() { uniffiStatus ->UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_cancel(
                    it, uniffiStatus)
                }
        }
    
    
    @Throws(MoqException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `close`(`code`: kotlin.UShort) {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_close(
                    it,
                    FfiConverterUShort.lower(`code`),
                )
            },
            UniffiLib::ffi_moq_ffi_rust_future_poll_void,
            UniffiLib::ffi_moq_ffi_rust_future_complete_void,
            UniffiLib::ffi_moq_ffi_rust_future_free_void,
            // lift function
            { Unit },
                    
            // Error FFI converter
            MoqException.ErrorHandler,
        )
    }

    @Throws(MoqException::class)@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")override suspend fun `ok`(): MoqSession {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_ok(
                    it,
                )
            },
            UniffiLib::ffi_moq_ffi_rust_future_poll_u64,
            UniffiLib::ffi_moq_ffi_rust_future_complete_u64,
            UniffiLib::ffi_moq_ffi_rust_future_free_u64,
            // lift function
            { FfiConverterTypeMoqSession.lift(it) },
                    
            // Error FFI converter
            MoqException.ErrorHandler,
        )
    }

    
    override fun `setConsume`(`origin`: MoqOriginProducer?) =
        
        callWithHandle {
            // A null origin is passed as an absent value.
            uniffiRustCall() { uniffiStatus ->UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_set_consume(
                    it,
                        FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`),uniffiStatus)
                }
        }
    
    
    override fun `setPublish`(`origin`: MoqOriginProducer?) =
        
        callWithHandle {
            uniffiRustCall() { uniffiStatus ->UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_set_publish(
                    it,
                        FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`),uniffiStatus)
                }
        }
    
    
    override fun `transport`(): kotlin.String =
        FfiConverterString.lift(
    
        callWithHandle {
            uniffiRustCall() { uniffiStatus ->UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_transport(
                    it, uniffiStatus)
                }
        })
    
    
    // Null when no URL is available.
    override fun `url`(): kotlin.String? =
        FfiConverterOptionalString.lift(
    
        callWithHandle {
            uniffiRustCall() { uniffiStatus ->UniffiLib.uniffi_moq_ffi_fn_method_moqrequest_url(
                    it, uniffiStatus)
                }
        })
    
    

    

    
    
    
    companion object
    
}
