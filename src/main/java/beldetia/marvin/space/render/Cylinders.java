/*
 * Caches unit-height cylinders and cones by slice count, stack count and radius, building each
 * mesh only on its first request.
 */
package beldetia.marvin.space.render;

import java.util.HashMap;

public class Cylinders {

	HashMap cylinders = new HashMap();

	/**
	 * Reused as the lookup key to avoid allocating one per call; a new key is stored on insert
	 * because the next lookup changes ck.
	 */
	CylinderKey ck = new CylinderKey();

	public Cylinder getCylinder(int slices, int stacks, double radius) {
		ck.setPrecision(slices, stacks);
		ck.setRadius(radius);
		final Cylinder cylinder = (Cylinder) cylinders.get(ck);
		if (cylinder != null) {
			return cylinder;
		}
		final Cylinder cyl = new Cylinder(radius, 1.0, slices, stacks);
		cyl.setRadius(radius);
		cyl.create();
		cylinders.put(new CylinderKey(slices, stacks, radius), cyl);
		return cyl;
	}

	public Cylinder getCone(int slices, double radius) {
		// Cones are keyed with stacks 0, though the cone itself keeps the default single stack.
		ck.setPrecision(slices, 0);
		ck.setRadius(radius);
		final Cylinder cylinder = (Cylinder) cylinders.get(ck);
		if (cylinder != null) {
			return cylinder;
		}
		final Cylinder cone = new Cylinder(radius, 0, 1.0, slices);
		cone.create();
		cylinders.put(new CylinderKey(slices, 0, radius), cone);
		return cone;
	}

	public class CylinderKey {

		int slices;

		int stacks;

		double radius;

		CylinderKey() {
		}

		CylinderKey(int slices, int stacks, double radius) {
			this.slices = slices;
			this.stacks = stacks;
			this.radius = radius;
		}

		@Override
		public int hashCode() {
			// Example: 8 slices, 1 stack and radius 0.25 hash to 8 + 1 + 25 = 34; equal keys share
			// all three fields, so their hashes agree.
			return slices + stacks + (int) (100 * radius);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CylinderKey)) {
				return false;
			}
			CylinderKey key = (CylinderKey) o;
			return (key.radius == this.radius && key.slices == this.slices && key.stacks == this.stacks);
		}

		public void setPrecision(int slices, int stacks) {
			this.slices = slices;
			this.stacks = stacks;
		}

		public void setRadius(double radius) {
			this.radius = radius;
		}
	}
}
