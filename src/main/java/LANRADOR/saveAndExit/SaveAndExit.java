/*
 * Runs a Bukkit plugin that restarts the server once a day at a configured wall-clock time and
 * offers a maintenance mode that refuses logins. onEnable loads settings, then the maintenance
 * allow-list, then starts a timer that compares the current HH:mm in the configured zone with
 * restart-time. A match, or "/sae start", calls performRestart: it warns players, waits a minute,
 * archives every loaded world to a timestamped tar.gz, kicks everyone and restarts. onPlayerLogin
 * and the maint subcommand share the maintenanceMode flag and the allow-list.
 */
package LANRADOR.saveAndExit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SaveAndExit extends JavaPlugin implements Listener {
    /**
     * restartTime is matched as a string against a zero-padded 24-hour "HH:mm" value, so "3:00"
     * would never equal "03:00". timeZone goes to ZoneId.of, which throws on an unknown zone id.
     */
    private String restartTime, timeZone;
    private String restartMessage, restartKickMessage, manualRestartSuccessMessage,
                   noPermissionMessage, maintenanceOnMessage, maintenanceOffMessage,
                   maintenanceKickMessage, backupDir;
    /**
     * This is a plain field and is not saved, so maintenance is off after every enable.
     */
    private boolean maintenanceMode = false;
    private File maintAcceptedFile;
    private YamlConfiguration maintAcceptedConfig;

    @Override
    public void onEnable() {
        // Writing the default config first ensures config.yml exists on first run; the defaults
        // passed to getString cover any keys that are missing.
        saveDefaultConfig(); 
        loadConfig();
        setupMaintenanceFile();
        scheduleRestart();
        getServer().getPluginManager().registerEvents(this, this);
    }

    private void loadConfig() {
        restartTime = getConfig().getString("restart-time", "03:00");
        timeZone = getConfig().getString("timezone", "UTC");
        restartMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.restart-warning", "&eServer will restart in &c1 minute!"));
        restartKickMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.restart-kick", "&eServer is restarting!"));
        manualRestartSuccessMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.manual-restart-success", "&aManual restart initiated!"));
        noPermissionMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.no-permission", "&cYou don't have permission to use this command!"));
        maintenanceOnMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.maintenance-on", "&eMaintenance mode enabled! Only operators and allowed players can join."));
        maintenanceOffMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.maintenance-off", "&eMaintenance mode disabled!"));
        maintenanceKickMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.maintenance-kick", "&cServer is in maintenance mode!"));
        backupDir = getConfig().getString("backup-dir", "saveandexit-backups");
        // The directory is created here so that the FileOutputStream in createWorldBackup can open
        // a file inside it. A relative backupDir resolves against the server's working directory,
        // not the plugin folder.
        new File(backupDir).mkdirs();
    }

    // Setup maint-accepted.yml file listing players allowed during maintenance
    private void setupMaintenanceFile() {
        maintAcceptedFile = new File(getDataFolder(), "maint-accepted.yml");
        // The bundled default is copied only when the file is missing, so the admin's edits are
        // kept. The YAML is loaded only once at enable, so later edits on disk are not seen by the
        // login or maint checks.
        if (!maintAcceptedFile.exists()) saveResource("maint-accepted.yml", false);
        maintAcceptedConfig = YamlConfiguration.loadConfiguration(maintAcceptedFile);
    }

    private void scheduleRestart() {
        // Runs at once and then every 1200 ticks, about one minute at 20 ticks per second. With
        // restart-time "03:00" and timezone "UTC", a check at 03:00:40 UTC formats "03:00" and
        // triggers performRestart.
        new BukkitRunnable() {
            @Override
            public void run() {
                ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timeZone));
                String currentTime = now.format(DateTimeFormatter.ofPattern("HH:mm"));
                if (currentTime.equals(restartTime)) performRestart(true);
            }
        }.runTaskTimer(this, 0L, 1200L); // Check every minute
    }

    // Perform server restart with messages and backup
    private void performRestart(boolean scheduled) {
        getServer().broadcastMessage(restartMessage);
        // The delayed task runs on the main server thread, where world.save is called. Backup
        // comes before the kicks, and the kicks come before restart so that players see
        // restartKickMessage.
        new BukkitRunnable() {
            @Override
            public void run() {
                createWorldBackup();
                getServer().getOnlinePlayers().forEach(player -> player.kickPlayer(restartKickMessage));
                getServer().spigot().restart();
            }
        }.runTaskLater(this, 1200L); // 1 minute delay before restarting
    }
    

    // Backup the server Worlds
    private void createWorldBackup() {
        String timestamp = ZonedDateTime.now(ZoneId.of(timeZone)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // The name has one-second precision, for example "world_backup_<date>_<HH-mm-ss>.tar.gz",
        // so two backups in the same second write to the same file.
        String backupFileName = backupDir + File.separator + "world_backup_" + timestamp + ".tar.gz";

        // try-with-resources closes the streams in reverse order: the tar end-of-archive first,
        // then the gzip trailer, then the file. An IOException is only logged, and the caller
        // still kicks players and restarts.
        try (FileOutputStream fos = new FileOutputStream(backupFileName);
             GzipCompressorOutputStream gzos = new GzipCompressorOutputStream(fos);
             TarArchiveOutputStream taos = new TarArchiveOutputStream(gzos)) {

            // POSIX mode stores entry names longer than 100 characters in PAX headers instead of
            // failing on deep paths.
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

            for (World world : getServer().getWorlds()) {
                // Saving flushes loaded chunks to disk so the archived files reflect the current
                // world state.
                world.save();
                File worldFolder = world.getWorldFolder();
                // Each world's entries are prefixed with its folder name, so worlds extract into
                // separate directories.
                addFilesToTar(worldFolder, worldFolder.getName() + "/", taos);
            }
        } catch (IOException e) {
            getLogger().severe("Failed to create backup: " + e.getMessage());
        }
    }

    // Recursively add a folder's files to the tar archive
    private void addFilesToTar(File folder, String baseName, TarArchiveOutputStream taos) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder can't be read or isn't a directory; that folder is
        // then skipped.
        if (files == null) return;

        for (File file : files) {
            String entryName = baseName + file.getName();
            if (file.isDirectory()) {
                addFilesToTar(file, entryName + "/", taos);
            } else {
                // The entry's size is taken from the file's length at this moment, and that many
                // bytes must be written before closeArchiveEntry.
                TarArchiveEntry entry = new TarArchiveEntry(file, entryName);
                taos.putArchiveEntry(entry);

                try (FileInputStream fis = new FileInputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = fis.read(buffer)) != -1) {
                        taos.write(buffer, 0, count);
                    }
                }

                taos.closeArchiveEntry();
            }
        }
    }

    // Accepting players for the Maintenance mode Actions
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (maintenanceMode) {
            String playerName = event.getPlayer().getName();
            List<String> allowedPlayers = maintAcceptedConfig.getStringList("allowed-players");
    
            // Operators always pass. Other players are allowed only on an exact, case-sensitive
            // name match in allowed-players.
            if (!event.getPlayer().isOp() && !allowedPlayers.contains(playerName)) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, maintenanceKickMessage);
            }
        }
    }
    

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false, as happens at the end for other commands or unknown subcommands, lets
        // Bukkit show the plugin's usage text.
        if (command.getName().equalsIgnoreCase("sae")) {
            if (args.length == 0) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /sae <start|maint> [on|off]"));
                return true;
            }
    
            if (args[0].equalsIgnoreCase("start")) {
                if (sender.hasPermission("saveandexit.start")) {
                    performRestart(false);
                    // This confirmation is sent at once, though the restart itself runs a minute
                    // later.
                    sender.sendMessage(manualRestartSuccessMessage);
                } else {
                    sender.sendMessage(noPermissionMessage);
                }
                return true;
            }
    
            if (args[0].equalsIgnoreCase("maint")) {
                if (!sender.hasPermission("saveandexit.maintenance")) {
                    sender.sendMessage(noPermissionMessage);
                    return true;
                }
    
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /sae maint <on|off>"));
                    return true;
                }
    
                if (args[1].equalsIgnoreCase("on")) {
                    // The flag is set before the kicks so that kicked players who try to rejoin
                    // are refused by onPlayerLogin.
                    maintenanceMode = true;
                    getServer().broadcastMessage(maintenanceOnMessage);
    
                    getServer().getOnlinePlayers().forEach(player -> {
                        List<String> allowedPlayers = maintAcceptedConfig.getStringList("allowed-players");
    
                        if (!player.isOp() && !allowedPlayers.contains(player.getName())) {
                            player.kickPlayer(maintenanceKickMessage);
                        }
                    });

                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aMaintenance mode activated!"));
                    return true;
                } else if (args[1].equalsIgnoreCase("off")) {
                    // Turning maintenance off only clears the flag; players kicked earlier must
                    // reconnect themselves.
                    maintenanceMode = false;
                    getServer().broadcastMessage(maintenanceOffMessage);
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aMaintenance mode deactivated!"));
                    return true;
                } else {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /sae maint <on|off>"));
                    return true;
                }
            }
        }
        return false;
    }
    
}
