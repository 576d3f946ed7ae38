/*
 * Shows the tiles recorded in the tile memory as a pannable, zoomable map in its own Swing window,
 * either flat or as shaded terrain seen from a tilted camera. Opening the window loads every
 * stored chunk on a background worker. Once that first load finishes, a timer polls the memory's
 * snapshot and merges any change into the chunk map on another worker. Each result goes to the
 * inner canvas, which turns chunks into 16x16 images plus height lookups and keeps its own camera
 * state (centre, scale, pitch, plane). Window fields are only touched on the event dispatch
 * thread, which is why the public entry points re-post themselves there.
 */
package com.example.essentialsplus.helpers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.externalplugins.ExternalPluginManager;

/**
 * On-demand full-map viewer for the Distant Gielinor helper.
 *
 * <p>The tile memory is sparse, so the viewer renders one 16x16 image per visited chunk instead of creating a giant
 * world raster.</p>
 */
public final class DistantGielinorMapWindow {
    /**
     * Plugin id that must be installed before the right-click "Set GPS target" menu appears; it is
     * also the namespace of the posted message.
     */
    private static final String GPS_PLUGIN_ID = "gps";

    private final KnownTileMemory memory;
    private final EventBus eventBus;
    private final ExternalPluginManager externalPluginManager;
    private final ClientThread clientThread;
    /**
     * Null whenever no window exists. Workers compare it with the frame they were started for, so
     * results arriving after a close or a reopen are dropped.
     */
    private JFrame frame;

    private MapCanvas canvas;
    private JLabel status;
    private JComboBox<String> planeSelector;
    private Timer refreshTimer;
    /**
     * Worker for the initial full load; cancelled and cleared when the window closes.
     */
    private SwingWorker<Map<Integer, KnownTileMemory.ChunkData>, Void> loadWorker;
    /**
     * At most one merge runs at a time; while this is non-null and not done, timer ticks are
     * skipped.
     */
    private SwingWorker<Map<Integer, KnownTileMemory.ChunkData>, Void> refreshWorker;
    /**
     * Chunk map currently on screen, and the base that each refresh merges the latest snapshot
     * into.
     */
    private Map<Integer, KnownTileMemory.ChunkData> loadedChunks = Collections.emptyMap();
    /**
     * Compared by reference, not content, so only a new snapshot instance from the memory counts
     * as a change worth merging.
     */
    private Map<Integer, KnownTileMemory.ChunkData> lastSnapshot = Collections.emptyMap();

    public DistantGielinorMapWindow(
            KnownTileMemory memory,
            EventBus eventBus,
            ExternalPluginManager externalPluginManager,
            ClientThread clientThread
    ) {
        this.memory = memory;
        this.eventBus = eventBus;
        this.externalPluginManager = externalPluginManager;
        this.clientThread = clientThread;
    }

    /** Opens the viewer, creating the window if it is not already showing. */
    public void open() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::open);
            return;
        }
        // An existing window is only brought forward; it is not rebuilt or reloaded.
        if (frame != null && frame.isDisplayable()) {
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            return;
        }

        createWindow();
        status.setText("Loading explored tiles…");
        // Captured so that done() can tell whether this load still belongs to the window that is
        // showing now.
        final JFrame targetFrame = frame;
        loadWorker = new SwingWorker<Map<Integer, KnownTileMemory.ChunkData>, Void>() {
            @Override
            protected Map<Integer, KnownTileMemory.ChunkData> doInBackground() throws Exception {
                return memory.loadAllTerrainChunks();
            }

            // Runs on the event dispatch thread, so it can touch Swing fields directly.
            @Override
            protected void done() {
                // Covers closing the window before the load ends, and closing then reopening it,
                // which makes a new frame.
                if (frame != targetFrame || !targetFrame.isDisplayable()) {
                    return;
                }
                try {
                    loadedChunks = get();
                    // Taking the snapshot after the full load makes the first timer tick skip the
                    // merge unless the memory has changed since.
                    lastSnapshot = memory.snapshotChunks();
                    canvas.setChunks(loadedChunks, true);
                    updateStatus(recordingHint());
                    // The timer starts only after a successful load, so every merge has a loaded
                    // base map to build on.
                    refreshTimer.start();
                } catch (Exception e) {
                    // Any failure in the load, including one thrown by get(), lands here; the map
                    // stays empty and no refresh timer runs.
                    status.setText("Could not load the visited-tile cache.");
                }
            }
        };
        loadWorker.execute();
    }

    /** Closes the viewer window. */
    public void close() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::close);
            return;
        }
        if (frame != null) {
            // Disposing fires windowClosed, which releases the timer, the workers and the
            // component fields.
            frame.dispose();
        }
    }

    private void createWindow() {
        frame = new JFrame("Distant Gielinor");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setMinimumSize(new Dimension(640, 460));
        frame.setSize(1100, 760);
        frame.setLocationByPlatform(true);
        frame.setLayout(new BorderLayout());

        JPanel controls = new JPanel();
        controls.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // The selected index is used directly as the plane number, 0 to 3.
        planeSelector = new JComboBox<>(new String[]{"Surface", "Plane 1", "Plane 2", "Plane 3"});
        planeSelector.addActionListener(e -> {
            // Changing plane also refits the view, because the visited area on another plane can
            // lie elsewhere.
            canvas.setPlane(planeSelector.getSelectedIndex());
            canvas.fit();
            updateStatus(recordingHint());
        });
        JButton zoomOut = new JButton("−");
        zoomOut.setToolTipText("Zoom out");
        // 0.80 and 1.25 are inverses (0.8 × 1.25 = 1), so one zoom out undoes one zoom in; both
        // zoom about the canvas centre.
        zoomOut.addActionListener(e -> canvas.zoomAt(canvas.getWidth() / 2, canvas.getHeight() / 2, 0.80));
        JButton zoomIn = new JButton("+");
        zoomIn.setToolTipText("Zoom in");
        zoomIn.addActionListener(e -> canvas.zoomAt(canvas.getWidth() / 2, canvas.getHeight() / 2, 1.25));
        JButton fit = new JButton("Fit");
        fit.addActionListener(e -> canvas.fit());
        final JLabel pitchLabel = new JLabel("Pitch 35°");
        // Range 0 to 75 degrees with a start value of 35, the same as the canvas's starting pitch.
        final JSlider pitch = new JSlider(0, 75, 35);
        pitch.setPreferredSize(new Dimension(135, 24));
        pitch.setToolTipText("Camera tilt: 0° is top-down; 75° shows terrain from a low angle");
        controls.add(planeSelector);
        controls.add(zoomOut);
        controls.add(zoomIn);
        controls.add(fit);
        controls.add(pitchLabel);
        controls.add(pitch);
        frame.add(controls, BorderLayout.NORTH);

        // The plane and zoom listeners read this field when an event fires, not when they are
        // created, so building the canvas after them is fine.
        canvas = new MapCanvas();
        pitch.addChangeListener(e -> {
            int degrees = pitch.getValue();
            pitchLabel.setText("Pitch " + degrees + "°");
            canvas.setPitch(degrees);
        });
        frame.add(canvas, BorderLayout.CENTER);

        status = new JLabel(" ");
        status.setBorder(BorderFactory.createEmptyBorder(5, 9, 6, 9));
        frame.add(status, BorderLayout.SOUTH);

        // Polls every 2.5 seconds on the event dispatch thread; it is started by the first
        // successful load, not here.
        refreshTimer = new Timer(2500, e -> refreshFromMemory());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                refreshTimer.stop();
                if (loadWorker != null) {
                    loadWorker.cancel(true);
                    loadWorker = null;
                }
                if (refreshWorker != null) {
                    refreshWorker.cancel(true);
                    refreshWorker = null;
                }
                // Clearing these makes updateStatus return early and makes any worker that
                // finishes later drop its result.
                frame = null;
                canvas = null;
                status = null;
                planeSelector = null;
            }
        });
        frame.setVisible(true);
    }

    /**
     * Called from the refresh timer, so it runs on the event dispatch thread.
     */
    private void refreshFromMemory() {
        Map<Integer, KnownTileMemory.ChunkData> latest = memory.snapshotChunks();
        // Skips the tick when nothing changed or a merge is still running; a change seen while a
        // merge is busy is picked up on a later tick.
        if (latest == lastSnapshot || (refreshWorker != null && !refreshWorker.isDone())) {
            return;
        }
        // Recorded before the merge starts, so a merge that fails is not retried until the memory
        // produces a newer snapshot.
        lastSnapshot = latest;
        // Captured here so the background merge never reads the field while done() may replace it.
        final Map<Integer, KnownTileMemory.ChunkData> base = loadedChunks;
        final JFrame targetFrame = frame;
        refreshWorker = new SwingWorker<Map<Integer, KnownTileMemory.ChunkData>, Void>() {
            @Override
            protected Map<Integer, KnownTileMemory.ChunkData> doInBackground() {
                return memory.mergeMapSnapshot(base, latest);
            }

            @Override
            protected void done() {
                if (frame != targetFrame || !targetFrame.isDisplayable() || isCancelled()) {
                    return;
                }
                try {
                    loadedChunks = get();
                    // false keeps the user's current pan and zoom instead of refitting on every
                    // refresh.
                    canvas.setChunks(loadedChunks, false);
                    updateStatus(recordingHint());
                } catch (Exception ignored) {
                    // The map already on screen stays usable.
                } finally {
                    // Only the worker still registered clears the field, so a stale finish cannot
                    // unregister a newer merge.
                    if (refreshWorker == this) {
                        refreshWorker = null;
                    }
                }
            }
        };
        refreshWorker.execute();
    }

    private void updateStatus(String hint) {
        // The window may already be closed when a late event or worker calls this.
        if (status == null || canvas == null) {
            return;
        }
        int count = canvas.tileCountForPlane();
        String plane = planeSelector.getSelectedIndex() == 0 ? "Surface" : "Plane " + planeSelector.getSelectedIndex();
        // Gives, for example, "Surface · 12,345 visited tiles"; %,d adds grouping separators.
        String summary = plane + " · " + String.format("%,d", count) + " visited tiles";
        String point = canvas.selectedPointLabel();
        // A selected world point replaces the recording hint in the status line.
        status.setText(point == null ? summary + "  |  " + hint : summary + "  |  " + point);
    }

    private String recordingHint() {
        return memory.isActive()
                ? "Explore Gielinor to reveal more of the map."
                : "Enable Distant Gielinor in Helpers to record new tiles.";
    }

    /**
     * Holds all camera state. World X grows to the right on screen and world Y (north) grows
     * upward, and heights are scaled by 1/128 into tile units before the pitch is applied.
     */
    private final class MapCanvas extends JPanel {
        private final Color background = new Color(0x17191A);
        /**
         * A tilted camera makes draw order matter. The render list is therefore kept in a deterministic
         * north-to-south/west-to-east order before anything is drawn.
         */
        private volatile List<RenderedChunk> renderedChunks = Collections.emptyList();
        /**
         * The same chunks keyed by chunkKey, for constant-time tile and height lookup by world
         * position.
         */
        private Map<Integer, RenderedChunk> renderedChunkByKey = Collections.emptyMap();
        /**
         * Towns with at least one recorded surface tile inside their box; rebuilt whenever the
         * chunks change.
         */
        private List<DistantGielinorTowns.Town> visitedTownLabels = Collections.emptyList();
        private int plane;
        private double centerWorldX;
        private double centerWorldY;
        /**
         * Mean recorded height on the current plane; projection subtracts it, so terrain at that
         * height lands on the screen centre line.
         */
        private double centerWorldHeight;
        /**
         * Screen pixels per world tile, kept between 0.03 and 32 by clampScale.
         */
        private double scale = 1;
        private int pitchDegrees = 35;
        /** Cosine and sine are cached so paint and targeting use the same camera transform. */
        private double pitchCos = Math.cos(Math.toRadians(35));
        private double pitchSin = Math.sin(Math.toRadians(35));
        /**
         * -1 means no tile is selected, because world coordinates shown here are not negative.
         */
        private int selectedWorldX = -1;
        private int selectedWorldY = -1;

        /**
         * Null when no left-button press is in progress; drag and click handling both depend on
         * it.
         */
        private Point pressPoint;
        private double pressCenterX;
        private double pressCenterY;
        private boolean dragged;

        private MapCanvas() {
            setOpaque(true);
            setBackground(background);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(1000, 680));

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Checked on both press and release because the popup trigger fires on press
                    // on some platforms and on release on others.
                    showGpsTargetMenu(e);
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        pressPoint = e.getPoint();
                        pressCenterX = centerWorldX;
                        pressCenterY = centerWorldY;
                        dragged = false;
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (pressPoint == null) {
                        return;
                    }
                    int dx = e.getX() - pressPoint.x;
                    int dy = e.getY() - pressPoint.y;
                    // Movement of more than 3 pixels (|dx| + |dy|) turns the press into a drag, so
                    // small jitter during a click still selects a tile.
                    if (Math.abs(dx) + Math.abs(dy) > 3) {
                        dragged = true;
                    }
                    if (dragged) {
                        /* Undo the tilted camera's vertical projection so upward dragging follows world north. */
                        centerWorldX = pressCenterX - dx / scale;
                        // Example: with pitch 60° (cos 0.5) and scale 2, dragging 10 px down moves
                        // the centre 10 / (2 × 0.5) = 10 tiles north.
                        centerWorldY = pressCenterY + dy / (scale * pitchCos);
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showGpsTargetMenu(e);
                    // Only a left click that never became a drag selects a tile.
                    if (pressPoint != null && !dragged && SwingUtilities.isLeftMouseButton(e)) {
                        WorldPoint point = worldPointAt(e.getX(), e.getY());
                        selectedWorldX = point.getX();
                        selectedWorldY = point.getY();
                        repaint();
                        updateStatus(recordingHint());
                    }
                    pressPoint = null;
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel notch scales by 1.12: a rotation of +1 gives 1/1.12 ≈ 0.89 (zoom
                    // out) and -1 gives 1.12 (zoom in), about the cursor.
                    double factor = Math.pow(1.12, -e.getPreciseWheelRotation());
                    zoomAt(e.getX(), e.getY(), factor);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);
        }

        private void showGpsTargetMenu(MouseEvent event) {
            if (!event.isPopupTrigger()
                    || !externalPluginManager.getInstalledExternalPlugins().contains(GPS_PLUGIN_ID)) {
                return;
            }

            // The target is worked out when the menu opens, so it is the tile under the
            // right-click, not where the pointer is when the item is chosen.
            WorldPoint target = worldPointAt(event.getX(), event.getY());
            JPopupMenu menu = new JPopupMenu();
            JMenuItem setTarget = new JMenuItem("Set GPS target");
            // The message is posted from the client thread rather than the Swing thread.
            setTarget.addActionListener(e -> clientThread.invokeLater(() ->
                    eventBus.post(new PluginMessage(
                            GPS_PLUGIN_ID,
                            "path",
                            Collections.singletonMap("target", target)
                    ))
            ));
            menu.add(setTarget);
            menu.show(this, event.getX(), event.getY());
        }

        /**
         * Rebuilds the render list, the key map, the plane height and the town labels from a chunk
         * map; fit says whether to reframe the view as well.
         */
        private void setChunks(Map<Integer, KnownTileMemory.ChunkData> chunks, boolean fit) {
            List<RenderedChunk> rendered = new ArrayList<>();
            Map<Integer, RenderedChunk> renderedByKey = new HashMap<>();
            for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet()) {
                KnownTileMemory.ChunkData data = entry.getValue();
                // Chunks with no known tiles get no image and no entry in either lookup.
                if (data.knownTileCount() == 0) {
                    continue;
                }
                int key = entry.getKey();
                // The key packs 10 bits each of chunk X and chunk Y with the plane above them; for
                // example 205000 decodes to chunk (200, 200) on plane 0.
                int chunkX = (key >>> 10) & 0x3ff;
                int chunkY = key & 0x3ff;
                int chunkPlane = key >>> 20;
                BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                for (int index = data.nextKnownIndex(0); index >= 0; index = data.nextKnownIndex(index + 1)) {
                    // A tile index is localY × 16 + localX; for example index 37 is localX 5,
                    // localY 2, which lands in image row 13 after the flip.
                    int localX = index & 15;
                    int localY = index >>> 4;
                    /* Image rows grow downward while world north is toward larger Y, therefore every row is flipped. */
                    image.setRGB(localX, 15 - localY, unpackRgb565(data.colorAt(index)) | 0xff000000);
                }
                RenderedChunk renderedChunk = new RenderedChunk(chunkX, chunkY, chunkPlane, image, data, data.knownTileCount());
                rendered.add(renderedChunk);
                renderedByKey.put(entry.getKey(), renderedChunk);
            }
            // Northmost rows first, then west to east within a row, so southern chunks paint over
            // northern ones when tilted.
            rendered.sort((left, right) -> {
                int byNorthing = Integer.compare(right.chunkY, left.chunkY);
                return byNorthing != 0 ? byNorthing : Integer.compare(left.chunkX, right.chunkX);
            });
            // Both collections are swapped in whole, so painting always sees a complete list.
            this.renderedChunks = Collections.unmodifiableList(rendered);
            this.renderedChunkByKey = Collections.unmodifiableMap(renderedByKey);
            // Must follow the swap above, because both calls read the new collections.
            updateCenterHeight();
            this.visitedTownLabels = findVisitedTownLabels();
            if (fit) {
                fit();
            }
            repaint();
        }

        private void setPlane(int plane) {
            this.plane = plane;
            // A selection belongs to one plane, so it is cleared when the plane changes.
            this.selectedWorldX = -1;
            this.selectedWorldY = -1;
            updateCenterHeight();
            repaint();
        }

        private void setPitch(int degrees) {
            // Clamped to the slider's 0 to 75 range; 0 makes paintComponent switch to the flat
            // image path.
            pitchDegrees = Math.max(0, Math.min(75, degrees));
            double radians = Math.toRadians(pitchDegrees);
            pitchCos = Math.cos(radians);
            pitchSin = Math.sin(radians);
            repaint();
        }

        /**
         * Adds up the chunk-level height totals instead of tiles, so each recorded height value
         * counts equally; the result is 0 when the plane has no heights.
         */
        private void updateCenterHeight() {
            long heightTotal = 0;
            long heightValueCount = 0;
            for (RenderedChunk chunk : renderedChunks) {
                if (chunk.plane == plane) {
                    heightTotal += chunk.data.heightTotal();
                    heightValueCount += chunk.data.heightValueCount();
                }
            }
            centerWorldHeight = heightValueCount == 0 ? 0 : (double) heightTotal / heightValueCount;
        }

        /**
         * Inverts screenX and screenY. It first guesses the point as if the terrain sat at the
         * centre height, then corrects the northing for the real height under that guess.
         */
        private WorldPoint worldPointAt(int screenX, int screenY) {
            double offsetX = screenX - (getWidth() / 2.0);
            double offsetY = screenY - (getHeight() / 2.0);
            double worldX = centerWorldX + (offsetX / scale);
            // The 0.25 floor keeps the division bounded if the cosine gets small.
            double worldY = centerWorldY - (offsetY / (scale * Math.max(0.25, pitchCos)));
            /* Refine the northing twice against the terrain height under the cursor. */
            for (int attempt = 0; attempt < 2; attempt++) {
                double height = terrainHeightAt((int) Math.floor(worldX), (int) Math.floor(worldY));
                // Each pass solves screenY for world Y using the height at the current estimate,
                // so a tile raised above the centre height is found further south.
                worldY = centerWorldY - ((offsetY / scale) + (((height - centerWorldHeight) / 128.0) * pitchSin))
                        / Math.max(0.25, pitchCos);
            }
            return new WorldPoint((int) Math.floor(worldX), (int) Math.floor(worldY), plane);
        }

        private Point projectWorld(double worldX, double worldY, double worldHeight) {
            int screenX = (int) Math.round((getWidth() / 2.0) + ((worldX - centerWorldX) * scale));
            int screenY = (int) Math.round((getHeight() / 2.0) - (((worldY - centerWorldY) * pitchCos)
                    + (((worldHeight - centerWorldHeight) / 128.0) * pitchSin)) * scale);
            return new Point(screenX, screenY);
        }

        private double terrainHeightAt(int worldX, int worldY) {
            // Shifting by 4 finds the chunk (16 tiles per chunk); an unrecorded chunk falls back
            // to the plane's mean height.
            RenderedChunk chunk = renderedChunkByKey.get(chunkKey(worldX >> 4, worldY >> 4, plane));
            if (chunk == null) {
                return centerWorldHeight;
            }
            int index = (((worldY & 15) << 4) | (worldX & 15));
            if (!chunk.data.hasHeights(index)) {
                return chunk.data.averageHeight();
            }
            // Uses the mean of the tile's four corner heights as its centre height.
            return (chunk.data.heightAt(index, 0) + chunk.data.heightAt(index, 1)
                    + chunk.data.heightAt(index, 2) + chunk.data.heightAt(index, 3)) / 4.0;
        }

        /**
         * Walks the fixed town list once for each chunk change, so painting never has to search
         * tiles for towns.
         */
        private List<DistantGielinorTowns.Town> findVisitedTownLabels() {
            List<DistantGielinorTowns.Town> visited = new ArrayList<>();
            for (DistantGielinorTowns.Town town : DistantGielinorTowns.ALL) {
                if (hasVisitedTown(town)) {
                    visited.add(town);
                }
            }
            return Collections.unmodifiableList(visited);
        }

        private boolean hasVisitedTown(DistantGielinorTowns.Town town) {
            // The box is centred on the town point with integer half-sizes; for example a width of
            // 15 gives 7 tiles either side.
            int minX = town.worldX - (town.widthTiles / 2);
            int maxX = town.worldX + (town.widthTiles / 2);
            int minY = town.worldY - (town.heightTiles / 2);
            int maxY = town.worldY + (town.heightTiles / 2);
            for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) {
                for (int chunkY = minY >> 4; chunkY <= (maxY >> 4); chunkY++) {
                    // Only plane 0 chunks are searched, which matches labels only being drawn on
                    // the surface.
                    RenderedChunk chunk = renderedChunkByKey.get(chunkKey(chunkX, chunkY, 0));
                    if (chunk == null) {
                        continue;
                    }
                    for (int index = chunk.data.nextKnownIndex(0); index >= 0; index = chunk.data.nextKnownIndex(index + 1)) {
                        int worldX = chunkX * 16 + (index & 15);
                        int worldY = chunkY * 16 + (index >>> 4);
                        // A chunk that overlaps the box can hold recorded tiles outside it, so
                        // each tile is checked against the exact bounds.
                        if (worldX >= minX && worldX <= maxX && worldY >= minY && worldY <= maxY) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private int tileCountForPlane() {
            int count = 0;
            for (RenderedChunk chunk : renderedChunks) {
                if (chunk.plane == plane) {
                    count += chunk.tileCount;
                }
            }
            return count;
        }

        private String selectedPointLabel() {
            // Gives, for example, "World point: 3222, 3218, plane 0", or null when nothing is
            // selected.
            return selectedWorldX < 0 ? null : "World point: " + selectedWorldX + ", " + selectedWorldY + ", plane " + plane;
        }

        /**
         * Sets the centre and scale so the current plane's chunks fill the canvas, leaving a 24 px
         * margin on each side.
         */
        private void fit() {
            int minChunkX = Integer.MAX_VALUE;
            int minChunkY = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int maxChunkY = Integer.MIN_VALUE;
            for (RenderedChunk chunk : renderedChunks) {
                if (chunk.plane != plane) {
                    continue;
                }
                minChunkX = Math.min(minChunkX, chunk.chunkX);
                minChunkY = Math.min(minChunkY, chunk.chunkY);
                maxChunkX = Math.max(maxChunkX, chunk.chunkX);
                maxChunkY = Math.max(maxChunkY, chunk.chunkY);
            }

            // With no chunks on this plane the view resets to a fixed centre and 1 pixel per tile.
            if (minChunkX == Integer.MAX_VALUE) {
                centerWorldX = 3200;
                centerWorldY = 3200;
                centerWorldHeight = 0;
                scale = 1;
                repaint();
                return;
            }

            double minX = minChunkX * 16.0;
            double maxX = (maxChunkX + 1) * 16.0;
            double minY = minChunkY * 16.0;
            double maxY = (maxChunkY + 1) * 16.0;
            centerWorldX = (minX + maxX) / 2.0;
            double minProjectedY = Double.POSITIVE_INFINITY;
            double maxProjectedY = Double.NEGATIVE_INFINITY;
            double minHeight = Double.POSITIVE_INFINITY;
            double maxHeight = Double.NEGATIVE_INFINITY;
            for (RenderedChunk chunk : renderedChunks) {
                if (chunk.plane != plane) {
                    continue;
                }
                double chunkSouth = chunk.chunkY * 16.0;
                double chunkNorth = (chunk.chunkY + 1) * 16.0;
                double averageHeight = chunk.data.averageHeight();
                minHeight = Math.min(minHeight, averageHeight);
                maxHeight = Math.max(maxHeight, averageHeight);
                for (double worldY : new double[]{chunkSouth, chunkNorth}) {
                    // A margin of ±1024 height units (8 tiles after dividing by 128) around each
                    // chunk's mean height leaves room for hills inside the chunk.
                    for (double height : new double[]{averageHeight - 1024, averageHeight + 1024}) {
                        double projectedY = (worldY * pitchCos) + ((height / 128.0) * pitchSin);
                        minProjectedY = Math.min(minProjectedY, projectedY);
                        maxProjectedY = Math.max(maxProjectedY, projectedY);
                    }
                }
            }
            double projectedCenterY = (minProjectedY + maxProjectedY) / 2.0;
            // Inverts the projection so the projected span's midpoint lands on the screen centre;
            // at pitch 0 this is just the midpoint of the chunk rows.
            centerWorldY = (projectedCenterY - ((centerWorldHeight / 128.0) * pitchSin)) / Math.max(0.25, pitchCos);
            double availableWidth = Math.max(1, getWidth() - 48.0);
            double availableHeight = Math.max(1, getHeight() - 48.0);
            /* Use the stable 3D bounds, not the current pitch's projected span, so the fit scale does not feed back on itself. */
            double verticalExtentAtAnyPitch = Math.hypot(maxY - minY, ((maxHeight - minHeight) / 128.0) + 16.0);
            // Takes the tighter of the width and height fits, with each span at least one chunk
            // (16 tiles) wide.
            scale = clampScale(Math.min(availableWidth / Math.max(16, maxX - minX),
                    availableHeight / Math.max(16, Math.max(maxProjectedY - minProjectedY, verticalExtentAtAnyPitch))));
            repaint();
        }

        /**
         * Keeps the world point under (x, y) fixed on screen. For example, with scale 2 → 2.5 and
         * a cursor 100 px right of centre, the anchor is centre + 50 and the new centre moves 10
         * tiles east.
         */
        private void zoomAt(int x, int y, double factor) {
            double oldScale = scale;
            double newScale = clampScale(oldScale * factor);
            // When the scale is already at a clamp limit nothing changes and no repaint happens.
            if (newScale == oldScale) {
                return;
            }
            double offsetX = x - (getWidth() / 2.0);
            double offsetY = y - (getHeight() / 2.0);
            double anchorX = centerWorldX + (offsetX / oldScale);
            double anchorY = centerWorldY - (offsetY / (oldScale * Math.max(0.25, pitchCos)));
            centerWorldX = anchorX - (offsetX / newScale);
            centerWorldY = anchorY + (offsetY / (newScale * Math.max(0.25, pitchCos)));
            scale = newScale;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // A copy is drawn on, so the rendering hints and colours set here do not leak to other
            // painting.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                // Nearest-neighbour scaling keeps each tile a sharp square instead of blurring
                // neighbouring colours together.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                if (pitchDegrees == 0) {
                    drawFlatChunks(g);
                } else {
                    drawTiltedTerrain(g);
                }
                drawTownLabels(g);
                drawSelectedPoint(g);
            } finally {
                g.dispose();
            }
        }

        private void drawFlatChunks(Graphics2D g) {
            for (RenderedChunk chunk : renderedChunks) {
                if (chunk.plane != plane) {
                    continue;
                }
                double worldLeft = chunk.chunkX * 16.0;
                // Image row 0 is the chunk's north edge, so the top-left corner uses the next
                // chunk row's Y.
                double worldTop = (chunk.chunkY + 1) * 16.0;
                int left = (int) Math.round((getWidth() / 2.0) + ((worldLeft - centerWorldX) * scale));
                int top = (int) Math.round((getHeight() / 2.0) - ((worldTop - centerWorldY) * scale));
                // Rounding up and keeping at least 1 px stops gaps between chunks at fractional or
                // very small scales.
                int size = Math.max(1, (int) Math.ceil(16 * scale));
                // Skips chunks wholly outside the canvas.
                if (left + size < 0 || top + size < 0 || left > getWidth() || top > getHeight()) {
                    continue;
                }
                g.drawImage(chunk.image, left, top, size, size, null);
            }
        }

        /**
         * Draws known tiles as quads with projected corner heights. Shared corner heights keep adjacent tiles
         * connected, so hills read as smooth slopes.
         */
        private void drawTiltedTerrain(Graphics2D g) {
            // One polygon is reused for every tile; fillPolygon reads its arrays at the time of
            // the call.
            Polygon tilePolygon = new Polygon(new int[4], new int[4], 4);
            for (RenderedChunk chunk : renderedChunks) {
                // A coarse world-space cull comes first, so whole off-screen chunks skip the
                // per-tile work.
                if (chunk.plane != plane || !chunkIsNearViewport(chunk)) {
                    continue;
                }
                int averageHeight = chunk.data.averageHeight();
                // Tiles go from the highest index down, so the chunk's northern rows are drawn
                // first and the southern rows in front overlap them, as the chunks do.
                for (int index = chunk.data.previousKnownIndex(255); index >= 0; index = chunk.data.previousKnownIndex(index - 1)) {
                    int worldX = chunk.chunkX * 16 + (index & 15);
                    int worldY = chunk.chunkY * 16 + (index >>> 4);
                    // Tiles without recorded heights use the chunk's mean for all four corners,
                    // which draws them as flat quads.
                    int h0 = chunk.data.hasHeights(index) ? chunk.data.heightAt(index, 0) : averageHeight;
                    int h1 = chunk.data.hasHeights(index) ? chunk.data.heightAt(index, 1) : averageHeight;
                    int h2 = chunk.data.hasHeights(index) ? chunk.data.heightAt(index, 2) : averageHeight;
                    int h3 = chunk.data.hasHeights(index) ? chunk.data.heightAt(index, 3) : averageHeight;

                    // Corners go south-west, south-east, north-east, north-west, the same order
                    // shadeTerrain's slope terms expect for h0 to h3.
                    tilePolygon.xpoints[0] = screenX(worldX);
                    tilePolygon.ypoints[0] = screenY(worldY, h0);
                    tilePolygon.xpoints[1] = screenX(worldX + 1);
                    tilePolygon.ypoints[1] = screenY(worldY, h1);
                    tilePolygon.xpoints[2] = screenX(worldX + 1);
                    tilePolygon.ypoints[2] = screenY(worldY + 1, h2);
                    tilePolygon.xpoints[3] = screenX(worldX);
                    tilePolygon.ypoints[3] = screenY(worldY + 1, h3);

                    int minX = Math.min(Math.min(tilePolygon.xpoints[0], tilePolygon.xpoints[1]),
                            Math.min(tilePolygon.xpoints[2], tilePolygon.xpoints[3]));
                    int maxX = Math.max(Math.max(tilePolygon.xpoints[0], tilePolygon.xpoints[1]),
                            Math.max(tilePolygon.xpoints[2], tilePolygon.xpoints[3]));
                    int minY = Math.min(Math.min(tilePolygon.ypoints[0], tilePolygon.ypoints[1]),
                            Math.min(tilePolygon.ypoints[2], tilePolygon.ypoints[3]));
                    int maxY = Math.max(Math.max(tilePolygon.ypoints[0], tilePolygon.ypoints[1]),
                            Math.max(tilePolygon.ypoints[2], tilePolygon.ypoints[3]));
                    // A per-tile screen-box cull, because the chunk test above only applies rough
                    // margins.
                    if (maxX < 0 || maxY < 0 || minX > getWidth() || minY > getHeight()) {
                        continue;
                    }

                    int rgb = unpackRgb565(chunk.data.colorAt(index));
                    g.setColor(shadeTerrain(rgb, h0, h1, h2, h3));
                    g.fillPolygon(tilePolygon);
                }
            }
        }

        private boolean chunkIsNearViewport(RenderedChunk chunk) {
            // Margins of 20 tiles across and 64 tiles up and down, in world units, leave room for
            // terrain that height lifts into view from just outside.
            double horizontalRadius = (getWidth() / (2.0 * scale)) + 20;
            double verticalRadius = (getHeight() / (2.0 * scale * Math.max(0.25, pitchCos))) + 64;
            double minX = centerWorldX - horizontalRadius;
            double maxX = centerWorldX + horizontalRadius;
            double minY = centerWorldY - verticalRadius;
            double maxY = centerWorldY + verticalRadius;
            return ((chunk.chunkX + 1) * 16.0) >= minX && (chunk.chunkX * 16.0) <= maxX
                    && ((chunk.chunkY + 1) * 16.0) >= minY && (chunk.chunkY * 16.0) <= maxY;
        }

        private int screenX(double worldX) {
            return (int) Math.round((getWidth() / 2.0) + ((worldX - centerWorldX) * scale));
        }

        /**
         * Matches projectWorld; this version takes only the values the tile loop needs.
         */
        private int screenY(double worldY, double worldHeight) {
            return (int) Math.round((getHeight() / 2.0) - (((worldY - centerWorldY) * pitchCos)
                    + (((worldHeight - centerWorldHeight) / 128.0) * pitchSin)) * scale);
        }

        private Color shadeTerrain(int rgb, int h0, int h1, int h2, int h3) {
            /* East and north slopes come from all four shared corners of this single face. */
            double eastSlope = ((h1 + h2) - (h0 + h3)) / 256.0;
            double northSlope = ((h2 + h3) - (h0 + h1)) / 256.0;
            double normalX = -eastSlope;
            double normalY = -northSlope;
            double normalLength = Math.sqrt((normalX * normalX) + (normalY * normalY) + 1.0);
            /* Fixed light in world space; the camera never re-lights the terrain. */
            double lightDot = ((normalX * -0.38) + (normalY * 0.46) + 0.80) / normalLength;
            // Brightness stays between 0.72 and 1.08, and each channel is then capped at 255.
            double brightness = Math.max(0.72, Math.min(1.08, 0.78 + (Math.max(0.0, lightDot) * 0.32)));
            int red = (int) Math.min(255, ((rgb >>> 16) & 0xff) * brightness);
            int green = (int) Math.min(255, ((rgb >>> 8) & 0xff) * brightness);
            int blue = (int) Math.min(255, (rgb & 0xff) * brightness);
            return new Color(red, green, blue);
        }

        /** Draws names of towns with at least one visited tile, nearest to the center first, skipping overlapping labels. */
        private void drawTownLabels(Graphics2D g) {
            if (plane != 0 || visitedTownLabels.isEmpty()) {
                return;
            }

            Font originalFont = g.getFont();
            // The font grows with zoom but stays within 10 to 14 pt; for example scale 2 gives 12
            // pt.
            float fontSize = (float) Math.max(10, Math.min(14, 10 + scale));
            g.setFont((originalFont == null ? new Font(Font.SANS_SERIF, Font.BOLD, 12) : originalFont).deriveFont(Font.BOLD, fontSize));
            FontMetrics metrics = g.getFontMetrics();
            List<DistantGielinorTowns.Town> towns = new ArrayList<>(visitedTownLabels);
            // Labels nearest the view centre are placed first, so they win when labels overlap.
            towns.sort((left, right) -> Double.compare(distanceFromCenter(left), distanceFromCenter(right)));
            List<Rectangle> occupied = new ArrayList<>();

            for (DistantGielinorTowns.Town town : towns) {
                // Anchored at the tile centre and at the terrain height, so the label follows
                // hills when the view is tilted.
                Point anchor = projectWorld(town.worldX + 0.5, town.worldY + 0.5, terrainHeightAt(town.worldX, town.worldY));
                int labelWidth = metrics.stringWidth(town.name);
                int labelX = anchor.x - (labelWidth / 2);
                int baseline = anchor.y - 8;
                // Padded 3 px left and right and 2 px top and bottom, so labels that nearly touch
                // also count as overlapping.
                Rectangle bounds = new Rectangle(labelX - 3, baseline - metrics.getAscent() - 2, labelWidth + 6, metrics.getHeight() + 4);
                // Labels fully off screen take no space, so they cannot hide labels that are
                // visible.
                if (!bounds.intersects(0, 0, getWidth(), getHeight())) {
                    continue;
                }
                boolean overlaps = false;
                for (Rectangle previous : occupied) {
                    if (previous.intersects(bounds)) {
                        overlaps = true;
                        break;
                    }
                }
                if (overlaps) {
                    continue;
                }

                occupied.add(bounds);
                g.setColor(new Color(0x17140F));
                // Drawn 1 px down and to the right in a dark colour first, as a shadow behind the
                // label.
                g.drawString(town.name, labelX + 1, baseline + 1);
                g.setColor(new Color(0xF1D488));
                g.drawString(town.name, labelX, baseline);
                g.fillOval(anchor.x - 2, anchor.y - 2, 4, 4);
            }

            // The font is put back even though the graphics copy is disposed after painting.
            g.setFont(originalFont);
        }

        private double distanceFromCenter(DistantGielinorTowns.Town town) {
            double dx = town.worldX - centerWorldX;
            double dy = town.worldY - centerWorldY;
            // Squared distance is enough, since it is only used to sort.
            return (dx * dx) + (dy * dy);
        }

        private void drawSelectedPoint(Graphics2D g) {
            if (selectedWorldX < 0) {
                return;
            }
            // Drawn at the tile centre and terrain height, so the cross stays on the chosen tile
            // at any pitch.
            Point point = projectWorld(selectedWorldX + 0.5, selectedWorldY + 0.5, terrainHeightAt(selectedWorldX, selectedWorldY));
            g.setColor(new Color(0xFFF1B8));
            g.drawLine(point.x - 8, point.y, point.x + 8, point.y);
            g.drawLine(point.x, point.y - 8, point.x, point.y + 8);
        }
    }

    /**
     * One non-empty chunk ready to draw: its decoded position, a 16x16 image with north at the
     * top, and its data for heights.
     */
    private static final class RenderedChunk {
        private final int chunkX;
        private final int chunkY;
        private final int plane;
        private final BufferedImage image;
        private final KnownTileMemory.ChunkData data;
        /**
         * The known-tile count taken when the chunk was rendered, summed for the status line.
         */
        private final int tileCount;

        private RenderedChunk(int chunkX, int chunkY, int plane, BufferedImage image, KnownTileMemory.ChunkData data, int tileCount) {
            this.chunkX = chunkX;
            this.chunkY = chunkY;
            this.plane = plane;
            this.image = image;
            this.data = data;
            this.tileCount = tileCount;
        }
    }

    private static double clampScale(double scale) {
        // Limits scale to 0.03 to 32 screen pixels per tile.
        return Math.max(0.03, Math.min(32, scale));
    }

    /**
     * Widens 5/6/5-bit channels to 8 bits by repeating their top bits in the low bits; for example
     * red 31 gives 248 | 7 = 255 and red 16 gives 128 | 4 = 132.
     */
    private static int unpackRgb565(int packed) {
        int red = (packed >>> 11) & 0x1f;
        int green = (packed >>> 5) & 0x3f;
        int blue = packed & 0x1f;
        return ((red << 3) | (red >>> 2)) << 16
                | ((green << 2) | (green >>> 4)) << 8
                | ((blue << 3) | (blue >>> 2));
    }

    private static int chunkKey(int chunkX, int chunkY, int plane) {
        // Chunk X and Y must each fit in 10 bits (0 to 1023), or they spill into the next field;
        // setChunks decodes with the same layout.
        return (plane << 20) | (chunkX << 10) | chunkY;
    }
}
