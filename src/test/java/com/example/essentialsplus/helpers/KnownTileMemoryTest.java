/*
 * Tests KnownTileMemory over files in a temporary folder. It checks that recording happens only
 * while active, that the snapshot instance changes only when a tile is recorded, and that a second
 * memory over the same cache reads back colours, heights and totals, with a re-recorded tile
 * replaced. Further tests check that a merge keeps base-only tiles and lets the latest win without
 * changing either input, and that a missing cache loads empty while an unparsable one throws.
 */
package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.runelite.api.coords.WorldPoint;

public final class KnownTileMemoryTest {
    /** Tile (3222, 3218) on plane 0: chunk (201, 201), local (6, 2). */
    private static final int CHUNK = (201 << 10) | 201;
    /**
     * 3218 is 3216 + 2 and 3222 is 3216 + 6, so local Y 2 goes to the high four bits and X 6 to
     * the low: index 38.
     */
    private static final int INDEX = (2 << 4) | 6;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file is created only by the first recorded tile.
     */
    private KnownTileMemory memoryOver(String cache) {
        return new KnownTileMemory(folder.getRoot().toPath().resolve(cache));
    }

    @Test
    public void recordsOnlyWhileActiveAndSnapshotChangesOnlyWhenATileIsRecorded() {
        KnownTileMemory memory = memoryOver("tiles.txt");
        Map<Integer, KnownTileMemory.ChunkData> empty = memory.snapshotChunks();
        memory.recordTile(new WorldPoint(3222, 3218, 0), 0xff0000, null);
        // An inactive memory records nothing, and the snapshot stays the same empty instance.
        assertSame(empty, memory.snapshotChunks());
        assertTrue(empty.isEmpty());

        memory.setActive(true);
        memory.recordTile(new WorldPoint(3222, 3218, 0), 0xff0000, null);
        Map<Integer, KnownTileMemory.ChunkData> one = memory.snapshotChunks();
        assertNotSame(empty, one);
        // Two snapshots with no record between them give the same instance.
        assertSame(one, memory.snapshotChunks());
        assertEquals(1, one.get(CHUNK).knownTileCount());
        assertEquals(INDEX, one.get(CHUNK).nextKnownIndex(0));
        assertEquals(-1, one.get(CHUNK).nextKnownIndex(INDEX + 1));
        assertFalse(one.get(CHUNK).hasHeights(INDEX));
    }

    @Test
    public void aNewMemoryOverTheSameCacheLoadsRecordedTilesWithColourAndHeights() throws IOException {
        KnownTileMemory first = memoryOver("tiles.txt");
        first.setActive(true);
        first.recordTile(new WorldPoint(3222, 3218, 0), 0x00ff00, new int[]{100, 200, 300, 400});
        // Recording the tile again replaces it, heights and totals included.
        first.recordTile(new WorldPoint(3222, 3218, 0), 0x123456, new int[]{-10, 20, 30, 40});
        first.recordTile(new WorldPoint(3223, 3218, 0), 0xffffff, null);

        // A new memory holds no recorded tiles, so the chunk comes only from the file's three
        // lines.
        KnownTileMemory.ChunkData chunk = memoryOver("tiles.txt").loadAllTerrainChunks().get(CHUNK);
        // Two, not three: the repeated tile's later line replaces it.
        assertEquals(2, chunk.knownTileCount());
        // 0x123456 keeps red 0x12 >> 3, green 0x34 >> 2 and blue 0x56 >> 3: RGB565 0x11aa.
        assertEquals(0x11aa, chunk.colorAt(INDEX));
        // White keeps every bit: RGB565 0xffff.
        assertEquals(0xffff, chunk.colorAt(INDEX + 1));
        assertTrue(chunk.hasHeights(INDEX));
        assertEquals(-10, chunk.heightAt(INDEX, 0));
        assertEquals(40, chunk.heightAt(INDEX, 3));
        assertFalse(chunk.hasHeights(INDEX + 1));
        // -10 + 20 + 30 + 40 = 80: replacing the tile took out the earlier 100 to 400, and 80 over
        // 4 values averages 20.
        assertEquals(80, chunk.heightTotal());
        assertEquals(4, chunk.heightValueCount());
        assertEquals(20, chunk.averageHeight());
    }

    @Test
    public void mergeKeepsBaseOnlyTilesAndLetsLatestWinWithoutChangingEither() throws IOException {
        Path cache = folder.getRoot().toPath().resolve("tiles.txt");
        Files.write(cache, "3222 3218 0 ff0000\n3223 3218 0 ff0000\n".getBytes());
        KnownTileMemory memory = new KnownTileMemory(cache);
        Map<Integer, KnownTileMemory.ChunkData> base = memory.loadAllTerrainChunks();
        memory.setActive(true);
        memory.recordTile(new WorldPoint(3223, 3218, 0), 0x0000ff, null);
        // 3300 >> 4 = 206, another chunk, so the merge gains a second key beside CHUNK.
        memory.recordTile(new WorldPoint(3300, 3300, 0), 0x0000ff, null);
        Map<Integer, KnownTileMemory.ChunkData> latest = memory.snapshotChunks();

        Map<Integer, KnownTileMemory.ChunkData> merged = memory.mergeMapSnapshot(base, latest);
        assertEquals(2, merged.size());
        // INDEX is only in base and keeps its red; INDEX + 1 takes latest's blue, 0x001f.
        assertEquals(0xf800, merged.get(CHUNK).colorAt(INDEX));
        assertEquals(0x001f, merged.get(CHUNK).colorAt(INDEX + 1));
        assertEquals(2, merged.get(CHUNK).knownTileCount());
        assertEquals(1, base.size());
        // base still holds red at INDEX + 1, and latest's chunk still holds its one tile.
        assertEquals(0xf800, base.get(CHUNK).colorAt(INDEX + 1));
        assertEquals(1, latest.get(CHUNK).knownTileCount());
    }

    @Test
    public void anUnparseableCacheThrowsAndAMissingOneIsEmpty() throws IOException {
        // A missing file reads as no lines.
        assertTrue(memoryOver("missing.txt").loadAllTerrainChunks().isEmpty());
        Path cache = folder.newFile("broken.txt").toPath();
        Files.write(cache, "3222 3218 0 ff0000\n3222 north 0 ff0000\n".getBytes());
        assertThrows(IOException.class, () -> new KnownTileMemory(cache).loadAllTerrainChunks());
    }
}
