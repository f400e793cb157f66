/*
 * Provides the runtime the handle classes share: native-owned byte buffers, the status record each
 * native call fills, error checking, converters between Kotlin values and native forms, the bridge
 * from native futures to suspending calls, and handle lifetime. A synchronous call creates a
 * UniffiRustCallStatus, passes it to the native function and checks it afterwards. An asynchronous
 * call polls a future through a callback keyed by a Long id. Objects count their calls in flight,
 * so a handle is freed only after destroy() and the last call have both finished, or when the
 * cleaner runs after the object is collected.
 */
package uniffi.moq

// The runtime that the bindings share: buffers, call status, converters, async calls and the cleaner.

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/** Bytes owned by the native side: allocated and freed only through UniffiLib. */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    /**
     * capacity is the allocated size and len is the number of bytes in use; asByteBuffer exposes
     * only the first len bytes.
     */
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    public class ByValue : RustBuffer(), Structure.ByValue

    internal companion object {
        /**
         * Allocation goes through the native library so the buffer can later be released by
         * ffi_moq_ffi_rustbuffer_free; a null data pointer becomes a RuntimeException that names
         * the requested size.
         */
        fun alloc(size: ULong) = uniffiRustCall { status ->
            UniffiLib.ffi_moq_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        fun free(buf: ByValue) = uniffiRustCall { status -> UniffiLib.ffi_moq_ffi_rustbuffer_free(buf, status) }
    }

    /**
     * Returns null when data is null; the view is big-endian, the byte order that every converter
     * here reads and writes.
     */
    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }
}

/** The last argument of every call: code 0 success, 1 error (error_buf holds it), 2 unexpected. */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()
}

public class InternalException(message: String) : Exception(message)

public interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/** For calls that report no error of their own. */
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

/**
 * Code 1 hands error_buf to the caller's handler, which lifts it into the thrown exception. Code 2
 * with a non-empty error_buf throws InternalException carrying the decoded message, and lift frees
 * that buffer; when len is 0 the message is "Rust panic". Any other code is reported with its
 * number.
 */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when (status.code.toInt()) {
        0 -> return
        1 -> throw errorHandler.lift(status.error_buf)
        2 -> throw InternalException(if (status.error_buf.len > 0) FfiConverterString.lift(status.error_buf) else "Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * The callback's result is held and returned only after the status check passes, so a value
 * returned alongside an error status never reaches the caller.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

/**
 * Calls that have no error type of their own send code 1 to the null handler, which frees the
 * buffer and throws InternalException.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/** Called by the native side with 0 when a future is ready, 1 when it should be polled again. */
public interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Maps each pending poll's id to the coroutine waiting on it; ids come from the counter below,
 * start at 1 and grow with every poll, so two pending polls never share an id.
 */
private val uniffiContinuations = ConcurrentHashMap<Long, CancellableContinuation<Byte>>()
private val uniffiContinuationIds = AtomicLong(1)

internal object UniffiRustFutureContinuation : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // The id comes back as data; because the entry is removed before resuming, a second
        // callback for the same id finds nothing and is ignored.
        uniffiContinuations.remove(data)?.resume(pollResult)
    }
}

/** Polls a native future until it is ready, then takes its result and frees it. */
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    // Each pass stores a new continuation under a new id and asks the future to poll; the native
    // side calls back with 0 when the future is ready or 1 to be polled again, and the loop
    // repeats on anything but 0.
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                val id = uniffiContinuationIds.getAndIncrement()
                // The continuation is stored before pollFunc runs, so a callback that fires during
                // the poll call itself still finds it.
                uniffiContinuations[id] = continuation
                pollFunc(rustFuture, UniffiRustFutureContinuation, id)
            }
        } while (pollResult != 0.toByte())
        // Completion runs once, after readiness; its status is checked with the caller's error
        // handler before liftFunc converts the result.
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        // The future is freed in finally, so it is released on success, on error and on coroutine
        // cancellation alike.
        freeFunc(rustFuture)
    }
}

public interface Disposable {
    fun destroy()
}

/** Selects the constructor that wraps a handle the native side returned. */
public object UniffiWithHandle

/** Selects the constructor of an object with no native side, for fakes in tests. */
public object NoHandle

/** Runs each object's free action once: on clean(), or after the object is collected. */
public class UniffiCleaner internal constructor() {
    public fun interface Cleanable {
        fun clean()
    }

    /**
     * The JDK Cleaner runs each registered task at most once, on its own thread, either after the
     * value becomes phantom reachable or when clean() is called first.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    fun register(value: Any, cleanUpTask: Runnable): Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return Cleanable { cleanable.clean() }
    }
}

/**
 * The base of the handle classes that the bindings only hand on: the handle is freed once, after
 * destroy() and after every call in flight has returned.
 */
public abstract class UniffiObject internal constructor(
    protected val handle: Long,
    private val cloneFunc: (Long, UniffiRustCallStatus) -> Long,
    freeFunc: (Long, UniffiRustCallStatus) -> Unit,
) : Disposable, AutoCloseable {
    /**
     * The clean action captures only the handle and the free function, never this, so registering
     * it does not keep the object reachable.
     */
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle, freeFunc))
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference, and each call in flight adds one. destroy()
     * removes that 1, and whichever decrement reaches 0 frees the handle. Example: if one call is
     * running when destroy() runs, destroy() takes the count from 2 to 1, and that call's finally
     * takes it to 0 and frees the handle.
     */
    private val callCounter = AtomicLong(1L)

    override fun destroy() {
        // compareAndSet lets only the first destroy() remove the object's own count, so a repeated
        // destroy() cannot free the handle while calls are still running.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            // Zero means the handle has been freed or is about to be, so new calls are refused;
            // the loop retries whenever another thread changes the count between the read and the
            // update.
            if (c == 0L) throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            // If destroy() ran during the call, this decrement reaches 0 and the handle is freed
            // here instead of in destroy().
            if (callCounter.decrementAndGet() == 0L) cleanable.clean()
        }
    }

    /**
     * Returns a new native handle on each call; the stored handle itself is freed only by the
     * clean action.
     */
    fun uniffiCloneHandle(): Long = uniffiRustCall { status -> cloneFunc(handle, status) }

    // Holds only the handle, so the object can still be collected.
    private class UniffiCleanAction(
        private val handle: Long,
        private val freeFunc: (Long, UniffiRustCallStatus) -> Unit,
    ) : Runnable {
        override fun run() = uniffiRustCall { status -> freeFunc(handle, status) }
    }
}

public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * Frees the buffer in every case and throws if bytes remain after read, so a reader that
     * consumes too little fails instead of silently dropping data.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            val buf = rbuf.asByteBuffer()!!
            val item = read(buf)
            if (buf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        // Writing starts at offset 0 across the full capacity and len is taken from the final
        // position, so allocationSize may overestimate the size but must not underestimate it.
        val buf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
        write(value, buf)
        rbuf.len = buf.position().toLong()
        return rbuf
    }
}

/** A converter whose values cross the FFI inside a RustBuffer. */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

public object FfiConverterUShort : FfiConverter<UShort, Short> {
    /**
     * UShort and Short share the same 16 bits: 65535u lowers to -1 and lifts back to 65535u; UInt
     * and ULong convert the same way at their own widths.
     */
    override fun lift(value: Short) = value.toUShort()
    override fun lower(value: UShort) = value.toShort()
    override fun read(buf: ByteBuffer) = lift(buf.getShort())
    override fun allocationSize(value: UShort) = 2UL
    override fun write(value: UShort, buf: ByteBuffer) { buf.putShort(lower(value)) }
}

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()
    override fun lower(value: UInt) = value.toInt()
    override fun read(buf: ByteBuffer) = lift(buf.getInt())
    override fun allocationSize(value: UInt) = 4UL
    override fun write(value: UInt, buf: ByteBuffer) { buf.putInt(lower(value)) }
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long) = value.toULong()
    override fun lower(value: ULong) = value.toLong()
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any non-zero byte lifts to true; lower only ever writes 0 or 1.
     */
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

/** At the top level a string is the bare UTF-8; inside a buffer it has an Int length first. */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    /**
     * Reads exactly len bytes and frees the buffer in finally, whatever happens during decoding.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The size is the UTF-8 byte count, not the character count: "é" is one character but two
        // bytes.
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.data!!.write(0, bytes, 0, bytes.size)
        rbuf.len = bytes.size.toLong()
        return rbuf
    }

    override fun read(buf: ByteBuffer): String = ByteArray(buf.getInt()).also { buf.get(it) }.toString(Charsets.UTF_8)
    override fun allocationSize(value: String) = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()
    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer) = ByteArray(buf.getInt()).also { buf.get(it) }
    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/** A flag byte, then the value when the flag is 1. */
public open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer) = if (buf.get().toInt() == 0) null else inner.read(buf)
    override fun allocationSize(value: T?) = if (value == null) 1UL else 1UL + inner.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) inner.write(value, buf)
    }
}

public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)

public object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { FfiConverterString.read(buf) }
    /**
     * The size is the count prefix plus each string's own prefix and bytes: ["a", "bc"] takes 4 +
     * 5 + 6 = 15 bytes.
     */
    override fun allocationSize(value: List<String>) = 4UL + value.sumOf { FfiConverterString.allocationSize(it) }
    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}

/** An object crosses as its Long handle; lower hands on a clone, lift wraps the handle it gets. */
public open class FfiConverterHandle<T>(private val wrap: (Long) -> T, private val clone: (T) -> Long) : FfiConverter<T, Long> {
    override fun lift(value: Long) = wrap(value)
    override fun lower(value: T) = clone(value)
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: T) = 8UL
    override fun write(value: T, buf: ByteBuffer) { buf.putLong(lower(value)) }
}
