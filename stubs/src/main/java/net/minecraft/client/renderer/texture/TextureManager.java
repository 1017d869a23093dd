/*
 * Stand-in for the game's texture manager: textures registered under identifiers, closed when
 * released or replaced.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class TextureManager {

    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture previous = this.byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    @Nullable
    public AbstractTexture getTexture(Identifier location) {
        // An identifier with nothing registered gives null here, unlike the game, which loads and
        // registers that texture.
        return this.byPath.get(location);
    }

    public void release(Identifier location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

}
