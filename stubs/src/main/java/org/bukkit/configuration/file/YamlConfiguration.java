// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration: YAML is read
// and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            Object root = new Yaml().load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (root instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) config.set(String.valueOf(e.getKey()), e.getValue());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults) {
            // Saving writes the missing defaults into this section itself, so get and isSet see
            // them afterwards; Bukkit only puts them in the output.
            for (Map.Entry<String, Object> e : defaults.entrySet()) if (!isSet(e.getKey())) set(e.getKey(), e.getValue());
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder sb = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) sb.append("# ").append(line).append('\n');
            sb.append('\n');
        }
        Map<String, Object> values = toMap();
        return values.isEmpty() ? sb.toString() : sb.append(new Yaml(dumper).dump(values)).toString();
    }
}
