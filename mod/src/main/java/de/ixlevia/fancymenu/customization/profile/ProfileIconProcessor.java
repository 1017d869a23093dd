package de.ixlevia.fancymenu.customization.profile;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the profile icon (a square 64x64 PNG) out of the user chosen image file.
 * <p>
 * The image gets center-cropped to a square, before it is scaled to the icon size.
 * Cropping and subsampling happen while reading.
 */
public final class ProfileIconProcessor {

    public static final int ICON_SIZE = 64;

    /** Large images are subsampled while decoding, one step per multiple of this side length. */
    private static final int MAX_DECODED_SIDE = 1024;

    private ProfileIconProcessor() {
    }

    /**
     * Reads the image, center-crops it to a square, scales it to the icon size and writes it
     * as PNG to a temp file, which then replaces the target.
     *
     * @throws IOException when the image can't be read or the PNG can't be written.
     */
    public static void writeIcon(@NotNull Path sourceImage, @NotNull Path targetPng) throws IOException {
        BufferedImage square = readCenteredSquare(sourceImage);
        BufferedImage icon = scaleToIconSize(square);
        // Written next to the target first, so the target only changes once the full PNG exists.
        Path tempFile = targetPng.resolveSibling(targetPng.getFileName().toString() + ".tmp");
        try {
            if (!ImageIO.write(icon, "png", tempFile.toFile())) {
                throw new IOException("No PNG writer available!");
            }
            ProfileStorage.moveReplacing(tempFile, targetPng);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(tempFile);
            throw ex;
        }
    }

    /**
     * Reads the centered square region of the image, subsampled when the image is large.
     */
    @NotNull
    private static BufferedImage readCenteredSquare(@NotNull Path sourceImage) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(sourceImage.toFile())) {
            if (input == null) {
                throw new IOException("Can't open image: " + sourceImage);
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported image format: " + sourceImage);
            }
            ImageReader reader = readers.next();
            try {
                // Forward only, without metadata: only image 0 is read.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                int side = Math.min(width, height);
                if (side <= 0) {
                    throw new IOException("Image has no pixels: " + sourceImage);
                }
                ImageReadParam param = reader.getDefaultReadParam();
                // Example: 1920x1080 gives side 1080 and region x=420, y=0, 1080x1080.
                param.setSourceRegion(new Rectangle((width - side) / 2, (height - side) / 2, side, side));
                // Example: side 3000 gives subsampling 2, about 1500x1500 decoded. Any side of at
                // least 1024 decodes to a side between 1024 and 2047, and square stays square.
                int subsampling = Math.max(1, side / MAX_DECODED_SIDE);
                param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                BufferedImage decoded = reader.read(0, param);
                if (decoded == null) {
                    throw new IOException("Failed to decode image: " + sourceImage);
                }
                return decoded;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Scales a square image to the icon size. Large images get an area averaged reduction,
     * small images a nearest neighbor upscale.
     */
    @NotNull
    static BufferedImage scaleToIconSize(@NotNull BufferedImage source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] sourcePixels = source.getRGB(0, 0, sourceWidth, sourceHeight, null, 0, sourceWidth);
        int[] targetPixels = new int[ICON_SIZE * ICON_SIZE];
        double scaleX = (double) sourceWidth / (double) ICON_SIZE;
        double scaleY = (double) sourceHeight / (double) ICON_SIZE;
        // Nearest neighbor is used when either side is below 64. Example: 40 px gives scale 0.625,
        // so x=63 maps to 39.
        boolean upscale = (sourceWidth < ICON_SIZE) || (sourceHeight < ICON_SIZE);
        for (int y = 0; y < ICON_SIZE; y++) {
            for (int x = 0; x < ICON_SIZE; x++) {
                if (upscale) {
                    int sx = Math.min(sourceWidth - 1, (int) (x * scaleX));
                    int sy = Math.min(sourceHeight - 1, (int) (y * scaleY));
                    targetPixels[(y * ICON_SIZE) + x] = sourcePixels[(sy * sourceWidth) + sx];
                } else {
                    // Each target pixel covers [x*scale, (x+1)*scale). At scale 23.4375, for
                    // example, edge source pixels count only partly.
                    targetPixels[(y * ICON_SIZE) + x] = averageArea(sourcePixels, sourceWidth, sourceHeight,
                            x * scaleX, y * scaleY, (x + 1) * scaleX, (y + 1) * scaleY);
                }
            }
        }
        BufferedImage target = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        target.setRGB(0, 0, ICON_SIZE, ICON_SIZE, targetPixels, 0, ICON_SIZE);
        return target;
    }

    /**
     * Averages (alpha-weighted, to avoid dark halos around transparent pixels) all pixels,
     * which cover the given source area.
     */
    private static int averageArea(@NotNull int[] pixels, int width, int height, double x0, double y0, double x1, double y1) {
        double alpha = 0D;
        double red = 0D;
        double green = 0D;
        double blue = 0D;
        double totalWeight = 0D;
        int startY = (int) Math.floor(y0);
        int endY = Math.min(height, (int) Math.ceil(y1));
        int startX = (int) Math.floor(x0);
        int endX = Math.min(width, (int) Math.ceil(x1));
        for (int sy = startY; sy < endY; sy++) {
            double weightY = Math.min(y1, sy + 1) - Math.max(y0, sy);
            // floor and ceil can add a row or column with no overlap; those are skipped.
            if (weightY <= 0D) {
                continue;
            }
            for (int sx = startX; sx < endX; sx++) {
                double weightX = Math.min(x1, sx + 1) - Math.max(x0, sx);
                if (weightX <= 0D) {
                    continue;
                }
                double weight = weightX * weightY;
                int argb = pixels[(sy * width) + sx];
                double sampleAlpha = ((argb >>> 24) & 0xFF) / 255D;
                alpha += sampleAlpha * weight;
                red += ((argb >> 16) & 0xFF) * sampleAlpha * weight;
                green += ((argb >> 8) & 0xFF) * sampleAlpha * weight;
                blue += (argb & 0xFF) * sampleAlpha * weight;
                totalWeight += weight;
            }
        }
        // An empty or fully transparent area becomes transparent black.
        if ((totalWeight <= 0D) || (alpha <= 0D)) {
            //The area is empty or fully transparent
            return 0;
        }
        // Colors are alpha-weighted, so transparent pixels don't pull the color toward their RGB.
        // For example, opaque red plus fully transparent black at equal weight gives alpha 0.5
        // (128) and red 255.
        int alphaByte = clampColor((alpha / totalWeight) * 255D);
        int redByte = clampColor(red / alpha);
        int greenByte = clampColor(green / alpha);
        int blueByte = clampColor(blue / alpha);
        return (alphaByte << 24) | (redByte << 16) | (greenByte << 8) | blueByte;
    }

    private static int clampColor(double value) {
        // Rounds and clamps to 0..255 against floating point overshoot.
        return (int) Math.max(0L, Math.min(255L, Math.round(value)));
    }

}
