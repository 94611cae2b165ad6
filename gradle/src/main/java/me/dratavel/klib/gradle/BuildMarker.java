/*
 * A final class whose only constructor is private, so no instances can be created.
 */
package me.dratavel.klib.gradle;

final class BuildMarker {
    private BuildMarker() {
    }
}
