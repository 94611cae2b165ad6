/*
 * Lifecycle callbacks a plugin implements; only onLoad receives the PluginHost, and each callback
 * may throw.
 */
package me.dratavel.klib.guard;

public interface RemotePluginEntrypoint {
    void onLoad(PluginHost host) throws Exception;
    void onEnable() throws Exception;
    void onDisable() throws Exception;
}
