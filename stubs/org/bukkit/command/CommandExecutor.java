// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
