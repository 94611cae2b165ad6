/*
 * Reports a DataSource's current int version and migrates that DataSource to a given target
 * version.
 */
package me.dratavel.klib.data.jdbc;

import javax.sql.DataSource;

public interface SqlMigrationEngine {
    int currentVersion(DataSource dataSource) throws Exception;

    void migrate(DataSource dataSource, int targetVersion) throws Exception;
}
