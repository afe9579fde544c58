// Stand-in for the PLM server's API: a relationship with the values of the selectables asked for.
package matrix.db;

import javax.json.JsonObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipWithSelect extends BusinessObjectWithSelect {
	RelationshipWithSelect(Context context, String id, JsonObject item, StringList selects) throws MatrixException {
		super(context, id, item, selects);
	}
}
