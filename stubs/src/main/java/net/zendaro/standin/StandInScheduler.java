/*
 * Stand-in for a Minecraft server's scheduler: sync tasks run one at a time on the single main
 * thread ("Server thread"), async tasks on a pool off it; a tick is 50 ms, 20 a second.
 */
package net.zendaro.standin;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final ScheduledExecutorService main  = Executors.newSingleThreadScheduledExecutor(threads("Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, threads("Scheduler async"));

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(main, task, 0, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(async, task, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(main, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(main, task, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    /** Runs the task on the main thread and waits for it, as the console does with each line. */
    void runOnMainAndWait(Runnable task) {
        try {
            main.submit(guarded(task)).get();
        } catch (Exception e) {
            server.print("[ERROR] " + e);
        }
    }

    void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long delay, long period) {
        Runnable guarded = guarded(task);
        // Ticks become wall-clock milliseconds, 50 per tick, rather than being counted by a server
        // tick loop as in Bukkit.
        final Future<?> future = period > 0
                ? executor.scheduleAtFixedRate(guarded, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delay * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
            @Override public void cancel() { future.cancel(false); }
        };
    }

    /** A task that throws is reported, as a server reports it, and does not stop a timer. */
    private Runnable guarded(final Runnable task) {
        return new Runnable() {
            @Override public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    server.print("[ERROR] Task threw " + t);
                    t.printStackTrace(server.out);
                }
            }
        };
    }

    private static ThreadFactory threads(final String name) {
        return new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
