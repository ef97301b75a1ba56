/*
 * Stand-in for the host's scheduler: runs a task class by name on a background thread, at the
 * time taskInfo's schedulerTime gives (now when absent).
 */
package com.me.devicemanagement.framework.server.scheduler;

import host.Db;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Phaser running = new Phaser(1);

    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps) {
        Object time = taskInfo == null ? null : taskInfo.get("schedulerTime");
        long delay = time == null ? 0 : Long.parseLong(time.toString()) - System.currentTimeMillis();
        running.register();
        pool.submit(() -> {
            try {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                ((SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(taskProps);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
            } finally {
                running.arriveAndDeregister();
            }
        });
    }

    /** Waits until every task handed over so far has ended. */
    public void awaitTasks() {
        running.arriveAndAwaitAdvance();
    }

    /** The customer a schedule (a row in Schedule) belongs to. */
    public Long getCustomerID(String scheduleName) {
        return (Long) Db.value("SELECT CUSTOMER_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
    }
}
