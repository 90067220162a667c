// Stand-in for the Bukkit API's CommandSender: prints what it is sent; operators hold every permission.
package org.bukkit.command;

public class CommandSender {
    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    /**
     * Only operator status counts, whereas Bukkit also applies permission defaults.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }
}
