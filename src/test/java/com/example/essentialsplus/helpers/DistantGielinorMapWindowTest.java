/*
 * Drives a DistantGielinorMapWindow through Swing the way a user would. Each test writes a
 * visited-tile cache into a temporary folder, opens a memory and window over it, and then clicks
 * buttons, sets the slider and combo box, and dispatches mouse and wheel events on the event
 * dispatch thread. Results are read back from the frame's south status label and from images the
 * centre canvas paints, measured with the colour predicates through bounds and shades. An EventBus
 * subclass keeps every posted plugin message and notes whether any was posted on the dispatch
 * thread. The open and close helpers set the shared cache, memory and window fields, and
 * closeWindow closes any window a test leaves open.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;

/** Drives the real window, joined as DistantGielinorExample joins it, the way a user would. */
public final class DistantGielinorMapWindowTest {
    /** 0x840000 survives RGB565 unchanged, so flat chunk images show it exactly and shading does not. */
    private static final int RED = 0x840000;
    /**
     * No green or blue and red above 100, so RED and its shades down to red 101 all match; darker
     * shades drop out.
     */
    private static final IntPredicate IS_RED = rgb -> (rgb & 0xffff) == 0 && ((rgb >> 16) & 0xff) > 100;
    /**
     * Matches the 00ff00 tiles the tests write: no red or blue, and green above 200.
     */
    private static final IntPredicate IS_GREEN = rgb -> (rgb & 0xff00ff) == 0 && ((rgb >> 8) & 0xff) > 200;
    /**
     * One exact colour, which the town-label test uses to find label pixels.
     */
    private static final IntPredicate IS_LABEL = rgb -> (rgb & 0xffffff) == 0xF1D488;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written by post on whichever thread posts, and read by waitFor on the dispatch thread and by
     * the test thread.
     */
    private final List<PluginMessage> posted = new CopyOnWriteArrayList<>();
    private volatile boolean postedOnEventDispatchThread;
    private final EventBus eventBus = new EventBus() {
        @Override
        public void post(Object event) {
            // OR-assigning keeps the flag true once any post arrives on the dispatch thread.
            postedOnEventDispatchThread |= SwingUtilities.isEventDispatchThread();
            // The cast makes any post that is not a PluginMessage throw a ClassCastException.
            posted.add((PluginMessage) event);
        }
    };
    private Path cache;
    private KnownTileMemory memory;
    private DistantGielinorMapWindow window;

    /**
     * shownFrame finds frames by title among every frame, so a frame left displayable would be
     * found again by the next test.
     */
    @After
    public void closeWindow() throws Exception {
        if (window != null) {
            close();
        }
    }

    @Test
    public void openDrawsTheCacheFitToTheWindowOrSaysItCannotLoadIt() throws Exception {
        JFrame frame = open(chunkLines(RED, false) + "3300 3300 1 0000ff\n");
        // The plane 1 tile is left out of the count: 256 surface tiles, not 257.
        assertEquals("Surface · 256 visited tiles  |  Explore Gielinor to reveal more of the map.", status(frame));
        JComponent canvas = canvas(frame);
        Rectangle red = bounds(paint(canvas), IS_RED);
        // Wider than a third of the canvas, wholly visible and centred within 2 pixels: the view
        // is fitted to the chunk.
        assertTrue(red.width > canvas.getWidth() / 3);
        assertTrue(canvas.getVisibleRect().contains(red));
        assertEquals(canvas.getWidth() / 2.0, red.getCenterX(), 2);

        close();
        // The colour field fails to parse as hex, so loading throws and the status reports the
        // failure instead of a tile count.
        assertEquals("Could not load the visited-tile cache.", status(open("3216 3216 0 not-a-colour\n")));
    }

    @Test
    public void tilesRecordedWhileOpenAppearAtTheNextRefreshBesideTheCachedOnes() throws Exception {
        JFrame frame = open("3216 3216 0 840000\n");
        // The memory was set active in open, so this tile is recorded; the count reaches 2 only
        // once the window has taken in the memory's new snapshot.
        memory.recordTile(new WorldPoint(3217, 3216, 0), RED, null);
        waitFor(() -> status(frame).startsWith("Surface · 2 visited tiles"));
    }

    @Test
    public void thePlaneSelectorShowsOnlyThatPlaneRefittedAndNamesItKeepingTheRecordingHint() throws Exception {
        JFrame frame = open(chunkLines(RED, false) + "3300 3300 1 00ff00\n");
        // Turning recording off changes only the hint after the bar.
        memory.setActive(false);
        // Index 1 is the plane that the status then names as Plane 1.
        SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class, box -> true).setSelectedIndex(1));
        assertEquals("Plane 1 · 1 visited tiles  |  Enable Distant Gielinor in Helpers to record new tiles.", status(frame));
        // The plane 1 tile lies some 2,000 pixels off the surface's fitted view: it shows only once re-fitted.
        BufferedImage image = paint(canvas(frame));
        // No red means the surface chunk is no longer drawn on plane 1.
        assertNull(bounds(image, IS_RED));
        assertNotNull(bounds(image, IS_GREEN));
    }

    @Test
    public void zoomFitPanAndPitchMoveAndRedrawTheMap() throws Exception {
        JFrame frame = open(chunkLines(RED, true));
        JComponent canvas = canvas(frame);
        Set<Integer> tiltedShades = shades(paint(canvas));
        // With the default tilt the ridge is shaded, so no pixel keeps the exact RED value.
        assertFalse(tiltedShades.contains(RED));
        assertTrue("a ridge shows more than one shade", tiltedShades.size() > 1);

        // At 0 the only slider leaves every red pixel exactly RED, so that setting draws the map
        // flat and unshaded.
        SwingUtilities.invokeAndWait(() -> find(frame, JSlider.class, slider -> true).setValue(0));
        assertEquals(Set.of(RED), shades(paint(canvas)));
        Rectangle fitted = bounds(paint(canvas), IS_RED);
        // Zooming out narrows the red area, and "+" brings it back to the fitted width within 2
        // pixels.
        click(frame, "−");
        assertTrue(bounds(paint(canvas), IS_RED).width < fitted.width);
        click(frame, "+");
        assertEquals(fitted.width, bounds(paint(canvas), IS_RED).width, 2);
        int centerX = canvas.getWidth() / 2;
        int centerY = canvas.getHeight() / 2;
        // A wheel rotation of -1 over the centre zooms in, widening the red area.
        dispatch(canvas, new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, centerX, centerY, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        assertTrue(bounds(paint(canvas), IS_RED).width > fitted.width);
        click(frame, "Fit");
        // Fit restores exactly the rectangle of the first fitted view.
        assertEquals(fitted, bounds(paint(canvas), IS_RED));

        // A press, a drag of (40, 30) and a release move the red area by the same offset within a
        // pixel.
        mouse(canvas, MouseEvent.MOUSE_PRESSED, centerX, centerY, MouseEvent.BUTTON1, false);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, centerX + 40, centerY + 30, MouseEvent.NOBUTTON, false);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, centerX + 40, centerY + 30, MouseEvent.BUTTON1, false);
        Rectangle panned = bounds(paint(canvas), IS_RED);
        assertEquals(fitted.x + 40, panned.x, 1);
        assertEquals(fitted.y + 30, panned.y, 1);
        assertFalse("a drag selects nothing", status(frame).contains("World point"));

        // A raised southern row stands in front of the rows north of it, so tilted it stays in view.
        close();
        StringBuilder raisedSouthRow = new StringBuilder(chunkLines(RED, true));
        // These 16 lines come after the ridge's lines, so the later lines win and replace its
        // southernmost row, y 3216, with green tiles raised 1536 on every corner.
        for (int x = 3216; x < 3232; x++) {
            raisedSouthRow.append(x).append(" 3216 0 00ff00 1536 1536 1536 1536\n");
        }
        assertNotNull(bounds(paint(canvas(open(raisedSouthRow.toString()))), IS_GREEN));
    }

    @Test
    public void aLeftClickSelectsTheTileUnderIt() throws Exception {
        JFrame frame = open(chunkLines(RED, false) + "3220 3221 0 00ff00\n");
        JComponent canvas = canvas(frame);
        // Clicks the green tile's centre; the status then names its world point.
        clickOn(canvas, bounds(paint(canvas), IS_GREEN), MouseEvent.BUTTON1);
        assertEquals("Surface · 256 visited tiles  |  World point: 3220, 3221, plane 0", status(frame));
    }

    @Test
    public void setGpsTargetIsOfferedOnlyWithGpsAndPostsTheTileOnTheClientThread() throws Exception {
        String tiles = chunkLines(RED, false) + "3220 3221 0 00ff00\n";
        JComponent canvas = canvas(open(tiles));
        clickOn(canvas, bounds(paint(canvas), IS_GREEN), MouseEvent.BUTTON3);
        // Without the gps plugin the right-click menu has no "Set GPS target" item.
        assertNull(onEdt(() -> gpsMenuItem()));
        close();

        // Opening again with "gps" among the installed plugin names makes the item appear.
        canvas = canvas(open(tiles, "gps"));
        clickOn(canvas, bounds(paint(canvas), IS_GREEN), MouseEvent.BUTTON3);
        SwingUtilities.invokeAndWait(() -> gpsMenuItem().doClick());
        // The message may be posted after doClick returns, so the test polls for it.
        waitFor(() -> !posted.isEmpty());
        PluginMessage message = posted.get(0);
        assertEquals("gps", message.getNamespace());
        assertEquals("path", message.getName());
        WorldPoint target = (WorldPoint) message.getData().get("target");
        assertEquals("3220 3221 0", target.getX() + " " + target.getY() + " " + target.getPlane());
        // Fails if any post happened on the event dispatch thread.
        assertFalse(postedOnEventDispatchThread);
    }

    @Test
    public void visitedTownsAreNamedOnTheSurfaceAndOverlappingLabelsDropped() throws Exception {
        // One tile inside Lumbridge; Draynor Village comes later, close enough to overlap once
        // zoomed all the way out.
        JFrame frame = open("3222 3218 0 840000\n");
        JComponent canvas = canvas(frame);
        // A wheel rotation of 100 over the centre zooms fully out, where the two town labels would
        // overlap.
        dispatch(canvas, new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, canvas.getWidth() / 2,
                canvas.getHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 100));
        Rectangle lumbridgeOnly = bounds(paint(canvas), IS_LABEL);
        assertNotNull(lumbridgeOnly);

        // A tile at (3092, 3245) is the Draynor Village tile the comment above refers to.
        memory.recordTile(new WorldPoint(3092, 3245, 0), RED, null);
        waitFor(() -> status(frame).startsWith("Surface · 2 visited tiles"));
        // The label pixels are unchanged, so the overlapping second label is not drawn.
        assertEquals(lumbridgeOnly, bounds(paint(canvas), IS_LABEL));

        SwingUtilities.invokeAndWait(() -> find(frame, JComboBox.class, box -> true).setSelectedIndex(1));
        // Plane 1 shows no town labels.
        assertNull(bounds(paint(canvas), IS_LABEL));
    }

    @Test
    public void openWhileOpenKeepsTheWindowAndReopeningAfterCloseLoadsAgain() throws Exception {
        JFrame first = open("3216 3216 0 840000\n");
        // The cache gains a line behind the open window's back.
        Files.write(cache, "3217 3216 0 840000\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        window.open();
        // A second open reuses the same frame and does not reload: the count stays at 1.
        assertSame(first, waitFor(DistantGielinorMapWindowTest::shownFrame));
        assertTrue(status(first).startsWith("Surface · 1 visited tiles"));

        // Closes as the title-bar close button would, with a WINDOW_CLOSING event.
        SwingUtilities.invokeAndWait(() -> first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> shownFrame() == null);
        window.open();
        JFrame second = waitFor(DistantGielinorMapWindowTest::shownFrame);
        assertNotSame(first, second);
        // The new frame loads the cache again and sees the appended line.
        waitFor(() -> status(second).startsWith("Surface · 2 visited tiles"));
    }

    /** Joins memory, stand-ins and window as the example does, over a cache of these lines, and waits for the load. */
    private JFrame open(String cacheLines, String... installedPlugins) throws Exception {
        // Every call uses the same file name, and Files.write truncates it, so reopening in one
        // test replaces the earlier cache.
        cache = folder.getRoot().toPath().resolve("tiles.txt");
        Files.write(cache, cacheLines.getBytes(StandardCharsets.UTF_8));
        memory = new KnownTileMemory(cache);
        memory.setActive(true);
        // The installed plugin names given to ExternalPluginManager decide whether the GPS item is
        // offered.
        window = new DistantGielinorMapWindow(memory, eventBus, new ExternalPluginManager(installedPlugins), new ClientThread());
        window.open();
        JFrame frame = waitFor(DistantGielinorMapWindowTest::shownFrame);
        // Loading may finish after the frame shows, so the test waits until the status no longer
        // starts with "Loading".
        waitFor(() -> !status(frame).startsWith("Loading"));
        return frame;
    }

    /** Closes the window as the example's close line does, and waits until it is gone. */
    private void close() throws Exception {
        window.close();
        waitFor(() -> shownFrame() == null);
    }

    /**
     * Cache lines for the whole surface chunk (201, 201), whose south-west tile is (3216, 3216). With
     * a ridge, heights rise 64 units a tile to the chunk's middle and fall after it.
     */
    private static String chunkLines(int rgb, boolean ridge) {
        StringBuilder lines = new StringBuilder();
        for (int dy = 0; dy < 16; dy++) {
            for (int dx = 0; dx < 16; dx++) {
                lines.append(String.format("%d %d 0 %06x", 3216 + dx, 3216 + dy, rgb));
                if (ridge) {
                    // Corner heights vary only with x, so the ridge runs north to south: dx 0
                    // gives west 0 and east 64, and dx 7 gives 448 and 512, the peak at x 3224.
                    int west = 512 - Math.abs(dx - 8) * 64;
                    int east = 512 - Math.abs(dx + 1 - 8) * 64;
                    // Corner order south-west, south-east, north-east, north-west gives west,
                    // east, east, west.
                    lines.append(String.format(" %d %d %d %d", west, east, east, west));
                }
                lines.append('\n');
            }
        }
        return lines.toString();
    }

    private static JFrame shownFrame() {
        for (Frame frame : Frame.getFrames()) {
            // Returns null once the frame is disposed, which waitFor treats as "not yet".
            if (frame.isDisplayable() && "Distant Gielinor".equals(frame.getTitle())) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    private static JMenuItem gpsMenuItem() {
        // Searching every window finds the menu item whether the popup is placed in its own window
        // or inside the frame.
        for (Window shown : Window.getWindows()) {
            // Only a showing item counts, so the items of hidden menus are skipped.
            JMenuItem item = find(shown, JMenuItem.class, menuItem -> menuItem.isShowing() && menuItem.getText().equals("Set GPS target"));
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static String status(JFrame frame) throws Exception {
        // The status label is the component in the south of the content pane's BorderLayout, read
        // on the dispatch thread.
        return onEdt(() -> ((JLabel) layoutPart(frame, BorderLayout.SOUTH)).getText());
    }

    private static JComponent canvas(JFrame frame) throws Exception {
        return onEdt(() -> (JComponent) layoutPart(frame, BorderLayout.CENTER));
    }

    private static Component layoutPart(JFrame frame, String place) {
        // The cast assumes the content pane uses a BorderLayout.
        return ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(place);
    }

    /**
     * Depth first in component order, testing each child before its descendants; returns the first
     * match or null.
     */
    private static <C extends Component> C find(Container root, Class<C> type, Predicate<C> which) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && which.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                C found = find((Container) child, type, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(JFrame frame, String button) throws Exception {
        // Throws a NullPointerException when no button has that text.
        SwingUtilities.invokeAndWait(() -> find(frame, AbstractButton.class, candidate -> button.equals(candidate.getText())).doClick());
    }

    /** Presses and releases the button at the target's centre; the right button's press is the popup trigger. */
    private static void clickOn(JComponent canvas, Rectangle target, int button) throws Exception {
        int x = (int) target.getCenterX();
        int y = (int) target.getCenterY();
        mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y, button, button == MouseEvent.BUTTON3);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, button, false);
    }

    private static void mouse(JComponent canvas, int id, int x, int y, int button, boolean popupTrigger) throws Exception {
        // Drag events carry BUTTON1_DOWN_MASK so the canvas sees the left button held; other
        // events carry no modifiers.
        int held = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        dispatch(canvas, new MouseEvent(canvas, id, 0, held, x, y, 1, popupTrigger, button));
    }

    private static void dispatch(JComponent canvas, MouseEvent event) throws Exception {
        // dispatchEvent runs the listeners at once, so the event is handled before the next
        // assertion.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(event));
    }

    private static BufferedImage paint(JComponent canvas) throws Exception {
        return onEdt(() -> {
            // TYPE_INT_RGB makes getRGB report an opaque alpha byte, which the predicates and
            // shades mask off.
            BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting into an image measures the canvas whether or not the screen has repainted.
            canvas.paint(image.getGraphics());
            return image;
        });
    }

    /** The smallest rectangle holding every matching pixel, or null when none matches. */
    private static Rectangle bounds(BufferedImage image, IntPredicate matches) {
        Rectangle bounds = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (matches.test(image.getRGB(x, y))) {
                    if (bounds == null) {
                        bounds = new Rectangle(x, y, 1, 1);
                    } else {
                        // Rectangle.add grows the rectangle to hold the whole 1x1 pixel.
                        bounds.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return bounds;
    }

    /**
     * The distinct colours of every pixel IS_RED accepts.
     */
    private static Set<Integer> shades(BufferedImage image) {
        Set<Integer> shades = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (IS_RED.test(image.getRGB(x, y))) {
                    // Masking off the alpha lets the set be compared with RED.
                    shades.add(image.getRGB(x, y) & 0xffffff);
                }
            }
        }
        return shades;
    }

    /** Runs the call on the event dispatch thread, where Swing state must be touched. */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait throws when called on the dispatch thread, so the call runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        // The FutureTask carries the result back, and get rethrows a failure as an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Polls the check on the event dispatch thread until it gives neither null nor false, for ten seconds at most. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        for (T value = onEdt(check); ; value = onEdt(check)) {
            // Any value but null or Boolean.FALSE ends the wait, so a check can return the object
            // it found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Sleeping on the test thread leaves the dispatch thread free to refresh the window
            // between polls.
            Thread.sleep(50);
        }
    }
}
