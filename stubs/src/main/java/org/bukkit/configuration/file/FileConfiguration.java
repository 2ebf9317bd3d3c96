// Stand-in for the Bukkit API's org.bukkit.configuration.file.FileConfiguration: a
// configuration that is saved to a file, with defaults that may be copied into it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    /**
     * Unlike Bukkit, get never falls back to these defaults; only saving with copyDefaults on
     * reads them.
     */
    public void addDefault(String path, Object value) { defaults.put(path, value); }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
