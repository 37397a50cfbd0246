/*
 * Replacement of the server's Java API (stubs/): a path with its selected values.
 */
package matrix.db;

import java.util.List;

public class PathWithSelect extends Selection {
	PathWithSelect(Database database, Database.Item item, List<String> selects) {
		super(database, item, selects);
	}
}
