/*
 * Scrubs the local user's home folder and user name out of export text. The public entry reads
 * both from JVM system properties and passes them to the package-visible overload. That overload
 * first swaps the whole home path, in both slash styles, for "~". Only then does it rewrite the
 * name segment of any remaining "/Users/<name>" or "/home/<name>" path.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces the user's home folder path with {@code ~} and the user's name in home-folder-like
 * segments of remaining absolute paths with {@code <user>} in exported text.
 */
public final class AiExportRedactor {

    static final String HOME_REPLACEMENT = "~";
    static final String USER_NAME_REPLACEMENT = "<user>";

    /**
     * Group 1 is a separator, "Users" or "home" in any case, and the next separator. Group 2 is
     * the following segment, which ends before a separator, whitespace, a quote or another listed
     * delimiter.
     */
    private static final Pattern USER_FOLDER_PATTERN = Pattern.compile(
            "(?i)([\\\\/](?:Users|home)[\\\\/])([^\\\\/\\s\"'`<>|:*?]+)");
    /**
     * Appended to the quoted home path, so "C:\Users\Alex" matches in "C:\Users\Alex\mods" but not
     * inside "C:\Users\Alexander".
     */
    private static final String PATH_PART_END_LOOKAHEAD = "(?=$|[\\\\/\\s\"'`<>|:*?)\\]},;])";

    private AiExportRedactor() {
    }

    public static @NotNull String redact(@NotNull String text) {
        return redact(text, System.getProperty("user.home"), System.getProperty("user.name"));
    }

    static @NotNull String redact(@NotNull String text, @Nullable String userHome, @Nullable String userName) {
        String result = text;
        if ((userHome != null) && isSpecificEnough(userHome)) {
            String home = stripTrailingSeparators(userHome);
            // For a home of "C:\Users\Alex\", the stripped "C:\Users\Alex" is replaced once as
            // "C:/Users/Alex" and once as "C:\Users\Alex".
            result = replaceIgnoreCase(result, home.replace('\\', '/'), HOME_REPLACEMENT);
            result = replaceIgnoreCase(result, home.replace('/', '\\'), HOME_REPLACEMENT);
        }
        if ((userName != null) && !userName.isBlank()) {
            Matcher matcher = USER_FOLDER_PATTERN.matcher(result);
            StringBuilder builder = new StringBuilder(result.length());
            while (matcher.find()) {
                // Only a segment equal to the name, ignoring case, becomes "<user>". With name
                // "Alex", "/home/alex/x" becomes "/home/<user>/x", while other users' folders are
                // written back unchanged.
                String replacement = matcher.group(2).equalsIgnoreCase(userName)
                        ? matcher.group(1) + USER_NAME_REPLACEMENT
                        : matcher.group();
                // Quoting keeps backslashes and "$" in the copied text from being read as escapes
                // or group references.
                matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(builder);
            result = builder.toString();
        }
        return result;
    }

    /**
     * Guards against replacing too unspecific home paths, like a bare drive or filesystem root.
     */
    private static boolean isSpecificEnough(@NotNull String userHome) {
        String home = stripTrailingSeparators(userHome).replace('\\', '/');
        // Needs a separator after the first character. "/home/alex" passes (index 5), while "/"
        // and "C:\" (stripped to "C:") fail and are left unreplaced.
        return home.indexOf('/', 1) > 0;
    }

    private static @NotNull String stripTrailingSeparators(@NotNull String path) {
        String result = path.strip();
        while ((result.length() > 1) && (result.endsWith("/") || result.endsWith("\\"))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static @NotNull String replaceIgnoreCase(@NotNull String text, @NotNull String target, @NotNull String replacement) {
        if (target.isEmpty()) return text;
        Pattern pattern = Pattern.compile(Pattern.quote(target) + PATH_PART_END_LOOKAHEAD, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

}
