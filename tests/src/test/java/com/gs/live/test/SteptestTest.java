/*
 * Runs steptest's DynamicIntervalTaskRunner, built with 500, and samples what it prints before
 * cancel(), right after it, and later. The test checks that the steps alternate, that the
 * completion line appears at most once, and that nothing follows cancel().
 */
package com.gs.live.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SteptestTest {

	@Test
	public void alternatesItsTasksUntilCanceled() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the runner's prints can be read; the finally block
		// puts the real stream back.
		System.setOut(new PrintStream(printed, true));
		String beforeCancel, atCancel, later;
		try {
			steptest.DynamicIntervalTaskRunner runner = new steptest.DynamicIntervalTaskRunner(500);
			runner.start();
			Thread.sleep(300);
			beforeCancel = printed.toString();
			runner.cancel();
			Thread.sleep(100);
			atCancel = printed.toString();
			Thread.sleep(300);
			later = printed.toString();
		} finally {
			System.setOut(out);
		}
		// the parent monitor completes at most once, when the chain ends at cancel(), not at each step
		assertFalse(beforeCancel.contains("Additional logic after task completion"));
		assertTrue(atCancel.split("Additional logic after task completion\n", -1).length - 1 <= 1);
		// With the completion line removed, even-numbered lines must be Task A and odd-numbered
		// lines Task A (next), with more than four lines in all.
		String[] steps = atCancel.replace("Additional logic after task completion\n", "").split("\n");
		assertTrue(steps.length > 4);
		for (int i = 0; i < steps.length; i++)
			assertTrue(steps[i], steps[i].startsWith(i % 2 == 0 ? "Executing Task A at " : "Executing Task A (next) at "));
		// The snapshot taken 300 ms later must match, so no step printed after cancel().
		assertEquals("nothing runs after cancel()", atCancel, later);
	}
}
