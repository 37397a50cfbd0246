/*
 * Replacement of the server's Java API (stubs/): reads business objects by id.
 */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	/** The selected values of each business object, by id or physicalid, in the order given. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids)
			list.add(new BusinessObjectWithSelect(context._database, context._database.find(id, "bus"), selects));
		return list;
	}
}
