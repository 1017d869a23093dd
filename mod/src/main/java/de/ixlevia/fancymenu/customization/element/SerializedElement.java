/*
 * The saved values of one element, held in a property container of type element.
 */
package de.ixlevia.fancymenu.customization.element;

import de.ixlevia.fancymenu.util.properties.PropertyContainer;

/**
 * The saved values of one element, as a block of a layout.
 */
public class SerializedElement extends PropertyContainer {

    public SerializedElement() {
        super("element");
    }

}
