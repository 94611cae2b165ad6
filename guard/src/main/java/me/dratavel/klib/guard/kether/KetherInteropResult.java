package me.dratavel.klib.guard.kether;

/** What a peer's call answers; the host implements it. */
public interface KetherInteropResult {
}
