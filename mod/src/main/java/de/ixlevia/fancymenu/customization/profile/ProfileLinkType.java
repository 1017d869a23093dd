/*
 * Sorts profile links into a fixed set of categories, each holding the name written to the
 * metadata JSON, an optional display brand name and the host names it claims. fromSerializedName
 * turns a stored name back into a constant, falling back to OTHER, and detectFromUrl picks a
 * constant from a url's host through ProfileMetadata.parseWebUri, falling back to WEBSITE.
 */
package de.ixlevia.fancymenu.customization.profile;

import java.net.URI;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ProfileLinkType {

    /**
     * WEBSITE and OTHER pass no hosts, so their host array is empty and detectFromUrl never
     * matches them by host; WEBSITE comes only from its fallback, OTHER only from
     * fromSerializedName or an explicit choice.
     */
    WEBSITE("website", null),
    DISCORD("discord", "Discord", "discord.gg", "discord.com", "discordapp.com"),
    YOUTUBE("youtube", "YouTube", "youtube.com", "youtu.be"),
    X("x", "X", "x.com", "twitter.com"),
    TWITCH("twitch", "Twitch", "twitch.tv"),
    BLUESKY("bluesky", "Bluesky", "bsky.app"),
    GITHUB("github", "GitHub", "github.com"),
    MODRINTH("modrinth", "Modrinth", "modrinth.com"),
    CURSEFORGE("curseforge", "CurseForge", "curseforge.com"),
    PATREON("patreon", "Patreon", "patreon.com"),
    KOFI("kofi", "Ko-fi", "ko-fi.com"),
    REDDIT("reddit", "Reddit", "reddit.com", "redd.it"),
    INSTAGRAM("instagram", "Instagram", "instagram.com"),
    TIKTOK("tiktok", "TikTok", "tiktok.com"),
    OTHER("other", null);

    @NotNull
    private final String serializedName;
    @Nullable
    private final String brandName;
    @NotNull
    private final String[] hosts;

    ProfileLinkType(@NotNull String serializedName, @Nullable String brandName, @NotNull String... hosts) {
        this.serializedName = serializedName;
        this.brandName = brandName;
        this.hosts = hosts;
    }

    @NotNull
    public String getSerializedName() {
        return this.serializedName;
    }

    @Nullable
    public String getBrandName() {
        return this.brandName;
    }

    @NotNull
    public static ProfileLinkType fromSerializedName(@Nullable String name) {
        if (name != null) {
            // Trimming and lowercasing with Locale.ROOT lets a name like " Github " match; null or
            // any unknown name ends at OTHER.
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            for (ProfileLinkType type : values()) {
                if (type.serializedName.equals(normalized)) return type;
            }
        }
        return OTHER;
    }

    @NotNull
    public static ProfileLinkType detectFromUrl(@Nullable String url) {
        URI uri = ProfileMetadata.parseWebUri(url);
        if ((uri != null) && (uri.getHost() != null)) {
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            for (ProfileLinkType type : values()) {
                for (String knownHost : type.hosts) {
                    if (host.equals(knownHost) || host.endsWith("." + knownHost)) return type;
                }
            }
            //Unknown hosts count as a generic website
            return WEBSITE;
        }
        // Null, blank, non-http(s) or dotless urls also end here, so the result is never null.
        return WEBSITE;
    }

}
