// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        // A null executor stays null here; Bukkit falls back to the owning plugin.
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
