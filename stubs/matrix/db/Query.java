// Stand-in for the PLM server's API: finds the objects of a type by owner, vault and where expression.
package matrix.db;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;
import javax.json.JsonValue;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
	/** A where clause: modified or originated compared with a date, quoted if it holds spaces, e.g. modified<="2026-01-31 00:00:00". */
	private static final Pattern CLAUSE = Pattern.compile("(modified|originated)(<=|>)(?:\"([^\"]*)\"|([^\\s\"]+))");
	private String type = "*";
	private String owner = "*";
	private String vault = "*";
	private String where = "";

	public void setBusinessObjectType(String type) {
		this.type = type;
	}

	public void setOwnerPattern(String owner) {
		this.owner = owner;
	}

	public void setVaultPattern(String vault) {
		this.vault = vault;
	}

	public void setWhereExpression(String where) {
		this.where = where;
	}

	/**
	 * pageSize is ignored: every match is collected before the iterator is returned, whereas the
	 * server fetches results in pages of that size.
	 */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy) throws MatrixException {
		List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
		StringList all = merge(selects, orderBy);
		for (Map.Entry<String, JsonValue> entry : context.map("objects").entrySet()) {
			JsonObject object = entry.getValue().asJsonObject();
			if (matches(type, object.getString("type")) && matches(owner, object.getString("owner", ""))
					&& matches(vault, object.getString("vault", "")) && holds(object))
				found.add(new BusinessObjectWithSelect(context, entry.getKey(), object, all));
		}
		for (int i = orderBy.size() - 1; i >= 0; i--) { // stable sorts, last key first
			String key = orderBy.get(i).substring(1);
			int sign = orderBy.get(i).startsWith("-") ? -1 : 1;
			found.sort((a, b) -> sign * compare(a.getSelectData(key), b.getSelectData(key)));
		}
		return new QueryIterator(found);
	}

	private static StringList merge(StringList selects, StringList orderBy) {
		StringList all = new StringList();
		all.addAll(selects);
		for (String order : orderBy)
			all.add(order.substring(1));
		return all;
	}

	private boolean holds(JsonObject object) throws MatrixException {
		// Only modified or originated comparisons with <= or >, joined by AND, are understood
		// here, and anything else throws; the server's where syntax accepts general expressions.
		for (String clause : where.isEmpty() ? new String[0] : where.split(" AND ")) {
			Matcher matcher = CLAUSE.matcher(clause.trim());
			if (!matcher.matches())
				throw new MatrixException("unsupported where clause: " + clause);
			int order = date(object.getString(matcher.group(1), "")).compareTo(date(matcher.group(3) != null ? matcher.group(3) : matcher.group(4)));
			if (matcher.group(2).equals("<=") ? order > 0 : order <= 0)
				return false;
		}
		return true;
	}

	private static LocalDateTime date(String text) throws MatrixException {
		try {
			return LocalDateTime.parse(text.trim().replace(' ', 'T'));
		} catch (DateTimeParseException e) {
			throw new MatrixException("invalid date '" + text + "', expected e.g. 2026-01-31T13:45:00");
		}
	}

	private static int compare(String a, String b) {
		try {
			return date(a).compareTo(date(b));
		} catch (MatrixException e) {
			return a.compareTo(b);
		}
	}

	/** Whether a value matches one of the comma-separated patterns, '*' matching any text. */
	static boolean matches(String patterns, String value) {
		for (String pattern : patterns.split(","))
			if (value.matches(Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q")))
				return true;
		return false;
	}
}
