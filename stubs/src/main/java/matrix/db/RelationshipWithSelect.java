/*
 * Replacement of the server's Java API (stubs/): a relationship with its selected values.
 */
package matrix.db;

import java.util.List;

public class RelationshipWithSelect extends Selection {
	RelationshipWithSelect(Database database, Database.Item item, List<String> selects) {
		super(database, item, selects);
	}
}
