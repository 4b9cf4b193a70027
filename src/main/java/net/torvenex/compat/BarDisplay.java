package net.torvenex.compat;

import org.bukkit.entity.Player;

/**
 * Abstraction for displaying a progress bar to a player.
 * Implemented by {@link BossBarDisplay} and {@link ActionBarDisplay} (fallback).
 */
public interface BarDisplay {

    /** Create the bar for a player. */
    void show(Player player);

    /**
     * Update the bar contents.
     * @param player   the target player
     * @param title    text to display
     * @param progress value between 0.0 and 1.0
     * @param color    color name (RED, YELLOW, GREEN, etc.)
     * @param style    style name (SOLID, SEGMENTED_* — may be ignored by fallback)
     */
    void update(Player player, String title, double progress, String color, String style);

    /** Remove the bar from the player. */
    void hide(Player player);

    /** Remove all bars from all players. */
    void hideAll();
}
