/* Stand-in for the Bukkit API (no registry serves it): only the members klib calls, doing the real work. */
package org.bukkit;

public enum ChatColor {
    ;

    public static final char COLOR_CHAR = '\u00A7';

    /** Turns the alternate code character before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char alternate, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == alternate && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[index + 1]) >= 0) {
                chars[index] = COLOR_CHAR;
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }
}
