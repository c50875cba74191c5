/*
 * Checks, in Normal and then in Turbo mode, that expanding rows shows struct and union members in
 * declaration order, array elements, and an array of more than 100 elements split into groups of
 * 100. Each mode gets its own launch, which is terminated before the next mode starts. The expand
 * helper waits until the children are both parsed and present in the tree, so every list it
 * returns can be indexed at once.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;
import com.gs.live.view.expression.LiveExpressionView;

/** Job 4: struct and union members, array elements, an array over 100 elements in [a...b] groups, in both modes. */
public class LiveExpandTest {

	@Test
	public void membersElementsAndGroupsInBothModes() throws Exception {
		try {
			// Each pass adds its rows again because the view is shown again for the mode.
			for (String mode : new String[] { "Normal", "Turbo" }) {
				LiveExpressionView view = LiveViews.show(mode, true);
				ILaunch launch = LiveLaunch.start();
				try {
					assertTrue(UI.waitFor(() -> view.refreshAction.isEnabled(), 15000));
					LiveViews.add(view, "g_motor\ng_union\ng_big\n", 0);
					ExpressionNode big = LiveViews.root(view, "g_big");
					assertTrue(mode, UI.waitFor(() -> view.factory.rootExprList.stream().allMatch(n -> n.isValid), 10000));

					List<ExpressionNode> members = expand(view, LiveViews.root(view, "g_motor"));
					assertEquals(mode, Arrays.asList("enabled", "mode", "fault", "speed", "current", "pos"), names(members));
					ExpressionNode fault = members.get(2);
					// The pattern accepts 0 to 19 and the bound cuts that to 0 to 15: "7" passes,
					// "16" fails the bound and "20" fails the pattern.
					assertTrue(mode, UI.waitFor(() -> fault.value.matches("1?\\d") && Integer.parseInt(fault.value) < 16, 10000));
					assertEquals(mode, Arrays.asList("u32", "f", "bytes"), names(expand(view, LiveViews.root(view, "g_union"))));

					List<ExpressionNode> groups = expand(view, big);
					// Two groups, [0...99] and [100...199], mean g_big has 200 elements; the
					// group's elements keep their full index, g_big[100] to g_big[199].
					assertEquals(mode, Arrays.asList("[0...99]", "[100...199]"), names(groups));
					List<ExpressionNode> elements = expand(view, groups.get(1));
					assertEquals(mode, 100, elements.size());
					assertEquals(mode, "g_big[100]", elements.get(0).name);
					assertEquals(mode, "g_big[199]", elements.get(99).name);
					ExpressionNode first = elements.get(0);
					assertTrue(mode, UI.waitFor(() -> first.value.matches("-?\\d+"), 10000));

					// the members of a struct at address 0 have addresses but no value: they stay in error
					LiveViews.add(view, "*(PtrChain*)0\n", 0);
					List<ExpressionNode> unreadable = expand(view, LiveViews.root(view, "*(PtrChain*)0"));
					// The spin gives the failed reads time to arrive before the members are
					// checked.
					UI.spin(1000);
					for (ExpressionNode member : unreadable)
						assertTrue(mode + " " + member.name + " " + member.value, member.isParsed && !member.isValid);
				} finally {
					LiveLaunch.terminate(launch);
				}
			}
		} finally {
			LiveViews.show("Turbo", false);
		}
	}

	/** Expands the row and waits until its children are shown. */
	private static List<ExpressionNode> expand(LiveExpressionView view, ExpressionNode node) {
		LiveViews.expand(view, node);
		// Children that are parsed but not yet shown would fail later tree lookups, so the first
		// child must also have a tree item; a row that never gets children fails here with its
		// name.
		assertTrue(node.name, UI.waitFor(() -> node.isChildParsed && !node.children.isEmpty()
				&& LiveViews.item(view, node.children.get(0)) != null, 10000));
		return node.children;
	}

	private static List<String> names(List<ExpressionNode> nodes) {
		List<String> names = new ArrayList<>();
		for (ExpressionNode n : nodes)
			names.add(n.name);
		return names;
	}
}
