/*
 * Handle that publishes or withdraws action names under a namespace and reports whether it is
 * still active.
 */
package me.dratavel.klib.guard.kether;

public interface KetherInteropRegistration extends AutoCloseable {
    void publish(String namespace, String... actions);

    void withdraw(String namespace, String... actions);

    boolean isActive();

    /**
     * Redeclared without AutoCloseable's throws clause, so callers, including try-with-resources,
     * need not handle a checked exception.
     */
    @Override
    void close();
}
