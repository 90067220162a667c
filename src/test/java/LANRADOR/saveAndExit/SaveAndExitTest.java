/*
 * Drives the plug-in through the stub Server and checks what it prints, read back from standard
 * output as text. Each test builds a fresh server with start(), which must write config.yml and
 * maint-accepted.yml first, because the Server constructor loads and enables the plug-in at once.
 * output() returns and clears everything printed since its last call, so tests call it to drop
 * setup messages before checking the next step. Time moves one scheduler step per tick() call.
 */
package LANRADOR.saveAndExit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SaveAndExitTest {
    static final String WARNING = "§eServer will restart in §c1 minute!\n";
    @TempDir
    Path root;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Redirected before each test so the stub server's println output lands in out; autoflush
        // makes each line readable at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    // Daily restart at restartTime ("--:--" never comes) in Asia/Kathmandu; bob accepted in maintenance.
    Server start(String restartTime) throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/SaveAndExit"));
        // backup-dir lies inside the temporary root, so the backup test can list the archives
        // written there.
        Files.writeString(data.resolve("config.yml"), "restart-time: \"" + restartTime
                + "\"\ntimezone: Asia/Kathmandu\nbackup-dir: " + root.resolve("backups"));
        Files.writeString(data.resolve("maint-accepted.yml"), "allowed-players: [bob]");
        return new Server(root.toFile(), "world", "world_nether");
    }

    String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    @Test
    void startBacksUpEveryWorldThenKicksAndStops() throws Exception {
        Server server = start("--:--");
        // level.dat exists only in the stub World's memory until save() writes it, so finding it
        // in the archive shows that the worlds were saved before the backup.
        server.getWorlds().get(0).unsaved.put("level.dat", "overworld");
        Files.writeString(Files.createDirectories(root.resolve("world_nether/region")).resolve("r.0.0.mca"), "nether");
        server.join("alice", false);
        // Drops alice's join line so the next check sees only the command's replies.
        output();
        server.command(server.console, "sae start");
        assertEquals(WARNING + "[to CONSOLE] §aManual restart initiated!\n", output());
        // Ticks 1 to 1199 must leave no backup; the 1200th tick, taken next, is one minute at the
        // stub's 50 ms per tick, which matches the warning.
        for (int tick = 1; tick < 1200; tick++) server.tick();
        File backups = root.resolve("backups").toFile();
        assertEquals(0, backups.list().length);
        server.tick();
        assertEquals("alice was kicked: §eServer is restarting!\nStopping the server\n", output());
        Map<String, String> entries = new HashMap<>();
        // Reads the single archive as gzip-compressed tar and maps each entry name to its text.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(backups.listFiles()[0])))) {
            while (tar.getNextEntry() != null) entries.put(tar.getCurrentEntry().getName(), new String(tar.readAllBytes()));
        }
        // Map equality also rules out extra entries; names are relative to the server root, so
        // each world keeps its own folder.
        assertEquals(Map.of("world/level.dat", "overworld", "world_nether/region/r.0.0.mca", "nether"), entries);
    }

    @Test
    void dailyRestartWarnsAtTheConfiguredMinuteInTheConfiguredZone() throws Exception {
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("HH:mm");
        ZoneId zone = ZoneId.of("Asia/Kathmandu");
        String before;
        // Retries when the minute changes between reading the clock and ticking, so the one tick
        // is sure to fall within the configured minute.
        do {
            before = ZonedDateTime.now(zone).format(minute);
            start(before).tick();
        } while (!before.equals(ZonedDateTime.now(zone).format(minute)));
        // Setup and earlier attempts may have printed too, so only the end is checked.
        assertTrue(output().endsWith(WARNING));
    }

    @Test
    void maintenanceKeepsOutAllButOperatorsAndAcceptedPlayers() throws Exception {
        Server server = start("--:--");
        server.join("alice", false);
        server.join("bob", false);
        server.join("carol", true);
        server.command(server.console, "sae maint on");
        // alice is neither an operator nor listed in maint-accepted.yml, so turning maintenance on
        // removes her while bob and the operator carol stay.
        assertTrue(output().contains("alice was kicked: §cServer is in maintenance mode!"));
        assertEquals(2, server.getOnlinePlayers().size());
        server.join("alice", false);
        // Refused at login, she is never added to the online players.
        assertEquals("alice was refused: §cServer is in maintenance mode!\n", output());
        server.command(server.console, "sae maint off");
        server.join("alice", false);
        assertEquals(3, server.getOnlinePlayers().size());
    }

    @Test
    void wrongUseGetsNoPermissionOrUsageAndRestartsNothing() throws Exception {
        Server server = start("--:--");
        // dave is not an operator, and the stub's hasPermission returns the operator flag, so both
        // of his commands are denied.
        Player dave = server.join("dave", false);
        server.command(dave, "sae start");
        server.command(dave, "sae maint on");
        server.command(server.console, "sae");
        server.command(server.console, "sae maint");
        server.command(server.console, "sae maint x");
        server.command(server.console, "sae x");
        String denied = "[to dave] §cYou don't have permission to use this command!\n", maintUsage = "[to CONSOLE] §cUsage: /sae maint <on|off>\n";
        assertEquals("dave joined the game\n" + denied + denied + "[to CONSOLE] §cUsage: /sae <start|maint> [on|off]\n"
                + maintUsage + maintUsage + "[to CONSOLE] /sae <start|maint> [on|off]\n", output());
    }
}
