/*
 * Callback for PostgreSQL notifications; only onNotification is abstract, so a lambda can
 * implement it.
 */
package me.dratavel.klib.data.postgresql;

@FunctionalInterface
public interface PostgreSqlNotificationListener {
	void onNotification(PostgreSqlNotification notification);

	/**
	 * Both default hooks do nothing unless overridden.
	 */
	default void onListening(final long generation) {
	}

	default void onFailure(final Throwable failure, final boolean terminal) {
	}
}
