// Stand-in for the PLM server's API: an object with the values of the selectables asked for.
package matrix.db;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;
import javax.json.JsonValue;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObjectWithSelect {
	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");
	private static final Pattern TO_ID = Pattern.compile("to\\[(.+)\\]\\.id");
	private final Map<String, StringList> values = new HashMap<String, StringList>();

	BusinessObjectWithSelect(Context context, String id, JsonObject item, StringList selects) throws MatrixException {
		for (String select : selects)
			values.put(select, select(context, id, item, select));
	}

	public String getSelectData(String select) {
		StringList list = values.get(select);
		return list == null ? null : list.isEmpty() ? "" : list.get(0);
	}

	public StringList getSelectDataList(String select) {
		return values.get(select);
	}

	/** The values of one selectable on an object or a relationship of the database. */
	static StringList select(Context context, String id, JsonObject item, String select) throws MatrixException {
		StringList list = new StringList();
		Matcher matcher;
		if (select.equals("id")) {
			list.add(id);
		} else if (select.equals("physicalid")) {
			list.add(item.getString("physicalid", id));
		} else if (select.equals("modified.generic") || select.equals("originated.generic") || select.equals("tenant.oid")) {
			list.add(item.getString(select.substring(0, select.indexOf('.')), ""));
		} else if ((matcher = ATTRIBUTE.matcher(select)).matches()) {
			list.add(item.getOrDefault("attributes", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().getString(matcher.group(1), ""));
		} else if ((matcher = TO_ID.matcher(select)).matches()) {
			for (Map.Entry<String, JsonValue> entry : context.map("relationships").entrySet()) {
				JsonObject relationship = entry.getValue().asJsonObject();
				if (relationship.getString("type").equals(matcher.group(1)) && relationship.getString("to").equals(id))
					list.add(entry.getKey());
			}
		} else if (select.startsWith("from.") && item.containsKey("from")) {
			String from = item.getString("from");
			return select(context, from, context.item("objects", from), select.substring("from.".length()));
		} else {
			throw new MatrixException("unknown selectable " + select);
		}
		return list;
	}
}
