// Stand-in for the BungeeCord proxy: its task scheduler, on a ScheduledExecutorService.
package standin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs repeating tasks at their delay and period; a task that throws is logged and runs again. No
 * handle is returned, since nothing here cancels a single task: stop() ends them all.
 */
public class StandInScheduler implements TaskScheduler {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        executor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                ProxyServer.getInstance().getLogger().log(Level.WARNING, "Task of " + owner.getDescription().getName() + " failed", e);
            }
        }, delay, period, unit);
        return null;
    }

    @Override
    public void cancel(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(ScheduledTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int cancel(Plugin owner) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
