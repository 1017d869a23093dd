/*
 * Stand-in for the game's client (outside code that can't be had): it holds the run directory,
 * the window, the font, the saves folder, the texture manager, the renderer's main target, the
 * mouse and keyboard handlers and the open screen, and runs deferred tasks, ticks and frames on the
 * calling thread. A world it loads is run by a server in the same process.
 * No rendering engine: a frame hands a GuiGraphicsExtractor to the open screen.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CompletableFuture;
import modloader.ModNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.jetbrains.annotations.Nullable;

public class Minecraft implements WindowEventHandler {

    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    @Nullable
    public Screen screen;
    /** The loaded world, null in the menus. */
    @Nullable
    public ClientLevel level;
    @Nullable
    private ClientPacketListener connection;
    private final Window window;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    private final LevelStorageSource levelSource;
    public final GameRenderer gameRenderer;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager() {};
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean running = true;

    public Minecraft(File gameDirectory, int windowWidth, int windowHeight) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(this, windowWidth, windowHeight);
        this.levelSource = new LevelStorageSource(new File(gameDirectory, "saves").toPath());
        this.gameRenderer = new GameRenderer(windowWidth, windowHeight);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        instance = this;
        this.updateTitle();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return this.window;
    }

    /** The window changed its size: the GUI and the main render target follow. */
    @Override
    public void resizeDisplay() {
        this.resizeGui();
        this.gameRenderer.mainRenderTarget().resize(this.window.getWidth(), this.window.getHeight());
    }

    /** Sets the GUI scale from the options and lays the open screen out anew. */
    public void resizeGui() {
        this.window.setGuiScale(this.window.calculateScale(this.options.guiScale().get()));
        if (this.screen != null) {
            this.screen.resize(this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    /** The window title the game wants to show. */
    public String createTitle() {
        // A fixed string in this stub, unlike the game, whose title also carries its version, a
        // mark when the client is modded and, in a world, whether the game is singleplayer or
        // multiplayer.
        return "Minecraft";
    }

    public void updateTitle() {
        this.window.setTitle(this.createTitle());
    }

    public LevelStorageSource getLevelSource() {
        return this.levelSource;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public void setScreen(@Nullable Screen screen) {
        // With a null screen no screen stays open in this stub, unlike the game, which opens the
        // title screen when no world is loaded.
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    /**
     * Loads a world that the server runs and joins it: the client world, the client's player in the
     * server's level and the connection between the two; packets from the server are handled on the
     * game's thread (as deferred tasks).
     */
    public void loadWorld(MinecraftServer server) {
        ServerPlayer player = new ServerPlayer(server.overworld(), new ServerGamePacketListenerImpl(packet -> this.execute(() -> ModNetworking.receiveOnClient(packet))));
        this.connection = new ClientPacketListener(player);
        this.level = new ClientLevel();
    }

    /** Leaves the world. */
    public void disconnect() {
        this.connection = null;
        this.level = null;
    }

    /** The connection to the server of the world, null in the menus. */
    @Nullable
    public ClientPacketListener getConnection() {
        return this.connection;
    }

    /** One client tick. */
    public void tick() {
        // Only the open screen ticks in this stub, unlike the game, whose tick also advances the
        // GUI, the loaded world and its player.
        if (this.screen != null) {
            this.screen.tick();
        }
    }

    /** Queues a task, from any thread, to run on the game's thread at the start of the next frame. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /** Runs the queued tasks. */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }

    /** One pass of the game loop: the queued tasks, a tick, then a frame, presented by the window. */
    public void runTick(boolean tick) {
        this.runAllTasks();
        if (tick) {
            this.tick();
        }
        if (this.screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
            int mouseX = (int) this.mouseHandler.toGuiX(this.mouseHandler.xpos());
            int mouseY = (int) this.mouseHandler.toGuiY(this.mouseHandler.ypos());
            this.screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, 0.0F);
            this.gameRenderer.getGuiRenderer().render(graphics.getRenderState());
        }
        this.window.updateDisplay();
    }

    /** Reloads the resource packs; the stand-in has none to read, so it is done at once. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.gameThread;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void stop() {
        this.running = false;
    }

}
