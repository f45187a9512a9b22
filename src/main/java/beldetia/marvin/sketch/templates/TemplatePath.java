/*
 * Represents a path of TemplateSets as a chain of nodes. Each node holds its last component and a
 * link to the path of its parent. Length, component lookup and the full array are all found by
 * walking parent links from the end back to the root, so each takes time linear in the path
 * length.
 */
package beldetia.marvin.sketch.templates;

public class TemplatePath {
	private TemplatePath parentPath;

	/** The last path component. */
	private transient TemplateSet lastPathComponent;

	/**
	 * Builds the chain from an array: the last element becomes this node, and the first length-1
	 * elements recursively become the parent. For example, [A, B, C] gives C, whose parent is B,
	 * whose parent is A.
	 */
	public TemplatePath(TemplateSet[] path) {
		if (path == null || path.length == 0)
			throw new IllegalArgumentException("path in TemplatePath must be non null and not empty.");
		this.lastPathComponent = path[path.length - 1];
		if (path.length > 1) {
			parentPath = new TemplatePath(path, path.length - 1);
		}
	}

	public TemplatePath(TemplateSet lastPathComponent) {
		if (lastPathComponent == null) {
			throw new IllegalArgumentException("path in TemplatePath must be non null.");
		}
		this.lastPathComponent = lastPathComponent;
		this.parentPath = null;
	}

	protected TemplatePath(TemplatePath parent, TemplateSet lastPathComponent) {
		if (lastPathComponent == null) {
			throw new IllegalArgumentException("path in TemplatePath must be non null.");
		}
		this.parentPath = parent;
		this.lastPathComponent = lastPathComponent;
	}

	/**
	 * Does not check its arguments. length must lie between 1 and path.length.
	 */
	protected TemplatePath(TemplateSet[] path, int length) {
		this.lastPathComponent = path[length - 1];
		if (length > 1) {
			this.parentPath = new TemplatePath(path, length - 1);
		}
	}

	/**
	 * Fills the array from the back while walking toward the root, so element 0 is the root
	 * component.
	 */
	public Object[] getPath() {
		int i = getPathCount();
		Object[] result = new Object[i--];

		for (TemplatePath override = this; override != null; override = override.parentPath) {
			result[i--] = override.lastPathComponent;
		}
		return result;
	}

	public TemplateSet getLastPathComponent() {
		return this.lastPathComponent;
	}

	public int getPathCount() {
		int result = 0;

		for (TemplatePath override = this; override != null; override = override.parentPath)
			result++;
		return result;
	}

	/**
	 * Walks up from the last position toward the requested element. In a path of 3, element 0
	 * takes two parent steps.
	 */
	public Object getPathComponent(int element) {
		int pathLength = getPathCount();
		TemplatePath override;

		if (element < 0 || element >= pathLength) {
			throw new IllegalArgumentException("Index " + element + " is out of the specified range");
		}

		for (override = this, pathLength--; pathLength != element; pathLength--)
			override = override.parentPath;

		return override.lastPathComponent;
	}

	public TemplatePath getParentPath() {
		return this.parentPath;
	}

	/**
	 * Two paths are equal when their lengths match and their components are equal position by
	 * position, compared from the end.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof TemplatePath) {
			TemplatePath oPath = (TemplatePath) o;

			if (getPathCount() != oPath.getPathCount())
				return false;
			for (TemplatePath opCount = oPath, override = this; override != null; opCount = opCount.parentPath, override = override.parentPath)
				if (!override.lastPathComponent.equals(opCount.lastPathComponent))
					return false;
			return true;
		}
		return false;
	}

	/**
	 * Uses only the last component. This agrees with equals, because equal paths share their last
	 * component.
	 */
	public int hashCode() {
		return this.lastPathComponent.hashCode();
	}
}
