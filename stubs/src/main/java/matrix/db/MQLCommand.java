/*
 * Replacement of the server's Java API (stubs/): the programs create an MQL command and run none.
 */
package matrix.db;

public class MQLCommand {
}
