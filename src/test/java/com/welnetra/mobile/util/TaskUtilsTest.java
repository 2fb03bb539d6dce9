package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welnetra.mobile.Screens;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Work handed between the main thread and the background: the stage's GPS history, the caches and the GPS timer rest on it (J1, J7, J13). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskUtilsTest {
	private final List<String> done = new CopyOnWriteArrayList<>();

	/** Background work off the main thread, then the follow-up on it (also after a failure); a group's tasks in order. */
	@Test
	public void backgroundThenMainAndGroupsInOrder() throws Exception {
		Thread main = Thread.currentThread();
		TaskUtils.runTaskInBackground(() -> {
			assertNotSame(main, Thread.currentThread());
			done.add("background");
		}, () -> {
			assertSame(main, Thread.currentThread());
			done.add("main");
		});
		TaskUtils.runTaskInBackground(() -> {
			throw new IllegalStateException("fails");
		}, () -> done.add("after failure"));
		for (int i = 0; i < 20; i++) {
			final int n = i;
			TaskUtils.runTaskInBackground(() -> {
				sleep(n % 3);
				done.add("group " + n);
			}, "cache");
		}
		Screens.waitFor(() -> done.size() == 23, 10000);
		assertTrue(done.indexOf("background") < done.indexOf("main"));
		assertTrue(done.contains("after failure"));
		List<String> group = done.stream().filter(s -> s.startsWith("group")).collect(java.util.stream.Collectors.toList());
		for (int i = 0; i < 20; i++) assertEquals("group " + i, group.get(i));
	}

	/** A repeating main-thread timer ticks on the main thread and stops with cancel. */
	@Test
	public void mainThreadTimerStopsWhenCancelled() throws Exception {
		Thread main = Thread.currentThread();
		Timer timer = TaskUtils.runTaskInMainThread(() -> {
			assertSame(main, Thread.currentThread());
			done.add("tick");
		}, 0, 20);
		Screens.waitFor(() -> done.size() >= 3, 10000);
		timer.cancel();
		int ticks = done.size();
		Thread.sleep(100);
		Screens.idle();
		assertEquals(ticks, done.size());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
