/*
 * Follows parent-container and anchor links upward from an element to answer whether it lies
 * inside, or depends on, another one. Both walks keep a set of visited nodes, so a cycle in the
 * links ends the walk with false instead of looping forever.
 */
package de.ixlevia.fancymenu.customization.element.container;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Walks the container hierarchy of elements.
 */
public class ElementContainerHierarchy {

    /** Whether the element sits in the container, directly or in one of its nested containers. */
    public static boolean isInContainer(@NotNull AbstractElement element, @NotNull ElementContainer container) {
        Set<ElementContainer> seen = new HashSet<>();
        ElementContainer parent = element.getParentContainer();
        // Because seen.add returns false on a repeat, the loop stops when containers nest in a
        // circle. Example: A sits in B and B sits in A, and the question is about C; the walk
        // visits A, then B, meets A again and returns false.
        while ((parent != null) && seen.add(parent)) {
            if (parent == container) return true;
            parent = parent.getContainerElement().getParentContainer();
        }
        return false;
    }

    /**
     * Whether the element depends on the other one: it sits in it or is anchored to it, directly
     * or through the containers and anchors of the elements it depends on.
     */
    public static boolean dependsOn(@NotNull AbstractElement element, @NotNull AbstractElement other) {
        return dependsOn(element, other, new HashSet<>());
    }

    private static boolean dependsOn(@NotNull AbstractElement element, @NotNull AbstractElement other, @NotNull Set<AbstractElement> seen) {
        // The set is shared by the anchor branch and the container branch, so an element reached
        // both ways is explored once; a repeat gives false.
        if (!seen.add(element)) return false;
        AbstractElement anchor = element.getElementAnchorPointParent();
        // The anchor chain is tried first; if it does not lead to other, the walk falls through to
        // the container chain.
        if ((anchor != null) && ((anchor == other) || dependsOn(anchor, other, seen))) return true;
        ElementContainer parent = element.getParentContainer();
        if (parent == null) return false;
        AbstractElement parentElement = parent.getContainerElement();
        // The container element counts as a dependency itself; after it, its own anchor and
        // container are followed.
        return (parentElement == other) || dependsOn(parentElement, other, seen);
    }

}
