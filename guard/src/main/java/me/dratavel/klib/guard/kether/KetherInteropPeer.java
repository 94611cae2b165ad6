/*
 * Named remote side of an interop link, callable by target name with any arguments.
 */
package me.dratavel.klib.guard.kether;

public interface KetherInteropPeer {
    String name();

    KetherInteropResult call(String remote, Object... args);
}
