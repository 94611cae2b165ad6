/*
 * Unchecked storage failure, optionally wrapping a cause, thrown for example on unsupported or
 * concurrently changed schema versions.
 */
package me.dratavel.klib.data

class StorageException : RuntimeException {

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)

    private companion object {
        private const val serialVersionUID = 1L
    }
}
