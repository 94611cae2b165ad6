package me.dratavel.klib.item.tag

/** The NBT tag types with their binary ids; END (0) only closes a compound and is no tag of its own. */
enum class NbtType(val id: Int) {
    BYTE(1),
    SHORT(2),
    INT(3),
    LONG(4),
    FLOAT(5),
    DOUBLE(6),
    BYTE_ARRAY(7),
    STRING(8),
    LIST(9),
    COMPOUND(10),
    INT_ARRAY(11),
    LONG_ARRAY(12),
}
