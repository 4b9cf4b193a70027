// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit;

public enum ChatColor {
    BLUE('9'), DARK_GRAY('8'), GRAY('7'), DARK_PURPLE('5'), GOLD('6'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
