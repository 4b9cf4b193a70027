/*
 * Draws a progress bar as coloured block characters in a player's action bar. show only records
 * the player's UUID, and update draws nothing for players not recorded. hide forgets the player
 * and sends an empty message to clear the line, while hideAll forgets every player without
 * clearing anyone's screen.
 */
package net.torvenex.compat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ActionBarDisplay implements BarDisplay {

    private final Set<UUID> active = new HashSet<>();

    private static final int BAR_LENGTH = 20;

    @Override
    public void show(Player player) {
        active.add(player.getUniqueId());
    }

    @Override
    public void update(Player player, String title, double progress, String colorName, String styleName) {
        if (!active.contains(player.getUniqueId())) return;

        ChatColor barColor = mapColor(colorName);
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        // Progress is clamped to 0..1 and rounded to whole cells, e.g. 0.37 gives 7.4, so 7 of 20
        // cells are filled.
        int filled = (int) Math.round(clamped * BAR_LENGTH);

        StringBuilder bar = new StringBuilder();
        bar.append(barColor);
        for (int i = 0; i < BAR_LENGTH; i++) {
            // Switching to dark gray once at index filled colours every later cell; with all 20
            // cells filled the switch never happens.
            if (i == filled) {
                bar.append(ChatColor.DARK_GRAY);
            }
            bar.append(i < filled ? '\u2588' : '\u2591');
        }

        String full = title + "  " + bar;
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(full));
    }

    @Override
    public void hide(Player player) {
        active.remove(player.getUniqueId());
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
    }

    @Override
    public void hideAll() {
        active.clear();
    }

    /**
     * Names must match exactly, so lowercase or unknown names fall back to white.
     */
    private ChatColor mapColor(String barColorName) {
        return switch (barColorName) {
            case "RED" -> ChatColor.RED;
            case "YELLOW" -> ChatColor.YELLOW;
            case "GREEN" -> ChatColor.GREEN;
            case "BLUE" -> ChatColor.BLUE;
            case "PURPLE" -> ChatColor.DARK_PURPLE;
            case "PINK" -> ChatColor.LIGHT_PURPLE;
            default -> ChatColor.WHITE;
        };
    }
}
