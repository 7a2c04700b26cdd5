/*
 * Runs a full-screen canvas as a small state machine whose single per-frame entry is paint. The
 * first paint records the screen size and starts a background thread that builds the renderer,
 * carousel sprites, spinners and frame buffer. A loading screen stays up until that thread has
 * ended and three seconds have passed. After that the canvas moves between an animated scene with
 * a fading pixel buffer and automatically launched effects, a menu, and an editor where the user
 * colours carousel entries and queues effects. Timing uses a wall clock and a fixed 10 ms
 * simulation clock, and both are reset together on every state change. Key callbacks only set
 * static flags, and paint consumes those flags once per frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance is both the paint target and the Runnable handed to the loader thread in
 * startLoading, so run executes away from the paint path while the loading screen animates.
 */
public final class MainCanvas extends Canvas implements Runnable, Preloader {

    /**
     * Captured on the first paint; every layout calculation, the frame buffer size and the
     * rowDecay length depend on these.
     */
    public static int width;
    public static int height;
    /**
     * Set in run to the reciprocal of the renderer's projectUnitX value; spinners 1 and 2 are
     * placed at plus and minus three quarters of it on the x axis.
     */
    public static float scale;

    /**
     * Exactly one value out of 0x1, 0x2, 0x4 or 0x8 is chosen by detectPlatform from the platform
     * string. keepBacklightOn tests 0x1 and 0x4 on every paint, and detectPlatform flashes once
     * when 0x1 or 0x2 is set.
     */
    public static int platformFlags = 0;
    /**
     * Read by paint: 0 first frame, 1 loading, 2 scene, 3 error text, 4 menu, 5 editor; any other
     * value draws nothing.
     */
    private static int state;
    /**
     * Holds the state that opened the menu (the scene, 2) so restoreState can return to it.
     */
    private static int savedState;

    /**
     * Thread that executes run; drawLoading polls isAlive on it and clears the reference once it
     * has ended and the minimum loading time has passed.
     */
    private Thread loader;
    public static Renderer renderer;

    /**
     * Exception name shown on the error screen, drawn above statusText.
     */
    private String errorText = "";
    public static String statusText = "";

    /**
     * Index into sprites acted on by the editor; 0 to 8 are recolourable models and 9 to 12
     * trigger the fire-key actions in drawEditor.
     */
    private int selectedIndex;

    /**
     * Thirteen carousel entries created in run; renderSprites relies on the odd length so its two
     * loops cover each entry once.
     */
    private ModelSprite[] sprites;
    /**
     * Three spinners: 0 reacts to colour changes, 1 to moving right, 2 to moving left.
     */
    private SpinningGroup[] spinners;
    /**
     * Reused buffer that receives the selected sprite's translation each editor frame.
     */
    private static float[] sceneTranslation = new float[4];

    /**
     * Carousel offset in the same units as the 54-unit sprite spacing; drawEditor eases it toward
     * selectedIndex * 54.
     */
    private float scroll = 0.0f;
    /**
     * Next position in Particle.particles that spawnRandomEffect replays; set to 0 whenever the
     * editor hands control back to the scene.
     */
    private int effectCursor;
    private boolean autoPlay;
    /**
     * Milliseconds before auto-play may launch another effect; each launch sets 2000 and drawScene
     * subtracts 10 per simulation step, clamping at 0.
     */
    private int cooldown = 0x0;

    private ChargeMeter meter;

    /**
     * keyDown lasts one paint; keyUp, set on release, makes paint clear both flags and keyAction
     * after the frame has used them.
     */
    public static boolean keyDown;
    public static boolean keyUp;
    /**
     * Output of mapKey: a game action (1 up, 2 left, 5 right, 6 down, 8 fire), 0xB8, 0xB9, 0, or a
     * raw key code.
     */
    public static int keyAction;

    /**
     * Wall-clock time of the last state change; elapsedTime is measured from it at the start of
     * every paint.
     */
    private long startTime;
    public static int elapsedTime;
    /**
     * simulatedTime is how far the fixed-step clock has run since startTime; it is set to 0 each
     * time startTime is reset so the two clocks restart together.
     */
    public static int simulatedTime;
    /**
     * Total simulated milliseconds, advanced 10 per step in the scene and the editor; the overlay
     * slides key off it at 2000, 4000 and 4500.
     */
    public static int progress;

    /**
     * width * height RGB pixels in row-major order, allocated at the end of run and blitted with
     * drawRGB with alpha processing off.
     */
    private int[] frameBuffer;
    /**
     * Per-row countdown; drawScene darkens a row only while its counter is positive and decrements
     * it once per frame.
     */
    public static int[] rowDecay;

    /**
     * Fourteen RGB colours addressed by paletteIndex; its length bounds every random colour pick
     * and every wrap of a sprite's colour.
     */
    public static final int[] palette = {0xFF21, 0xFF90, 0xFFFF, 0x94FF, 0x26FF,
                                         0x4800FF, 0xB200FF, 0xFF00DC, 0xFF006E,
                                         0xFF0000, 0xFF6A00, 0xFFD800, 0xB6FF00, 0x4CFF00 };
    /**
     * The same fourteen colours rotated, so altPalette[i] equals palette[(i + 10) % 14]; for
     * example altPalette[4] is palette[0].
     */
    public static final int[] altPalette = {0xFF6A00, 0xFFD800, 0xB6FF00, 0x4CFF00, 0xFF21,
                                            0xFF90, 0xFFFF, 0x94FF, 0x26FF,
                                            0x4800FF, 0xB200FF, 0xFF00DC, 0xFF006E,
                                            0xFF0000 };

    /**
     * The resource store is initialised here because the first paint (state 0) writes to it and
     * starts loading from it straight away.
     */
    public MainCanvas() {
        ResourceStore.init();
        setFullScreenMode(true);
        state = 0x0;
    }

    public final void paint(Graphics g) {
        // Marks a paint in progress. After the frame, a deferred request recorded meanwhile is
        // turned into one full-screen repaint and then cleared.
        RepaintTask.paused = true;
        keepBacklightOn();
        try {
            // Recomputed from startTime on every frame, so each state sees time since its own
            // start.
            elapsedTime = (int)(System.currentTimeMillis() - startTime);
            switch (state) {
                case 0x0:
                    width = getWidth();
                    height = getHeight();
                    // Stores 0 in slot -2 for screens at least 240 pixels wide and 1 otherwise,
                    // before any resources are loaded.
                    if (width >= 0xF0) {
                        ResourceStore.setValue( -0x2, 0x0);
                    }
                    else {
                        ResourceStore.setValue( -0x2, 0x1);
                    }
                    // startLoading moves the state to 1 itself, so this branch runs once.
                    startLoading(g);
                    break;
                case 0x1:
                    drawLoading(g);
                    break;
                case 0x2:
                    drawScene(g);
                    break;
                case 0x3:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0x0, 0x0, width, height);
                    drawLabel(g, errorText, 0x0, 0x3C);
                    drawLabel(g, statusText, 0x0, 0x50);
                    break;
                case 0x4:
                    drawMenu(g);
                    break;
                case 0x5:
                    drawEditor(g);
                    break;
                default:
                    break;
            }
            // A release clears press, release and action so the key is not seen again; a press
            // without release only drops keyDown, and keyAction keeps its last value.
            if (keyUp) {
                clearKeys();
            }
            else {
                keyDown = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any exception from a state's drawing ends up on the error screen; later frames draw
            // only that screen.
            state = 0x3;
            errorText = ex.toString();
            final String s = ex.toString();
            // Keeps only the text after the last dot, e.g. "java.lang.NullPointerException"
            // becomes "NullPointerException".
            errorText = s.substring(s.lastIndexOf('.') + 0x1);
        }
        RepaintTask.paused = false;
        if (RepaintTask.deferred) {
            App.canvas.repaint(0x0, 0x0, width, height);
            RepaintTask.deferred = false;
        }
    }

    /**
     * Draws text in the small plain system font inside a filled, outlined box that is 4 pixels
     * wider than the text, anchored top-left at (x, y).
     */
    private static void drawLabel(final Graphics g, final String s,
            final int x, final int y) {
        final Font font = Font.getFont(0x0, 0x0, 0x8);
        g.setFont(font);
        final int height = g.getFont().getHeight();
        final int length = g.getFont().stringWidth(s) + 0x4;
        // Vertical inset of the text inside the box, e.g. font height 16 with baseline 12 gives 2.
        final int n = (height - font.getBaselinePosition()) / 0x2;
        g.setColor(0xFFD0D080);
        g.fillRect(x, y, length, height);
        g.setColor(0x0);
        g.drawRect(x, y, length, height);
        g.drawString(s, x + 0x2, y + n, 0x14);
    }

    /**
     * Scene frame: advances the clock, decays and blits the particle buffer, draws the carousel or
     * the overlay and the sliding images, then handles keys and auto-play.
     */
    private void drawScene(final Graphics g) {
        // advance the simulation in 10 ms steps, at most 200 ms per frame
        if (elapsedTime - simulatedTime > 0xC8) {
            // For example, elapsed 1000 with simulated 700 is clamped to 800, giving 20 steps and
            // adding 200 to progress.
            simulatedTime = elapsedTime - 0xC8;
        }
        int n = 0;
        while (simulatedTime < elapsedTime) {
            ++n;
            progress += 0xA;
            simulatedTime += 0xA;
        }
        // Particle effects are advanced by the same step count before the buffer is drawn.
        Particle2.updateAll(frameBuffer, n);
        int n2 = width * height;
        int n3 = height;
        // Walks rows bottom to top with n2 counting down through pixels, so a skipped row only has
        // to step n2 back by one row width to stay aligned.
        while (n3-- > 0) {
            if (rowDecay[n3] > 0) {
                --rowDecay[n3];
                int n4 = width;
                while (n4-- > 0) {
                    --n2;
                    final int n6 = frameBuffer[n2];
                    final int n7 = n6 & 0xFF;
                    final int n8 = n6 & 0xFF00;
                    final int n9 = n6 & 0xFF0000;
                    // darken each colour channel by one eighth
                    frameBuffer[n2] = (n7 - (n7 >> 0x3))
                            | (n8 - (n8 >> 0x3) & 0xFF00)
                            | (n9 - (n9 >> 0x3) & 0xFF0000);
                }
            }
            else {
                n2 -= width;
            }
        }
        g.drawRGB(frameBuffer, 0x0, width, 0x0, 0x0, width, height, false);
        final Image image = ResourceStore.getImage(0xC);
        // Anchor 0x14 is TOP|LEFT, so the image is drawn flush with the bottom-left corner.
        g.drawImage(image, 0x0, height - image.getHeight(), 0x14);
        // During the first 250 ms after the scene starts, the carousel is stepped in hidden mode
        // and fully rendered; after that only renderOverlay runs.
        if (elapsedTime < 0xFA) {
            this.renderSprites(n, false);
            renderer.render(g);
        }
        else {
            renderer.renderOverlay(g);
        }
        // Overlay timeline: up to 2000 the loading image is shown whole, from 2000 to 4000 it
        // slides off to the right, and after 4000 the other images slide in over 500 ms.
        if (progress < 0xFA0) {
            final int[] array;
            if ((array = (int[])ResourceStore.getObject(0xD)) != null) {
                int n10 = (progress < 0x7D0) ? 0x0 : (progress - 0x7D0);
                if (n10 > 0x7D0) {
                    n10 = 0x7D0;
                }
                // The array stores its own width in its last element; its height is the total
                // length divided by that width.
                final int n11 = array[array.length - 1];
                final int n12 = array.length / n11;
                // For example, image width 100 at progress 3000 gives n10 1000, so x is width - 50
                // and only the left half still fits on screen.
                final int n13 = width - (n11 - n11 * n10 / 0x7D0);
                g.drawRGB(array, 0x0, n11, n13, height - n12, width - n13,
                        n12, true);
            }
        }
        else {
            final Image image2;
            final int imageWidth = (image2 = ResourceStore.getImage(0xB)).getWidth();
            int width2 = width - imageWidth;
            if (progress < 0x1194) {
                // Slides in from the right edge, e.g. at progress 4250 half of the image is
                // visible.
                width2 = width - imageWidth * (progress - 0xFA0) / 0x1F4;
            }
            g.drawImage(image2, width2, height - image2.getHeight(), 0x14);
            final Image image3;
            // The image reflects autoPlay (7 when on, 6 when off) and rises from the bottom edge
            // on the same 500 ms timeline.
            final int height2 = (image3 = (autoPlay ? ResourceStore.getImage(0x7)
                    : ResourceStore.getImage(0x6))).getHeight();
            int n14 = height - height2;
            if (progress < 0x1194) {
                n14 = height - height2 * (progress - 0xFA0) / 0x1F4;
            }
            g.drawImage(image3, (width - image3.getWidth()) / 0x2, n14, 0x14);
        }
        // 0xB8 opens the menu and saves the current state, 2, for restoreState.
        if (keyDown && keyAction == 0xB8) {
            Particle2.clearAll();
            MenuPanel.selectLast();
            savedState = state;
            state = 0x4;
        }
        // 0xB9 enters the editor with fresh clocks and returns before auto-play runs, so no effect
        // is launched on this frame.
        if (keyDown && keyAction == 0xB9) {
            Particle2.clearAll();
            resetCarousel();
            state = 0x5;
            startTime = System.currentTimeMillis();
            simulatedTime = 0x0;
            return;
        }
        // Cooldown drains at 10 ms per simulation step, so pauses between launches follow
        // simulated time rather than frame count.
        if (cooldown > 0) {
            cooldown -= 0xA * n;
            if (cooldown < 0) {
                cooldown = 0x0;
            }
        }
        spawnRandomEffect();
        // Fire toggles auto-play after this frame's spawn attempt, so the change takes effect from
        // the next frame.
        if (keyDown && keyAction == 0x8) {
            autoPlay = !autoPlay;
        }
    }

    /**
     * Launches one effect when auto-play is on and the cooldown has run out. It replays queued
     * particles in order when any exist and otherwise picks a random kind and colour.
     */
    private void spawnRandomEffect() {
        if (autoPlay && cooldown <= 0) {
            // For a non-negative random value this gives 14 to 22, one per case below; any other
            // kind falls to default, which launches nothing and leaves the cooldown at 0.
            int effectType = 14 + MathTables.nextRandom() % 9;
            int paletteIndex = MathTables.nextRandom() % palette.length;
            // replay the user's queued effects in order when there are any
            if (Particle.particles.size() > 0) {
                final Particle particle = (Particle) Particle.particles
                        .elementAt(effectCursor);
                paletteIndex = particle.paletteIndex;
                // The cursor wraps to 0 after the last queued particle, so the queue replays as a
                // loop.
                if (++effectCursor >= Particle.particles.size()) {
                    effectCursor = 0;
                }
                effectType = particle.kind;
            }
            // Every effect starts at (0, 1, 0); cases 14 and 17 differ only in the fourth argument
            // passed to Spray.createAt.
            switch (effectType) {
                case 14:
                    Spray.createAt(0.0f, 1.0f, 0.0f, 1, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 15:
                    FlashEffect.spawn(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 16:
                    SpinEffect.spawn(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 17:
                    Spray.createAt(0.0f, 1.0f, 0.0f, 2, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 18:
                    Rocket2.create(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 19:
                    PulseEffect.spawn(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 20:
                    Shell.spawn(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 21:
                    Rocket.spawn(0.0f, 1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                case 22:
                    // The horizontal start is spread over about -0.5 to 0.5, e.g. a remainder of
                    // 750 gives 0.25.
                    Smoke.create((MathTables.nextRandom() % 0x3E8 - 0x1F4) / 1000.0f,
                            1.0f, 0.0f, paletteIndex);
                    cooldown = 0x7D0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * First-frame setup: clears the screen, loads the first resource batch and starts the loader
     * thread.
     */
    private void startLoading(final Graphics g) throws Exception {
        g.setColor(0x0);
        g.fillRect(0x0, 0x0, width, height);
        // The state is set to 1 before the thread starts because run does its work only when state
        // is 1.
        state = 0x1;
        ResourceStore.assignFlags(0xD, 0x2);
        // Only resources flagged so far are loaded here, including array 0xD, which drawLoading
        // shows.
        ResourceStore.loadAll();
        startTime = System.currentTimeMillis();
        (loader = new Thread(this)).start();
    }

    /**
     * Loading frame: slides the image from resource 0xD in from the right over 2000 ms, then waits
     * for the loader thread.
     */
    private void drawLoading(final Graphics g) {
        g.setColor(0x0);
        g.fillRect(0x0, 0x0, width, height);
        final int[] array;
        if ((array = (int[])ResourceStore.getObject(0xD)) != null) {
            final int min = (elapsedTime > 0x7D0) ? 0x7D0 : elapsedTime;
            final int n = array[array.length - 1];
            final int n2 = array.length / n;
            // For example, image width 120 at elapsed 1000 gives x = width - 60; from 2000 ms on,
            // the whole image is shown.
            final int n3 = width - n * min / 0x7D0;
            g.drawRGB(array, 0x0, n, n3, height - n2, width - n3, n2, true);
        }
        // Both conditions must hold: the thread has ended and at least 3000 ms have passed; the
        // clocks are then restarted so the scene begins at time 0.
        if (!loader.isAlive() && elapsedTime > 0xBB8) {
            loader = null;
            startTime = System.currentTimeMillis();
            state = 0x2;
            simulatedTime = 0x0;
        }
    }

    /**
     * Menu frame: draws the panel on black and forwards only a fresh key press to it.
     */
    private static void drawMenu(final Graphics g) throws Exception {
        g.setColor(0xFF000000);
        g.fillRect(0x0, 0x0, width, height);
        MenuPanel.draw(g);
        if (keyDown) {
            MenuPanel.handleKey(keyAction);
        }
    }

    /**
     * Prepares the carousel for the editor: shows every sprite, gives the nine colourable ones a
     * new random colour offset, engages the spinners and starts the meter.
     */
    private void resetCarousel() {
        // For example, offset 5 gives sprite 0 colour 5, sprite 3 colour 8 and sprite 8 colour 13.
        int n = MathTables.nextRandom() % palette.length;
        int length = sprites.length;
        while (length-- > 0) {
            sprites[length].show();
            // The selected sprite is cleared on each pass and only marked active again after the
            // loop.
            sprites[selectedIndex].active = false;
            if (length < 9) {
                sprites[length].paletteIndex = (length + n) % palette.length;
                sprites[length].applyColor();
            }
        }
        int length2 = spinners.length;
        while (length2-- > 0) {
            spinners[length2].engage();
        }
        sprites[selectedIndex].active = true;
        meter.start();
    }

    /**
     * Advances the carousel by n steps; b true shows the sprites and engages the spinners and
     * meter (editor), while false hides them and releases them (scene).
     */
    private void renderSprites(final int n, final boolean b) {
        // lay out the sprites to the right of the selection, then to the left
        int n2 = selectedIndex;
        // With 13 sprites, n3 is 6, so this loop places the selected sprite and six to its right,
        // and the next loop places six to its left.
        for (int n3 = sprites.length / 0x2, i = 0x0; i < n3 + 0x1; ++i) {
            float n4;
            sprites[n2].group.setTranslation(
                    n4 = 0x36 * (i + selectedIndex) - scroll, 0.0f, 0.0f);
            if (n4 < 0.0f) {
                n4 = -n4;
            }
            float n5 = 0.0f;
            if (n4 < 128.0f) {
                sprites[n2].group.setRenderingEnable(true);
                // Weight is 1 - (d / 128) squared, e.g. 1 at 0, about 0.82 at 54 and 0.29 at 108;
                // sprites 128 or more away are not rendered and get weight 0.
                n5 = (16384.0f - n4 * n4) / 128.0f / 128.0f;
            }
            else {
                sprites[n2].group.setRenderingEnable(false);
            }
            if (b) {
                sprites[n2].show();
            }
            else {
                sprites[n2].hide();
            }
            sprites[n2].update(n, n5);
            n2 = (n2 + 0x1) % sprites.length;
        }
        int n6 = selectedIndex;
        for (int n7 = sprites.length / 0x2, j = 0x1; j < n7 + 0x1; ++j) {
            // Steps backwards with wrap-around, e.g. from selected 0 it visits 12, 11 and so on
            // down to 7.
            n6 = (n6 - 0x1 + sprites.length) % sprites.length;
            float n8;
            sprites[n6].group.setTranslation(
                    n8 = 0x36 * (selectedIndex - j) - scroll, 0.0f, 0.0f);
            if (n8 < 0.0f) {
                n8 = -n8;
            }
            float n9 = 0.0f;
            if (n8 < 128.0f) {
                sprites[n6].group.setRenderingEnable(true);
                n9 = (16384.0f - n8 * n8) / 128.0f / 128.0f;
            }
            else {
                sprites[n6].group.setRenderingEnable(false);
            }
            if (b) {
                sprites[n6].show();
            }
            else {
                sprites[n6].hide();
            }
            sprites[n6].update(n, n9);
        }
        int length = spinners.length;
        while (length-- > 0) {
            if (b) {
                spinners[length].engage();
            }
            else {
                spinners[length].release();
            }
            // While an action entry (index 9 or above) is selected, spinner 0 is released on every
            // pass, after any engage of it.
            if (selectedIndex >= 9) {
                spinners[0].release();
            }
            spinners[length].update(n);
        }
        // Queued particles and the meter advance with the same step count as the sprites.
        Particle.updateAll(n, b);
        if (b) {
            meter.start();
        }
        else {
            meter.stop();
        }
        meter.update(n);
    }

    /**
     * Editor frame: fades the buffer, eases the carousel scroll, renders it, draws the sliding
     * images and applies one key action.
     */
    private void drawEditor(final Graphics g) throws IOException {
        // halve every channel to fade out the previous frame
        int length = frameBuffer.length;
        while (length-- > 0) {
            // Masking each channel's low bit keeps the shift from carrying into the channel below,
            // e.g. 0x818181 becomes 0x404040.
            frameBuffer[length] = (frameBuffer[length] & 0xFEFEFE) >> 1;
        }
        g.drawRGB(frameBuffer, 0x0, width, 0x0, 0x0, width, height, false);
        final ModelSprite modelSprite;
        (modelSprite = sprites[selectedIndex]).group
                .getTranslation(sceneTranslation);
        if (elapsedTime - simulatedTime > 0xC8) {
            simulatedTime = elapsedTime - 0xC8;
        }
        int n = 0;
        while (simulatedTime < elapsedTime) {
            ++n;
            // Moves 1/16 of the remaining distance per 10 ms step, e.g. from 0 toward 54 the first
            // step gives 3.375.
            scroll = (scroll * 15.0f + selectedIndex * 0x36) / 16.0f;
            progress += 0xA;
            simulatedTime += 0xA;
        }
        this.renderSprites(n, true);
        renderer.render(g);
        if (progress < 0xFA0) {
            final int[] array;
            if ((array = (int[])ResourceStore.getObject(0xD)) != null) {
                int n2 = (progress < 0x7D0) ? 0x0 : (progress - 0x7D0);
                if (n2 > 0x7D0) {
                    n2 = 0x7D0;
                }
                final int n3 = array[array.length - 1];
                final int n4 = array.length / n3;
                final int n5 = width - (n3 - n3 * n2 / 0x7D0);
                g.drawRGB(array, 0x0, n3, n5, height - n4, width - n5, n4,
                        true);
            }
        }
        else {
            final Image image;
            // Image 9 when effects are queued and 0xA when the queue is empty, sliding in on the
            // same timeline as in the scene.
            final int imageWidth = (image = ((Particle.particles.size() > 0) ? ResourceStore
                    .getImage(0x9) : ResourceStore.getImage(0xA)))
                    .getWidth();
            int width2 = width - imageWidth;
            if (progress < 0x1194) {
                width2 = width - imageWidth * (progress - 0xFA0) / 0x1F4;
            }
            g.drawImage(image, width2, height - image.getHeight(), 0x14);
        }
        final Image image2 = ResourceStore.getImage(0x8);
        g.drawImage(image2, 0x0, height - image2.getHeight(), 0x14);
        // 0xB9 returns to the scene with auto-play on and the cursor at 0, so replay starts from
        // the first queued effect.
        if (keyDown && keyAction == 0xB9) {
            state = 0x2;
            startTime = System.currentTimeMillis();
            effectCursor = 0x0;
            autoPlay = true;
            simulatedTime = 0x0;
            return;
        }
        // 0xB8 first undoes the most recent queued effect; only with an empty queue does it leave
        // for the scene.
        if (keyDown && keyAction == 0xB8) {
            if (Particle.particles.size() > 0) {
                ((Particle) Particle.particles.elementAt(Particle.particles
                        .size() - 0x1)).remove();
                Particle.particles.removeElementAt(Particle.particles.size() - 0x1);
            }
            else {
                state = 0x2;
                startTime = System.currentTimeMillis();
                effectCursor = 0x0;
                autoPlay = true;
                simulatedTime = 0x0;
                return;
            }
        }
        if (keyDown) {
            switch (keyAction) {
                // Up moves the selected model to the next colour, wrapping from 13 to 0, and
                // boosts spinner 0; action entries ignore it.
                case 0x1:
                    if (selectedIndex < 9) {
                        if (++modelSprite.paletteIndex >= palette.length) {
                            modelSprite.paletteIndex = 0x0;
                        }
                        modelSprite.applyColor();
                        spinners[0].boost();
                        break;
                    }
                    break;
                // Right selects the next entry. Wrapping past 12 to 0 also subtracts 54 * 13 = 702
                // from scroll so the easing continues from the equivalent spot, e.g. 648 becomes
                // -54 and eases to 0.
                case 0x5:
                    sprites[selectedIndex].active = false;
                    if (++selectedIndex >= sprites.length) {
                        scroll -= 0x36 * sprites.length;
                        selectedIndex = 0x0;
                    }
                    sprites[selectedIndex].active = true;
                    spinners[0x1].boost();
                    break;
                // Left mirrors right: wrapping from 0 to 12 adds 702 to scroll, and spinner 2 is
                // boosted.
                case 0x2:
                    sprites[selectedIndex].active = false;
                    if (--selectedIndex < 0) {
                        selectedIndex = sprites.length - 0x1;
                        scroll += 0x36 * sprites.length;
                    }
                    sprites[selectedIndex].active = true;
                    spinners[0x2].boost();
                    break;
                case 0x6:
                    if (selectedIndex < 9) {
                        if (--modelSprite.paletteIndex < 0) {
                            modelSprite.paletteIndex = palette.length - 0x1;
                        }
                        modelSprite.applyColor();
                        break;
                    }
                    break;
                // Fire on a colourable model queues one particle from it; fire on entries 9 to 12
                // runs the actions below.
                case 0x8:
                    if (selectedIndex < 9) {
                        new Particle(sprites[selectedIndex], renderer);
                        break;
                    }
                    // Entry 9 replaces the queue with ten random particles. remove is called on
                    // those created while n6 is at least ChargeMeter.segments, e.g. with six
                    // segments that is the first four (n6 from 9 to 6).
                    if (selectedIndex - 9 == 0) {
                        int size = Particle.particles.size();
                        // Walks from the end, so the element removed by index each pass is the
                        // same one whose remove was just called.
                        while (size-- > 0) {
                            final Particle particle2 = (Particle) Particle.particles
                                    .elementAt(size);
                            particle2.remove();
                            Particle.particles.removeElementAt(Particle.particles
                                    .size() - 0x1);
                        }
                        int n6 = 0xA;
                        while (n6-- > 0) {
                            final Particle particle3 = new Particle(
                                    sprites[MathTables.nextRandom() % 9],
                                    renderer, MathTables.nextRandom()
                                            % palette.length);
                            if (n6 > ChargeMeter.segments - 0x1) {
                                particle3.remove();
                            }
                        }
                        break;
                    }
                    // Entry 10 undoes the last queued effect and does nothing when the queue is
                    // empty.
                    if (selectedIndex - 9 == 0x1) {
                        if (Particle.particles.size() > 0) {
                            ((Particle) Particle.particles
                                    .elementAt(Particle.particles.size() - 0x1))
                                    .remove();
                            Particle.particles.removeElementAt(Particle.particles
                                    .size() - 0x1);
                            break;
                        }
                        break;
                    }
                    else if (selectedIndex - 9 == 0x2) {
                        // Entry 11 returns to the scene and keeps the queue for replay.
                        state = 0x2;
                        startTime = System.currentTimeMillis();
                        effectCursor = 0x0;
                        autoPlay = true;
                        simulatedTime = 0x0;
                        return;
                    }
                    else {
                        // Entry 12 empties the queue and then returns to the scene, where
                        // auto-play falls back to random effects.
                        if (selectedIndex - 9 == 0x3) {
                            int size2 = Particle.particles.size();
                            while (size2-- > 0) {
                                final Particle particle5 = (Particle) Particle.particles
                                        .elementAt(size2);
                                particle5.remove();
                                Particle.particles.removeElementAt(Particle.particles
                                        .size() - 0x1);
                            }
                            state = 0x2;
                            startTime = System.currentTimeMillis();
                            simulatedTime = 0x0;
                            effectCursor = 0x0;
                            autoPlay = true;
                            return;
                        }
                        break;
                    }
            }
        }
    }

    /**
     * Restores the state saved when the scene opened the menu.
     */
    public static void restoreState() {
        state = savedState;
    }

    /**
     * Picks one platformFlags value from the microedition.platform prefix and flashes the
     * backlight once when bit 0x1 or 0x2 is set.
     */
    private static void detectPlatform() {
        final String property;
        // Every prefix is tested, so the last match wins; with no property or no match,
        // platformFlags keeps its previous value.
        if ((property = System.getProperty("microedition.platform")) != null) {
            if (property.startsWith("Nokia5500")) {
                platformFlags = 0x1;
            }
            if (property.startsWith("Nokia6288")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia6300")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia7370")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("NokiaE65")) {
                platformFlags = 0x2;
            }
            if (property.startsWith("NokiaN71")) {
                platformFlags = 0x1;
            }
            if (property.startsWith("NokiaN73")) {
                platformFlags = 0x1;
            }
            if (property.startsWith("Nokia3109")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia3110")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia6085")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia6111")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("Nokia6125")) {
                platformFlags = 0x4;
            }
            if (property.startsWith("SonyEricssonK550")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK610")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW610")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW700")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW710")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK750")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonZ550")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonZ610")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW810")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK790")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK800")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK810")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW850")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW880")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK310")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK320")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonK510")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW200")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonW300")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonZ520")) {
                platformFlags = 0x8;
            }
            if (property.startsWith("SonyEricssonZ530")) {
                platformFlags = 0x8;
            }
        }
        if ((platformFlags & 0x3) > 0) {
            // Integer.MAX_VALUE is passed as the flash duration in milliseconds.
            Display.getDisplay(App.instance).flashBacklight(Integer.MAX_VALUE);
        }
    }

    /**
     * Called at the start of every paint; does nothing until App.instance is set.
     */
    private static void keepBacklightOn() {
        final App midlet;
        if ((midlet = App.instance) == null) {
            return;
        }
        if ((platformFlags & 0x1) > 0) {
            Display.getDisplay(midlet).flashBacklight(Integer.MAX_VALUE);
        }
        if ((platformFlags & 0x4) > 0) {
            // For flag 0x4 the flash is started and then immediately set to a zero duration.
            Display.getDisplay(midlet).flashBacklight(Integer.MAX_VALUE);
            Display.getDisplay(midlet).flashBacklight(0);
        }
    }

    /**
     * Builds everything the scene and editor need; it runs on the loader thread while drawLoading
     * animates.
     */
    public final void run() {
        try {
            // This runs only during loading, so a later start or call while in another state does
            // nothing.
            if (state == 0x1) {
                MenuPanel.setOrigin(width, height);
                detectPlatform();
                renderer = new Renderer(width, height);
                scale = 1.0f / renderer.projectUnitX();
                // Resources are flagged for the second batch and then loaded together by loadAll
                // below.
                ResourceStore.assignFlags(0xB, 0x2);
                ResourceStore.assignFlags(0xC, 0x2);
                ResourceStore.assignFlags(0x6, 0x2);
                ResourceStore.assignFlags(0x7, 0x2);
                ResourceStore.assignFlags(0x8, 0x2);
                ResourceStore.assignFlags(0x9, 0x2);
                ResourceStore.assignFlags(0xA, 0x2);
                ResourceStore.setFlags(327680, 2);
                ResourceStore.setFlags(851982, 1);
                ResourceStore.setFlags(65564, 2);
                ResourceStore.loadAll();
                // Particle effects are sized to the screen before the frame buffer exists; the
                // buffer is allocated at the end of this block.
                Particle2.configure(width, height);
                meter = new ChargeMeter(renderer);
                meter.update(1);
                // Each model resource is passed to releaseRange as soon as the objects built from
                // it exist.
                ResourceStore.releaseRange(0x1C, 0x3);
                sprites = new ModelSprite[13];
                // Random colour offset for the first nine sprites, taken modulo 14 in the same way
                // as in resetCarousel.
                int n = MathTables.nextRandom() % palette.length;
                for (int i = 0; i < 9; ++i) {
                    sprites[i] = new ModelSprite(14 + i, renderer,
                            (i + n) % palette.length);
                    sprites[i].applyColor();
                    ResourceStore.releaseRange(14 + i, 0x3);
                }
                // Entries 9 to 12 are the action entries that drawEditor handles under fire; each
                // is built from its own resource, and three of them get paletteIndex -1.
                sprites[9] = new ModelSprite(0x17, renderer, -1);
                ResourceStore.releaseRange(0x17, 0x3);
                ResourceStore.releaseRange(0x1D, 0x3);
                sprites[0xA] = new ModelSprite(0x1A, renderer, -1);
                ResourceStore.releaseRange(0x1A, 0x3);
                sprites[0xB] = new ModelSprite(0x18, renderer, 0x0);
                ResourceStore.releaseRange(0x18, 0x3);
                sprites[0xC] = new ModelSprite(0x19, renderer, -1);
                ResourceStore.releaseRange(0x19, 0x3);
                selectedIndex = 0x0;
                spinners = new SpinningGroup[3];
                // All three spinners are built from resource 0x1B with angles -90, 180 and 0
                // before that resource is released; spinner 0 sits at y and z 42, and the others
                // at x ±0.75 * scale.
                spinners[0] = new SpinningGroup(renderer, ResourceStore
                        .getBytes(0x1B), -90.0f);
                spinners[0].group.setTranslation(0.0f, 42.0f,
                        42.0f);
                spinners[1] = new SpinningGroup(renderer, ResourceStore
                        .getBytes(0x1B), 180.0f);
                spinners[1].group.setTranslation(scale
                        - scale / 4.0f, 0.0f, 42.0f);
                spinners[2] = new SpinningGroup(renderer, ResourceStore
                        .getBytes(0x1B), 0.0f);
                spinners[2].group.setTranslation(-scale
                        + scale / 4.0f, 0.0f, 42.0f);
                ResourceStore.releaseRange(0x1B, 0x3);
                autoPlay = true;
                // The buffers come last; drawScene first touches them only after drawLoading has
                // seen this thread end.
                frameBuffer = new int[width * height];
                rowDecay = new int[height];
            }
        }
        catch (Exception ex) {
            // A failure is printed and the thread ends, so drawLoading still moves on once three
            // seconds have passed.
            ex.printStackTrace();
        }
    }

    /**
     * Resets all key input so nothing from the last key carries into the next frame.
     */
    private static void clearKeys() {
        keyUp = false;
        keyDown = false;
        keyAction = 0x0;
    }

    // soft keys map to 0xB8 / 0xB9 unless the device reports them as a direction
    private int mapKey(final int n) {
        // Digits 2, 4, 6, 8 and 5 become the game actions up, left, right, down and fire; other
        // digits and star stay as their own key codes, and pound gives 0 so it triggers no action.
        int gameAction = 0x0;
        switch (n) {
            case 0x23:
                gameAction = 0x0;
                break;
            case 0x39:
                gameAction = 0x39;
                break;
            case 0x38:
                gameAction = 0x6;
                break;
            case 0x37:
                gameAction = 0x37;
                break;
            case 0x36:
                gameAction = 0x5;
                break;
            case 0x35:
                gameAction = 0x8;
                break;
            case 0x34:
                gameAction = 0x2;
                break;
            case 0x33:
                gameAction = 0x33;
                break;
            case 0x32:
                gameAction = 0x1;
                break;
            case 0x31:
                gameAction = 0x31;
                break;
            case 0x30:
                gameAction = 0x30;
                break;
            // Key codes 22 and 21 are treated like the negative codes: 0xB8 and 0xB9 respectively,
            // unless a direction is reported.
            case 0x16:
                gameAction = 0xB8;
                try {
                    final int gameAction2;
                    if ((gameAction2 = this.getGameAction(n)) == 0x1
                            || gameAction2 == 0x6 || gameAction2 == 0x2
                            || gameAction2 == 0x5) {
                        gameAction = gameAction2;
                    }
                }
                catch (Exception ex) {}
                break;
            case 0x15:
                gameAction = 0xB9;
                try {
                    final int gameAction3;
                    if ((gameAction3 = this.getGameAction(n)) == 0x1
                            || gameAction3 == 0x6 || gameAction3 == 0x2
                            || gameAction3 == 0x5) {
                        gameAction = gameAction3;
                    }
                }
                catch (Exception ex2) {}
                break;
            case 0x2A:
                gameAction = 0x2A;
                break;
            case -1:
                gameAction = 0xB9;
                try {
                    final int gameAction4;
                    if ((gameAction4 = this.getGameAction(n)) == 0x1
                            || gameAction4 == 0x6 || gameAction4 == 0x2
                            || gameAction4 == 0x5) {
                        gameAction = gameAction4;
                    }
                }
                catch (Exception ex3) {}
                break;
            case -4:
                gameAction = 0xB8;
                try {
                    final int gameAction5;
                    if ((gameAction5 = this.getGameAction(n)) == 0x1
                            || gameAction5 == 0x6 || gameAction5 == 0x2
                            || gameAction5 == 0x5) {
                        gameAction = gameAction5;
                    }
                }
                catch (Exception ex4) {}
                break;
            case -6:
                gameAction = 0xB9;
                try {
                    final int gameAction6;
                    if ((gameAction6 = this.getGameAction(n)) == 0x1
                            || gameAction6 == 0x6 || gameAction6 == 0x2
                            || gameAction6 == 0x5) {
                        gameAction = gameAction6;
                    }
                }
                catch (Exception ex5) {}
                break;
            case -7:
                gameAction = 0xB8;
                try {
                    final int gameAction7;
                    if ((gameAction7 = this.getGameAction(n)) == 0x1
                            || gameAction7 == 0x6 || gameAction7 == 0x2
                            || gameAction7 == 0x5) {
                        gameAction = gameAction7;
                    }
                }
                catch (Exception ex6) {}
                break;
            case -21:
                gameAction = 0xB9;
                try {
                    final int gameAction8;
                    if ((gameAction8 = this.getGameAction(n)) == 0x1
                            || gameAction8 == 0x6 || gameAction8 == 0x2
                            || gameAction8 == 0x5) {
                        gameAction = gameAction8;
                    }
                }
                catch (Exception ex7) {}
                break;
            case -22:
                gameAction = 0xB8;
                try {
                    final int gameAction9;
                    if ((gameAction9 = this.getGameAction(n)) == 0x1
                            || gameAction9 == 0x6 || gameAction9 == 0x2
                            || gameAction9 == 0x5) {
                        gameAction = gameAction9;
                    }
                }
                catch (Exception ex8) {}
                break;
            case -202:
                gameAction = 0xB9;
                try {
                    final int gameAction10;
                    if ((gameAction10 = this.getGameAction(n)) == 0x1
                            || gameAction10 == 0x6 || gameAction10 == 0x2
                            || gameAction10 == 0x5) {
                        gameAction = gameAction10;
                    }
                }
                catch (Exception ex9) {}
                break;
            case -203:
                gameAction = 0xB8;
                try {
                    final int gameAction11;
                    if ((gameAction11 = this.getGameAction(n)) == 0x1
                            || gameAction11 == 0x6 || gameAction11 == 0x2
                            || gameAction11 == 0x5) {
                        gameAction = gameAction11;
                    }
                }
                catch (Exception ex10) {}
                break;
            default:
                try {
                    // Any other key is left to the platform; if getGameAction throws for that
                    // code, the result stays 0.
                    gameAction = this.getGameAction(n);
                }
                catch (Exception ex11) {}
                break;
        }
        return gameAction;
    }

    /**
     * Pound opens the URL before mapping; since it maps to 0, it causes no other action.
     */
    public final void keyPressed(final int n) {
        super.keyPressed(n);
        if (n == 0x23) {
            App.openUrl();
        }
        keyAction = this.mapKey(n);
        keyDown = true;
    }

    public final void keyReleased(final int n) {
        super.keyReleased(n);
        // The action is mapped again on release, and keyUp makes the next paint act on it once and
        // then clear all key flags.
        keyAction = this.mapKey(n);
        keyUp = true;
    }

    /**
     * Repeats are not turned into actions; only the base handler runs, so holding a key acts once.
     */
    public final void keyRepeated(final int n) {
        super.keyRepeated(n);
    }
}
