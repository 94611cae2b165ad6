/*
 * Builds DataSources that connect straight through a JDBC Driver, with no pool. One kind uses a
 * driver class loaded by a given class loader; the other uses a driver DriverManager finds for a
 * URL. Every connection gets its own copy of the stored properties, so a per-call user and
 * password never change them.
 */
package me.dratavel.klib.data.jdbc

import java.io.PrintWriter
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger
import javax.sql.DataSource

public class JdbcDataSources private constructor() {
    public companion object {
        /**
         * Loads [driverClass] through [loader], since a plugin's class loader is not the one
         * DriverManager sees, and opens each connection with a copy of [properties].
         */
        @JvmStatic
        public fun driver(driverClass: String, loader: ClassLoader, url: String, properties: Properties): DataSource {
            // Loaded and initialised through the given loader, then created with its no-argument
            // constructor.
            val driver = Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance() as Driver
            return DriverDataSource(driver, url, copy(properties))
        }

        /** A source for a URL whose driver DriverManager already knows. */
        internal fun url(url: String, user: String?, password: String?): DataSource {
            val properties = Properties()
            user?.let { properties.setProperty("user", it) }
            password?.let { properties.setProperty("password", it) }
            // getDriver throws SQLException when no registered driver accepts the URL.
            return DriverDataSource(DriverManager.getDriver(url), url, properties)
        }

        private fun copy(properties: Properties): Properties = Properties().apply {
            // stringPropertyNames also lists keys from defaults, so the copy flattens them into
            // plain entries.
            properties.stringPropertyNames().forEach { setProperty(it, properties.getProperty(it)) }
        }
    }

    private class DriverDataSource(
        private val driver: Driver,
        private val url: String,
        private val properties: Properties,
    ) : DataSource {
        override fun getConnection(): Connection = connect(copy(properties))

        /**
         * A non-null user or password overrides the stored one for this connection only.
         */
        override fun getConnection(user: String?, password: String?): Connection = connect(copy(properties).apply {
            user?.let { setProperty("user", it) }
            password?.let { setProperty("password", it) }
        })

        private fun connect(properties: Properties): Connection =
            driver.connect(url, properties) ?: throw SQLException("Driver ${driver.javaClass.name} does not accept the URL")

        /**
         * No log writer and no login timeout are kept, and the setters have no effect.
         */
        override fun getLogWriter(): PrintWriter? = null
        override fun setLogWriter(writer: PrintWriter?) {}
        override fun setLoginTimeout(seconds: Int) {}
        override fun getLoginTimeout(): Int = 0
        override fun getParentLogger(): Logger = throw SQLFeatureNotSupportedException()
        override fun isWrapperFor(type: Class<*>?): Boolean = type?.isInstance(this) == true
        override fun <T> unwrap(type: Class<T>?): T =
            if (type != null && type.isInstance(this)) type.cast(this) else throw SQLException("Not a wrapper for $type")
    }
}
