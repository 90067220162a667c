// Stand-in for the Bukkit API's World: its folder, and changes held in memory until save() writes them.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class World {
    private final File worldFolder;
    public final Map<String, String> unsaved = new HashMap<>();

    public World(File worldFolder) {
        this.worldFolder = worldFolder;
    }

    public File getWorldFolder() {
        return worldFolder;
    }

    /**
     * Writes only the unsaved entries, unlike Bukkit, which saves the whole world.
     */
    public void save() throws IOException {
        for (String name : unsaved.keySet()) Files.writeString(new File(worldFolder, name).toPath(), unsaved.get(name));
        unsaved.clear();
    }
}
