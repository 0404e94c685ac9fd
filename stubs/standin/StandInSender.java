// Stand-in for the BungeeCord proxy: its console and connected players, as dynamic proxies.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

/**
 * A console (a plain CommandSender) or a player (a ProxiedPlayer on a backend server). It keeps and
 * prints the lines it receives; a kick is recorded, printed, and takes the player off the proxy.
 */
public class StandInSender implements InvocationHandler {
    public final CommandSender sender;
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile String kick;
    private final StandInProxy proxy;
    private final String name;
    private final int ping;
    private final String server;
    private final Collection<String> permissions;

    StandInSender(StandInProxy proxy, Class<? extends CommandSender> type, String name, int ping, String server, Collection<String> permissions) {
        this.proxy = proxy;
        this.name = name;
        this.ping = ping;
        this.server = server;
        this.permissions = permissions;
        sender = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName":
            case "toString":
                return name;
            case "getPing":
                return ping;
            // The console gets an empty set, so it holds no permission here, whereas BungeeCord's
            // console has every permission.
            case "hasPermission":
                return permissions.contains(args[0]);
            case "getServer":
                return Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class, ServerInfo.class}, (connection, call, callArgs) -> {
                    if (call.getName().equals("getInfo")) {
                        return connection;
                    }
                    if (call.getName().equals("getName")) {
                        return server;
                    }
                    throw new UnsupportedOperationException(call.getName());
                });
            case "sendMessage":
                String line = text(args[args.length - 1]);
                lines.add(line);
                System.out.println(name + "> " + ChatColor.stripColor(line));
                return null;
            case "disconnect":
                kick = text(args[0]);
                System.out.println(name + " was kicked: " + ChatColor.stripColor(kick));
                proxy.players.remove(name, self);
                return null;
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toPlainText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : String.valueOf(message);
    }
}
