/*
 * Holds the descriptive data of a profile and converts it to and from a JSON document. Every
 * setter passes its input through sanitizeSingleLine, the description normalizer or parseWebUri,
 * so stored text stays within the MAX_ limits and stored urls are http(s) with a dotted host.
 * fromJson fills a new instance through those same setters, so bad content in a file gets cut down
 * or dropped instead of rejected; only text that is no JSON object throws. toJson writes the
 * fields back with snake_case keys and leaves out absent optional values, and list getters hand
 * out unmodifiable copies.
 */
package de.ixlevia.fancymenu.customization.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The metadata of a profile.
 * <p>
 * All fields are optional and have defaults, except for the profile-id.
 */
public class ProfileMetadata {

    /** The format version of the metadata file. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Lengths count UTF-16 chars, not code points; every cut against these limits steps back one
     * char when it would split a surrogate pair.
     */
    public static final int MAX_TITLE_LENGTH = 64;
    public static final int MAX_VERSION_LENGTH = 32;
    public static final int MAX_AUTHOR_LENGTH = 48;
    public static final int MAX_AUTHORS = 16;
    public static final int MAX_DESCRIPTION_LENGTH = 20_000;
    public static final int MAX_URL_LENGTH = 2_048;
    public static final int MAX_LINK_LABEL_LENGTH = 32;
    public static final int MAX_LINKS = 16;

    /**
     * Pretty printing indents the file, and with HTML escaping off, characters such as <, > and &
     * are written as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * A single external profile-reference (website, social-media-profile, ..).
     *
     * @param type The type of the link.
     * @param label An optional custom label. Only relevant for {@link ProfileLinkType#OTHER} and gets ignored for any other type.
     * @param url The http(s) url of the referenced page.
     */
    public record Link(@NotNull ProfileLinkType type, @NotNull String label, @NotNull String url) {

        /**
         * Returns null when the url fails normalizeWebUrl, so callers drop the link. The label is
         * sanitized to MAX_LINK_LABEL_LENGTH only for OTHER and is an empty string for every other
         * type, which toJson then omits.
         */
        @Nullable
        public static Link of(@NotNull ProfileLinkType type, @Nullable String label, @Nullable String url) {
            String normalizedUrl = normalizeWebUrl(url);
            if (normalizedUrl == null) return null;
            String normalizedLabel = (type == ProfileLinkType.OTHER) ? sanitizeSingleLine(label, MAX_LINK_LABEL_LENGTH) : "";
            return new Link(type, normalizedLabel, normalizedUrl);
        }

    }

    /**
     * Never null; fromJson falls back to the caller's id when the stored one is missing or fails
     * ProfileStorage.isValidProfileId.
     */
    @NotNull
    private String id;
    @NotNull
    private String title = "";
    @NotNull
    private String version = "";
    @NotNull
    private List<String> authors = new ArrayList<>();
    @NotNull
    private String description = "";
    @Nullable
    private String issueTrackerUrl;
    @NotNull
    private List<Link> links = new ArrayList<>();
    @Nullable
    private String fancyMenuVersion;

    public ProfileMetadata(@NotNull String id) {
        this.id = Objects.requireNonNull(id);
    }

    @NotNull
    public ProfileMetadata copy() {
        ProfileMetadata copy = new ProfileMetadata(this.id);
        copy.title = this.title;
        copy.version = this.version;
        // Fresh lists keep later setters on either object from touching the other's lists; the
        // elements are strings and Link records.
        copy.authors = new ArrayList<>(this.authors);
        copy.description = this.description;
        copy.issueTrackerUrl = this.issueTrackerUrl;
        copy.links = new ArrayList<>(this.links);
        copy.fancyMenuVersion = this.fancyMenuVersion;
        return copy;
    }

    @NotNull
    public String getId() {
        return this.id;
    }

    public void setId(@NotNull String id) {
        this.id = Objects.requireNonNull(id);
    }

    @NotNull
    public String getTitle() {
        return this.title;
    }

    public void setTitle(@Nullable String title) {
        this.title = sanitizeSingleLine(title, MAX_TITLE_LENGTH);
    }

    @NotNull
    public String getVersion() {
        return this.version;
    }

    public void setVersion(@Nullable String version) {
        this.version = sanitizeSingleLine(version, MAX_VERSION_LENGTH);
    }

    @NotNull
    public List<String> getAuthors() {
        return List.copyOf(this.authors);
    }

    public void setAuthors(@Nullable List<String> authors) {
        // A LinkedHashSet drops exact duplicates left after sanitizing (case matters) and keeps
        // first-seen order.
        Set<String> unique = new LinkedHashSet<>();
        if (authors != null) {
            Iterator<String> iterator = authors.iterator();
            // The cap is checked after every entry, so at most MAX_AUTHORS names are kept: of 20
            // distinct names the first 16 stay. Null entries and entries that are blank after
            // sanitizing are skipped and don't count.
            do {
                if (!iterator.hasNext()) break;
                String author = iterator.next();
                String sanitized = sanitizeSingleLine(author, MAX_AUTHOR_LENGTH);
                if (!sanitized.isEmpty()) unique.add(sanitized);
            } while (unique.size() < MAX_AUTHORS);
        }
        this.authors = new ArrayList<>(unique);
    }

    /**
     * Sets the authors from a comma-separated string.
     */
    public void setAuthorsFromString(@Nullable String authors) {
        // Each piece is trimmed by sanitizeSingleLine and empty pieces are skipped, so "A, B,,A"
        // gives [A, B]; names containing a comma can't survive a round trip through
        // getAuthorsAsString.
        this.setAuthors((authors == null) ? null : List.of(authors.split(",")));
    }

    @NotNull
    public String getAuthorsAsString() {
        return String.join(", ", this.authors);
    }

    @NotNull
    public String getDescription() {
        return this.description;
    }

    public void setDescription(@Nullable String description) {
        // CRLF and lone CR become a single \n before stripping, so each line break counts as one
        // char toward the limit; unlike single-line fields, newlines and other control characters
        // are kept.
        String normalized = (description == null) ? "" : description.replace("\r\n", "\n").replace('\r', '\n').strip();
        if (normalized.length() > MAX_DESCRIPTION_LENGTH) {
            // If the char at index 19,999 is a high surrogate, cutting at 20,000 would leave half
            // a pair, so the text is cut to 19,999 chars instead.
            int end = Character.isHighSurrogate(normalized.charAt(MAX_DESCRIPTION_LENGTH - 1)) ? MAX_DESCRIPTION_LENGTH - 1 : MAX_DESCRIPTION_LENGTH;
            normalized = normalized.substring(0, end);
        }
        this.description = normalized;
    }

    @Nullable
    public String getIssueTrackerUrl() {
        return this.issueTrackerUrl;
    }

    public void setIssueTrackerUrl(@Nullable String issueTrackerUrl) {
        // An invalid url stores null, which clears any earlier value and leaves issue_tracker_url
        // out of toJson.
        this.issueTrackerUrl = normalizeWebUrl(issueTrackerUrl);
    }

    @NotNull
    public List<Link> getLinks() {
        return List.copyOf(this.links);
    }

    public void setLinks(@Nullable List<Link> links) {
        List<Link> sanitized = new ArrayList<>();
        if (links != null) {
            Iterator<Link> iterator = links.iterator();
            // Each link is rebuilt through Link.of, so links made directly with the record
            // constructor still get normalized; invalid ones are skipped and don't count toward
            // MAX_LINKS, and duplicates are kept.
            do {
                if (!iterator.hasNext()) break;
                Link link = iterator.next();
                Link valid = Link.of(link.type(), link.label(), link.url());
                if (valid != null) sanitized.add(valid);
            } while (sanitized.size() < MAX_LINKS);
        }
        this.links = sanitized;
    }

    @Nullable
    public String getFancyMenuVersion() {
        return this.fancyMenuVersion;
    }

    public void setFancyMenuVersion(@Nullable String fancyMenuVersion) {
        String sanitized = sanitizeSingleLine(fancyMenuVersion, MAX_VERSION_LENGTH);
        // An empty result maps to null so toJson leaves the key out.
        this.fancyMenuVersion = sanitized.isEmpty() ? null : sanitized;
    }

    @NotNull
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("format_version", FORMAT_VERSION);
        json.addProperty("id", this.id);
        json.addProperty("title", this.title);
        json.addProperty("version", this.version);
        JsonArray authorsArray = new JsonArray();
        this.authors.forEach(authorsArray::add);
        json.add("authors", authorsArray);
        json.addProperty("description", this.description);
        // The label key is written only when non-empty, which leaves it off every non-OTHER link
        // and off unlabeled OTHER links.
        if (this.issueTrackerUrl != null) json.addProperty("issue_tracker_url", this.issueTrackerUrl);
        JsonArray linksArray = new JsonArray();
        for (Link link : this.links) {
            JsonObject linkJson = new JsonObject();
            linkJson.addProperty("type", link.type().getSerializedName());
            if (!link.label().isEmpty()) linkJson.addProperty("label", link.label());
            linkJson.addProperty("url", link.url());
            linksArray.add(linkJson);
        }
        json.add("links", linksArray);
        if (this.fancyMenuVersion != null) json.addProperty("fancymenu_version", this.fancyMenuVersion);
        return GSON.toJson(json);
    }

    @NotNull
    public static ProfileMetadata fromJson(@NotNull String jsonText, @NotNull String fallbackId) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(jsonText);
        } catch (Exception ex) {
            // Every parser failure is wrapped as IllegalArgumentException with its cause, the same
            // type thrown for a non-object below.
            throw new IllegalArgumentException("Profile metadata is no valid JSON!", ex);
        }
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("Profile metadata is no JSON object!");
        JsonObject json = parsed.getAsJsonObject();
        String id = getString(json, "id");
        ProfileMetadata metadata = new ProfileMetadata((id != null) && ProfileStorage.isValidProfileId(id) ? id : fallbackId);
        metadata.setTitle(getString(json, "title"));
        metadata.setVersion(getString(json, "version"));
        metadata.setDescription(getString(json, "description"));
        metadata.setIssueTrackerUrl(getString(json, "issue_tracker_url"));
        metadata.setFancyMenuVersion(getString(json, "fancymenu_version"));
        List<String> authors = new ArrayList<>();
        // A missing or non-array value gives no authors; nested arrays and objects are skipped,
        // while numbers and booleans are kept in text form.
        if (json.get("authors") instanceof JsonArray authorsArray) {
            for (JsonElement element : authorsArray) {
                if (element.isJsonPrimitive()) authors.add(element.getAsString());
            }
        }
        metadata.setAuthors(authors);
        List<Link> links = new ArrayList<>();
        if (json.get("links") instanceof JsonArray linksArray) {
            for (JsonElement element : linksArray) {
                if (element instanceof JsonObject linkJson) {
                    // An unknown or missing type reads as OTHER, so its label is kept; links with
                    // a bad url are dropped here, and setLinks then applies the MAX_LINKS cap.
                    Link link = Link.of(ProfileLinkType.fromSerializedName(getString(linkJson, "type")), getString(linkJson, "label"), getString(linkJson, "url"));
                    if (link != null) links.add(link);
                }
            }
        }
        metadata.setLinks(links);
        return metadata;
    }

    @Nullable
    private static String getString(@NotNull JsonObject json, @NotNull String key) {
        JsonElement element = json.get(key);
        // Gives null for a missing key, JSON null, arrays and objects, and the text form of
        // numbers and booleans.
        return ((element != null) && element.isJsonPrimitive()) ? element.getAsString() : null;
    }

    @NotNull
    static String sanitizeSingleLine(@Nullable String value, int maxLength) {
        if (value == null) return "";
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // ISO control chars (U+0000 to U+001F and U+007F to U+009F) each turn into one space
            // without collapsing runs: "a\n\nb" becomes "a  b".
            builder.append(Character.isISOControl(c) ? ' ' : c);
        }
        String sanitized = builder.toString().strip();
        if (sanitized.length() > maxLength) {
            int end = Character.isHighSurrogate(sanitized.charAt(maxLength - 1)) ? maxLength - 1 : maxLength;
            // stripTrailing runs after the cut so a cut landing just after a space leaves none at
            // the end; a 70-char title with a space at index 63 keeps 63 chars.
            sanitized = sanitized.substring(0, end).stripTrailing();
        }
        return sanitized;
    }

    /**
     * Parses {@code url} and only accepts http(s) urls with a host that contains a dot.
     * Everything else is rejected.
     */
    @Nullable
    public static URI parseWebUri(@Nullable String url) {
        if (url == null) return null;
        String trimmed = url.strip();
        if (trimmed.isEmpty() || (trimmed.length() > MAX_URL_LENGTH)) return null;
        if (!trimmed.contains("://")) trimmed = "https://" + trimmed;
        try {
            URI uri = new URI(trimmed);
            String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            // The dot check rejects single-label hosts such as "localhost"; getHost is null when
            // the URI has no server-based authority.
            if ((uri.getHost() == null) || uri.getHost().isBlank() || !uri.getHost().contains(".")) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * @return The given url trimmed-up and with a protocol if it lacked one, or {@code null} if not a valid web-url.
     */
    @Nullable
    public static String normalizeWebUrl(@Nullable String url) {
        URI uri = parseWebUri(url);
        return (uri != null) ? uri.toString() : null;
    }

}
