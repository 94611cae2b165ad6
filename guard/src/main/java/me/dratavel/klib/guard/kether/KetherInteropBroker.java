/*
 * Attaches a plugin's endpoint to a broker, keyed by plugin id and a numeric class-loader
 * identity, returning a registration handle.
 */
package me.dratavel.klib.guard.kether;

public interface KetherInteropBroker {
    KetherInteropRegistration attach(String pluginId,
                                     long classLoaderIdentity,
                                     ClassLoader callbackLoader,
                                     KetherInteropEndpoint endpoint);
}
