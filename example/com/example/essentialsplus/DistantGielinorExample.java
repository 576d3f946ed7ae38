package com.example.essentialsplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import com.example.essentialsplus.helpers.DistantGielinorMapWindow;
import com.example.essentialsplus.helpers.KnownTileMemory;

import net.runelite.api.coords.WorldPoint;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;

/**
 * Does the RuneLite client's part for the Distant Gielinor viewer: opens it over a tile memory with
 * recording on, and reads from standard input what the game and the Helpers panel would report.
 *
 * <p>Input lines: {@code x y plane rrggbb} or {@code x y plane rrggbb h0 h1 h2 h3} records a tile
 * (colour in hex; corner heights south-west, south-east, north-east, north-west); {@code on} and
 * {@code off} turn recording on and off; {@code open} and {@code close} open and close the
 * window.</p>
 */
public final class DistantGielinorExample {

    /**
     * Wrong argument counts exit with status 2 before anything is opened or read.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: DistantGielinorExample <cache file> [gps]");
            System.exit(2);
        }
        // Only a second argument of exactly gps gives the manager that plugin name; the window
        // test shows this is what makes Set GPS target appear.
        ExternalPluginManager plugins = args.length == 2 && args[1].equals("gps")
                ? new ExternalPluginManager("gps")
                : new ExternalPluginManager();
        KnownTileMemory memory = new KnownTileMemory(Paths.get(args[0]));
        // Recording starts on, so tiles read from input are kept and appended to the cache until
        // an off line arrives.
        memory.setActive(true);
        DistantGielinorMapWindow window = new DistantGielinorMapWindow(memory, new EventBus(), plugins, new ClientThread());
        window.open();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Commands must match exactly once trimmed. Anything else, a blank line included, goes
            // to recordTile and is reported there.
            switch (line.trim()) {
                case "on":
                    memory.setActive(true);
                    break;
                case "off":
                    memory.setActive(false);
                    break;
                case "open":
                    window.open();
                    break;
                case "close":
                    window.close();
                    break;
                default:
                    recordTile(memory, line);
            }
        }
    }

    /** Records the tile that the line names, or reports a line that names none and skips it. */
    private static void recordTile(KnownTileMemory memory, String line) {
        // Splitting trimmed text on runs of whitespace lets fields be separated by any spaces or
        // tabs.
        String[] fields = line.trim().split("\\s+");
        try {
            if (fields.length != 4 && fields.length != 8) {
                throw new IllegalArgumentException("expected on, off, open, close or x y plane rrggbb [h0 h1 h2 h3]");
            }
            // With four fields heights stays null, so the tile is recorded without heights rather
            // than with zeros.
            int[] heights = fields.length == 8 ? new int[4] : null;
            for (int corner = 0; heights != null && corner < 4; corner++) {
                heights[corner] = Integer.parseInt(fields[4 + corner]);
            }
            WorldPoint point = new WorldPoint(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]));
            // The colour is hex with no 0x prefix. A bad number throws NumberFormatException,
            // which is an IllegalArgumentException, so the line is skipped below.
            memory.recordTile(point, Integer.parseInt(fields[3], 16), heights);
        } catch (IllegalArgumentException e) {
            System.err.println("Skipped \"" + line + "\": " + e.getMessage());
        }
    }

    private DistantGielinorExample() {
    }
}
