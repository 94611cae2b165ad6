/*
 * Declares an empty final class whose private constructor blocks instantiation from outside.
 */
package me.dratavel.klib.item;

final class BuildMarker {
    private BuildMarker() {}
}
