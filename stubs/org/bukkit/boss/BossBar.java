// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);

    void setProgress(double progress);

    void setColor(BarColor color);

    void setStyle(BarStyle style);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();
}
