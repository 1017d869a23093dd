/*
 * Holds the known file types as constants; PNG_IMAGE matches names ending in ".png" in any case
 * and has a codec that reads nothing.
 */
package de.ixlevia.fancymenu.util.file.type.types;

import de.ixlevia.fancymenu.util.file.type.FileCodec;
import de.ixlevia.fancymenu.util.file.type.FileMediaType;
import de.ixlevia.fancymenu.util.file.type.FileType;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

/**
 * The file types the mod knows.
 */
public class FileTypes {

    public static final FileType<ITexture> PNG_IMAGE = new FileType<>(FileCodec.empty(ITexture.class), "image/png", FileMediaType.IMAGE, "png");

}
