/*
 * Trims the configured main class and throws a GradleException when it is null, blank, or not two
 * or more Java identifiers joined by dots, such as com.example.shop.ShopPlugin.
 */
package me.dratavel.klib.gradle;

import java.util.regex.Pattern;

import org.gradle.api.GradleException;

/** Validates the plugin's main class name: a Java class name inside a package. */
final class MainClassSpec {
    private static final String IDENTIFIER = "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
    /**
     * At least one package segment is required, so a bare ShopPlugin fails.
     */
    private static final Pattern QUALIFIED = Pattern.compile("(" + IDENTIFIER + "\\.)+" + IDENTIFIER);

    private MainClassSpec() {
    }

    static String require(String value) {
        // Null is handled like blank text and gets the blank message.
        String mainClass = value == null ? "" : value.trim();
        if (mainClass.isEmpty()) {
            throw new GradleException("klib.mainClass must not be blank");
        }
        if (!QUALIFIED.matcher(mainClass).matches()) {
            throw new GradleException("klib.mainClass must be a class name inside a package: " + mainClass);
        }
        return mainClass;
    }
}
