/*
 * Exposes server performance figures from TorveNexPlugin as PlaceholderAPI placeholders under the
 * torvenex identifier, such as %torvenex_tps%. PlaceholderAPI passes onRequest the text after the
 * identifier, and each known key reads one figure from the plugin and turns it into a string.
 */
package net.torvenex;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TorveNexExpansion extends PlaceholderExpansion {

    private final TorveNexPlugin plugin;

    public TorveNexExpansion(TorveNexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "torvenex";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Alex Sample";
    }

    @Override
    @NotNull
    public String getVersion() {
        return "3.1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Params match case-insensitively, so %torvenex_TPS% resolves like tps; any unknown key
        // returns null so PlaceholderAPI leaves it unresolved.
        return switch (params.toLowerCase()) {
            // Formats with two decimals in the JVM default locale, so a TPS of 19.987 renders as
            // 19.99.
            case "tps" -> String.format("%.2f", plugin.getRawTps());
            case "mspt" -> String.format("%.2f", plugin.getRawMspt());
            // Only an online Player yields a real ping; an offline player gives "0" rather than
            // null, so the placeholder still resolves.
            case "ping" -> {
                if (offlinePlayer instanceof Player player && player.isOnline()) {
                    yield String.valueOf(player.getPing());
                }
                yield "0";
            }
            case "ram_used" -> String.format("%.2f", plugin.getRamUsedGb());
            case "ram_max" -> String.format("%.2f", plugin.getRamMaxGb());
            // No decimals, so 57.6 percent rounds to 58.
            case "ram_percent" -> String.format("%.0f", plugin.getRamPercent());
            default -> null;
        };
    }
}
