// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isOp();

    boolean hasPermission(String name);

    int getPing();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            // Always throws here, unlike Spigot, which delivers the component at the given chat
            // position.
            throw new UnsupportedOperationException();
        }
    }
}
