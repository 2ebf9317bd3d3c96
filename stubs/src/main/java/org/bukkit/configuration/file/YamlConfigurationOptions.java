// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    YamlConfigurationOptions() {}

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) { this.copyDefaults = copyDefaults; return this; }
}
