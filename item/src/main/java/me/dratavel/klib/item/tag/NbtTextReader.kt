/*
 * Base for recursive-descent parsers that turn JSON or SNBT text into NbtTag trees. Subclasses
 * implement value and call the shared helpers for tokens, quoted strings, compounds and lists. One
 * forward-only position cursor walks source, and every fail message reports it. The json flag
 * switches the rules for whitespace, quote characters, escapes, bare keys and trailing commas.
 * read parses from the current position and requires that only whitespace follow the root value.
 */
package me.dratavel.klib.item.tag

internal abstract class NbtTextReader(
    private val source: String,
    private val json: Boolean,
) {
    protected var position = 0
    private val budget = NbtTextBudget()

    /**
     * The result is discarded. The call only rejects oversized text or unpaired surrogates before
     * any parsing starts.
     */
    init { NbtTextUtf8.length(source) }

    /**
     * The root is parsed at depth 0, and compound and list pass depth plus 1 to each child.
     */
    fun read(): NbtTag = value(0).also {
        whitespace()
        require(position == source.length) { "Trailing input at character $position" }
    }

    protected abstract fun value(depth: Int): NbtTag
    protected fun enter(depth: Int) = budget.enter(depth)
    protected fun elements(count: Int) = budget.elements(count)
    protected fun peek(): Char? = source.getOrNull(position)

    protected fun fail(message: String): Nothing =
        throw IllegalArgumentException("$message at character $position")

    protected fun take(value: Char): Boolean {
        if (peek() != value) {
            return false
        }
        position++
        return true
    }

    protected fun expect(value: Char) {
        if (!take(value)) {
            fail("Expected '$value'")
        }
    }

    protected fun whitespace() {
        while (true) {
            val value = peek() ?: return
            val whitespace = if (json) {
                value == ' ' || value == '\n' || value == '\r' || value == '\t'
            } else value.isWhitespace()
            if (!whitespace) {
                return
            }
            position++
        }
    }

    /**
     * Leading whitespace is skipped. "12.5f" is read whole, while characters such as ':' or ','
     * end the token.
     */
    protected fun token(): String {
        whitespace()
        val start = position
        while (true) {
            val character = peek() ?: break
            val unquoted = character in 'a'..'z' ||
                character in 'A'..'Z' ||
                character in '0'..'9' ||
                character == '_' ||
                character == '-' ||
                character == '+' ||
                character == '.'
            if (!unquoted) {
                break
            }
            position++
        }
        if (start == position) {
            fail("Expected an unquoted SNBT token")
        }
        return source.substring(start, position)
    }

    protected fun quoted(): String {
        val quote = peek()
        // fail throws inside the message lambda, so the error reports the position rather than the
        // require text.
        require(quote == '"' || (!json && quote == '\'')) {
            fail("Expected a quoted string")
        }
        position++
        val result = StringBuilder()
        while (true) {
            val character = peek() ?: break
            position++
            when {
                character == quote -> return result.toString()
                character == '\\' -> {
                    // SNBT allows escaping only the opening quote character or a backslash. In a
                    // single-quoted string \' is valid but \" is not.
                    val escaped = peek() ?: fail("Unterminated string escape")
                    position++
                    if (!json) {
                        require(
                            escaped == quote || escaped == '\\',
                        ) { fail("Invalid SNBT escape") }
                        result.append(escaped)
                        continue
                    }
                    when (escaped) {
                        '"', '\\', '/' -> result.append(escaped)
                        'b' -> result.append('\b')
                        'f' -> result.append('\u000C')
                        'n' -> result.append('\n')
                        'r' -> result.append('\r')
                        't' -> result.append('\t')
                        'u' -> {
                            var value = 0
                            repeat(4) {
                                val digit = peek()?.let {
                                    Character.digit(it, 16)
                                } ?: -1
                                // Character.digit also accepts non-ASCII digits, so only ASCII hex is allowed.
                                if (digit < 0 || peek()!! > '\u007F') {
                                    fail("Invalid JSON Unicode escape")
                                }
                                value = value * 16 + digit
                                position++
                            }
                            result.append(value.toChar())
                        }
                        else -> fail("Invalid JSON escape")
                    }
                }

                // SNBT keeps raw control characters as they are.
                json && character < ' ' -> fail("Unescaped JSON control character")
                else -> result.append(character)
            }
        }
        fail("Unterminated quoted string")
    }

    protected fun compound(depth: Int): NbtCompound {
        expect('{')
        val result = NbtCompound()
        whitespace()
        if (take('}')) {
            return result
        }
        do {
            // JSON keys must be quoted. SNBT keys may be bare tokens or strings in either quote
            // style.
            val key = if (json || (peek() == '"' || peek() == '\'')) {
                quoted()
            } else token()
            // Duplicate keys throw rather than overwrite the earlier value.
            require(!result.contains(key)) {
                "Duplicate NBT compound key: $key"
            }
            whitespace()
            expect(':')
            result[key] = value(depth + 1)
            whitespace()
            if (take('}')) {
                return result
            }
            expect(',')
            whitespace()
        } while (json || !take('}'))
        return result
    }

    protected fun list(depth: Int): NbtList {
        expect('[')
        val result = NbtList()
        whitespace()
        if (take(']')) {
            return result
        }
        do {
            result.add(value(depth + 1))
            whitespace()
            if (take(']')) {
                return result
            }
            expect(',')
            whitespace()
        } while (json || !take(']'))
        return result
    }

}
