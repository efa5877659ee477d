package app.torvador.gateway.sms

import app.torvador.gateway.core.redact

/**
 * Typed failures from the SMS slice.
 */
sealed class SmsSendError(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /** Phone number failed E.164 validation. */
    class InvalidPhone(value: String) : SmsSendError("Invalid E.164 phone: ${redact(value)}")

    /** Text is empty. */
    class EmptyText : SmsSendError("SMS text is empty")

    /** Text exceeds the maximum length. */
    class TextTooLong(actual: Int, max: Int) :
        SmsSendError("SMS text too long: $actual > $max chars")

    /** A modem error code was returned from the radio. */
    class RadioRefused(val errorCode: Int, val errorName: String) :
        SmsSendError("Radio refused SMS: $errorName ($errorCode)")

    /** No sent callback fired within [timeoutMs]. */
    class SendTimeout(timeoutMs: Long) :
        SmsSendError("SMS send timed out after ${timeoutMs}ms")

    /** Required permission was missing at call time. */
    class PermissionDenied(permission: String) :
        SmsSendError("Missing permission: $permission")
}
