// Stand-in for the Bukkit API's World: a world is its folder.
package org.bukkit;

import java.io.File;

public class World {
    private final File worldFolder;

    public World(File worldFolder) {
        this.worldFolder = worldFolder;
    }

    public File getWorldFolder() {
        return worldFolder;
    }
}
