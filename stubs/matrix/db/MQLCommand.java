// Stand-in for the PLM server's API: runs the few MQL commands that the programs send, on the database file.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;
import javax.json.JsonValue;

import matrix.util.MatrixException;

public class MQLCommand {
	private static final Pattern PROPERTY = Pattern.compile("property\\[(.+)\\]\\.value");

	public static String exec(Context context, String command, String[] args) throws MatrixException {
		// The command is split on whitespace with no quote handling, so a quoted name with spaces
		// written in the command text is not one word here as it is in MQL; values passed as $N
		// stay whole.
		String[] words = command.trim().split("\\s+");
		for (int i = 0; i < words.length; i++)
			if (words[i].matches("\\$\\d+"))
				words[i] = args[Integer.parseInt(words[i].substring(1)) - 1];
		List<String> w = Arrays.asList(words);
		String verb = w.size() < 3 ? "" : w.get(0) + " " + w.get(1);
		try {
			switch (verb) {
			case "print prog":
			case "print program": {
				int dump = w.indexOf("dump");
				if (!w.get(3).equals("select") || dump < 4 || (dump + 1 != w.size() && (dump + 3 != w.size() || !w.get(dump + 1).equals("output"))))
					break;
				String result = selectProgram(context, w.get(2), w.subList(4, dump));
				if (dump + 1 == w.size())
					return result;
				Files.writeString(Path.of(w.get(dump + 2)), result);
				return "";
			}
			case "list program":
				if (!w.subList(3, w.size()).equals(Arrays.asList("select", "name", "dump")))
					break;
				StringBuilder names = new StringBuilder();
				for (String name : context.map("programs").keySet())
					if (Query.matches(w.get(2), name))
						names.append(names.length() > 0 ? "\n" : "").append(name);
				return names.toString();
			case "print system":
				if (w.size() == 4 && w.get(2).equals("inivar"))
					return w.get(3) + "=" + context.setting(w.get(3));
				break;
			case "mod program":
				if (w.size() == 5 && w.get(3).equals("file")) {
					context.setProgramCode(w.get(2), Files.readString(Path.of(w.get(4))));
					return "";
				}
				break;
			}
		} catch (IOException e) {
			throw new MatrixException(e.toString());
		} catch (IndexOutOfBoundsException e) {
			// a command cut short: unknown below
		}
		throw new MatrixException("unknown command: " + command);
	}

	/** The values of the selectables (code, name, property[P].value) of a program, comma-separated. */
	private static String selectProgram(Context context, String name, List<String> selects) throws MatrixException {
		JsonObject program = context.item("programs", name);
		StringBuilder result = new StringBuilder();
		for (String select : selects) {
			Matcher property = PROPERTY.matcher(select);
			String value;
			if (select.equals("code"))
				value = program.getString("code", "");
			else if (select.equals("name"))
				value = name;
			else if (property.matches())
				value = program.getOrDefault("properties", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().getString(property.group(1), "");
			else
				throw new MatrixException("unknown selectable " + select);
			result.append(result.length() > 0 ? "," : "").append(value);
		}
		return result.toString();
	}
}
