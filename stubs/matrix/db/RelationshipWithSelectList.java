// Stand-in for the PLM server's API: the relationships that a select returns.
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
	private static final long serialVersionUID = 1L;
}
