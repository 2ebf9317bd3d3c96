// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Object get(String path);

    boolean isSet(String path);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);
}
