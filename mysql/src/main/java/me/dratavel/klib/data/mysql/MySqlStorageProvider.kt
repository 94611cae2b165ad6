/*
 * Ties the JDBC storage provider to the MySQL dialect, built from either a DataSource or URL
 * credentials; the three-argument constructor passes a null logger to the four-argument one, which
 * validates the URL first.
 */
package me.dratavel.klib.data.mysql

import javax.sql.DataSource
import me.dratavel.klib.KLogger
import me.dratavel.klib.data.jdbc.AbstractJdbcStorageProvider
import me.dratavel.klib.data.jdbc.SqlDialect

class MySqlStorageProvider : AbstractJdbcStorageProvider {
    constructor(dataSource: DataSource, logger: KLogger?) : super(dataSource, SqlDialect.MYSQL, logger)

    constructor(
        jdbcUrl: String?,
        username: String?,
        password: String?
    ) : this(jdbcUrl, username, password, null)

    constructor(
        jdbcUrl: String?,
        username: String?,
        password: String?,
        logger: KLogger?
    ) : super(requireUrl(jdbcUrl), username, password, SqlDialect.MYSQL, logger)

    private companion object {
        // Throws IllegalArgumentException for null, empty or whitespace-only URLs, and require's
        // contract smart-casts jdbcUrl to non-null for the return.
        fun requireUrl(jdbcUrl: String?): String {
            require(!jdbcUrl.isNullOrBlank()) { "jdbcUrl must not be blank" }
            return jdbcUrl
        }

    }
}
