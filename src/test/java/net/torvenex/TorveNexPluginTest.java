/*
 * Runs the plug-in end to end: each test feeds console lines to a StandInServer, which ticks 20
 * times a second, then checks the printed text and the files written under the temporary folder.
 * StandInServer.handle runs lines such as join, wait, lag, look, click and papi, and a line that
 * begins with a player's name runs that player's command. Most assertions match regular
 * expressions against the whole output, using (?s) so that .* spans lines. Every run ends with
 * stop, which disables the plug-in, so hiding and saving show at the very end of the output.
 */
package net.torvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the plug-in through the stand-in server, as the README's start command does. */
class TorveNexPluginTest {

    /**
     * JUnit gives each test a fresh folder, and the plug-in keeps its data under plugins/TorveNex
     * inside it, so a second run in the same test reads what the first one saved.
     */
    @TempDir
    Path folder;

    /** Runs the console lines, then stops; returns all that the server printed. */
    static String run(Path folder, String... lines) throws Exception {
        // The stream flushes on every println and uses UTF-8, so the § colour codes compare byte
        // for byte.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This call returns only after stop has been handled, because the server's reader thread
        // appends stop once the given lines run out.
        new StandInServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8))
                .run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private String run(String... lines) throws Exception {
        return run(folder, lines);
    }

    /**
     * Writes config.yml before the server starts so that the plug-in reads these values when it
     * enables. Each settings line is indented two spaces under alert-sound, so "threshold: 20\n"
     * becomes "  threshold: 20\n" with nothing added after the last newline.
     */
    private String runWithAlert(String alertSettings, String... lines) throws Exception {
        Path config = folder.resolve("plugins/TorveNex/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "alert-sound:\n" + alertSettings.replaceAll("(?m)^", "  "));
        return run(lines);
    }

    /**
     * The split limit of -1 keeps trailing empty pieces, so there is always one more piece than
     * there are matches. For example, "a sees b sees" gives 3 pieces and a count of 2. The text is
     * a regular expression, so callers escape dots and brackets.
     */
    private static int count(String output, String text) {
        return output.split(text, -1).length - 1;
    }

    @Test
    void enableWritesFilesLogsAndDisableHidesAndSaves() throws Exception {
        // The regex requires the bar removal to be the last line before Server stopped, so the bar
        // is hidden during disable. playerdata.yml is read after stop, so it holds the saved
        // toggle.
        String out = run("join Alex op", "Alex /tpsbar");
        assertTrue(out.contains("INFO Running on Bukkit/Spigot/Paper scheduler, BossBar display."));
        assertTrue(out.contains("INFO PlaceholderAPI found - registered %torvenex_...% placeholders."));
        assertTrue(Files.readString(folder.resolve("plugins/TorveNex/config.yml")).contains("cooldown-seconds: 30"));
        assertTrue(out.matches("(?s).*Alex bossbar removed: [^\n]*\nServer stopped\n"), out);
        assertTrue(Files.readString(folder.resolve("plugins/TorveNex/playerdata.yml")).contains("tps: true"));
    }

    @Test
    void tpsbarTogglesTheColouredTpsBar() throws Exception {
        // A number after op sets the player's ping, here 150. "wait 3" holds back later lines for
        // three ticks so that the bar's periodic update runs before look.
        String out = run("join Alex op 150", "Alex /tpsbar", "wait 3", "look Alex", "Alex /tpsbar", "look Alex");
        assertTrue(out.contains("Alex chat: §aTPS bar enabled."));
        assertTrue(out.matches("(?s).*Alex sees bossbar: §7TPS: §a20\\.00§7 MSPT: §a\\d+\\.\\d\\d§7 Ping: §e150ms"
                + " \\| 1\\.0 \\| GREEN \\| SOLID\n.*"));
        assertTrue(out.contains("Alex chat: §eTPS bar disabled."));
        // A single bossbar line shows that the second look, made after disabling, finds no bar.
        assertEquals(1, count(out, "sees bossbar"));
    }

    @Test
    void tpsColoursFollowThresholdsHigherAndLowerIsBetter() throws Exception {
        // lag 60 adds 60 ms to every tick, so after 24 ticks the 20-tick average is over 60 ms and
        // TPS is about 1000/62, or 16, which is yellow. lag 90 gives roughly 10 to 11 TPS, which
        // is red. Ping 200 is yellow and 201 is red, which puts the ping limit between them.
        String out = run("join Alex op 200", "join Bob op 201", "Alex /tpsbar", "Bob /tpsbar",
                "lag 60", "wait 24", "look Alex", "lag 90", "wait 24", "look Bob");
        assertTrue(out.matches("(?s).*Alex sees bossbar: §7TPS: §e1[5-7]\\.\\d\\d§7 MSPT: §e[56]\\d\\.\\d\\d§7 Ping: §e200ms"
                + " \\| 0\\.[78]\\d+ \\| YELLOW.*"), out);
        assertTrue(out.matches("(?s).*Bob sees bossbar: §7TPS: §c1[01]\\.\\d\\d§7 MSPT: §c9\\d\\.\\d\\d§7 Ping: §c201ms"
                + " \\| 0\\.5\\d+ \\| RED.*"), out);
    }

    @Test
    void tpsbarColorAndAlertsound() throws Exception {
        // The colour name is accepted in mixed case and echoed in upper case. The alert sound
        // starts enabled, so the first toggle disables it.
        String out = run("join Alex op", "Alex /tpsbar", "Alex /tpsbar color Pink", "wait 3", "look Alex",
                "Alex /tpsbar alertsound", "Alex /tpsbar alertsound");
        assertTrue(out.contains("Alex chat: §aTPS bar color set to PINK."));
        assertTrue(out.contains("| 1.0 | PINK | SOLID"));
        assertTrue(out.contains("Alex chat: §eLow-TPS alert sound disabled for you.\nAlex chat: §aLow-TPS alert sound enabled for you."));
    }

    @Test
    void rambarAndRamToggleToggleTheRamBar() throws Exception {
        // /rambar and /ram toggle flip the same bar, so the second look shows no bar.
        String out = run("join Alex op", "Alex /rambar", "wait 3", "look Alex", "Alex /ram toggle", "look Alex");
        assertTrue(out.contains("Alex chat: §aRAM bar enabled."));
        assertTrue(out.matches("(?s).*Alex sees bossbar: §7§aRam: \\d+\\.\\d\\d/\\d+\\.\\d\\d \\(\\d+%\\) \\| 0\\.\\d+ \\| GREEN \\| SOLID\n.*"), out);
        assertTrue(out.contains("Alex chat: §eRAM bar disabled."));
        assertEquals(1, count(out, "sees bossbar"));
    }

    @Test
    void ramPrintsHelpAndUsage() throws Exception {
        // /ram threshold 0 0.001 puts the critical level below any real usage. The first two usage
        // lines are therefore green (§a) and the last one is red (§c).
        String out = run("join Alex op", "Alex /ram", "Alex /ram ram", "Alex /ram usage", "Alex /ram threshold 0 0.001", "Alex /ram ram");
        assertTrue(out.contains("Alex chat: §6/ram toggle§7 - enable/disable the RAM bar"));
        assertTrue(out.contains("Alex chat: §6/ram reset§7 - restore all RAM bar defaults"));
        assertEquals(2, count(out, "Alex chat: §6RAM usage: §a\\d+\\.\\d\\dGB§7 / §6\\d+\\.\\d\\dGB§7 \\(§a\\d+%§7\\)"));
        assertEquals(1, count(out, "Alex chat: §6RAM usage: §c\\d+\\.\\d\\dGB§7 / §6\\d+\\.\\d\\dGB§7 \\(§c\\d+%§7\\)"));
    }

    @Test
    void ramSettingsShowOnTheBarAndResetBringsBackDefaults() throws Exception {
        // The format placeholders are filled in. After color auto the bar follows the thresholds,
        // so with 0 and 0.001 it turns RED while SEGMENTED_10 stays. reset brings back the colour,
        // style and format.
        String out = run("join Alex op", "Alex /ram toggle", "Alex /ram color blue", "Alex /ram style segmented_10",
                "Alex /ram format Mem {used} of {max} is {percent}", "wait 3", "look Alex",
                "Alex /ram color auto", "Alex /ram threshold 0 0.001", "wait 3", "look Alex",
                "Alex /ram reset", "wait 3", "look Alex");
        assertTrue(out.matches("(?s).*Alex sees bossbar: §7§aMem [\\d.]+ of [\\d.]+ is \\d+ \\| [\\d.]+ \\| BLUE \\| SEGMENTED_10\n"
                + ".*Alex sees bossbar: §7§cMem .* \\| RED \\| SEGMENTED_10\n"
                + ".*Alex chat: §aRAM bar settings reset to defaults.\nAlex sees bossbar: §7§aRam: .* \\| GREEN \\| SOLID\n.*"), out);
    }

    @Test
    void refusalsAndUsageMessages() throws Exception {
        String out = run("join Alex op", "Alex /tpsbar color", "Alex /tpsbar color teal", "Alex /tpsbar help",
                "Alex /ram color", "Alex /ram color teal", "Alex /ram style", "Alex /ram style wavy", "Alex /ram format",
                "Alex /ram threshold 60", "Alex /ram threshold high 85", "Alex /ram nope");
        String[] expected = {"§cUsage: /tpsbar color <", "§cInvalid color. Options: ",
            "§cUsage: /tpsbar, /tpsbar color <color>, /tpsbar alertsound", "§cUsage: /ram color <",
            "§cInvalid color. Options: ", "§cUsage: /ram style <", "§cInvalid style. Options: ",
            "§cUsage: /ram format <text> - placeholders: {used} {max} {percent}", "§cUsage: /ram threshold <warn%> <crit%>",
            "§cBoth values must be numbers, e.g. /ram threshold 60 85",
            "§cUnknown /ram subcommand. Run /ram with no arguments for help."};
        // Piece 0 is the output before the first chat line, so message i is said[i + 1], and the
        // refusals must appear in command order.
        String[] said = out.split("Alex chat: ");
        for (int i = 0; i < expected.length; i++) assertTrue(said[i + 1].startsWith(expected[i]), said[i + 1]);
        // None of the refused commands may store any RAM setting for the player.
        assertFalse(Files.readString(folder.resolve("plugins/TorveNex/playerdata.yml")).contains("ram"));
    }

    @Test
    void settingsGuiTogglesAndCancelsEveryClick() throws Exception {
        // Slot 3 toggles rainbow mode and slot 5 toggles the alert sound. Clicks on empty slots
        // are cancelled as well, and reopening the GUI shows the new rainbow item.
        String out = run("join Alex op", "Alex /barsgui", "click Alex 3", "click Alex 5", "click Alex 0", "click Alex 12", "Alex /barsgui");
        assertTrue(out.contains("Alex opened inventory: §5TorveNex Settings\n"
                + "Alex slot 3: GRAY_DYE \"§7Rainbow Mode: §cOFF\" lore: §8Click to toggle\n"
                + "Alex slot 5: BELL \"§aLow-TPS Alert Sound: §aON\" lore: §8Plays a sound when TPS drops | "
                + "§8below the configured threshold. | §8Click to toggle\n"));
        assertTrue(out.contains("Alex chat: §aRainbow mode enabled.\n"
                + "Alex click 3 cancelled, slot holds NETHER_STAR \"§aRainbow Mode: §aON\""));
        assertTrue(out.contains("Alex chat: §eLow-TPS alert sound disabled.\n"
                + "Alex click 5 cancelled, slot holds GRAY_DYE \"§7Low-TPS Alert Sound: §cOFF\""));
        assertTrue(out.contains("Alex click 5 cancelled, slot holds GRAY_DYE \"§7Low-TPS Alert Sound: §cOFF\" lore: "
                + "§8Plays a sound when TPS drops | §8below the configured threshold. | §8Click to toggle\n"
                + "Alex click 0 cancelled, slot holds null\nAlex click 12 cancelled, slot holds null\n"));
        assertTrue(out.contains("Alex slot 3: NETHER_STAR \"§aRainbow Mode: §aON\""));
    }

    @Test
    void rainbowPaintsBothBarsAndMovesOn() throws Exception {
        // After rainbow mode is switched on, both bars are drawn on each look. bars[1] and bars[2]
        // come from the first look, and bars[3] and bars[4] from the second.
        String out = run("join Alex op 5", "Alex /tpsbar", "Alex /rambar", "Alex /barsgui", "click Alex 3",
                "wait 3", "look Alex", "wait 2", "look Alex");
        String[] bars = out.split("Alex sees bossbar: ");
        for (int i = 1; i <= 4; i++) {
            String title = bars[i].split(" \\| ")[0];
            // Every visible character must carry its own colour code from the set c, 6, e, a, b,
            // 9, d, and only spaces may stand uncoloured.
            assertTrue(title.matches("(§[c6eab9d][^ §]| )+"), title);
        }
        assertTrue(bars[1].replaceAll("§.", "").matches("(?s)TPS: 20\\.00 MSPT: [\\d.]+ Ping: 5ms \\|.*"), bars[1]);
        // Both bars share the bar colour; text and bar colours move on with the next update.
        assertEquals(bars[1].split(" \\| ")[2], bars[2].split(" \\| ")[2]);
        // The first colour code of the TPS title differs between the two looks, so the rainbow has
        // moved on.
        assertNotEquals(bars[1].substring(0, 2), bars[3].substring(0, 2));
        assertNotEquals(bars[1].split(" \\| ")[2], bars[3].split(" \\| ")[2]);
    }

    @Test
    void lowTpsAlertPlaysOnceForEachAllowedPlayerThenWaitsTheCooldown() throws Exception {
        // Bob is not op, so he hears nothing. lag 70 drags TPS to about 14, and within 40 ticks
        // Alex hears exactly one pling because the cooldown blocks a repeat.
        String out = run("join Alex op", "join Bob", "lag 70", "wait 40");
        assertEquals(1, count(out, "Alex sound: BLOCK_NOTE_BLOCK_PLING"));
        assertFalse(out.contains("Bob sound"));
    }

    @Test
    void alertRules() throws Exception {
        // TPS is 20 here: a threshold of 20 is not passed, 20.5 is.
        assertFalse(runWithAlert("threshold: 20\ncooldown-seconds: 0\n", "join Alex op", "wait 10").contains("sound"));
        // A 1 s cooldown allows two plings within 30 ticks. An unknown sound name falls back to
        // BLOCK_NOTE_BLOCK_PLING, and Cy, who switched the sound off, hears nothing.
        String out = runWithAlert("threshold: 20.5\ncooldown-seconds: 1\nsound: NO_SUCH_SOUND\n",
                "join Alex op", "join Cy op", "Cy /tpsbar alertsound", "wait 30");
        assertEquals(2, count(out, "Alex sound: BLOCK_NOTE_BLOCK_PLING"));
        assertFalse(out.contains("Cy sound"));
        // With no cooldown-seconds given, each allowed player still hears the configured bell
        // exactly once within 10 ticks.
        out = runWithAlert("threshold: 20.5\nsound: BLOCK_NOTE_BLOCK_BELL\n", "join Alex op", "join Dee op", "wait 10");
        assertEquals(1, count(out, "Alex sound: BLOCK_NOTE_BLOCK_BELL"));
        assertEquals(1, count(out, "Dee sound: BLOCK_NOTE_BLOCK_BELL"));
        assertFalse(runWithAlert("enabled: false\nthreshold: 20.5\n", "join Alex op", "wait 10").contains("sound"));
    }

    @Test
    void preferencesSurviveARestartAndComeBackOnJoin() throws Exception {
        // The first run saves the preferences. In the second run Alex gets both bars back on join,
        // with the TPS bar in red. Bob joins without op and gets no bar even though he enabled
        // /rambar.
        run("join Alex op", "join Bob op", "Alex /tpsbar", "Alex /rambar", "Bob /rambar", "Alex /tpsbar color red");
        String out = run("join Alex op", "join Bob", "wait 3", "look Alex", "quit Alex", "look Alex");
        assertEquals(2, count(out, "Alex bossbar shown"));
        assertTrue(out.contains("| RED | SOLID"));
        assertEquals(2, count(out, "Alex bossbar removed"));
        assertEquals(0, count(out, "Bob bossbar"));
        // After the quit, look finds no bossbar for Alex and an empty action bar.
        assertTrue(out.endsWith("Alex left\nAlex sees actionbar: \nServer stopped\n"));
    }

    @Test
    void onlyAllowedPlayersAreServed() throws Exception {
        // Lines that begin with "/" come from the console, so /tpsbar and /ram ram each get the
        // players-only refusal. All four of Bob's commands are refused.
        String out = run("join Bob", "Bob /tpsbar", "Bob /rambar", "Bob /ram", "Bob /barsgui", "/tpsbar", "/ram ram");
        assertEquals(4, count(out, "Bob chat: §cYou don't have permission to use this."));
        assertEquals(2, count(out, "console: §cOnly players can use this command."));
        assertFalse(out.contains("bossbar") || out.contains("opened"));
    }

    @Test
    void placeholders() throws Exception {
        // Bob has quit, so his ping resolves to 0. The parameters resolve in any letter case. An
        // unknown parameter and another plug-in's identifier stay exactly as written.
        String out = run("join Alex op 42", "join Bob 7", "quit Bob",
                "papi Alex %torvenex_tps% %torvenex_MSPT% %torvenex_ping% %torvenex_ram_used% %torvenex_ram_max% %torvenex_Ram_Percent%",
                "papi Bob %torvenex_ping% %torvenex_nope% %other_tps%");
        assertTrue(out.matches("(?s).*Alex papi: 20\\.00 \\d+\\.\\d\\d 42 \\d+\\.\\d\\d \\d+\\.\\d\\d \\d+\n.*"), out);
        assertTrue(out.contains("Bob papi: 0 %torvenex_nope% %other_tps%\n"));
    }
}
