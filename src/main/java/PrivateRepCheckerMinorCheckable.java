/**
 * Read-only view of an object the private rep checker examines.
 */
public interface PrivateRepCheckerMinorCheckable {
	public abstract String getPID();
	public abstract String getMID();
	public abstract String getType();
	public abstract String getName();
	public abstract String getMajorRevision();
	public abstract String getMinorOrder();
	public abstract boolean isRelevant(); //Should we take this object into account at the end.
}
