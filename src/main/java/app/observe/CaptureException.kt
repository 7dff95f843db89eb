/*
 * Unchecked exception pairing a numeric status code with a rejection message.
 */
package app.observe

class CaptureException(@get:JvmName("statusCode") val statusCode: Int, override val message: String) : RuntimeException(message)
