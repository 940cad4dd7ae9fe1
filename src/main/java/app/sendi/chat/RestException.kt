/*
 * Pairs a numeric status with the message; two flags test for 403 and 404.
 */
package app.sendi.chat

/** Error REST chat. */
class RestException(
    val status: Int,
    message: String,
) : Exception(message) {
    val isForbidden: Boolean get() = status == 403
    val isNotFound: Boolean get() = status == 404
}
