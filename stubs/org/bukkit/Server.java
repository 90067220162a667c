// Stand-in for the Bukkit/Spigot server: loads the plug-in plugin.yml names, ticks its tasks, passes it commands and logins.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final CommandSender console = new CommandSender("CONSOLE", true);
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;
    private long ticks;
    private boolean running = true;

    public Server(File root, String... worldNames) throws Exception {
        for (String name : worldNames) {
            worlds.add(new World(new File(root, name)));
            new File(root, name).mkdirs();
        }
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public List<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    /**
     * Prints the message once to standard output and returns nothing, whereas Bukkit sends it to
     * each online player and the console and returns the number of recipients.
     */
    public void broadcastMessage(String message) {
        System.out.println(message);
    }

    public Server spigot() {
        return this;
    }

    public void restart() {
        System.out.println("Stopping the server");
        running = false;
    }

    public void schedule(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {ticks + delay, period});
    }

    public void tick() {
        ticks++;
        for (Runnable task : new ArrayList<>(tasks.keySet())) {
            long[] when = tasks.get(task);
            if (when[0] > ticks) continue;
            if (when[1] > 0) when[0] += when[1];
            else tasks.remove(task);
            task.run();
        }
    }

    /**
     * No permission from plugin.yml is checked before onCommand, and the usage text is sent as
     * written; Bukkit tests the permission first and replaces <command> in the usage with the
     * label.
     */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, Object> command = commands.get(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length)))
            sender.sendMessage((String) command.get("usage"));
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        pluginManager.callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + event.getKickMessage());
        } else {
            onlinePlayers.put(name, player);
            System.out.println(name + " joined the game");
        }
        return player;
    }

    public void kick(Player player, String message) {
        onlinePlayers.remove(player.getName());
        System.out.println(player.getName() + " was kicked: " + message);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), args.length == 0 ? new String[] {"world"} : args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                String[] words = line.trim().split("\\s+", 3);
                if (words[0].equals("stop")) server.running = false;
                else if (words[0].equals("join") && words.length > 1) server.join(words[1], words.length > 2 && words[2].equals("op"));
                else if (words[0].equals("as") && words.length > 2 && server.onlinePlayers.containsKey(words[1]))
                    server.command(server.onlinePlayers.get(words[1]), words[2]);
                else server.command(server.console, line);
            }
            Thread.sleep(50);
        }
    }
}
