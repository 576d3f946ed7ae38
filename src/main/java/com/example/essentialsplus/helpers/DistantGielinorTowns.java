/*
 * Holds a fixed table of named towns, each with a world position and a width and height in tiles,
 * which code in this package reads through the shared ALL list; entries are built once at class
 * load and never change.
 */
package com.example.essentialsplus.helpers;

import java.util.List;

/**
 * Static town list: world position and size in tiles.
 */
final class DistantGielinorTowns {

    /**
     * Immutable record of one town; its fields are final and package-visible, so readers use them
     * directly without getters.
     */
    static final class Town {
        final String name;
        final int worldX;
        final int worldY;
        final int widthTiles;
        final int heightTiles;

        /**
         * Private, so Town objects can only be created inside this class, which keeps the set to
         * the entries in ALL.
         */
        private Town(String name, int worldX, int worldY, int widthTiles, int heightTiles) {
            this.name = name;
            this.worldX = worldX;
            this.worldY = worldY;
            this.widthTiles = widthTiles;
            this.heightTiles = heightTiles;
        }
    }

    /**
     * List.of gives an unmodifiable list, so callers cannot add or remove towns at runtime;
     * iteration follows declaration order.
     */
    static final List<Town> ALL = List.of(
        new Town("Varrock", 3213, 3424, 128, 128),
        new Town("Lumbridge", 3222, 3218, 96, 112),
        new Town("Falador", 2966, 3380, 96, 96),
        new Town("Edgeville", 3094, 3494, 64, 56),
        new Town("Draynor Village", 3092, 3245, 48, 48),
        new Town("Al Kharid", 3293, 3173, 56, 64),
        new Town("Port Sarim", 3025, 3218, 80, 48),
        new Town("Rimmington", 2957, 3214, 48, 40),
        new Town("Taverley", 2895, 3450, 64, 52),
        new Town("Catherby", 2808, 3438, 56, 40),
        new Town("Seers' Village", 2726, 3486, 64, 52),
        new Town("East Ardougne", 2662, 3305, 128, 112),
        new Town("Yanille", 2603, 3092, 64, 64),
        new Town("Canifis", 3490, 3488, 52, 48),
        new Town("Brimhaven", 2757, 3179, 80, 64),
        new Town("Rellekka", 2659, 3658, 80, 56),
        new Town("Tree Gnome Stronghold", 2461, 3444, 112, 96),
        new Town("Shilo Village", 2852, 2955, 56, 56),
        new Town("Barbarian Village", 3080, 3420, 48, 40),
        new Town("Ferox Enclave", 3130, 3630, 56, 52)
    );

    /**
     * Blocks instantiation, since the class only serves static data.
     */
    private DistantGielinorTowns() {}
}
