package me.dratavel.klib.data.jdbc

import java.util.concurrent.atomic.AtomicBoolean
import javax.sql.DataSource
import me.dratavel.klib.scope.Disposable

/** [DataSource] plus the exact lifetime action required by its creator. */
class JdbcSource private constructor(
    /** Pool or connection factory. */
    @get:JvmName("dataSource")
    val dataSource: DataSource,
    private val cleanup: Disposable,
) : Disposable {
    /**
     * compareAndSet makes cleanup run exactly once, even when dispose is called from several
     * threads at the same time.
     */
    private val closed = AtomicBoolean()

    /** Runs the cleanup action once; later calls do nothing. */
    override fun dispose() {
        if (closed.compareAndSet(false, true)) cleanup.dispose()
    }

    companion object {
        /** Wraps a source whose lifecycle is managed elsewhere; disposing it does nothing. */
        @JvmStatic
        fun external(source: DataSource): JdbcSource = JdbcSource(source, Disposable {})

        /** Uses the supplied action as the only cleanup for the source. */
        @JvmStatic
        fun owned(source: DataSource, cleanup: Disposable): JdbcSource =
            JdbcSource(source, cleanup)
    }
}
