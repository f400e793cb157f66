/*
 * Declares the error type raised by calls into the Rust library as a sealed hierarchy whose
 * subclasses each carry only a message. A companion handler turns the error buffer returned by a
 * failed call into the matching subclass.
 */
package uniffi.moq

/**
 * Being sealed, every subclass is declared here, so a when over MoqException can be exhaustive
 * without an else branch.
 */
public sealed class MoqException(message: String): Exception(message) {
        
        class Protocol(message: String) : MoqException(message)
        
        class Media(message: String) : MoqException(message)
        
        class Mux(message: String) : MoqException(message)
        
        class JsonTrack(message: String) : MoqException(message)
        
        class Audio(message: String) : MoqException(message)
        
        class Url(message: String) : MoqException(message)
        
        class TimeOverflow(message: String) : MoqException(message)
        
        class LogLevel(message: String) : MoqException(message)
        
        class Task(message: String) : MoqException(message)
        
        class Cancelled(message: String) : MoqException(message)
        
        class Closed(message: String) : MoqException(message)
        
        class Connect(message: String) : MoqException(message)
        
        class Bind(message: String) : MoqException(message)
        
        class Reject(message: String) : MoqException(message)
        
        class AlreadyResponded(message: String) : MoqException(message)
        
        class Codec(message: String) : MoqException(message)
        
        class Json(message: String) : MoqException(message)
        
        class InvalidErrorCode(message: String) : MoqException(message)
        
        class Unauthorized(message: String) : MoqException(message)
        
        class Forbidden(message: String) : MoqException(message)
        
        class Log(message: String) : MoqException(message)
        
        /**
         * Named companion passed as the error converter to call helpers, as
         * MoqGroupConsumer.readFrame does with MoqException.ErrorHandler.
         */
        companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MoqException> {
            /**
             * Choosing the concrete subclass from the buffer is left to FfiConverterTypeMoqError;
             * this override only adapts it to the handler interface.
             */
            override fun lift(error_buf: RustBuffer.ByValue): MoqException = FfiConverterTypeMoqError.lift(error_buf)
        }
}
