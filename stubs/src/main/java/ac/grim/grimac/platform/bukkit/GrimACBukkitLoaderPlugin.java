// Stand-in for the base engine: its loader plug-in.
package ac.grim.grimac.platform.bukkit;

import ac.grim.grimac.manager.init.start.StartableInitable;
import ac.grim.grimac.platform.api.command.CommandService;
import org.bukkit.plugin.java.JavaPlugin;

public class GrimACBukkitLoaderPlugin extends JavaPlugin {
    /** Builds the plug-in's CommandRegister (looked up by name) with a command service and starts it. */
    @Override public void onEnable() {
        try {
            Class<?> type = Class.forName("ac.grim.grimac.manager.init.start.CommandRegister", true, getClass().getClassLoader());
            CommandService service = new CommandService() {};
            ((StartableInitable) type.getConstructor(CommandService.class).newInstance(service)).start();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Engine start phase failed", error);
        }
        getLogger().info("Engine start phase ran: CommandRegister started.");
    }
}
