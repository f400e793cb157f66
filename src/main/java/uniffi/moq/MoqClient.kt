/*
 * Opens client connections through one native client object: the setters hand it bind, origin and
 * TLS choices, and connect() starts a native future and suspends until it yields a session or
 * null. Every method goes through callWithHandle, so each one throws IllegalStateException once
 * the client is destroyed.
 */
package uniffi.moq

/**
 * Connects to a server by URL. The settings made before connect() apply to it, and the session it
 * gives holds the origins that were set.
 */
open class MoqClient : UniffiObject, MoqClientInterface {

    constructor(withHandle: UniffiWithHandle, handle: Long) :
        super(handle, UniffiLib::uniffi_moq_ffi_fn_clone_moqclient, UniffiLib::uniffi_moq_ffi_fn_free_moqclient)

    constructor() :
        this(UniffiWithHandle, uniffiRustCall { status -> UniffiLib.uniffi_moq_ffi_fn_constructor_moqclient_new(status) })

    /**
     * Uses the null error handler, so an error status from the native cancel surfaces as
     * InternalException, not MoqException.
     */
    override fun `cancel`() {
        callWithHandle {
            uniffiRustCall { status -> UniffiLib.uniffi_moq_ffi_fn_method_moqclient_cancel(it, status) }
        }
    }

    /**
     * Waits for the server's answer: a session, or null when the server stops before it answers.
     */
    @Throws(MoqException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `connect`(`url`: kotlin.String): MoqSession? {
        // The URL is lowered as bare UTF-8 with no length prefix; the completed buffer holds a
        // flag byte and, when the flag is 1, the session handle.
        return uniffiRustCallAsync(
            callWithHandle { UniffiLib.uniffi_moq_ffi_fn_method_moqclient_connect(it, FfiConverterString.lower(`url`)) },
            UniffiLib::ffi_moq_ffi_rust_future_poll_rust_buffer,
            UniffiLib::ffi_moq_ffi_rust_future_complete_rust_buffer,
            UniffiLib::ffi_moq_ffi_rust_future_free_rust_buffer,
            { FfiConverterOptionalTypeMoqSession.lift(it) },
            MoqException.ErrorHandler,
        )
    }

    /**
     * Of the setters, only setBind carries MoqException's handler, so an address the native side
     * rejects is thrown as MoqException; the others report failures as InternalException.
     */
    @Throws(MoqException::class)
    override fun `setBind`(`addr`: kotlin.String) {
        callWithHandle {
            uniffiRustCallWithError(MoqException.ErrorHandler) { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_bind(it, FfiConverterString.lower(`addr`), status)
            }
        }
    }

    /**
     * Null lowers to a single 0 byte; a non-null origin is lowered as a clone of its handle, so
     * the caller's origin stays usable afterwards.
     */
    override fun `setConsume`(`origin`: MoqOriginProducer?) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_consume(it, FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`), status)
            }
        }
    }

    override fun `setPublish`(`origin`: MoqOriginProducer?) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_publish(it, FfiConverterOptionalTypeMoqOriginProducer.lower(`origin`), status)
            }
        }
    }

    override fun `setTlsDisableVerify`(`disable`: kotlin.Boolean) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_tls_disable_verify(it, FfiConverterBoolean.lower(`disable`), status)
            }
        }
    }

    /**
     * The list crosses as an Int count, then each string's Int length and UTF-8 bytes; an empty
     * list is just the count 0 in four bytes.
     */
    override fun `setTlsFingerprints`(`fingerprints`: List<kotlin.String>) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_tls_fingerprints(it, FfiConverterSequenceString.lower(`fingerprints`), status)
            }
        }
    }

    override fun `setTlsRoots`(`paths`: List<kotlin.String>) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_tls_roots(it, FfiConverterSequenceString.lower(`paths`), status)
            }
        }
    }

    override fun `setTlsSystemRoots`(`systemRoots`: kotlin.Boolean) {
        callWithHandle {
            uniffiRustCall { status ->
                UniffiLib.uniffi_moq_ffi_fn_method_moqclient_set_tls_system_roots(it, FfiConverterBoolean.lower(`systemRoots`), status)
            }
        }
    }

    companion object
}
