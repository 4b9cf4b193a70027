// Stand-in for the Bukkit/Paper API, which no reachable registry serves (see README).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
