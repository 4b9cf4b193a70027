/*
 * Tests ActionBarDisplay directly against a StandInServer that is never started. An update before
 * show or after hide leaves the action bar empty, and a shown update draws the title, two spaces
 * and a 20-cell bar.
 */
package net.torvenex.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ActionBarDisplayTest {

    @Test
    void showsTitleAndColouredBarThenClearsOnHide() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new File("target/unused"), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        Player alex = server.player("Alex");
        BarDisplay display = new ActionBarDisplay();
        display.update(alex, "never shown", 1.0, "RED", "SOLID");
        server.handle("look Alex");
        display.show(alex);
        // 0.33 of 20 cells shows 7 filled in pink. The next update's progress of 1.5 fills all 20
        // cells, and its unknown colour name draws them white.
        display.update(alex, "TPS 20", 0.33, "PINK", "SOLID");
        server.handle("look Alex");
        display.update(alex, "TPS 20", 1.5, "NOPE", "SOLID");
        server.handle("look Alex");
        display.hide(alex);
        display.update(alex, "hidden", 0.5, "RED", "SOLID");
        server.handle("look Alex");
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.equals("Alex sees actionbar: \n"
                + "Alex sees actionbar: TPS 20  §d███████§8░░░░░░░░░░░░░\n"
                + "Alex sees actionbar: TPS 20  §f████████████████████\n"
                + "Alex sees actionbar: \n"), out);
    }
}
