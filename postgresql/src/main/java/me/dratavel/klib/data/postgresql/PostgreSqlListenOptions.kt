/*
 * Collects listen settings through a fluent Builder whose setters check each value with require,
 * throwing IllegalArgumentException on bad input. build then copies the current builder values
 * into immutable options that are read internally, and fields never set keep the builder's
 * defaults.
 */
package me.dratavel.klib.data.postgresql

import java.time.Duration

/**
 * Timing and reconnect controls for a NOTIFY/LISTEN subscription.
 */
public class PostgreSqlListenOptions private constructor(
    builder: Builder,
) {
    /**
     * Values are copied once at construction, so changing the builder after build does not alter
     * an instance already built.
     */
    internal val connectTimeout: Duration = builder.connectTimeout
    internal val pollTimeout: Duration = builder.pollTimeout
    internal val reconnectAttempts: Int = builder.reconnectAttempts
    internal val initialBackoff: Duration = builder.initialBackoff
    internal val maxBackoff: Duration = builder.maxBackoff
    internal val queueCapacity: Int = builder.queueCapacity
    internal val closeTimeout: Duration = builder.closeTimeout

    public class Builder {
        internal var connectTimeout: Duration = Duration.ofSeconds(10)
        internal var pollTimeout: Duration = Duration.ofSeconds(1)
        internal var reconnectAttempts: Int = 5
        internal var initialBackoff: Duration = Duration.ofSeconds(1)
        internal var maxBackoff: Duration = Duration.ofSeconds(30)
        internal var queueCapacity: Int = 256
        internal var closeTimeout: Duration = Duration.ofSeconds(30)

        public fun connectTimeout(value: Duration): Builder = apply {
            // Sub-millisecond durations fail because toMillis truncates, so 500 microseconds gives
            // 0 and is rejected; whole seconds must also stay below 2147484.
            require(value.toMillis() > 0 && value.seconds < 2147484L) {
                "connectTimeout exceeds pgJDBC seconds range"
            }
            connectTimeout = value
        }

        public fun pollTimeout(value: Duration): Builder = apply {
            val millis = value.toMillis()
            // The check is in milliseconds against Int.MAX_VALUE, so 30 days, which is
            // 2,592,000,000 ms, is rejected.
            require(millis in 1..Int.MAX_VALUE.toLong()) {
                "pollTimeout must fit pgJDBC's positive int milliseconds"
            }
            pollTimeout = value
        }

        public fun reconnectAttempts(value: Int): Builder = apply {
            // Zero is accepted, and negative counts throw.
            require(value >= 0)
            reconnectAttempts = value
        }

        public fun backoff(
            initial: Duration,
            maximum: Duration,
        ): Builder = apply {
            // An equal initial and maximum is allowed.
            require(initial.toMillis() > 0 && maximum.toMillis() > 0 && maximum >= initial)
            initialBackoff = initial
            maxBackoff = maximum
        }

        public fun queueCapacity(value: Int): Builder = apply {
            require(value > 0)
            queueCapacity = value
        }

        public fun closeTimeout(value: Duration): Builder = apply {
            require(value.toMillis() > 0)
            closeTimeout = value
        }

        public fun build(): PostgreSqlListenOptions = PostgreSqlListenOptions(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()

        @JvmStatic
        public fun defaults(): PostgreSqlListenOptions = Builder().build()
    }
}
