/*
 * Wraps native objects in Kotlin classes that each own a handle plus the matching clone and free
 * functions from UniffiLib, and defines the converters that carry those objects across the
 * boundary. A method runs its native call inside callWithHandle, which counts the call and passes
 * a fresh clone of the handle. writeFrame checks the returned status with MoqException's handler,
 * while recvGroup turns a native future into a suspending call. Handle converters lower an object
 * by cloning its handle and lift a Long by wrapping it in a new object, and the optional
 * converters put a flag byte in front.
 */
package uniffi.moq

// The handle classes that the bindings hand on, and the converters that lift and lower them.

/** A session that a request's ok() or a client's connect() gave; it holds its origins. */
public open class MoqSession(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqsession, UniffiLib::uniffi_moq_ffi_fn_free_moqsession)

/** An origin handed to servers, requests and clients. */
public open class MoqOriginProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqoriginproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqoriginproducer) {

    /**
     * The native constructor returns the handle; if its status is not success, uniffiRustCall
     * throws InternalException before this() runs, so no object is built around a failed handle.
     */
    constructor() :
        this(UniffiWithHandle, uniffiRustCall { status -> UniffiLib.uniffi_moq_ffi_fn_constructor_moqoriginproducer_new(status) })
}

/** While open, subscribing to an unknown track of its broadcast creates that track. */
public open class MoqBroadcastDynamic(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqbroadcastdynamic, UniffiLib::uniffi_moq_ffi_fn_free_moqbroadcastdynamic)

/** Writes a track's groups; closing it ends the track. */
public open class MoqTrackProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqtrackproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqtrackproducer) {

    /** Appends one group holding this one frame. */
    @Throws(MoqException::class)
    fun `writeFrame`(`payload`: kotlin.ByteArray) {
        // The call count is raised for as long as the native call runs, so a destroy() that runs
        // meanwhile defers the free until this write returns; after destroy() the call throws
        // IllegalStateException instead.
        callWithHandle {
            // The payload is lowered into a RustBuffer as an Int length followed by the bytes, so
            // a 12-byte payload such as "hello, track" takes 16 bytes; a failure status is lifted
            // by MoqException.ErrorHandler and thrown.
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqtrackproducer_write_frame(it, FfiConverterByteArray.lower(`payload`), status)
            }
        }
    }
}

/** Reads a track's groups, from the newest there was when it subscribed. */
public open class MoqTrackConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqtrackconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqtrackconsumer) {

    /** The next group; null when the track has ended. */
    @Throws(MoqException::class)
    suspend fun `recvGroup`(): MoqGroupConsumer? {
        // recv_group returns a future handle at once, so callWithHandle releases its count before
        // the wait begins. uniffiRustCallAsync then suspends until the future is ready, completes
        // it into a RustBuffer and frees it. That buffer holds a flag byte and, when the flag is
        // 1, an eight-byte handle that becomes a new MoqGroupConsumer; flag 0 gives null.
        return uniffiRustCallAsync(
            callWithHandle { UniffiLib.uniffi_moq_ffi_fn_method_moqtrackconsumer_recv_group(it) },
            UniffiLib::ffi_moq_ffi_rust_future_poll_rust_buffer,
            UniffiLib::ffi_moq_ffi_rust_future_complete_rust_buffer,
            UniffiLib::ffi_moq_ffi_rust_future_free_rust_buffer,
            { FfiConverterOptionalTypeMoqGroupConsumer.lift(it) },
            MoqException.ErrorHandler,
        )
    }
}

/**
 * This class and the ones below declare no methods of their own: each only owns a handle that the
 * base class frees, and each is built by its converter when a native call returns one.
 */
public open class MoqMediaProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqmediaproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqmediaproducer)

public open class MoqMediaStreamProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqmediastreamproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqmediastreamproducer)

public open class MoqMediaConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqmediaconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqmediaconsumer)

public open class MoqCatalogConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqcatalogconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqcatalogconsumer)

public open class MoqJsonProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqjsonproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqjsonproducer)

public open class MoqJsonConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqjsonconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqjsonconsumer)

public open class MoqJsonStreamProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqjsonstreamproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqjsonstreamproducer)

public open class MoqJsonStreamConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqjsonstreamconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqjsonstreamconsumer)

public open class MoqAudioProducer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqaudioproducer, UniffiLib::uniffi_moq_ffi_fn_free_moqaudioproducer)

public open class MoqAudioConsumer(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqaudioconsumer, UniffiLib::uniffi_moq_ffi_fn_free_moqaudioconsumer)

/**
 * Each converter wraps an incoming Long in a new object and lowers an object by cloning its
 * handle, so the native side gets its own handle and the Kotlin object stays usable.
 */
public object FfiConverterTypeMoqSession : FfiConverterHandle<MoqSession>({ MoqSession(UniffiWithHandle, it) }, MoqSession::uniffiCloneHandle)
public object FfiConverterTypeMoqOriginProducer : FfiConverterHandle<MoqOriginProducer>({ MoqOriginProducer(UniffiWithHandle, it) }, MoqOriginProducer::uniffiCloneHandle)
public object FfiConverterTypeMoqBroadcastDynamic : FfiConverterHandle<MoqBroadcastDynamic>({ MoqBroadcastDynamic(UniffiWithHandle, it) }, MoqBroadcastDynamic::uniffiCloneHandle)
public object FfiConverterTypeMoqTrackProducer : FfiConverterHandle<MoqTrackProducer>({ MoqTrackProducer(UniffiWithHandle, it) }, MoqTrackProducer::uniffiCloneHandle)
public object FfiConverterTypeMoqTrackConsumer : FfiConverterHandle<MoqTrackConsumer>({ MoqTrackConsumer(UniffiWithHandle, it) }, MoqTrackConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqMediaProducer : FfiConverterHandle<MoqMediaProducer>({ MoqMediaProducer(UniffiWithHandle, it) }, MoqMediaProducer::uniffiCloneHandle)
public object FfiConverterTypeMoqMediaStreamProducer : FfiConverterHandle<MoqMediaStreamProducer>({ MoqMediaStreamProducer(UniffiWithHandle, it) }, MoqMediaStreamProducer::uniffiCloneHandle)
public object FfiConverterTypeMoqMediaConsumer : FfiConverterHandle<MoqMediaConsumer>({ MoqMediaConsumer(UniffiWithHandle, it) }, MoqMediaConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqCatalogConsumer : FfiConverterHandle<MoqCatalogConsumer>({ MoqCatalogConsumer(UniffiWithHandle, it) }, MoqCatalogConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqAudioProducer : FfiConverterHandle<MoqAudioProducer>({ MoqAudioProducer(UniffiWithHandle, it) }, MoqAudioProducer::uniffiCloneHandle)
public object FfiConverterTypeMoqAudioConsumer : FfiConverterHandle<MoqAudioConsumer>({ MoqAudioConsumer(UniffiWithHandle, it) }, MoqAudioConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqBroadcastConsumer : FfiConverterHandle<MoqBroadcastConsumer>({ MoqBroadcastConsumer(UniffiWithHandle, it) }, MoqBroadcastConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqGroupConsumer : FfiConverterHandle<MoqGroupConsumer>({ MoqGroupConsumer(UniffiWithHandle, it) }, MoqGroupConsumer::uniffiCloneHandle)
public object FfiConverterTypeMoqRequest : FfiConverterHandle<MoqRequest>({ MoqRequest(UniffiWithHandle, it) }, MoqRequest::uniffiCloneHandle)

/**
 * An optional origin lowers to the single byte 0 for null, or to byte 1 plus the eight-byte cloned
 * handle, nine bytes in all; the client's setConsume and setPublish pass origins this way.
 */
public object FfiConverterOptionalTypeMoqOriginProducer : FfiConverterOptional<MoqOriginProducer>(FfiConverterTypeMoqOriginProducer)
public object FfiConverterOptionalTypeMoqGroupConsumer : FfiConverterOptional<MoqGroupConsumer>(FfiConverterTypeMoqGroupConsumer)
public object FfiConverterOptionalTypeMoqSession : FfiConverterOptional<MoqSession>(FfiConverterTypeMoqSession)
public object FfiConverterOptionalTypeMoqRequest : FfiConverterOptional<MoqRequest>(FfiConverterTypeMoqRequest)
