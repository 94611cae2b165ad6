package me.dratavel.klib.data.postgresql

/**
 * A notification received on a LISTEN channel.
 */
public class PostgreSqlNotification(
    private val channel: String,
    private val payload: String,
    private val processId: Int,
) {
    public fun channel(): String = channel
    public fun payload(): String = payload
    /**
     * Server process ID of the session that sent the notification.
     */
    public fun processId(): Int = processId
}
