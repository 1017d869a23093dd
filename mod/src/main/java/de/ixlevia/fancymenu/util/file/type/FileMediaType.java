/*
 * Sorts file types into images and everything else.
 */
package de.ixlevia.fancymenu.util.file.type;

/**
 * What kind of media a file type holds.
 */
public enum FileMediaType {

    IMAGE,
    OTHER

}
