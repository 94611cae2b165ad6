package me.dratavel.klib.guard;

/** The host that loads a remote plugin; it hands itself to {@link RemotePluginEntrypoint#onLoad}. */
public interface PluginHost {
}
