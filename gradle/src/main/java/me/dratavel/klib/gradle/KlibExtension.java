package me.dratavel.klib.gradle;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Nested;

/** The {@code klib} settings that the plugin's tasks read. */
public abstract class KlibExtension {
    public abstract Property<String> getMainClass();

    /** Whether the plugin is a Guard product; with {@link #getInteropEnabled()} it gets the Kether descriptor. */
    public abstract Property<Boolean> getGuardProduct();

    public abstract Property<Boolean> getInteropEnabled();

    @Nested
    public abstract Remote getRemote();

    /** {@code klib.remote}: where and what the plugin reports. */
    public abstract static class Remote {
        public abstract Property<String> getEndpoint();

        public abstract Property<String> getPublicKey();

        public abstract Property<Boolean> getExceptionsEnabled();

        public abstract Property<Boolean> getLogsEnabled();

        public abstract Property<Boolean> getManualIncidentsEnabled();
    }
}
