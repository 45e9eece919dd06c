// Stand-in for the LuckPerms plug-in: implements the API members the project calls.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiFunction;
import net.luckperms.api.*;
import net.luckperms.api.model.user.*;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Users' primary group is "default" until the console's `group` sets one; online users count as loaded. */
final class LuckPermsStandIn extends JavaPlugin {
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();

    void group(UUID id, String group) { groups.put(id, group); }

    @Override public void onEnable() {
        UserManager users = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            // getUser answers only for players who are online now, and loadUser adds nothing to
            // what getUser returns later.
            case "getUser" -> Bukkit.getPlayer((UUID) args[0]) == null ? null : user((UUID) args[0]);
            // Both loadUser(UUID) and loadUser(UUID, String) arrive here.
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0]));
            // Any other UserManager method throws UnsupportedOperationException, whereas LuckPerms
            // implements the whole interface.
            default -> throw missing(method);
        });
        LuckPerms api = proxy(LuckPerms.class, (method, args) -> {
            if (method.getName().equals("getUserManager")) return users;
            throw missing(method);
        });
        provider("register", api);
    }

    @Override public void onDisable() { provider("unregister"); }

    private User user(UUID id) {
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> id;
            case "getPrimaryGroup" -> groups.getOrDefault(id, "default");
            default -> throw missing(method);
        });
    }

    /** Calls LuckPermsProvider's package-private register(LuckPerms) or unregister(). */
    private static void provider(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name) : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot " + name + " the LuckPerms stand-in", error);
        }
    }

    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> body) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "toString" -> "LuckPerms stand-in " + type.getSimpleName();
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            default -> body.apply(method, args);
        }));
    }

    private static UnsupportedOperationException missing(Method method) {
        return new UnsupportedOperationException("The LuckPerms stand-in has no " + method.getName());
    }
}
