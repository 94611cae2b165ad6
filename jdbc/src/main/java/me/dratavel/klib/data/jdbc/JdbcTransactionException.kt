/*
 * Carries a failed transaction together with its outcome, so callers can tell whether its changes
 * may have been applied.
 */
package me.dratavel.klib.data.jdbc

class JdbcTransactionException(@get:JvmName("outcome") val outcome: Outcome, cause: Throwable) :
    RuntimeException("JDBC transaction failed (outcome=$outcome)", cause) {
    enum class Outcome { NOT_STARTED, ROLLED_BACK, COMMITTED, UNKNOWN }

    private companion object {
        private const val serialVersionUID = 1L
    }
}
