/*
 * Sends the live MI commands to a gdb session on the live.target program and checks the parsed
 * replies. The session is started once for the whole class. queue turns the asynchronous
 * request-monitor callback into a blocking call with a ten-second limit, so each test reads as
 * straight-line code. Variables made by create stay in the shared session and are then passed to
 * the list, update, delete and format commands. The expected values rest on the target's globals,
 * for example g_settable holding 42.
 */
package com.gs.live.view.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gs.live.stubs.gdb.GdbControl;
import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveDataEvaluateExprlistInfo;
import com.gs.live.view.command.out.MILiveDataVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVar;

/** The live commands queued as the view code queues them, on the running target. */
public class LiveCommandsTest {
	/**
	 * One control serves all tests. startSession creates it and endSession ends it, so gdb
	 * variables made by one test remain in the session.
	 */
	private static GdbControl control;

	@BeforeClass
	public static void startSession() throws Exception {
		control = new GdbControl(System.getProperty("live.target"));
		control.getSession().start();
	}

	@AfterClass
	public static void endSession() {
		control.terminate();
	}

	private static <V extends MIInfo> V queue(MICommand<V> command) throws Exception {
		CompletableFuture<V> reply = new CompletableFuture<>();
		// The future is completed in handleCompleted, which runs whether the command succeeds or
		// fails, so a failure ends the wait with whatever data the monitor holds rather than
		// waiting until the timeout.
		control.queueCommand(command, new ImmediateDataRequestMonitor<V>() {
			@Override
			protected void handleCompleted() {
				reply.complete(getData());
			}
		});
		// get throws a TimeoutException after 10 seconds, which fails the test if gdb never
		// answers.
		return reply.get(10, TimeUnit.SECONDS);
	}

	private static MILiveVar[] create(String... exprs) throws Exception {
		// One createlist call covers all the expressions; the reply holds one entry per expression
		// in the same order, as the first test checks.
		return queue(new MILiveVarCreatelist(control.getContext(), exprs)).getVarList();
	}

	@Test
	public void createGivesEachGoodExpressionItsVariableAndTheBadOneAnError() throws Exception {
		MILiveVar[] vars = create("g_counter", "no_such_var", "g_array");
		assertEquals(3, vars.length);
		assertEquals("g_counter", vars[0].getExp());
		assertFalse(vars[0].isERROR());
		assertFalse(vars[0].getVarName().isEmpty());
		assertEquals("volatile unsigned int", vars[0].getType());
		assertTrue(vars[0].getValue(), vars[0].getValue().matches("\\d+"));
		assertEquals(0, vars[0].getNumChild());
		assertEquals("all", vars[0].getThreadId());
		assertEquals("no_such_var", vars[1].getExp());
		assertTrue(vars[1].isERROR());
		assertFalse(vars[1].getValue().isEmpty());
		assertEquals("int [8]", vars[2].getType());
		assertEquals(8, vars[2].getNumChild());
		assertFalse(vars[2].isERROR());
		// a deleted variable is an item in error of its own in a list
		queue(new MILiveVarDelete(control.getContext(), new String[] { vars[0].getVarName() }));
		MILiveListVar[] listed = queue(new MILiveVarList(control.getContext(), 0,
				new String[] { vars[0].getVarName(), vars[2].getVarName() })).getVarList();
		assertTrue(listed[0].isERROR());
		assertFalse(listed[1].isERROR());
	}

	@Test
	public void childrenOfAStructAreListedWithTheirExpressionsTypesAndValues() throws Exception {
		String motor = create("g_motor")[0].getVarName();
		// a C++ struct shows its access level first, whose children are the fields
		MIVar[] level = queue(new MILiveVarListChildren(control.getContext(), motor)).getMIVars();
		assertEquals("public", level[0].getExp());
		MIVar[] fields = queue(new MILiveVarListChildren(control.getContext(), level[0].getVarName(), 0, 6)).getMIVars();
		// The fields' names, in order, are listed together in one call.
		String[] names = Arrays.stream(fields).map(MIVar::getVarName).toArray(String[]::new);
		MILiveListVar[] listed = queue(new MILiveVarList(control.getContext(), 0, names)).getVarList();
		assertArrayEquals(new String[] { "enabled", "mode", "fault", "speed", "current", "pos" },
				Arrays.stream(listed).map(MILiveListVar::getExp).toArray());
		assertEquals("int", listed[3].getType());
		assertEquals("", listed[3].getValue());
		// With 9 in place of 0 the same list carries values: the first field reads 1 and speed
		// reads a signed integer, where with 0 speed's value was empty.
		listed = queue(new MILiveVarList(control.getContext(), 9, names)).getVarList();
		assertEquals(names[0], listed[0].getVarName());
		assertEquals("1", listed[0].getValue());
		assertTrue(listed[3].getValue(), listed[3].getValue().matches("-?\\d+"));
	}

	@Test
	public void updateReportsTheChangedGlobalWithItsNewValue() throws Exception {
		MILiveVar[] vars = create("g_counter", "g_settable");
		// The short wait lets g_counter advance on the running target; g_settable stays the same,
		// so update reports only g_counter.
		Thread.sleep(50);
		MILiveChangeVar[] changed = queue(new MILiveVarUpdate(control.getContext(), 9,
				new String[] { vars[0].getVarName(), vars[1].getVarName() })).getVarList();
		assertEquals(1, changed.length);
		assertEquals(vars[0].getVarName(), changed[0].getVarName());
		assertFalse(changed[0].isERROR());
		// Values come back as decimal text, so they are parsed before being compared.
		assertTrue(Long.parseLong(changed[0].getValue()) > Long.parseLong(vars[0].getValue()));
	}

	@Test
	public void evaluationEchoesEachExpressionWithItsValue() throws Exception {
		// With the 2 passed here, the bad expression is marked in error in its own entry while the
		// other three still carry values.
		MILiveDataEvaluateExprlistInfo info = queue(new MILiveDataEvaluateExprlist(control.getContext(), 2,
				"g_settable", "&(g_settable)", "sizeof(g_settable)", "no_such_var"));
		MILiveDataVar[] vars = info.getVarList();
		assertEquals("g_settable", vars[0].getExp());
		assertEquals("42", vars[0].getValue());
		assertEquals("&(g_settable)", vars[1].getExp());
		// The address comes back as gdb's pointer text: a lower-case hex number followed by the
		// symbol in angle brackets.
		assertTrue(vars[1].getValue(), vars[1].getValue().matches("0x[0-9a-f]+ <g_settable>"));
		assertEquals("sizeof(g_settable)", vars[2].getExp());
		assertEquals("4", vars[2].getValue());
		assertFalse(vars[2].isERROR());
		assertTrue(vars[3].isERROR());
		// mode 0 checks: one expression in error fails the command
		info = queue(new MILiveDataEvaluateExprlist(control.getContext(), 0, "no_such_var"));
		assertTrue(info.isError());
		assertTrue(info.getErrorMsg(), info.getErrorMsg().contains("no_such_var"));
		assertEquals(0, info.getVarList().length);
		// The single-expression command evaluates arithmetic, so 42 + 1 gives 43.
		MIDataEvaluateExpressionInfo one = queue(
				new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(control.getContext(), "g_settable + 1"));
		assertEquals("43", one.getValue());
	}

	@Test
	public void formatListGivesTheValuesInTheNewFormat() throws Exception {
		String name = create("g_settable")[0].getVarName();
		// Format zero gives hex padded to the type's width: 42 in a 4-byte int becomes 0x0000002a.
		MILiveListVar[] listed = queue(new MILiveVarFormatList(control.getContext(), "zero", new String[] { name })).getVarList();
		assertEquals(name, listed[0].getVarName());
		assertEquals("g_settable", listed[0].getExp());
		assertEquals("int", listed[0].getType());
		assertEquals("0x0000002a", listed[0].getValue());
	}
}
