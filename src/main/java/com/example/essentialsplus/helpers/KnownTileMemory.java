package com.example.essentialsplus.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.coords.WorldPoint;

/**
 * Tile memory of the Distant Gielinor helper: every tile the player has visited, with its colour
 * and, where known, its four corner heights.
 *
 * <p>Tiles are kept in 16x16 chunks under the same key as the map window's chunkKey. Each recorded
 * tile is appended to the visited-tile cache as one line, {@code x y plane rrggbb [h0 h1 h2 h3]},
 * so a later memory over the same file loads it. A tile recorded again is appended again, and the
 * later line wins.</p>
 */
public final class KnownTileMemory {
    private final Path cacheFile;
    /**
     * Volatile because setActive is not synchronized: a change made on one thread is seen by
     * recordTile on another.
     */
    private volatile boolean active;
    /**
     * The chunks recorded since this memory was made. The map is replaced on every record and
     * never changed, so a snapshot stays as it was handed out and a new tile gives a new instance.
     */
    private Map<Integer, ChunkData> recorded = Collections.emptyMap();

    public KnownTileMemory(Path cacheFile) {
        this.cacheFile = cacheFile;
    }

    /** Whether new tiles are recorded: the helper's toggle. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Records one visited tile while recording is on, and does nothing while it is off.
     *
     * @param rgb the tile colour as 0xRRGGBB, kept as RGB565
     * @param cornerHeights null, or the heights of the corners south-west, south-east, north-east
     *     and north-west, 128 units a tile
     */
    public synchronized void recordTile(WorldPoint point, int rgb, int[] cornerHeights) {
        // Checked before the write, so a tile recorded while off reaches neither the file nor the
        // snapshot, and the snapshot keeps its instance.
        if (!active) {
            return;
        }
        int x = point.getX();
        int y = point.getY();
        // The mask drops the top byte so the colour is always six hex digits, for example
        // 0xff123456 gives 123456. The file keeps all 24 bits, and a reload converts to RGB565 as
        // memory does.
        StringBuilder line = new StringBuilder(String.format("%d %d %d %06x", x, y, point.getPlane(), rgb & 0xffffff));
        if (cornerHeights != null) {
            for (int height : cornerHeights) {
                line.append(' ').append(height);
            }
        }
        try {
            // The file is written before memory is changed, so a failed write leaves the snapshot
            // as it was. CREATE makes the cache on the first tile.
            Files.write(cacheFile, List.of(line), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int key = chunkKey(x, y, point.getPlane());
        ChunkData chunk = recorded.get(key);
        // The chunk is copied, not changed, because an earlier snapshot may still hold it and
        // chunks must not change once handed out.
        ChunkData updated = chunk == null ? new ChunkData() : chunk.copy();
        updated.set(tileIndex(x, y), toRgb565(rgb), cornerHeights);
        // A new map each time, so callers can tell a change from the snapshot's identity alone.
        Map<Integer, ChunkData> next = new HashMap<>(recorded);
        next.put(key, updated);
        recorded = Collections.unmodifiableMap(next);
    }

    /** The chunks recorded in memory: the same instance until the next tile is recorded. */
    public synchronized Map<Integer, ChunkData> snapshotChunks() {
        return recorded;
    }

    /**
     * Every tile of the visited-tile cache, with the tiles recorded in memory merged over them. A
     * missing cache is empty; one that can't be read or parsed throws.
     */
    public Map<Integer, ChunkData> loadAllTerrainChunks() throws IOException {
        Map<Integer, ChunkData> cached = new HashMap<>();
        Map<Integer, ChunkData> latest;
        // The lock keeps recordTile from appending a half-read line while the file is read.
        synchronized (this) {
            // Taken under the same lock as the file read, so every tile in latest is also among
            // the lines read, and merging it over them repeats those tiles with the later value.
            latest = recorded;
            List<String> lines;
            try {
                lines = Files.readAllLines(cacheFile, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                // A cache that does not exist yet means no visited tiles, not an error.
                lines = List.of();
            }
            // Counting from 1 matches how an editor numbers the lines named in the error messages.
            for (int number = 1; number <= lines.size(); number++) {
                String[] fields = lines.get(number - 1).trim().split("\\s+");
                // A blank or whitespace-only line trims to one empty field and is skipped.
                if (fields[0].isEmpty()) {
                    continue;
                }
                // Four fields a tile, or eight with its corner heights.
                if (fields.length != 4 && fields.length != 8) {
                    throw new IOException(cacheFile + " line " + number + ": expected x y plane rrggbb [h0 h1 h2 h3]");
                }
                try {
                    int x = Integer.parseInt(fields[0]);
                    int y = Integer.parseInt(fields[1]);
                    int[] heights = null;
                    if (fields.length == 8) {
                        heights = new int[4];
                        for (int corner = 0; corner < 4; corner++) {
                            heights[corner] = Integer.parseInt(fields[4 + corner]);
                        }
                    }
                    // Chunks are made on first use. A later line for the same tile replaces the
                    // earlier one through set.
                    cached.computeIfAbsent(chunkKey(x, y, Integer.parseInt(fields[2])), key -> new ChunkData())
                            .set(tileIndex(x, y), toRgb565(Integer.parseInt(fields[3], 16)), heights);
                } catch (NumberFormatException e) {
                    // Rethrown as IOException with the line number, so callers handle one checked
                    // type.
                    throw new IOException(cacheFile + " line " + number + ": " + e.getMessage(), e);
                }
            }
        }
        // Merged after the lock is released. Neither map is changed.
        return mergeMapSnapshot(cached, latest);
    }

    /**
     * A new map: base's chunks with latest's merged in tile by tile. Tiles that only base knows
     * stay, and latest's tiles win. Neither argument is changed.
     */
    public Map<Integer, ChunkData> mergeMapSnapshot(Map<Integer, ChunkData> base, Map<Integer, ChunkData> latest) {
        // Chunks that only base has are shared with the result, not copied. Chunks in both are
        // built fresh by mergedWith.
        Map<Integer, ChunkData> merged = new HashMap<>(base);
        for (Map.Entry<Integer, ChunkData> entry : latest.entrySet()) {
            merged.merge(entry.getKey(), entry.getValue(), ChunkData::mergedWith);
        }
        return merged;
    }

    /** Plane above bit 20, then ten bits each for chunk X and Y, as the map window decodes it. */
    private static int chunkKey(int x, int y, int plane) {
        // Ten bits take chunk coordinates 0 to 1023, that is tile coordinates 0 to 16383. Example:
        // (3222, 3218, 0) is chunk (201, 201), key (201 << 10) | 201 = 206025.
        return (plane << 20) | ((x >> 4) << 10) | (y >> 4);
    }

    /** X in the low four bits, Y in the high four. */
    private static int tileIndex(int x, int y) {
        // Example: (3222, 3218) is local (6, 2), index 2 * 16 + 6 = 38.
        return ((y & 15) << 4) | (x & 15);
    }

    /** Keeps the top five bits of red and blue and six of green. */
    private static int toRgb565(int rgb) {
        // Example: 0x123456 keeps red 0x12 >> 3 = 2, green 0x34 >> 2 = 13 and blue 0x56 >> 3 = 10,
        // giving 0x11aa.
        return ((rgb >>> 8) & 0xf800) | ((rgb >>> 5) & 0x07e0) | ((rgb >>> 3) & 0x1f);
    }

    /**
     * The known tiles of one 16x16 chunk. A chunk is only changed before it is handed out, so the
     * window can read it on any thread.
     */
    public static final class ChunkData {
        private static final int TILES = 256;
        private final boolean[] known = new boolean[TILES];
        private final int[] colors = new int[TILES];
        /** Four corner heights a tile, null where none were recorded. The arrays are never changed. */
        private final int[][] heights = new int[TILES][];
        /**
         * Kept in step by set, so the count and the average need no walk over the tiles.
         */
        private int knownTileCount;
        private long heightTotal;
        private long heightValueCount;

        private ChunkData() {
        }

        public int knownTileCount() {
            return knownTileCount;
        }

        /** The first known tile index at or after from, or -1 when there is none. */
        public int nextKnownIndex(int from) {
            // A negative from starts at tile 0, and a from of 256 or more gives -1.
            for (int index = Math.max(0, from); index < TILES; index++) {
                if (known[index]) {
                    return index;
                }
            }
            return -1;
        }

        /** The last known tile index at or before from, or -1 when there is none. */
        public int previousKnownIndex(int from) {
            // A from above 255 starts at the last tile, and a negative from gives -1.
            for (int index = Math.min(TILES - 1, from); index >= 0; index--) {
                if (known[index]) {
                    return index;
                }
            }
            return -1;
        }

        /** The tile colour as RGB565. */
        public int colorAt(int index) {
            return colors[index];
        }

        public boolean hasHeights(int index) {
            return heights[index] != null;
        }

        /** Corner 0 to 3: south-west, south-east, north-east, north-west. */
        public int heightAt(int index, int corner) {
            // Call only where hasHeights is true: the tile's array is null otherwise.
            return heights[index][corner];
        }

        /** The mean of every recorded corner height in the chunk, 0 when there is none. */
        public int averageHeight() {
            // Rounded half up. Example: corners -10, 20, 30 and 40 total 80 over 4 values, giving
            // 20.
            return heightValueCount == 0 ? 0 : (int) Math.round((double) heightTotal / heightValueCount);
        }

        public long heightTotal() {
            return heightTotal;
        }

        public long heightValueCount() {
            return heightValueCount;
        }

        private ChunkData copy() {
            ChunkData copy = new ChunkData();
            System.arraycopy(known, 0, copy.known, 0, TILES);
            System.arraycopy(colors, 0, copy.colors, 0, TILES);
            // Sharing the inner height arrays is enough, because set replaces them and never
            // writes into them.
            System.arraycopy(heights, 0, copy.heights, 0, TILES);
            copy.knownTileCount = knownTileCount;
            copy.heightTotal = heightTotal;
            copy.heightValueCount = heightValueCount;
            return copy;
        }

        private ChunkData mergedWith(ChunkData latest) {
            ChunkData merged = copy();
            // Only latest's known tiles are set. Tiles latest lacks keep base's values, and a
            // latest tile without heights clears base's heights.
            for (int index = latest.nextKnownIndex(0); index >= 0; index = latest.nextKnownIndex(index + 1)) {
                merged.set(index, latest.colors[index], latest.heights[index]);
            }
            return merged;
        }

        /** Sets or replaces one tile, keeping the counts and height totals in step. */
        private void set(int index, int rgb565, int[] cornerHeights) {
            // A replaced tile keeps the count, so recording a tile twice counts it once.
            if (!known[index]) {
                known[index] = true;
                knownTileCount++;
            }
            colors[index] = rgb565;
            // The old heights come off before the new ones go on, so the totals hold only current
            // heights.
            if (heights[index] != null) {
                for (int height : heights[index]) {
                    heightTotal -= height;
                }
                heightValueCount -= 4;
            }
            // Cloned so a caller changing its array later cannot change the chunk or its totals.
            heights[index] = cornerHeights == null ? null : cornerHeights.clone();
            if (cornerHeights != null) {
                for (int height : cornerHeights) {
                    heightTotal += height;
                }
                heightValueCount += 4;
            }
        }
    }
}
