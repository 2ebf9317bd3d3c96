/*
 * Stand-in for a Minecraft server (Spigot/Paper) that runs Bukkit plug-ins. Run from a server
 * folder, it loads each jar in plugins/ (its plugin.yml, main class, data folder plugins/NAME/
 * and commands), enables it, then reads console lines from standard input until "stop":
 *
 *   join NAME [PERMISSION ...]   a player joins, holding exactly those permissions ("*": all)
 *   quit NAME                    the player leaves
 *   as NAME COMMAND ...          the player runs a command
 *   tab NAME|console PARTIAL     prints the completions of a partly typed command
 *   papi NAME TEXT               prints TEXT with its PlaceholderAPI placeholders filled
 *   stop                         disables the plug-ins and exits
 *   anything else                a console command: a plug-in's, else printed as dispatched
 *
 * What reaches players and the world, and the plug-ins' log lines, are printed one line each.
 * It also stands in for the PlaceholderAPI plug-in. Tests start it the same way on a folder of
 * their own (new StandInServer, load, enable) and read what it printed.
 */
package net.zendaro.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import me.clip.placeholderapi.PlaceholderAPI;

public class StandInServer implements Server, PluginManager {

    final PrintStream out;
    private final File folder;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInWorld world = new StandInWorld(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message)     { print("[CONSOLE] " + message); }
        @Override public String getName()                     { return "CONSOLE"; }
        // The console holds every permission here, including those whose default is false, which
        // Bukkit's operator console would lack.
        @Override public boolean hasPermission(String perm)   { return true; }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        // PlaceholderAPI is registered as a plug-in without any jar, so
        // getPlugin("PlaceholderAPI") finds it.
        JavaPlugin placeholderApi = new JavaPlugin() {};
        placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in", "me.clip.placeholderapi.PlaceholderAPI"),
                new File(folder, "plugins/PlaceholderAPI"), logger("PlaceholderAPI"));
        plugins.put("placeholderapi", placeholderApi);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        StandInServer server = new StandInServer(new File("."), out);
        File[] jars = new File("plugins").listFiles();
        if (jars != null) {
            // Jars load in file-name order; depend and softdepend in plugin.yml are not read,
            // whereas Bukkit orders loading by them.
            Arrays.sort(jars);
            for (File jar : jars) {
                if (!jar.getName().endsWith(".jar")) continue;
                try {
                    server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader()));
                } catch (Exception e) {
                    server.print("[ERROR] Could not load " + jar.getName() + ": " + e);
                }
            }
        }
        server.enable();
        server.print("[READY] Type a console line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    // ── Plug-ins ────────────────────────────────────────────────────────────

    /** Loads the plug-in whose plugin.yml the class loader holds, as the server loads a jar. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        InputStream in = loader.getResource("plugin.yml").openStream();
        try {
            yml = new Yaml().load(in);
        } finally {
            in.close();
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version")), main),
                new File(folder, "plugins/" + name), logger(name));
        // Only command names are taken; aliases, permissions and usage from plugin.yml are
        // ignored, so unlike Bukkit a command answers only to its own name.
        Object declared = yml.get("commands");
        if (declared instanceof Map) {
            for (Object command : ((Map<?, ?>) declared).keySet()) {
                commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
            }
        }
        plugins.put(name.toLowerCase(), plugin);
        return plugin;
    }

    /** Enables the loaded plug-ins on the main thread. */
    public void enable() {
        scheduler.runOnMainAndWait(new Runnable() {
            @Override public void run() {
                for (Plugin p : plugins.values()) ((JavaPlugin) p).setEnabled(true);
            }
        });
    }

    /** Disables the plug-ins, last loaded first, and stops the scheduler. */
    public void stop() {
        scheduler.runOnMainAndWait(new Runnable() {
            @Override public void run() {
                List<Plugin> loaded = new ArrayList<>(plugins.values());
                for (int i = loaded.size() - 1; i >= 0; i--) ((JavaPlugin) loaded.get(i)).setEnabled(false);
            }
        });
        scheduler.shutdown();
        print("[STOPPED]");
    }

    // ── Console ─────────────────────────────────────────────────────────────

    /** Runs one console line on the main thread and returns when it is done. */
    public void console(final String line) {
        scheduler.runOnMainAndWait(new Runnable() {
            @Override public void run() { handleConsole(line); }
        });
    }

    private void handleConsole(String line) {
        String[] words = line.trim().split(" +");
        String rest = words.length > 2 ? line.trim().split(" +", 3)[2] : "";
        StandInPlayer player = words.length > 1 ? players.get(words[1].toLowerCase()) : null;
        switch (words[0].toLowerCase()) {
            case "join":
                if (words.length < 2) { print("[ERROR] join NAME [PERMISSION ...]"); return; }
                if (player != null) player.online = false;
                player = new StandInPlayer(this, words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)),
                        new Location(world, players.size(), 64, 0));
                synchronized (players) { players.put(words[1].toLowerCase(), player); }
                print("[JOIN] " + words[1]);
                callJoinEvent(new PlayerJoinEvent(player, words[1] + " joined the game"));
                return;
            case "quit":
                if (player == null) { print("[ERROR] " + (words.length > 1 ? words[1] : "?") + " is not online"); return; }
                player.online = false;
                synchronized (players) { players.remove(words[1].toLowerCase()); }
                print("[QUIT] " + player.getName());
                return;
            case "as":
                if (player == null) { print("[ERROR] " + (words.length > 1 ? words[1] : "?") + " is not online"); return; }
                dispatchCommand(player, rest);
                return;
            case "tab":
                CommandSender sender = words.length > 1 && "console".equalsIgnoreCase(words[1]) ? console : player;
                if (sender == null || words.length < 3) { print("[ERROR] tab NAME|console PARTIAL-COMMAND"); return; }
                // The partial command keeps its trailing space: "zendaro top " completes the second word.
                String partial = line.substring(line.indexOf(words[2], line.indexOf(words[1]) + words[1].length()));
                String[] parts = partial.split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                List<String> completions = command == null ? new ArrayList<String>()
                        : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print("[TAB] " + String.join(", ", completions));
                return;
            case "papi":
                print("[PAPI] " + PlaceholderAPI.setPlaceholders(player, rest));
                return;
            default:
                dispatchCommand(console, line.trim());
        }
    }

    private void callJoinEvent(PlayerJoinEvent event) {
        for (Listener listener : listeners) {
            // Only public methods are scanned and handlers run in reflection order; Bukkit also
            // registers non-public handlers and calls them by EventPriority.
            for (Method m : listener.getClass().getMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(listener, event);
                } catch (Exception e) {
                    print("[ERROR] Could not pass PlayerJoinEvent to " + listener.getClass().getName() + ": " + e.getCause());
                }
            }
        }
    }

    // ── Output ──────────────────────────────────────────────────────────────

    /** Prints one line of what the server shows; every line goes through here. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Names the online player standing at that location, else gives its coordinates. */
    String playerAt(Location location) {
        for (Player p : getOnlinePlayers()) if (p.getLocation() == location) return p.getName();
        return location.getX() + "," + location.getY() + "," + location.getZ();
    }

    private Logger logger(final String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    // ── Server ──────────────────────────────────────────────────────────────

    @Override public StandInScheduler getScheduler()   { return scheduler; }
    @Override public PluginManager getPluginManager()  { return this; }
    /**
     * Fixed at 20 here; a real server reads its player limit from its configuration.
     */
    @Override public int getMaxPlayers()               { return 20; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    @Override public String getName()                  { return "StandIn"; }
    @Override public String getVersion()               { return "stand-in (MC: 1.20.4)"; }
    @Override public boolean getOnlineMode()           { return true; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase());
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // An unknown command is printed and reported as handled; Bukkit's dispatchCommand returns
        // false and tells the sender the command is unknown.
        if (command == null) {
            print("[COMMAND] " + commandLine);
            return true;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public int broadcastMessage(String message) {
        // Printed once instead of sent to each player, and the count covers all online players
        // without the broadcast permission check Bukkit applies.
        print("[BROADCAST] " + message);
        return getOnlinePlayers().size();
    }

    // ── PluginManager ───────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored and only PlayerJoinEvent ever reaches these listeners;
        // nothing removes them when their plug-in is disabled.
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }
}
