package uniffi.moq

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class MoqBroadcastConsumer: Disposable, AutoCloseable, MoqBroadcastConsumerInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the Long, so this object can still be collected. If
        // destroy() is never called, the handle is freed on collection.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // Handle 0 means nothing native stands behind the object. No cleaner is registered, and
        // every method fails in uniffiCloneHandle.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. destroy() drops that one, and each running call
    // holds one more. The native handle is freed when the count reaches 0, so whichever finishes
    // later, destroy() or the last running call, does the free.
    private val callCounter = AtomicLong(1L)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If calls are still running, the last of them frees the handle instead.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * @suppress
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy() has run and no call remains, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Incrementing past Long.MAX_VALUE would wrap to a negative count and defeat the zero
            // check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets the handle returned by the clone call, not the stored one. On a
            // NoHandle object this throws InternalException, and the finally still undoes the
            // increment.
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
                // Fake object created with `NoHandle`, there's nothing to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_free_moqbroadcastconsumer(handle, status)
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
                UniffiLib.uniffi_moq_ffi_fn_clone_moqbroadcastconsumer(handle, status)
        }
    }

    /**
     * Subscribe to an audio rendition, decoding into the given output.
     */
    @Throws(MoqException::class)override fun `subscribeAudio`(`name`: kotlin.String, `catalogAudio`: MoqAudio, `output`: MoqAudioDecoderOutput): MoqAudioConsumer {
            // The result is lifted only after callWithHandle returns, so the count is already back
            // down. An error reported by the native call surfaces as MoqException.
            return FfiConverterTypeMoqAudioConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_audio(it, 
        FfiConverterString.lower(`name`),
        FfiConverterTypeMoqAudio.lower(`catalogAudio`),
        FfiConverterTypeMoqAudioDecoderOutput.lower(`output`),_status)
}
    })
    }
    
    /**
     * Subscribe to the catalog track for this broadcast.
     */
    @Throws(MoqException::class)override fun `subscribeCatalog`(): MoqCatalogConsumer {
            return FfiConverterTypeMoqCatalogConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_catalog(it, _status)
}
    })
    }
    
    /**
     * Subscribe to a media track by name, using the given container format and
     * maximum latency in milliseconds.
     */
    @Throws(MoqException::class)override fun `subscribeMedia`(`name`: kotlin.String, `container`: Container, `maxLatencyMs`: kotlin.ULong): MoqMediaConsumer {
            return FfiConverterTypeMoqMediaConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_media(it, 
        FfiConverterString.lower(`name`),
        FfiConverterTypeContainer.lower(`container`),
        FfiConverterULong.lower(`maxLatencyMs`),_status)
}
    })
    }
    
    /**
     * Subscribe to an arbitrary named track.
     */
    @Throws(MoqException::class)override fun `subscribeTrack`(`name`: kotlin.String): MoqTrackConsumer {
            return FfiConverterTypeMoqTrackConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_track(it, 
        FfiConverterString.lower(`name`),_status)
}
    })
    }
    
    /**
     * Subscribe to a JSON track using the given config.
     */
    @Throws(MoqException::class)override fun `subscribeJson`(`name`: kotlin.String, `config`: MoqJsonConfig): MoqJsonConsumer {
            return FfiConverterTypeMoqJsonConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json(it, 
        FfiConverterString.lower(`name`),
        FfiConverterTypeMoqJsonConfig.lower(`config`),_status)
}
    })
    }
    
    /**
     * Subscribe to a JSON stream using the given config.
     */
    @Throws(MoqException::class)override fun `subscribeJsonStream`(`name`: kotlin.String, `config`: MoqJsonStreamConfig): MoqJsonStreamConsumer {
            return FfiConverterTypeMoqJsonStreamConsumer.lift(callWithHandle {
        uniffiRustCallWithError(MoqException) { _status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json_stream(it, 
        FfiConverterString.lower(`name`),
        FfiConverterTypeMoqJsonStreamConfig.lower(`config`),_status)
}
    })
    }
    
    

    public companion object
    
}
