package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Static generator that writes frost shapes into an IceLayer. Every shape draws from the shared
 * PixelRandom in call order, so reordering calls changes the result for the same seed.
 */
final class FrostShaper {

    // Keeps edge clusters away from the screen corners.
    private static final int CLUSTER_MARGIN = 58;

    // Edge indices.
    private static final int TOP = 0;
    private static final int BOTTOM = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    // Style of each corner (top-left, top-right, bottom-right, bottom-left):
    // {size, widthScale, heightScale, cellSize, densityBias, reachX, reachY, extraShards, chunkiness}
    // widthScale/heightScale: stretch of the frosted patch along each axis.
    // cellSize: cell size of the Worley grid that draws the crystal ridges.
    // densityBias: added to the glaze level of every pixel in the patch.
    // reachX/reachY: length scale of shards pointing along each axis.
    // extraShards: number of random shards grown in addition to the five fan shards.
    // chunkiness: selects how thick the corner shards get.
    private static final double[][] CORNER_STYLES = {
            {1.20, 1.5, 0.75, 11, 0.40, 1.25, 0.60, 13, 1.0},
            {0.62, 0.9, 1.20,  6, -0.30, 0.55, 0.80,  6, 0.5},
            {1.05, 0.75, 1.60, 8, 0.10, 0.60, 1.30, 10, 0.5},
            {0.90, 1.70, 0.55, 15, 0.70, 0.45, 0.30,  5, 1.0}
    };

    // Base lengths of the five fan shards grown from each corner.
    private static final int[] FAN_LENGTHS = {30, 40, 54, 40, 30};

    private FrostShaper() {
    }

    /**
     * Bands run before clusters, in a fixed edge order, to keep the random sequence stable. The
     * last band argument scales tooth depth per edge. The last cluster argument is the direction
     * index its shards grow along.
     */
    static void edges(@NotNull IceLayer layer, @NotNull PixelRandom random, int screenWidth, int screenHeight) {
        // Sawtooth ice bands along all four edges.
        band(layer, random, screenWidth, screenHeight, screenWidth, TOP, 0.9);
        band(layer, random, screenWidth, screenHeight, screenWidth, BOTTOM, 1.35);
        band(layer, random, screenWidth, screenHeight, screenHeight, LEFT, 1.15);
        band(layer, random, screenWidth, screenHeight, screenHeight, RIGHT, 0.7);
        // Shard clusters growing inward from each edge.
        clusters(layer, random, screenWidth, screenHeight, screenWidth, TOP, FrostArt.DOWN);
        clusters(layer, random, screenWidth, screenHeight, screenWidth, BOTTOM, FrostArt.UP);
        clusters(layer, random, screenWidth, screenHeight, screenHeight, LEFT, FrostArt.RIGHT);
        clusters(layer, random, screenWidth, screenHeight, screenHeight, RIGHT, FrostArt.LEFT);
    }

    // Maps (along, depth) to screen coordinates: `along` is the position along an edge, `depth`
    // the distance growing inward from it.
    private static int edgeX(int edge, int along, int depth, int screenWidth) {
        // RIGHT and BOTTOM measure depth from the last column or row, so depth 0 is screenWidth -
        // 1. Example: width 320, depth 5 gives x 314.
        return switch (edge) {
        case RIGHT -> screenWidth - 1 - depth;
        case LEFT -> depth;
        default -> along;
        };
    }

    private static int edgeY(int edge, int along, int depth, int screenHeight) {
        return switch (edge) {
        case BOTTOM -> screenHeight - 1 - depth;
        case TOP -> depth;
        default -> along;
        };
    }

    private static void band(@NotNull IceLayer layer, @NotNull PixelRandom random, int screenWidth,
                             int screenHeight, int length, int edge, double teeth) {
        // depthMap adds per-position jitter on top of the smooth noise depth below.
        int[] depthMap = FrostArt.teeth(random, length, 1, 9);
        for (int along = 0; along < length; along++) {
            // Example: noise 0.5 and teeth 0.9 give round((2 + 1.75) * 0.9) = 3, plus
            // depthMap[along]. A depth of 0 puts the tip crystal at depth -1, one pixel
            // off-screen, where IceLayer.add drops it.
            int depth = (int) Math.round((2 + 3.5 * PixelMath.valueNoise(along * 0.04f, edge * 9.7f + 3)) * teeth) + depthMap[along];
            // Outer third gets level SETTLED, middle third FRESH, inner third HIDDEN. Where bands
            // overlap, IceLayer keeps the higher level.
            for (int inward = 0; inward < depth; inward++) {
                int x = edgeX(edge, along, inward, screenWidth);
                int y = edgeY(edge, along, inward, screenHeight);
                // Growth spreads inward, with a little per-pixel noise in its timing.
                layer.glaze(x, y, 0.3 * inward + 0.5 * PixelMath.hash(x, y), inward < depth * 0.34 ? IceLayer.SETTLED : (inward < depth * 0.67 ? IceLayer.FRESH : IceLayer.HIDDEN));
            }
            // Crystal at the tip of each tooth.
            layer.crystal(edgeX(edge, along, depth - 1, screenWidth), edgeY(edge, along, depth - 1, screenHeight), 0.3 * depth + 0.6, depthMap[along] >= 5 ? IceLayer.FRESH : IceLayer.SETTLED);
        }
    }

    /**
     * For random.next() in [0, 1), clusters start 58 to 69 pixels in and step 9 to 25 apart. They
     * stop CLUSTER_MARGIN short of the far end, so an edge under 116 pixels gets none.
     */
    private static void clusters(@NotNull IceLayer layer, @NotNull PixelRandom random, int screenWidth,
                                 int screenHeight, int length, int edge, int direction) {
        // Each cluster is a main shard with smaller ones fanned out to either side of it.
        for (int along = CLUSTER_MARGIN + (int) Math.floor(random.next() * 12); along < length - CLUSTER_MARGIN; along += 9 + (int) Math.floor(random.next() * 17)) {
            // 1 to 4 shards per cluster; index 0 is the main shard.
            int shardCount = 1 + (int) Math.floor(random.next() * 3.6);
            // Multiplying two random values biases roots toward the short end of 6..20.
            int root = 6 + (int) Math.floor(random.next() * random.next() * 15);
            double birth = 1 + random.next() * 2.5;
            for (int i = 0; i < shardCount; i++) {
                // i = 0, 1, 2, 3 gives spread 0, +1, -1, +2. Side shards alternate sides two
                // pixels apart and turn one direction index per spread step.
                int spread = i == 0 ? 0 : ((i % 2 == 1 ? 1 : -1) * (int) Math.ceil(i / 2.0));
                int x = edgeX(edge, along + spread * 2, 0, screenWidth);
                int y = edgeY(edge, along + spread * 2, 0, screenHeight);
                // Side shards are 40-70% of the root, never under 3 pixels.
                int shardLength = Math.max(3, (int) Math.round(root * (i != 0 ? 0.4 + random.next() * 0.3 : 1)));
                // Only a main shard with root > 13 gets width 2. Side shards get width 1 with 40%
                // chance, else 0.
                int width = i == 0 && root > 13 ? 2 : (i != 0 && !(random.next() < 0.4) ? 0 : 1);
                FrostArt.shard(layer, x, y, direction + spread, shardLength, width, birth + i * 0.3, 1.1);
            }
        }
    }

    /**
     * Corner pixel and start direction per corner, in the same order as CORNER_STYLES rows.
     */
    static void corners(@NotNull IceLayer layer, @NotNull PixelRandom random, int screenWidth, int screenHeight) {
        int[][] cornerStarts = {{0, 0, FrostArt.RIGHT}, {screenWidth - 1, 0, FrostArt.DOWN}, {screenWidth - 1, screenHeight - 1, FrostArt.LEFT}, {0, screenHeight - 1, FrostArt.UP}};
        for (int corner = 0; corner < 4; corner++) {
            corner(layer, random, cornerStarts[corner][0], cornerStarts[corner][1], cornerStarts[corner][2], corner, CORNER_STYLES[corner]);
        }
    }

    private static void corner(@NotNull IceLayer layer, @NotNull PixelRandom random, int cornerX, int cornerY,
                               int direction, int cornerIndex, @NotNull double[] style) {
        double size = style[0];
        double widthScale = style[1];
        double heightScale = style[2];
        int cellSize = (int) style[3];
        double densityBias = style[4];
        double reachX = style[5];
        double reachY = style[6];
        int extraShards = (int) style[7];
        double chunkiness = style[8];

        // & 0xF wraps the index, so the bottom-left corner's 12 + 4 becomes 0.
        int[] d = FrostArt.DIRECTIONS[direction & 0xF];
        int[] t = FrostArt.DIRECTIONS[(direction + 4) & 0xF];
        // Signs pointing from the corner into the screen.
        int tx = d[0] + t[0];
        int ty = d[1] + t[1];
        // Patch extent in pixels. Example top-left: 64 * 1.2 * 1.5 = 115.2 wide, 64 * 1.2 * 0.75 =
        // 57.6 tall.
        double ax = 64 * size * widthScale;
        double ay = 64 * size * heightScale;

        // Worley seed grid (one seed per cell, padded by one cell on each side) for the crystal ridges.
        int gridW = (int) Math.ceil(ax / cellSize) + 3;
        // +3 covers the padding cell at -1, the last partial cell and the +1 neighbour, so the 3x3
        // lookup never leaves the arrays. Top-left: ceil(115.2 / 11) + 3 = 14 columns.
        int gridH = (int) Math.ceil(ay / cellSize) + 3;
        float[] seedX = new float[gridW * gridH];
        float[] seedY = new float[gridW * gridH];
        float[] seedSlant = new float[gridW * gridH];
        for (int cy = -1; cy < gridH - 1; cy++) {
            for (int cx = -1; cx < gridW - 1; cx++) {
                int idx = (cy + 1) * gridW + cx + 1;
                // The corner index salts the hashes so each corner gets its own grid.
                seedX[idx] = (cx + PixelMath.hash(cx + cornerIndex * 31, cy)) * cellSize;
                seedY[idx] = (cy + PixelMath.hash(cy, cx + cornerIndex * 17)) * cellSize;
                seedSlant[idx] = PixelMath.hash(cx * 7 + cornerIndex, cy * 13);
            }
        }
        // Dividing by the scales below turns the circular boundary into one stretched along each
        // axis.
        for (int v = 0; v < ay; v++) {
            for (int u = 0; u < ax; u++) {
                double gx = u / widthScale;
                double gy = v / heightScale;
                double r = Math.hypot(gx, gy);
                // Jagged boundary: low-frequency noise plus a faint triangle-wave edge texture.
                double ang = Math.atan2(gy, gx);
                // With zero noise the radius is 26 * size. For top-left that is 31.2 scaled units,
                // 46.8 pixels along x.
                double boundary = (26 + 20 * PixelMath.valueNoise((float) (ang * 2.4), (float) (cornerIndex * 5.1)) + 6 * PixelMath.tri((float) (ang * 26 + cornerIndex))) * size;
                if (r >= boundary) {
                    continue;
                }
                // Nearest and second-nearest seed distances (F1, F2) from the surrounding cells.
                double f1 = 1e9, f2 = 1e9;
                float seedHash = 0;
                int sgx0 = Math.floorDiv(u, cellSize), sgy0 = Math.floorDiv(v, cellSize);
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int idx = (sgy0 + oy + 1) * gridW + sgx0 + ox + 1;
                        float dx = u - seedX[idx], dy = v - seedY[idx];
                        double dist = Math.hypot(dx, dy);
                        if (dist < f1) {
                            f2 = f1;
                            f1 = dist;
                            seedHash = seedSlant[idx];
                        } else if (dist < f2) {
                            f2 = dist;
                        }
                    }
                }
                // Glaze level falls off toward the boundary, varied per cell.
                int depth = (int) Math.round((1 - r / boundary) * 2.2 + (seedHash - 0.5) * 1.5 + densityBias);
                // tx and ty mirror u and v for right and bottom corners. Pixels past the screen
                // are dropped by IceLayer.add.
                int globalX = cornerX + tx * u;
                int globalY = cornerY + ty * v;
                layer.glaze(globalX, globalY, 0.09 * r, PixelMath.clamp(depth, 0, IceLayer.SETTLED));
                // Crystals on the cell borders (F2 - F1 small), away from the patch boundary.
                if (f2 - f1 < 1.0 && r < boundary - 2.0) {
                    layer.crystal(globalX, globalY, 0.09 * r + 0.5, 3);
                }
            }
        }

        // Five fan shards from the corner itself, then extra shards in random directions
        // rooted along the two edges.
        for (int i = 0; i < 5 + extraShards; i++) {
            // Fan shards use rotations 0..4, the whole quarter between the two edges. Extra shards
            // use 1..3, strictly between them.
            boolean fan = i < 5;
            int rotation = fan ? i : 1 + (int) Math.floor(random.next() * 3);
            int[] ray = FrostArt.DIRECTIONS[(direction + rotation) & 0xF];
            int rdx = ray[0], rdy = ray[1];
            // onTopOrBottomEdge and edgeOffset are drawn for fan shards too, where they are unused; removing those
            // draws would shift every later random value.
            boolean onTopOrBottomEdge = random.next() < 0.5;
            int edgeOffset = (int) Math.round((6 + random.next() * 36) * size * (onTopOrBottomEdge ? widthScale : heightScale));
            // Fan lengths vary by ±20%. Extras get 9 to 39, biased short.
            double reach = fan ? FAN_LENGTHS[i] * (0.8 + random.next() * 0.4) : 9 + random.next() * random.next() * 30;
            // Length scales with the reach of the axis the shard points along.
            int length = (int) Math.round(reach * size * (reachX * Math.abs(rdx) + reachY * Math.abs(rdy)) / (Math.abs(rdx) + Math.abs(rdy)));
            // Skipped shards have already consumed their random values.
            if (length < 3) {
                continue;
            }
            // A fan shard not pointing along x starts 3 pixels in along x, likewise for y. Extra
            // shards start 6 to 42 scaled pixels along one edge.
            int sx = fan
                    ? cornerX + (rdx != 0 ? 0 : tx * 3)
                    : cornerX + (onTopOrBottomEdge ? tx * edgeOffset : 0);
            int sy = fan
                    ? cornerY + (rdy != 0 ? 0 : ty * 3)
                    : cornerY + (onTopOrBottomEdge ? 0 : ty * edgeOffset);
            // Longer shards get thicker; chunkier styles allow thicker shards.
            int width = chunkiness >= 1.0
                    ? (length > 30 ? 3 : (length > 14 ? 2 : 1))
                    : chunkiness > 0.0 ? (length > 30 ? 2 : 1) : (length > 22 ? 1 : 0);
            // Fan shards are born within the first 0.5 time units, extra shards between 1 and 3.
            double birth = fan ? random.next() * 0.5 : 1 + random.next() * 2;
            FrostArt.shard(layer, sx, sy, direction + rotation, length, width, birth, 1.0);
        }
    }

    /**
     * The body is bodyX, bodyY, bodyW, bodyH with right and bottom inclusive. maxTop and maxBottom
     * bound what may grow above and below it.
     */
    static void element(@NotNull IceLayer layer, @NotNull PixelRandom random, int bodyX, int bodyY,
                        int bodyW, int bodyH, int maxTop, int maxBottom) {
        int right = bodyX + bodyW - 1;
        int bottom = bodyY + bodyH - 1;
        // Ice growing inward from both narrow ends: shallow in the middle rows, deeper toward
        // the top and bottom rows, with shards pointing outward.
        double midY = (bodyH - 1) / 2.0;
        for (int side = 0; side < 2; side++) {
            int[] nose = FrostArt.teeth(random, bodyH, 1, 6);
            int[] reach = new int[bodyH];
            for (int y = 0; y < bodyH; y++) {
                // offset is 0 on the middle row and 1 on the top and bottom rows. midY 0 (bodyH 1)
                // avoids dividing by zero. bodyH 21: row 0 gets reach 3 + 8 + nose.
                double offset = midY > 0 ? Math.pow(Math.abs(y - midY) / midY, 1.6) : 0;
                reach[y] = 3 + (int) Math.round(8 * offset) + nose[y];
            }
            for (int y = 0; y < bodyH; y++) {
                int depth = reach[y];
                // The first and last rows use their own depth as the neighbour, so no step
                // crystals appear there.
                int depthAbove = y > 0 ? reach[y - 1] : depth;
                int depthBelow = y < bodyH - 1 ? reach[y + 1] : depth;
                double twist = Math.abs(y - midY) * 0.03;
                for (int i = 0; i < depth; i++) {
                    layer.glaze(endColumn(side, i, bodyX, right), bodyY + y, i * 0.14 + 2 + twist, i < depth * 0.35 ? IceLayer.SETTLED : (i < depth * 0.7 ? IceLayer.FRESH : IceLayer.HIDDEN));
                }
                // Crystals where this row reaches further than the row above or below it.
                if (depth > depthAbove) {
                    for (int i = depthAbove; i < depth; i++) {
                        layer.crystal(endColumn(side, i, bodyX, right), bodyY + y, i * 0.14 + 2 + twist + 0.5, IceLayer.FRESH);
                    }
                } else if (depth > depthBelow) {
                    for (int i = depthBelow; i < depth; i++) {
                        layer.crystal(endColumn(side, i, bodyX, right), bodyY + y, i * 0.14 + 2 + twist + 0.5, 3);
                    }
                }
                // Always a crystal at the tip of the row.
                layer.crystal(endColumn(side, depth - 1, bodyX, right), bodyY + y, depth * 0.14 + 2 + twist + 0.5, depth > depthAbove ? IceLayer.HIDDEN : IceLayer.SETTLED);
            }
            // Shards pointing outward from the end: near the top, near the bottom and a short one in the middle.
            int neckX = side == 1 ? right + 1 : bodyX - 1;
            int outDir = side == 1 ? FrostArt.RIGHT : FrostArt.LEFT;
            double neckBirth = 3 + random.next();
            FrostArt.shard(layer, neckX, bodyY + 3, outDir, (int) Math.round(bodyH * (0.5 + random.next() * 0.35)), 2, neckBirth, 1.0);
            FrostArt.shard(layer, neckX, bottom - 3, outDir, (int) Math.round(bodyH * (0.5 + random.next() * 0.35)), 2, neckBirth + 0.3, 1.0);
            FrostArt.shard(layer, neckX, bodyY + (int) Math.round(midY) + (random.next() < 0.5 ? -1 : 1), outDir, 3 + (int) Math.floor(random.next() * 3), 1, neckBirth + 1, 1.0);
        }
        // Thin glaze along the inner top and bottom edges.
        int[] topNoise = FrostArt.teeth(random, bodyW, 0, 3);
        int[] bottomNoise = FrostArt.teeth(random, bodyW, 0, 3);
        for (int i = 0; i < bodyW; i++) {
            // The first row of each edge column is FRESH, deeper rows HIDDEN.
            for (int y = 0; y < 1 + topNoise[i]; y++) {
                layer.glaze(bodyX + i, bodyY + y, 0.3 * y + 2.5, y != 0 ? IceLayer.HIDDEN : IceLayer.FRESH);
            }
            for (int y = 0; y < 1 + bottomNoise[i]; y++) {
                layer.glaze(bodyX + i, bottom - y, 0.3 * y + 2.5, y != 0 ? IceLayer.HIDDEN : IceLayer.FRESH);
            }
        }
        // Crystal rim just outside both ends, plus shards from the rim and an icicle below it.
        for (int side = 0; side < 2; side++) {
            int tipX = side == 0 ? bodyX - 1 : right + 1;
            int step = side == 0 ? -1 : 1;
            int outDir = side == 0 ? FrostArt.LEFT : FrostArt.RIGHT;
            int[] rim = FrostArt.teeth(random, bodyH + 2, 1, 3);
            double rimBirth = 3.4 + random.next();
            for (int y = -1; y <= bodyH; y++) {
                // Rows -1 and bodyH sit beside the body corners and get depth 1. Other rows get 1
                // to 3. rim is indexed y + 1 because y starts at -1.
                int depth = (y < 0 || y >= bodyH) ? 1 : 1 + Math.min(2, rim[y + 1]);
                for (int d = 0; d < depth; d++) {
                    // Outermost rim pixel differs between the two sides, the inner ones are uniform.
                    int color = d == depth - 1 ? (step < 0 ? IceLayer.HIDDEN : IceLayer.SETTLED) : IceLayer.FRESH;
                    layer.crystal(tipX + step * d, bodyY + y, rimBirth + Math.abs(y - midY) * 0.05 + d * 0.3, color);
                }
            }
            FrostArt.shard(layer, tipX - step, bodyY + (int) Math.round(midY) + (random.next() < 0.5 ? -2 : 2), outDir, 4 + (int) Math.floor(random.next() * 4), 1, rimBirth + 0.8);
            // Diagonal shards from the top and bottom corners, limited by the free space above and below.
            int topReach = Math.min(maxTop * 2 - 1, 3 + (int) Math.floor(random.next() * 4));
            FrostArt.shard(layer, tipX - step, bodyY + 1, outDir - step, topReach, random.next() < 0.5 ? 1 : 0, rimBirth + 1);
            int bottomReach = Math.min(maxBottom * 2 - 1, 3 + (int) Math.floor(random.next() * 4));
            FrostArt.shard(layer, tipX - step, bottom - 1, outDir + step, bottomReach, random.next() < 0.5 ? 1 : 0, rimBirth + 1.2);
            // An icicle hanging from the end.
            int dropReach = Math.min(maxBottom - 1, 2 + (int) Math.floor(random.next() * 4));
            FrostArt.shard(layer, tipX, bottom, FrostArt.DOWN, dropReach, 0, 5 + random.next() * 3, 1.0);
        }
        // Crystal cap on top of the element, at most maxTop rows high.
        int[] rootNoise = FrostArt.teeth(random, bodyW + 2, 1, 4);
        for (int i = -1; i <= bodyW; i++) {
            boolean corner = i < 0 || i >= bodyW;
            // maxTop ≤ 0 draws no cap.
            int tall = Math.min(maxTop, corner ? 1 : 1 + rootNoise[i + 1]);
            // A column is rooted when its noise is at least that of the column to its left. Column
            // -1 compares against 0.
            boolean rooted = rootNoise[i + 1] >= (i >= 0 ? rootNoise[i] : 0);
            for (int y = 0; y < tall; y++) {
                // Top pixel of each column differs; the rest depends on whether the cap rises here.
                int tone = y == tall - 1 ? IceLayer.HIDDEN : (rooted ? IceLayer.FRESH : IceLayer.SETTLED);
                // Birth grows 0.03 per column toward the middle, so the cap starts at both ends.
                layer.crystal(bodyX + i, bodyY - 1 - y, 3 + Math.min(i + 1, bodyW - i) * 0.03 + y * 0.4, tone);
            }
        }
        // Icicles along the bottom edge, limited by the free space below.
        for (int i = 3 + (int) Math.floor(random.next() * 5); i < bodyW - 3; i += (maxBottom > 5 ? 4 : 6) + (int) Math.floor(random.next() * 9)) {
            // Capped at maxBottom - 1. The icicle is skipped when maxBottom ≤ 1.
            int icicleLength = Math.min(maxBottom - 1, 2 + (int) Math.floor(random.next() * random.next() * 11));
            if (icicleLength >= 1) {
                FrostArt.shard(layer, bodyX + i, bottom, FrostArt.DOWN, icicleLength, icicleLength >= 3 ? 1 : 0, 5 + random.next() * 4, 1.0);
            }
        }
    }

    // Column `depth` pixels in from the left (side 0) or right (side 1) end of the element.
    private static int endColumn(int side, int depth, int bodyX, int right) {
        return side == 1 ? right - depth : bodyX + depth;
    }
}
