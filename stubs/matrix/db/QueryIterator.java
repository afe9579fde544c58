// Stand-in for the PLM server's API: walks the objects that a query found.
package matrix.db;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QueryIterator {
	private Iterator<BusinessObjectWithSelect> objects;

	QueryIterator(List<BusinessObjectWithSelect> objects) {
		this.objects = objects.iterator();
	}

	public boolean hasNext() {
		return objects.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return objects.next();
	}

	public void close() {
		objects = Collections.emptyIterator();
	}
}
