/*
 * Caches spheres by precision and radius, so each combination is built once and then shared.
 * Lookups reuse the single mutable key sk by overwriting its fields, and each new entry is stored
 * under a fresh SphereKey. Sphere and UniformSphere entries live in the same map with the same key
 * type.
 */
package beldetia.marvin.space.render;

import java.util.HashMap;

public class Spheres {

  HashMap spheres = new HashMap();
  SphereKey sk = new SphereKey();

  public Sphere getSphere(int precision, double radius) {
    sk.setPrecision(precision);
    sk.setRadius(radius);
    Sphere s = (Sphere)spheres.get(sk);
    if (s != null) {
      return s;
    }
    Sphere s1 = new Sphere(precision);
    s1.setRadius(radius);
    s1.create();
    // A new key is stored because sk is overwritten on the next lookup, and a key inside the map
    // must not change.
    SphereKey sk = new SphereKey(precision, radius);
    spheres.put(sk, s1);
    return s1;
  }
  public UniformSphere getUniformSphere(int precision, float radius) {
    sk.setPrecision(precision);
    sk.setRadius(radius);
    UniformSphere s = (UniformSphere)spheres.get(sk);
    if (s != null) {
      return s;
    }
    UniformSphere s1 = new UniformSphere(precision);
    s1.setRadius(radius);
    s1.create(true);
    SphereKey sk = new SphereKey(precision, radius);
    spheres.put(sk, s1);
    return s1;
  }
  public class SphereKey {
    int precision;
    double radius;
    SphereKey(){}
    SphereKey(int precision, double radius) {
      this.precision = precision;
      this.radius = radius;
    }
    public int hashCode() {
      // Radius enters in hundredths: precision 20 with radius 1.5 gives 170. equals still compares
      // radius exactly, so close radii can share a bucket but not an entry.
      return precision + (int) (100 * radius);
    }

    public boolean equals(Object o) {
      if (!(o instanceof SphereKey))
          return false;
      SphereKey s = (SphereKey)o;
      return s.radius == radius && s.precision == precision;
    }

    public void setPrecision(int precision) {
      this.precision = precision;
    }
    public void setRadius(double radius){
      this.radius = radius;
    }
  }
}
