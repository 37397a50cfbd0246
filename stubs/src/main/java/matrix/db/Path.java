/*
 * Replacement of the server's Java API (stubs/): reads paths by id.
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {
	/** The selected values of each path, by id or physicalid, in the order given. */
	public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects, boolean getFrom) throws MatrixException {
		PathWithSelectList list = new PathWithSelectList();
		for (String id : ids)
			list.add(new PathWithSelect(context._database, context._database.find(id, "path"), selects));
		return list;
	}
}
