/*
 * Reads stored text into integer, boolean and enum properties from a PropertyContainer, then
 * writes them back. It checks how each kind of property handles text it cannot parse, and how a
 * container with invulnerable properties treats later puts. Each property reads its value with
 * deserialize, which runs only after all values have been put into the container.
 */
package de.ixlevia.fancymenu.util.properties;

import de.ixlevia.fancymenu.TestGame;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PropertyTest {

    @Test
    void storedTextIsReadBackOrFallsBackToTheDefault() {
        TestGame.start();
        PropertyContainer stored = new PropertyContainer("test");
        // Text that is not a number, for a free-input integer.
        stored.putProperty("size", "{\"placeholder\":\"x\"}");
        stored.putProperty("range", "not a number");
        // Upper-case "TRUE", which reads as true.
        stored.putProperty("flag", "TRUE");
        // Matches MINUTES in a different case.
        stored.putProperty("layers", "Minutes");
        stored.putProperty("other_layers", "sideways");
        Property.IntegerProperty size = Property.integerProperty("size", 5, "size", Property.NumericInputBehavior.builder().freeInput().build());
        Property.IntegerProperty range = Property.integerProperty("range", 7, "range", Property.NumericInputBehavior.builder().rangeInput(1, 10).build());
        Property.BooleanProperty flag = Property.booleanProperty("flag", false, "flag");
        Property<TimeUnit> layers = Property.enumProperty("layers", TimeUnit.SECONDS, "layers", TimeUnit::name);
        // Reads the key "other_layers"; "sideways" names no TimeUnit, so the default HOURS stays.
        Property<TimeUnit> otherLayers = Property.enumProperty("other_layers", TimeUnit.HOURS, "layers", TimeUnit::name);
        for (Property<?> property : new Property<?>[]{size, range, flag, layers, otherLayers}) property.deserialize(stored);
        // Free input keeps text that is no number as manual input, which reads as the default while it resolves to no number.
        assertEquals("{\"placeholder\":\"x\"}", size.getManualInput());
        assertEquals(5, size.getInteger());
        // Range input takes numbers only.
        assertNull(range.getManualInput());
        assertEquals(7, range.getInteger());
        assertTrue(flag.getBoolean());
        assertEquals(TimeUnit.MINUTES, layers.get());
        assertEquals(TimeUnit.HOURS, otherLayers.get());
        // The manual input is written back as it was given.
        PropertyContainer written = new PropertyContainer("test");
        size.serialize(written);
        layers.serialize(written);
        assertEquals("{\"placeholder\":\"x\"}", written.getValue("size"));
        // Written in lower case, although it was read from "Minutes".
        assertEquals("minutes", written.getValue("layers"));
        // Invulnerable entries can't be overwritten, new ones can be added.
        written.setInvulnerableProperties(true);
        written.putProperty("layers", "hours");
        // The int put is stored as its text "3".
        written.putProperty("extra", 3);
        assertEquals("minutes", written.getValue("layers"));
        assertEquals("3", written.getValue("extra"));
        // "12.6" is a number, so it is not kept as manual input; the integer reads as 13.
        size.setManualInput("12.6");
        assertNull(size.getManualInput());
        assertEquals(13, size.getInteger());
    }

}
