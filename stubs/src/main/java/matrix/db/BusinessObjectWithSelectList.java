/*
 * Replacement of the server's Java API (stubs/): business objects with their selected values.
 */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
	private static final long serialVersionUID = 1L;
}
