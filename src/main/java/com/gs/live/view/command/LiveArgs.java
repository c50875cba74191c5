package com.gs.live.view.command;

/**
 * The parameters of a live command that takes a mode or format word before its list.
 */
final class LiveArgs {

	static String[] of(Object first, String[] rest) {
		String[] args = new String[rest.length + 1];
		args[0] = String.valueOf(first);
		System.arraycopy(rest, 0, args, 1, rest.length);
		return args;
	}
}
