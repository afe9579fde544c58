// Stand-in for the PLM server's API: selects on relationships given by id.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {
	public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids, StringList selects) throws MatrixException {
		RelationshipWithSelectList list = new RelationshipWithSelectList();
		for (String id : ids)
			list.add(new RelationshipWithSelect(context, id, context.item("relationships", id), selects));
		return list;
	}
}
