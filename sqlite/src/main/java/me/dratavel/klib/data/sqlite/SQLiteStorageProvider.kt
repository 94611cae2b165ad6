/*
 * Connects the shared JDBC storage provider to one SQLite file, with the SQLite dialect and no
 * user or password.
 */
package me.dratavel.klib.data.sqlite

import java.nio.file.Path

import me.dratavel.klib.KLogger
import me.dratavel.klib.data.jdbc.AbstractJdbcStorageProvider
import me.dratavel.klib.data.jdbc.SqlDialect

/**
 * The URL uses the absolute path, so later changes to the working directory don't change which
 * file it opens.
 */
class SQLiteStorageProvider @JvmOverloads constructor(
    file: Path,
    logger: KLogger? = null
) : AbstractJdbcStorageProvider(
    jdbcUrl = "jdbc:sqlite:${file.toAbsolutePath()}",
    user = null,
    password = null,
    dialect = SqlDialect.SQLITE,
    logger = logger
)
