// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIParser.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses gdb's MI output lines into an MIOutput: stream records ("~", "@", "&") and the result
 * record ("^class,results"). A leading token is skipped; async records and the "(gdb)" prompt are
 * left out.
 */
public class MIParser {
	private String fLine;
	private int fPos;

	public synchronized MIOutput parse(String... lines) {
		List<MIOOBRecord> oob = new ArrayList<>();
		MIResultRecord result = null;
		for (String line : lines) {
			fLine = line;
			fPos = 0;
			// The token is dropped, so the result record here carries none, unlike CDT, whose
			// record keeps it for getToken().
			while (Character.isDigit(peek()))
				fPos++;
			char kind = peek();
			fPos++;
			if (kind == '^') {
				int start = fPos;
				while (peek() != ',' && peek() != 0)
					fPos++;
				String resultClass = fLine.substring(start, fPos);
				List<MIResult> results = new ArrayList<>();
				while (peek() == ',') {
					fPos++;
					results.add(result());
				}
				result = new MIResultRecord(resultClass, results.toArray(new MIResult[0]));
			} else if (kind == '~') {
				oob.add(new MIConsoleStreamOutput(cString()));
			} else if (kind == '@' || kind == '&') {
				// "@" and "&" records both become a plain MIStreamRecord in this stub, whereas CDT
				// builds an MITargetStreamOutput or an MILogStreamOutput for them.
				oob.add(new MIStreamRecord(cString()));
			}
		}
		return new MIOutput(result, oob.toArray(new MIOOBRecord[0]));
	}

	private char peek() {
		return fPos < fLine.length() ? fLine.charAt(fPos) : 0;
	}

	private MIResult result() {
		int start = fPos;
		while (peek() != '=' && peek() != 0)
			fPos++;
		String variable = fLine.substring(start, fPos);
		fPos++;
		return new MIResult(variable, value());
	}

	private MIValue value() {
		char c = peek();
		if (c != '{' && c != '[')
			return new MIConst(cString());
		char close = c == '{' ? '}' : ']';
		fPos++;
		List<MIResult> results = new ArrayList<>();
		List<MIValue> values = new ArrayList<>();
		while (peek() != close && peek() != 0) {
			c = peek();
			if (c == '"' || c == '{' || c == '[')
				values.add(value());
			else
				results.add(result());
			if (peek() == ',')
				fPos++;
		}
		fPos++;
		MIResult[] r = results.toArray(new MIResult[0]);
		MIValue[] v = values.toArray(new MIValue[0]);
		return close == '}' ? new MITuple(r, v) : new MIList(r, v);
	}

	/** A C string: \n \t \r \" \\ and octal byte escapes resolved, the bytes read as UTF-8. */
	private String cString() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (peek() == '"')
			fPos++;
		for (char c; (c = peek()) != '"' && c != 0;) {
			fPos++;
			if (c != '\\') {
				bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
				continue;
			}
			c = peek();
			fPos++;
			if (c >= '0' && c <= '7') {
				int n = c - '0';
				for (int i = 0; i < 2 && peek() >= '0' && peek() <= '7'; i++)
					n = n * 8 + fLine.charAt(fPos++) - '0';
				bytes.write(n);
			} else {
				bytes.write(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
			}
		}
		fPos++;
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
