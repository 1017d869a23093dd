/*
 * Builds a small GIF and a small APNG in memory from the same three frames, writes them to a
 * temporary directory and loads each through ResourceSupplier.image. It then polls the texture's
 * pixels to record every frame state the playback shows. The GIF is written with ImageIO and
 * carries a NETSCAPE loop extension; the APNG is assembled chunk by chunk with CRCs. The expected
 * states in PLAYED follow from the frame table and the disposal ops, and both files must show them
 * twice and then rest on the last one. A second case checks the loop-count probe on files without
 * loop data.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.resource.ResourceSupplier;
import de.ixlevia.fancymenu.util.resource.resources.texture.AnimatedImageLoopCountReader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** GIF and APNG files made here play frame by frame into a game texture, through image sources, the decoders, the compositor and the frame stream. */
class AnimatedTextureTest {

    /** x, y, width, height, RGB color, dispose op (0 keep, 1 clear to transparent) of a 4x4 animation. */
    private static final int[][] FRAMES = {{0, 0, 4, 4, 0xFF0000, 0}, {2, 2, 2, 2, 0x0000FF, 1}, {0, 0, 1, 1, 0x00FF00, 0}};
    /** Pixels (0,0) and (3,3) as ARGB after each frame: frame 1's area gets cleared before frame 2. */
    private static final List<String> PLAYED = List.of("ffff0000/ffff0000", "ffff0000/ff0000ff", "ff00ff00/0");

    /**
     * JUnit supplies a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    @Test
    void gifAndApngPlayEachFrameTwiceIntoTheTexture() throws Exception {
        TestGame.start();
        byte[] gif = gif();
        byte[] apng = apng();
        // The GIF repeats once after its first play, the APNG plays twice.
        assertEquals(1, AnimatedImageLoopCountReader.readGifLoopCount(gif));
        assertEquals(2, AnimatedImageLoopCountReader.readApngLoopCount(apng));
        // Both formats go through the same check, each written to its own file named after its
        // byte length.
        for (byte[] data : List.of(gif, apng)) {
            Path file = Files.write(this.dir.resolve("anim" + data.length), data);
            List<String> seen = new ArrayList<>();
            Identifier location;
            // Image sources hand GIFs and animated PNGs out as animated textures.
            try (AnimatedTexture texture = (AnimatedTexture) ResourceSupplier.image(file.toString()).get()) {
                // A ten-second limit on the poll makes a stalled playback fail instead of hanging.
                long deadline = System.nanoTime() + 10_000_000_000L;
                String last = "";
                // Polling stops once six states were seen: three frames times two plays.
                while ((seen.size() < 6) && (System.nanoTime() < deadline)) {
                    location = texture.getResourceLocation();
                    // Each frame shows other pixels than the one before it.
                    String shown = texture.isReady() ? pixel(location, 0, 0) + "/" + pixel(location, 3, 3) : last;
                    // Only changes are recorded. That works because every frame differs from the
                    // one before, and the last frame "ff00ff00/0" also differs from the first, so
                    // the start of the second play shows up.
                    if (!shown.equals(last)) {
                        last = shown;
                        seen.add(shown);
                    }
                    Thread.sleep(1L);
                }
                // Waiting 100 ms past the end shows that no third play starts.
                Thread.sleep(100L);
                location = texture.getResourceLocation();
                assertEquals(PLAYED.getLast(), pixel(location, 0, 0) + "/" + pixel(location, 3, 3), "stays on the last frame after two plays");
            }
            // Closing releases the texture.
            assertNull(Minecraft.getInstance().getTextureManager().getTexture(location));
            List<String> twice = new ArrayList<>(PLAYED);
            twice.addAll(PLAYED);
            assertEquals(twice, seen);
        }
    }

    @Test
    void loopCountProbeReadsInfiniteAndMissingLoops() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        // A plain PNG reaches its image data before any acTL chunk.
        assertEquals(AnimatedImageLoopCountReader.INFINITE_LOOPS, AnimatedImageLoopCountReader.readApngLoopCount(png.toByteArray()));
        // A still GIF written by ImageIO has no NETSCAPE extension, and the probe reports 1 for
        // it.
        ByteArrayOutputStream still = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "gif", still);
        assertEquals(1, AnimatedImageLoopCountReader.readGifLoopCount(still.toByteArray()));
    }

    /**
     * Reads one pixel of the game texture as an unpadded ARGB hex string; the index assumes a row
     * width of 4 and RGBA byte order, so a fully transparent pixel reads "0".
     */
    private static String pixel(Identifier location, int x, int y) {
        byte[] texels = Minecraft.getInstance().getTextureManager().getTexture(location).getTexture().texels();
        int i = ((y * 4) + x) * 4;
        // Moves alpha, byte 3, to the top with red, green and blue below it, to match the ARGB
        // strings in PLAYED.
        int argb = ((texels[i + 3] & 0xFF) << 24) | ((texels[i] & 0xFF) << 16) | ((texels[i + 1] & 0xFF) << 8) | (texels[i + 2] & 0xFF);
        return Integer.toHexString(argb);
    }

    /**
     * Writes the frames as one GIF sequence; each frame is an image of its own size placed at its
     * offset, not a full 4x4 canvas.
     */
    private static byte[] gif() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int[] frame : FRAMES) {
                BufferedImage image = new BufferedImage(frame[2], frame[3], BufferedImage.TYPE_INT_RGB);
                // Fills every pixel of the frame image with the frame's colour, row by row.
                for (int i = 0; i < frame[2] * frame[3]; i++) image.setRGB(i % frame[2], i / frame[2], frame[4]);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                // Dispose op 1 maps to restoreToBackgroundColor, which PLAYED reads as clearing
                // frame 2's area to transparent before frame 3. The delay of 2 is in hundredths of
                // a second.
                control.setAttribute("disposalMethod", (frame[5] == 1) ? "restoreToBackgroundColor" : "doNotDispose");
                control.setAttribute("delayTime", "2");
                IIOMetadataNode descriptor = child(root, "ImageDescriptor");
                descriptor.setAttribute("imageLeftPosition", String.valueOf(frame[0]));
                descriptor.setAttribute("imageTopPosition", String.valueOf(frame[1]));
                // Only the first frame carries the loop extension; its bytes 1, 1, 0 are sub-block
                // id 1 followed by a little-endian loop count of 1.
                if (frame == FRAMES[0]) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 1, 0});
                    child(root, "ApplicationExtensions").appendChild(loop);
                }
                // The edited tree is set back on the metadata before the frame is written, so the
                // positions and disposal take effect.
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    /**
     * Returns the first child with the given name, creating and appending it when absent, so the
     * edits work whether or not the default metadata already had the node.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /**
     * Builds an APNG by hand: the signature, IHDR and acTL, then for each frame an fcTL followed
     * by its pixel data, and finally IEND.
     */
    private static byte[] apng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // 4x4, 8 bits a sample, RGBA, not interlaced.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(4).putInt(4).put((byte) 8).put((byte) 6));
        // acTL declares three frames and two plays, the count the loop probe reads back.
        chunk(out, "acTL", ByteBuffer.allocate(8).putInt(FRAMES.length).putInt(2));
        // One sequence counter runs across the fcTL and fdAT chunks: 0 fcTL, 1 fcTL, 2 fdAT, 3
        // fcTL, 4 fdAT.
        int sequence = 0;
        for (int[] frame : FRAMES) {
            // Delay 2/100 s, the frame's dispose op, blend op "source".
            chunk(out, "fcTL", ByteBuffer.allocate(26).putInt(sequence++).putInt(frame[2]).putInt(frame[3]).putInt(frame[0]).putInt(frame[1])
                    .putShort((short) 2).putShort((short) 100).put((byte) frame[5]));
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DataOutputStream zlib = new DataOutputStream(new DeflaterOutputStream(rows))) {
                for (int y = 0; y < frame[3]; y++) {
                    // Each scanline starts with filter byte 0 (none).
                    zlib.write(0);
                    // (rgb << 8) | 0xFF, written big-endian, gives the bytes R, G, B, A with full
                    // alpha; red 0xFF0000 becomes FF 00 00 FF.
                    for (int x = 0; x < frame[2]; x++) zlib.writeInt((frame[4] << 8) | 0xFF);
                }
            }
            byte[] data = rows.toByteArray();
            // The first frame's data goes into IDAT, so the default image is also frame one; later
            // frames use fdAT, which puts the sequence number before the data.
            if (frame == FRAMES[0]) {
                chunk(out, "IDAT", ByteBuffer.wrap(data).position(data.length));
            } else {
                chunk(out, "fdAT", ByteBuffer.allocate(4 + data.length).putInt(sequence++).put(data));
            }
        }
        chunk(out, "IEND", ByteBuffer.allocate(0));
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the length, then the type and data, then the CRC-32 of type and data
     * as the PNG format requires. It sends the whole backing array by capacity and ignores the
     * position, so unfilled bytes go out as zeros.
     */
    private static void chunk(ByteArrayOutputStream out, String type, ByteBuffer data) throws IOException {
        byte[] typeAndData = ByteBuffer.allocate(4 + data.capacity()).put(type.getBytes(StandardCharsets.US_ASCII)).put(data.array()).array();
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        DataOutputStream stream = new DataOutputStream(out);
        stream.writeInt(data.capacity());
        stream.write(typeAndData);
        // The cast keeps the low 32 bits of the unsigned CRC value.
        stream.writeInt((int) crc.getValue());
    }

}
