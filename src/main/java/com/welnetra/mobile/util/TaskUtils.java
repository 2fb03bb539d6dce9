package com.welnetra.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the main thread or in the background.
 *
 * Main-thread work is posted to the main looper, so it runs after the current main-thread task
 * even when called from the main thread. The delayed forms return a Timer: its ticks post the
 * task to the main thread, and once the Timer is cancelled no tick runs any more, not even one
 * already posted.
 *
 * Background work runs on a small shared pool. A task with a group name runs on that group's
 * own single thread, one after another in the order given. A task marked long-running gets a
 * thread of its own, so slow network work never holds up the shared pool.
 */
public class TaskUtils {

	public interface ITask {
		void run();
	}

	private static final int POOL_SIZE = 4;

	private static final ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE, new NamedThreadFactory("background"));
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("background-delay"));
	private static final HashMap<String, ExecutorService> groups = new HashMap<String, ExecutorService>();

	// -----------------------------------------------------
	// main thread
	// -----------------------------------------------------

	public static void runTaskInMainThread(final ITask task) {
		mainHandler().post(new Runnable() {
			public void run() {
				task.run();
			}
		});
	}

	/**
	 * Runs the task once on the main thread after delayMs.
	 */
	public static Timer runTaskInMainThread(ITask task, long delayMs) {
		return runTaskInMainThread(task, delayMs, 0);
	}

	/**
	 * Runs the task on the main thread after delayMs, then every periodMs. A period of 0 or less
	 * runs it once.
	 */
	public static Timer runTaskInMainThread(final ITask task, long delayMs, final long periodMs) {
		final MainThreadTimer timer = new MainThreadTimer();
		TimerTask tick = new TimerTask() {
			public void run() {
				mainHandler().post(new Runnable() {
					public void run() {
						if (!timer.cancelled) task.run();
					}
				});
				// a one-off timer ends its thread once it has fired
				if (periodMs <= 0) timer.finish();
			}
		};
		if (delayMs < 0) delayMs = 0;
		if (periodMs > 0) timer.schedule(tick, delayMs, periodMs);
		else timer.schedule(tick, delayMs);
		return timer;
	}

	// -----------------------------------------------------
	// background
	// -----------------------------------------------------

	public static void runTaskInBackground(ITask task) {
		pool.execute(wrap(task, null));
	}

	public static void runTaskInBackground(final ITask task, long delayMs) {
		scheduler.schedule(new Runnable() {
			public void run() {
				runTaskInBackground(task);
			}
		}, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
	}

	/**
	 * Tasks given the same group name run one at a time, in the order they were given.
	 */
	public static void runTaskInBackground(ITask task, String group) {
		if (group == null) {
			runTaskInBackground(task);
			return;
		}
		ExecutorService executor;
		synchronized (groups) {
			executor = groups.get(group);
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("group-" + group));
				groups.put(group, executor);
			}
		}
		executor.execute(wrap(task, null));
	}

	/**
	 * With longRunning true the task gets a thread of its own instead of a pool thread.
	 */
	public static void runTaskInBackground(ITask task, boolean longRunning) {
		runTaskInBackground(task, null, longRunning);
	}

	/**
	 * Runs background on a background thread, then thenOnMain on the main thread. thenOnMain runs
	 * even when background throws.
	 */
	public static void runTaskInBackground(ITask background, ITask thenOnMain) {
		runTaskInBackground(background, thenOnMain, false);
	}

	public static void runTaskInBackground(ITask background, ITask thenOnMain, boolean longRunning) {
		Runnable runnable = wrap(background, thenOnMain);
		if (longRunning) {
			Thread thread = new Thread(runnable, "background-long");
			thread.setDaemon(true);
			thread.start();
		} else {
			pool.execute(runnable);
		}
	}

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	private static Runnable wrap(final ITask task, final ITask thenOnMain) {
		return new Runnable() {
			public void run() {
				try {
					if (task != null) task.run();
				} catch (Throwable e) {
					LogUtils.log("TaskUtils: background task failed: " + e);
				}
				if (thenOnMain != null) runTaskInMainThread(thenOnMain);
			}
		};
	}

	private static class MainThreadTimer extends Timer {
		volatile boolean cancelled;

		MainThreadTimer() {
			super(true);
		}

		@Override
		public void cancel() {
			cancelled = true;
			super.cancel();
		}

		void finish() {
			super.cancel();
		}
	}

	private static class NamedThreadFactory implements ThreadFactory {
		private final String name;

		NamedThreadFactory(String name) {
			this.name = name;
		}

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskUtils-" + name);
			thread.setDaemon(true);
			return thread;
		}
	}
}
