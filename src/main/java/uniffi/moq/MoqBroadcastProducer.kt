/*
 * Wraps a native broadcast-producer object, known only by a Long handle, and forwards every
 * interface operation to a native function. Each method goes through callWithHandle, which raises
 * a shared call counter so the handle cannot be freed mid-call. It then passes a cloned handle and
 * the lowered arguments to the native side, and lifts any returned value into a Kotlin wrapper.
 * The counter starts at 1 for the owner's reference, and destroy or close drops that reference
 * once. Whichever decrement reaches zero runs the registered clean action, which frees the native
 * object; objects built with NoHandle have handle 0 and no cleanup.
 */
package uniffi.moq

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Every operation is declared to throw MoqException, and MoqBroadcastProducer implements each one
 * by a single native call.
 */
public interface MoqBroadcastProducerInterface {

    @Throws(MoqException::class)
    fun `publishAudio`(`name`: kotlin.String, `input`: MoqAudioEncoderInput, `output`: MoqAudioEncoderOutput): MoqAudioProducer

    @Throws(MoqException::class)
    fun `publishJson`(`name`: kotlin.String, `config`: MoqJsonConfig): MoqJsonProducer

    @Throws(MoqException::class)
    fun `publishJsonStream`(`name`: kotlin.String, `config`: MoqJsonStreamConfig): MoqJsonStreamProducer

    @Throws(MoqException::class)
    fun `consume`(): MoqBroadcastConsumer

    @Throws(MoqException::class)
    fun `dynamic`(): MoqBroadcastDynamic

    @Throws(MoqException::class)
    fun `finish`()

    @Throws(MoqException::class)
    fun `publishMedia`(`format`: kotlin.String, `init`: kotlin.ByteArray): MoqMediaProducer

    /**
     * Unlike publishMedia, this variant takes an existing track producer, which is lowered and
     * passed along with the format and init bytes.
     */
    @Throws(MoqException::class)
    fun `publishMediaOnTrack`(`track`: MoqTrackProducer, `format`: kotlin.String, `init`: kotlin.ByteArray): MoqMediaProducer

    @Throws(MoqException::class)
    fun `publishMediaStream`(`format`: kotlin.String): MoqMediaStreamProducer

    @Throws(MoqException::class)
    fun `publishTrack`(`name`: kotlin.String): MoqTrackProducer

    @Throws(MoqException::class)
    fun `removeCatalogSection`(`name`: kotlin.String)

    @Throws(MoqException::class)
    fun `setCatalogSection`(`name`: kotlin.String, `value`: kotlin.String)

}

open class MoqBroadcastProducer : Disposable, AutoCloseable, MoqBroadcastProducerInterface {

    /**
     * Identifies the native object; 0 marks an object built with NoHandle, which uniffiCloneHandle
     * rejects and the clean action skips.
     */
    protected val handle: Long
    /**
     * Null only for NoHandle objects, so the safe-call clean() in destroy and callWithHandle does
     * nothing for them.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Holds 1 for the owner's reference plus 1 per call in flight; once it reaches 0 the native
     * object has been cleaned and callWithHandle refuses further calls.
     */
    private val callCounter = AtomicLong(1L)

    /**
     * The first parameter only selects this constructor; the cleanable registered here is the one
     * that destroy and callWithHandle invoke when the counter hits zero.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates an object without a connected Rust object; it owns no handle and
     * registers no cleanup.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Obtains a fresh handle from the native constructor, with failures surfacing through
     * MoqException's error handler, then delegates to the handle-taking constructor.
     */
    public constructor() :
        this(UniffiWithHandle,
        uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
            UniffiLib.uniffi_moq_ffi_fn_constructor_moqbroadcastproducer_new(status)
        })

    /**
     * The compareAndSet lets only the first call drop the owner's count. If calls are in flight,
     * cleanup waits: with the counter at 3 (owner plus two calls), destroy leaves 2, and the
     * second call to finish takes it to 0 and cleans.
     */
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

    /**
     * Delegates to destroy, so using the object with try-with-resources or Kotlin's use releases
     * the owner's reference.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Increments the counter only if it is neither 0 nor at its maximum, retrying when another
     * thread changed it between the read and the compareAndSet.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment from wrapping to a negative count, which would break the zero
            // test that triggers cleanup.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call receives a new handle from uniffiCloneHandle rather than the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaches zero here only when destroy ran while this call was in progress, so the
                // last finishing call performs the cleanup.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Captures only the handle value, so the registered action holds no reference to the
         * wrapper.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, there's nothing to do here.
                return
            }
            // Frees the native object using the plain rust call, without MoqException's error
            // handler.
            uniffiRustCall() { status ->
                UniffiLib.uniffi_moq_ffi_fn_free_moqbroadcastproducer(handle, status)
            }
        }
    }

    /**
     * Returns the value produced by the native clone function for the stored handle; objects with
     * handle 0 throw InternalException instead.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_moq_ffi_fn_clone_moqbroadcastproducer(handle, status)
        }
    }

    /**
     * Each method below follows the same shape: lower the arguments, call the native function with
     * the cloned handle, then lift the result after callWithHandle has released its count.
     */
    @Throws(MoqException::class)override fun `publishAudio`(`name`: kotlin.String, `input`: MoqAudioEncoderInput, `output`: MoqAudioEncoderOutput): MoqAudioProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_audio(
        
        it, FfiConverterString.lower(`name`),FfiConverterTypeMoqAudioEncoderInput.lower(`input`),FfiConverterTypeMoqAudioEncoderOutput.lower(`output`),
        status)
}
        }.let {
            FfiConverterTypeMoqAudioProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `publishJson`(`name`: kotlin.String, `config`: MoqJsonConfig): MoqJsonProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json(
        
        it, FfiConverterString.lower(`name`),FfiConverterTypeMoqJsonConfig.lower(`config`),
        status)
}
        }.let {
            FfiConverterTypeMoqJsonProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `publishJsonStream`(`name`: kotlin.String, `config`: MoqJsonStreamConfig): MoqJsonStreamProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json_stream(
        
        it, FfiConverterString.lower(`name`),FfiConverterTypeMoqJsonStreamConfig.lower(`config`),
        status)
}
        }.let {
            FfiConverterTypeMoqJsonStreamProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `consume`(): MoqBroadcastConsumer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_consume(
        
        it, 
        status)
}
        }.let {
            FfiConverterTypeMoqBroadcastConsumer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `dynamic`(): MoqBroadcastDynamic =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_dynamic(
        
        it, 
        status)
}
        }.let {
            FfiConverterTypeMoqBroadcastDynamic.lift(it)
        }
    

    
    /**
     * Returns nothing, so unlike the publishing methods there is no lift step; native errors still
     * surface as MoqException.
     */
    @Throws(MoqException::class)override fun `finish`() {
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_finish(
        
        it, 
        status)
}
        }
    }
    

    
    @Throws(MoqException::class)override fun `publishMedia`(`format`: kotlin.String, `init`: kotlin.ByteArray): MoqMediaProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media(
        
        it, FfiConverterString.lower(`format`),FfiConverterByteArray.lower(`init`),
        status)
}
        }.let {
            FfiConverterTypeMoqMediaProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `publishMediaOnTrack`(`track`: MoqTrackProducer, `format`: kotlin.String, `init`: kotlin.ByteArray): MoqMediaProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_on_track(
        
        it, FfiConverterTypeMoqTrackProducer.lower(`track`),FfiConverterString.lower(`format`),FfiConverterByteArray.lower(`init`),
        status)
}
        }.let {
            FfiConverterTypeMoqMediaProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `publishMediaStream`(`format`: kotlin.String): MoqMediaStreamProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_stream(
        
        it, FfiConverterString.lower(`format`),
        status)
}
        }.let {
            FfiConverterTypeMoqMediaStreamProducer.lift(it)
        }
    

    
    @Throws(MoqException::class)override fun `publishTrack`(`name`: kotlin.String): MoqTrackProducer =
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_track(
        
        it, FfiConverterString.lower(`name`),
        status)
}
        }.let {
            FfiConverterTypeMoqTrackProducer.lift(it)
        }
    

    
    /**
     * Sends only the section name; setCatalogSection below sends a name and a string value.
     */
    @Throws(MoqException::class)override fun `removeCatalogSection`(`name`: kotlin.String) {
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_remove_catalog_section(
        
        it, FfiConverterString.lower(`name`),
        status)
}
        }
    }
    

    
    @Throws(MoqException::class)override fun `setCatalogSection`(`name`: kotlin.String, `value`: kotlin.String) {
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
    UniffiLib.uniffi_moq_ffi_fn_method_moqbroadcastproducer_set_catalog_section(
        
        it, FfiConverterString.lower(`name`),FfiConverterString.lower(`value`),
        status)
}
        }
    }
    

    
    companion object
}
