package me.dratavel.klib.data.cache;

/** Turns values into bytes and back. */
public interface DataCodec<T> {
    byte[] encode(T value);

    T decode(byte[] bytes);
}
