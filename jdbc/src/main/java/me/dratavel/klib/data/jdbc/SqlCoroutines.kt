/*
 * Kotlin layer over the Java-style API: suspend functions await Database's async read and
 * transaction futures. Vararg helpers bind arguments through SqlArguments.of and wrap lambdas with
 * SqlRows.mapper.
 */
package me.dratavel.klib.data.jdbc

import kotlinx.coroutines.future.await

public suspend fun <T> Database.read(block: (SqlClient) -> T): T =
    readAsync { client -> block(client) }.await()

public suspend fun <T> Database.transaction(block: (SqlClient) -> T): T =
    transactionAsync { client -> block(client) }.await()

public suspend fun <T> Database.transaction(options: SqlTransactionOptions, block: (SqlClient) -> T): T =
    transactionAsync(options) { client -> block(client) }.await()

public fun SqlClient.execute(sql: String, vararg arguments: Any?): Int =
    update(sql, SqlArguments.of(*arguments))

public fun <T> SqlClient.query(sql: String, vararg arguments: Any?, mapper: (SqlRow) -> T): List<T> =
    query(sql, SqlArguments.of(*arguments), SqlRows.mapper { row -> mapper(row) })

/**
 * No row gives null; more than one row still throws SQLException.
 */
public fun <T : Any> SqlClient.queryOne(sql: String, vararg arguments: Any?, mapper: (SqlRow) -> T): T? =
    queryOne(sql, SqlArguments.of(*arguments), SqlRows.mapper { row -> mapper(row) }).orElse(null)
