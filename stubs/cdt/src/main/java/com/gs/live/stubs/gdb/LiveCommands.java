// Stands in for the probe vendor's gdb, which answers the plug-in's batch -live-* commands itself.
// Here each one is served on stock gdb by gdb's own -var-* and -data-evaluate-expression commands,
// whose replies are joined into the one reply the plug-in reads: ^done,varlist=[{...},...] in
// request order, where an item in error carries error="1" and gdb's message as its value.
package com.gs.live.stubs.gdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public final class LiveCommands {

	/** The running gdb: sends one MI command line and returns its result record without token. */
	public interface Gdb {
		String send(String miCommandLine);
	}

	private LiveCommands() {
	}

	/**
	 * Modes: -live-var-list 0 gives expression and type, any other mode (9) also the value read
	 * afresh; -live-data-evaluate-expression-list 0 fails as a whole on the first expression in
	 * error, any other mode (2) gives each expression its own error; -live-var-update-list is
	 * called with 9 alone and always gives the new values.
	 */
	public static String serve(Gdb gdb, String operation, String[] params) {
		List<String> items = new ArrayList<>();
		switch (operation) {
		case "-live-var-create-list":
			for (String expr : params) {
				items.add(create(gdb, expr));
			}
			break;
		case "-live-var-delete-list":
			int deleted = 0;
			for (String name : params) {
				Reply r = new Reply(gdb, "-var-delete " + q(name));
				deleted += r.error == null ? Integer.parseInt(r.get("ndeleted")) : 0;
			}
			return "^done,ndeleted=\"" + deleted + "\"";
		case "-live-var-list-children":
			StringBuilder line = new StringBuilder("-var-list-children");
			for (String p : params) {
				line.append(' ').append(q(p));
			}
			return gdb.send(line.toString());
		case "-live-var-list":
			for (int i = 1; i < params.length; i++) {
				String name = q(params[i]);
				items.add(params[0].equals("0") ? listItem(gdb, params[i])
						: listItem(gdb, params[i], "-var-update --all-values " + name, "-var-evaluate-expression " + name));
			}
			break;
		case "-live-var-update-list":
			for (int i = 1; i < params.length; i++) {
				Reply r = new Reply(gdb, "-var-update --all-values " + q(params[i]));
				if (r.error != null) {
					items.add(error("name", params[i], r.error));
					continue;
				}
				for (MIValue change : ((MIList) value(r.results, "changelist")).getMIValues()) {
					MIResult[] f = ((MITuple) change).getMIResults();
					items.add("true".equals(get(f, "in_scope")) ? item("name", get(f, "name"), "value", get(f, "value"))
							: item("name", get(f, "name"), "error", "1"));
				}
			}
			break;
		case "-live-var-set-format-list":
			String format = params[0].equals("zero") ? "zero-hexadecimal" : params[0];
			for (int i = 1; i < params.length; i++) {
				items.add(listItem(gdb, params[i], "-var-set-format " + q(params[i]) + " " + format));
			}
			break;
		case "-live-data-evaluate-expression-list":
			for (int i = 1; i < params.length; i++) {
				Reply r = new Reply(gdb, "-data-evaluate-expression " + q(params[i]));
				if (r.error == null) {
					items.add(item("exp", params[i], "value", r.get("value")));
				} else if (params[0].equals("0")) {
					return "^error,msg=" + q(r.error);
				} else {
					items.add(error("exp", params[i], r.error));
				}
			}
			break;
		case "-live-data-evaluate-expression":
			return gdb.send("-data-evaluate-expression " + q(params[0]));
		default:
			return "^error,msg=" + q("Undefined live command: " + operation);
		}
		return "^done,varlist=[" + String.join(",", items) + "]";
	}

	/** A variable object for expr in the current frame; one bound to no thread (a global) is "all". */
	private static String create(Gdb gdb, String expr) {
		Reply r = new Reply(gdb, "-var-create - * " + q(expr));
		if (r.error != null) {
			return error("exp", expr, r.error);
		}
		String thread = r.get("thread-id");
		return item("name", r.get("name"), "exp", expr, "numchild", r.get("numchild"), "value", r.get("value"),
				"type", r.get("type"), "thread-id", thread == null ? "all" : thread);
	}

	/** Expression and type of a variable object, and the value given by the last of valueCommands. */
	private static String listItem(Gdb gdb, String name, String... valueCommands) {
		Reply exp = new Reply(gdb, "-var-info-expression " + q(name));
		Reply type = exp.error == null ? new Reply(gdb, "-var-info-type " + q(name)) : exp;
		Reply value = type;
		for (String command : valueCommands) {
			value = value.error == null ? new Reply(gdb, command) : value;
		}
		if (value.error != null) {
			return error("name", name, value.error);
		}
		return item("name", name, "exp", exp.get("exp"), "type", type.get("type"), "value",
				valueCommands.length == 0 ? null : value.get("value"));
	}

	/** The item in error for the variable or expression id, gdb's message as its value. */
	private static String error(String field, String id, String message) {
		return item(field, id, "value", message, "error", "1");
	}

	/** A tuple of the given name/value pairs; pairs with a null value are left out. */
	private static String item(String... pairs) {
		List<String> fields = new ArrayList<>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				fields.add(pairs[i] + "=" + q(pairs[i + 1]));
			}
		}
		return "{" + String.join(",", fields) + "}";
	}

	private static MIValue value(MIResult[] results, String name) {
		for (MIResult result : results) {
			if (result.getVariable().equals(name)) {
				return result.getMIValue();
			}
		}
		return null;
	}

	private static String get(MIResult[] results, String name) {
		MIValue value = value(results, name);
		return value instanceof MIConst ? ((MIConst) value).getString() : null;
	}

	/** A C string as MI reads it, in a command line or a reply. */
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"', '\\' -> b.append('\\').append(c);
			case '\n' -> b.append("\\n");
			case '\r' -> b.append("\\r");
			case '\t' -> b.append("\\t");
			default -> b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/** One gdb command's reply: its error message, or its results. */
	private static final class Reply {
		final String error;
		final MIResult[] results;

		Reply(Gdb gdb, String line) {
			MIInfo info = new MIInfo(new MIParser().parse(gdb.send(line)));
			error = info.isError() ? info.getErrorMsg() : null;
			results = info.getMIOutput().getMIResultRecord().getMIResults();
		}

		String get(String name) {
			return LiveCommands.get(results, name);
		}
	}
}
