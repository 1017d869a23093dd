/*
 * Unit checks of the scrolling building blocks, run without a game: snap point lists, the
 * ContentScroller axis with its clamped target and position, the rest, drift and rest cycle of
 * AutoScroll, and the snap mode fallback.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

class ScrollRulesTest {

    @Test
    void snapPointsAreClampedSortedAndDeduplicated() {
        ScrollSnapPoints points = new ScrollSnapPoints();
        points.add(150);
        points.add(-20);
        points.add(40.3);
        points.add(40);
        points.add(Double.NaN);
        points.addPages(30, 100);
        // finish clamps every point into 0..100, drops NaN, sorts the points and merges near
        // duplicates, and next and nearest then work on that list.
        points.finish(100);
        // 0, 30, 40, 60, 90, 100: the 40.3 merged into 40, 150 clamped onto 100, -20 onto 0.
        assertEquals(30, points.next(0, true));
        assertEquals(40, points.next(30, true));
        assertEquals(90, points.next(100, false));
        // At the end, a forward next stays on 100 rather than failing.
        assertEquals(100, points.next(100, true));
        // 70 is 10 away from 60 and 20 away from 90.
        assertEquals(60, points.nearest(70));
        assertEquals(60, points.nearest(75), "a tie goes to the lower point");
    }

    @Test
    void scrollerClampsAddsWheelStepsToTheTargetAndDriftsWithLeftover() {
        ContentScroller scroller = new ContentScroller();
        scroller.setRange(0, 100);
        ContentScroller.Axis axis = scroller.y();
        assertTrue(axis.scrollBy(60));
        // The second step's target of 120 is clamped to 100 and still counts as a move.
        assertTrue(axis.scrollBy(60));
        assertEquals(100, axis.getTarget());
        assertEquals(0, axis.getPosition(), "smooth scrolling moves only on update");
        scroller.update(1.0);
        assertEquals(100, axis.getPosition());
        assertFalse(axis.scrollBy(5), "already at the end");
        // drift moves as far as the range allows, 100 back to 0, and returns the 3 it could not
        // use.
        assertEquals(-3, axis.drift(-103), 0.0001);
        assertTrue(axis.isAtStart());
        scroller.setRange(0, 40);
        // restore takes 90 while the range is 0..40, and after the next setRange the position
        // reads 40, the end of the range.
        axis.restore(90);
        scroller.setRange(0, 40);
        assertEquals(40, axis.getPosition());
        assertEquals(100.0, axis.getPercent());
    }

    @Test
    void autoScrollRestsDriftsAndLoopsBackToTheStart() {
        ContentScroller scroller = new ContentScroller();
        scroller.setRange(0, 10);
        AutoScroll drift = new AutoScroll();
        // After 0.5 of the start rest nothing has moved, and the next 0.5 brings the position to
        // the end of the range of 10.
        drift.update(scroller.y(), 0.5, 20, true);
        assertEquals(0, scroller.y().getPosition(), "still in the start rest");
        drift.update(scroller.y(), 0.5, 20, true);
        assertEquals(10, scroller.y().getPosition());
        drift.update(scroller.y(), 1.0, 20, true);
        assertEquals(10, scroller.y().getPosition(), "resting at the end");
        // The last update, after the end rest, returns the position to 0.
        drift.update(scroller.y(), 2.0, 20, true);
        assertEquals(0, scroller.y().getPosition(), "jumped back after the end rest");
    }

    @Test
    void snapModesFallBackToTheNextSupportedOne() {
        // LINES is missing from the set, so PAGES is taken; when PAGES is missing the result is
        // NONE, not ELEMENTS.
        assertEquals(ScrollSnapMode.PAGES, ScrollSnapMode.LINES.orNextOf(EnumSet.of(ScrollSnapMode.NONE, ScrollSnapMode.PAGES)));
        assertEquals(ScrollSnapMode.NONE, ScrollSnapMode.PAGES.orNextOf(EnumSet.of(ScrollSnapMode.NONE, ScrollSnapMode.ELEMENTS)));
    }

}
