package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The surfaces the characters walk on, built from the collision provider boxes.<br>
 * Every top edge of a box is a walkable surface. Their widths are used to pick
 * a surface at random: the bigger a surface, the more likely it gets picked.
 * <p>
 * The bottom edge of the screen always exists as a fallback surface. It has the same
 * width as the whole screen.
 * <p>
 * The surface list keeps its instances as long as the collision boxes stay
 * exactly as they are, so a surface state only has to be created once.
 *
 * @param <S> The type of the objects you attach to every surface
 */
public final class PixelSurfaces<S> {

    @Nullable
    private final Function<Surface<S>, S> stateFactory;
    private final List<Surface<S>> all = new ArrayList<>();
    private final List<Surface<S>> elements = new ArrayList<>();
    private final List<Surface<S>> allView = Collections.unmodifiableList(all);
    private final List<Surface<S>> elementsView = Collections.unmodifiableList(elements);
    /**
     * Zero-sized placeholder until the first update. It is built directly, so it gets no state
     * from the factory.
     */
    @NotNull
    private Surface<S> floor = new Surface<>(0, 0, 0, 0, true);
    /**
     * Compared by identity only, to skip all work when the caller passes the very same list again.
     */
    @Nullable
    private List<CollisionAreaBounds> lastBoxes = null;
    /**
     * -1 makes the first update always count as a size change, which builds the real floor.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    private int totalWidth = 0;
    private int version = 0;

    public PixelSurfaces() {
        this(null);
    }

    /**
     * @param stateFactory Creates the state object for every newly created surface.
     */
    public PixelSurfaces(@Nullable Function<Surface<S>, S> stateFactory) {
        this.stateFactory = stateFactory;
        this.all.add(this.floor);
    }

    /**
     * Rebuilds the surfaces from the given collision boxes.
     *
     * @return If anything changed (or a new screen size set a new floor)
     */
    public boolean update(@NotNull List<CollisionAreaBounds> boxes, int screenWidth, int screenHeight) {
        boolean sizeChanged = (screenWidth != this.screenWidth) || (screenHeight != this.screenHeight);
        //Same list instance as last time, nothing to rebuild
        if (!sizeChanged && (boxes == this.lastBoxes)) {
            return false;
        }
        // Stored before the bounds compare, so the next call with this same list can leave right
        // away.
        this.lastBoxes = boxes;
        //A new list can still contain the same boxes, so compare them before building anything new
        if (!sizeChanged && this.hasSameBounds(boxes)) {
            return false;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        //Recycle the old surface objects wherever the bounds match, so
        //everything stored in a surface stays intact
        List<Surface<S>> previous = new ArrayList<>(this.elements);
        this.elements.clear();
        for (CollisionAreaBounds box : boxes) {
            // Boxes with no width or a negative height are skipped; a height of 0 is allowed.
            // hasSameBounds uses the same filter so the two stay aligned.
            if ((box.width() > 0) && (box.height() >= 0)) {
                // A matched surface is removed from the candidates, so two identical boxes still
                // get two separate surfaces.
                Surface<S> surface = takeMatching(previous, box);
                if (surface == null) {
                    surface = this.createSurface(box.x(), box.y(), box.width(), box.height(), false);
                }
                this.elements.add(surface);
            }
        }
        //The floor is rebuilt whenever the screen size changes, so its width
        //always matches the whole screen
        if (sizeChanged) {
            this.floor = this.createSurface(0, screenHeight, screenWidth, 0, true);
        }
        // The floor always comes last in all, so findLanding checks every element before falling
        // back to the floor. The floor lies at y = screenHeight with height 0, so its restY is
        // screenHeight - 1.
        this.all.clear();
        this.all.addAll(this.elements);
        this.all.add(this.floor);
        // Example: boxes 100 and 50 wide on a 400 wide screen give a total of 550.
        this.totalWidth = 0;
        for (Surface<S> surface : this.all) {
            this.totalWidth += surface.width;
        }
        // Only counts up on a real rebuild, never on the early returns.
        this.version++;
        return true;
    }

    private boolean hasSameBounds(@NotNull List<CollisionAreaBounds> boxes) {
        int index = 0;
        for (CollisionAreaBounds box : boxes) {
            if ((box.width() <= 0) || (box.height() < 0)) {
                continue;
            }
            // Boxes are compared in order, so the same boxes in a different order count as a
            // change and trigger a rebuild.
            if (index >= this.elements.size()) {
                return false;
            }
            Surface<S> surface = this.elements.get(index++);
            if (!surface.hasBounds(box)) {
                return false;
            }
        }
        return index == this.elements.size();
    }

    @Nullable
    private static <S> Surface<S> takeMatching(@NotNull List<Surface<S>> surfaces, @NotNull CollisionAreaBounds box) {
        for (int i = 0; i < surfaces.size(); i++) {
            if (surfaces.get(i).hasBounds(box)) {
                return surfaces.remove(i);
            }
        }
        return null;
    }

    @NotNull
    private Surface<S> createSurface(int x, int y, int width, int height, boolean floor) {
        Surface<S> surface = new Surface<>(x, y, width, height, floor);
        if (this.stateFactory != null) {
            surface.state = this.stateFactory.apply(surface);
        }
        return surface;
    }

    /**
     * @return All surfaces, including the screen floor
     */
    @NotNull
    public List<Surface<S>> all() {
        return this.allView;
    }

    /**
     * @return Only the surfaces that came from the collision boxes (no floor)
     */
    @NotNull
    public List<Surface<S>> elements() {
        return this.elementsView;
    }

    /**
     * @return The screen bottom edge surface, which covers the whole screen and
     * is the very last fallback.
     */
    @NotNull
    public Surface<S> floor() {
        return this.floor;
    }

    /**
     * @return The total walkable width of all surfaces
     */
    public int totalWidth() {
        return this.totalWidth;
    }

    /**
     * @return A counter that ticks up every time the surfaces changed.
     */
    public int version() {
        return this.version;
    }

    /**
     * Picks a surface at random, weighted by surface width.<br>
     * The picked surface could be the screen floor.
     */
    @NotNull
    public Surface<S> pick(@NotNull PixelRandom random) {
        // r lies in [0, totalWidth). Example with a 400 wide floor and one 100 wide box: r below
        // 400 picks the floor, 400 to 499 picks the box.
        float r = random.next() * this.totalWidth;
        if (r < this.floor.width) {
            return this.floor;
        }
        r -= this.floor.width;
        for (Surface<S> surface : this.elements) {
            if (r < surface.width) {
                return surface;
            }
            r -= surface.width;
        }
        // Reached only if r is left over after every element, e.g. before the first update, when
        // all widths are 0.
        return this.floor;
    }

    /**
     * Finds the first surface a character crosses when falling down.
     *
     * @param fromY The bottom of the character at the last frame
     * @param toY   The bottom of the character after the fall
     */
    @Nullable
    public Surface<S> findLanding(float x, float fromY, float toY) {
        // Returns the first match in list order, not the nearest surface.
        for (Surface<S> surface : this.all) {
            if (!surface.spans(x)) {
                continue;
            }
            int rest = surface.restY();
            // fromY must be strictly above restY, so a character already resting there doesn't
            // land on the same surface again.
            if ((fromY < rest) && (toY >= rest)) {
                return surface;
            }
        }
        return null;
    }

    /**
     * @return The element the point is touching, or null (the screen floor doesn't count)
     */
    @Nullable
    public Surface<S> findElementAt(float x, float y) {
        for (Surface<S> surface : this.elements) {
            if (surface.contains(x, y)) {
                return surface;
            }
        }
        return null;
    }

    /**
     * A walkable piece of ground.<br>
     * Its {@link #restY()} is one pixel above the top edge.
     *
     * @param <S> The type of the object you attach to this surface
     */
    public static final class Surface<S> {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean floor;
        @Nullable
        private S state;

        private Surface(int x, int y, int width, int height, boolean floor) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.floor = floor;
        }

        public int x() {
            return this.x;
        }

        public int y() {
            return this.y;
        }

        public int width() {
            return this.width;
        }

        public int height() {
            return this.height;
        }

        public int right() {
            return this.x + this.width;
        }

        public int bottom() {
            return this.y + this.height;
        }

        /**
         * @return True for the screen bottom edge surface, which is not based on a collision box
         */
        public boolean isFloor() {
            return this.floor;
        }

        /**
         * @return The y position one pixel above the top edge of this surface
         */
        public int restY() {
            return this.y - 1;
        }

        public boolean spans(float x) {
            // Half-open: the right edge itself is not part of the surface.
            return (x >= this.x) && (x < this.x + this.width);
        }

        public boolean contains(float x, float y) {
            // A surface with height 0 (like the floor) never contains any point.
            return this.spans(x) && (y >= this.y) && (y < this.y + this.height);
        }

        /**
         * Keeps any object you want to attach to this surface.
         *
         * @return Null if no state was set
         */
        @Nullable
        public S state() {
            return this.state;
        }

        public void setState(@Nullable S state) {
            this.state = state;
        }

        private boolean hasBounds(@NotNull CollisionAreaBounds box) {
            // Exact match of all four values; used to recycle surfaces and their states across
            // updates.
            return (this.x == box.x()) && (this.y == box.y()) && (this.width == box.width()) && (this.height == box.height());
        }

    }

}
