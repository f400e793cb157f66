/*
 * Binds the native library's exported functions as Kotlin external functions that JNA links when
 * this object is first initialized, and holds the cleaner that every handle object registers with.
 * The functions fall into families: clone and free for each object type, constructors that return
 * a new handle, synchronous methods that take a trailing UniffiRustCallStatus, asynchronous
 * methods that take no status and return a future handle, and the buffer and future primitives the
 * runtime builds on. Parameter types mirror the converters: objects cross as Long handles;
 * strings, lists, records and options as RustBuffer.ByValue; booleans as Byte; and UShort as
 * Short.
 */
package uniffi.moq

import com.sun.jna.Native

/** The native library moq_ffi (libmoq_ffi.so), bound with JNA's direct mapping. */
internal object UniffiLib {
    init {
        // Registration runs in init, so the library must be loadable the first time UniffiLib is
        // accessed; otherwise that first access fails with an initialization error and every later
        // binding call fails as well.
        Native.register(UniffiLib::class.java, "moq_ffi")
    }

    /**
     * Created after registration during object initialization; every UniffiObject registers its
     * free action here, so one cleaner serves all handles.
     */
    val CLEANER = UniffiCleaner()

    // Every object: clone_X gives another handle to it, free_X releases one.
    external fun uniffi_moq_ffi_fn_clone_moqbroadcastproducer(handle: Long, status: UniffiRustCallStatus): Long
    /**
     * free releases the handle it is given; UniffiObject's clean action calls it at most once, for
     * the handle the object was built with.
     */
    external fun uniffi_moq_ffi_fn_free_moqbroadcastproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqbroadcastconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqbroadcastconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqbroadcastdynamic(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqbroadcastdynamic(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqtrackproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqtrackproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqtrackconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqtrackconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqgroupconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqgroupconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqmediaproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqmediaproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqmediastreamproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqmediastreamproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqmediaconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqmediaconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqcatalogconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqcatalogconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqjsonproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqjsonproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqjsonconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqjsonconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqjsonstreamproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqjsonstreamproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqjsonstreamconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqjsonstreamconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqaudioproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqaudioproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqaudioconsumer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqaudioconsumer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqserver(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqserver(handle: Long, status: UniffiRustCallStatus)
    /**
     * Each handle class passes the clone and free of its own type to UniffiObject, so each pair
     * here must stay matched by type.
     */
    external fun uniffi_moq_ffi_fn_clone_moqrequest(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqrequest(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqsession(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqsession(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqoriginproducer(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqoriginproducer(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_clone_moqclient(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_free_moqclient(handle: Long, status: UniffiRustCallStatus)

    /**
     * Constructors take only a status and return the new object's handle, which the Kotlin
     * constructor then wraps.
     */
    external fun uniffi_moq_ffi_fn_constructor_moqbroadcastproducer_new(status: UniffiRustCallStatus): Long
    /**
     * Takes three RustBuffers, matching the string and record converters, and returns the new
     * producer's handle synchronously.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_audio(handle: Long, name: RustBuffer.ByValue, input: RustBuffer.ByValue, output: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json(handle: Long, name: RustBuffer.ByValue, config: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_json_stream(handle: Long, name: RustBuffer.ByValue, config: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    /**
     * consume and dynamic each return the handle of another object derived from the same
     * broadcast.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_consume(handle: Long, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_dynamic(handle: Long, status: UniffiRustCallStatus): Long
    /**
     * finish returns nothing; its only output is the status.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_finish(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media(handle: Long, format: RustBuffer.ByValue, init: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    /**
     * The track arrives as a Long, the form FfiConverterHandle gives an object, alongside the
     * format and init buffers.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_on_track(handle: Long, track: Long, format: RustBuffer.ByValue, init: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_media_stream(handle: Long, format: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_publish_track(handle: Long, name: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    /**
     * The catalog section calls return nothing; removal takes only the name, while setting also
     * takes a value buffer.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_remove_catalog_section(handle: Long, name: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqbroadcastproducer_set_catalog_section(handle: Long, name: RustBuffer.ByValue, value: RustBuffer.ByValue, status: UniffiRustCallStatus)

    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_audio(handle: Long, name: RustBuffer.ByValue, catalogAudio: RustBuffer.ByValue, output: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_catalog(handle: Long, status: UniffiRustCallStatus): Long
    /**
     * The container arrives as a RustBuffer, matching FfiConverterTypeContainer's four-byte
     * encoding; maxLatencyMs crosses as a plain Long.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_media(handle: Long, name: RustBuffer.ByValue, container: RustBuffer.ByValue, maxLatencyMs: Long, status: UniffiRustCallStatus): Long
    /**
     * subscribe_track returns the consumer's handle synchronously; reading that consumer's groups
     * later is asynchronous.
     */
    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_track(handle: Long, name: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json(handle: Long, name: RustBuffer.ByValue, config: RustBuffer.ByValue, status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqbroadcastconsumer_subscribe_json_stream(handle: Long, name: RustBuffer.ByValue, config: RustBuffer.ByValue, status: UniffiRustCallStatus): Long

    external fun uniffi_moq_ffi_fn_method_moqtrackproducer_write_frame(handle: Long, payload: RustBuffer.ByValue, status: UniffiRustCallStatus)
    /**
     * recv_group and read_frame take no status: they return a future handle at once, and their
     * errors arrive through the future's completion instead.
     */
    external fun uniffi_moq_ffi_fn_method_moqtrackconsumer_recv_group(handle: Long): Long
    external fun uniffi_moq_ffi_fn_method_moqgroupconsumer_cancel(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqgroupconsumer_read_frame(handle: Long): Long
    /**
     * The group sequence crosses as a signed Long while MoqGroupConsumerInterface.sequence()
     * returns ULong; toULong keeps all 64 bits, so -1 here reads as 18446744073709551615.
     */
    external fun uniffi_moq_ffi_fn_method_moqgroupconsumer_sequence(handle: Long, status: UniffiRustCallStatus): Long

    external fun uniffi_moq_ffi_fn_constructor_moqserver_new(status: UniffiRustCallStatus): Long
    /**
     * accept and listen are asynchronous and take no status; cert_fingerprints is synchronous and
     * returns its list in a RustBuffer.
     */
    external fun uniffi_moq_ffi_fn_method_moqserver_accept(handle: Long): Long
    external fun uniffi_moq_ffi_fn_method_moqserver_cancel(handle: Long, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_cert_fingerprints(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_moq_ffi_fn_method_moqserver_listen(handle: Long): Long
    /**
     * The server setters mirror the client's for bind address and origins, and add the TLS
     * certificate, key and generation lists.
     */
    external fun uniffi_moq_ffi_fn_method_moqserver_set_bind(handle: Long, addr: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_set_consume(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_set_publish(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_set_tls_cert(handle: Long, paths: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_set_tls_generate(handle: Long, hostnames: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqserver_set_tls_key(handle: Long, paths: RustBuffer.ByValue, status: UniffiRustCallStatus)

    external fun uniffi_moq_ffi_fn_method_moqrequest_cancel(handle: Long, status: UniffiRustCallStatus)
    /**
     * close takes the UShort code lowered to Short and, like ok, returns a future handle.
     */
    external fun uniffi_moq_ffi_fn_method_moqrequest_close(handle: Long, code: Short): Long
    external fun uniffi_moq_ffi_fn_method_moqrequest_ok(handle: Long): Long
    external fun uniffi_moq_ffi_fn_method_moqrequest_set_consume(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqrequest_set_publish(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqrequest_transport(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_moq_ffi_fn_method_moqrequest_url(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue

    external fun uniffi_moq_ffi_fn_constructor_moqoriginproducer_new(status: UniffiRustCallStatus): Long

    external fun uniffi_moq_ffi_fn_constructor_moqclient_new(status: UniffiRustCallStatus): Long
    external fun uniffi_moq_ffi_fn_method_moqclient_cancel(handle: Long, status: UniffiRustCallStatus)
    /**
     * connect is the client's only asynchronous method; the rest take a status and return at once.
     */
    external fun uniffi_moq_ffi_fn_method_moqclient_connect(handle: Long, url: RustBuffer.ByValue): Long
    external fun uniffi_moq_ffi_fn_method_moqclient_set_bind(handle: Long, addr: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqclient_set_consume(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqclient_set_publish(handle: Long, origin: RustBuffer.ByValue, status: UniffiRustCallStatus)
    /**
     * Booleans cross as one Byte, 0 or 1, as FfiConverterBoolean lowers them.
     */
    external fun uniffi_moq_ffi_fn_method_moqclient_set_tls_disable_verify(handle: Long, disable: Byte, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqclient_set_tls_fingerprints(handle: Long, fingerprints: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqclient_set_tls_roots(handle: Long, paths: RustBuffer.ByValue, status: UniffiRustCallStatus)
    external fun uniffi_moq_ffi_fn_method_moqclient_set_tls_system_roots(handle: Long, systemRoots: Byte, status: UniffiRustCallStatus)

    /**
     * RustBuffer.alloc and RustBuffer.free wrap these two, and the converters obtain and release
     * buffers only through those wrappers.
     */
    external fun ffi_moq_ffi_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_moq_ffi_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus)
    /**
     * Each result type has its own poll, complete and free trio, and one async call must use a
     * single trio throughout: rust_buffer for results lifted from a buffer, u64 for results that
     * cross as a Long, and void for none.
     */
    external fun ffi_moq_ffi_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    /**
     * complete reads the result once the future is ready and reports failure through its status;
     * free releases the future, and uniffiRustCallAsync calls it once, in finally.
     */
    external fun ffi_moq_ffi_rust_future_complete_void(future: Long, status: UniffiRustCallStatus)
    external fun ffi_moq_ffi_rust_future_free_void(future: Long)
    external fun ffi_moq_ffi_rust_future_poll_u64(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    external fun ffi_moq_ffi_rust_future_complete_u64(future: Long, status: UniffiRustCallStatus): Long
    external fun ffi_moq_ffi_rust_future_free_u64(future: Long)
    /**
     * connect and recvGroup use this trio, because their optional results are lifted from a
     * buffer.
     */
    external fun ffi_moq_ffi_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    external fun ffi_moq_ffi_rust_future_complete_rust_buffer(future: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_moq_ffi_rust_future_free_rust_buffer(future: Long)
}
