package beldetia.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Property store that keeps each key's spelling and insertion order but looks values up
 * case-insensitively. Empty parts are held as null rather than as empty collections.
 */
public class MPropertyContainer
implements Cloneable, Externalizable
{
	private static final long serialVersionUID = -2575268570438177098l;

	/**
	 * Invariants: propertyKeys lists each key once, in insertion order and original case.
	 * properties maps the lower-cased key to its value. transformableProperties holds the values
	 * that transform() moves.
	 */
	private transient ArrayList<String> propertyKeys;
	private transient HashMap<String, MProp> properties;
	private transient HashSet<MTransformable> transformableProperties;
	/**
	 * When null, set() does not stamp coordinate-dependent values and isValid() accepts every
	 * property.
	 */
	MoleculeGraph molecule;

	public MPropertyContainer() {
		propertyKeys = null;
		properties = null;
		transformableProperties = null;
	}

	// copies the container, cloning every property not contained in exclude
	MPropertyContainer(MPropertyContainer org, Set exclude) {
		ArrayList<String> orgPropertyKeys = org.propertyKeys;
		HashMap<String, MProp> orgProperties = org.properties;
		HashSet<MTransformable> orgTransformableProperties = org.transformableProperties;

		// The collections are copied shallowly first. The loop below then swaps in cloned values.
		propertyKeys = orgPropertyKeys != null ?
		  (ArrayList<String>) orgPropertyKeys.clone() : null;
		properties = orgProperties != null ?
		  (HashMap<String, MProp>) orgProperties.clone() : null;
		transformableProperties = orgTransformableProperties != null ?
		  (HashSet<MTransformable>) orgTransformableProperties.clone() : null;
		if (properties != null){
			for (Map.Entry<String, MProp> entry : properties.entrySet()) {
				String key = entry.getKey();
				MProp value = entry.getValue();
				// exclude holds MProp objects, not keys. An excluded value stays shared between
				// the original and the copy.
				if (exclude == null || !exclude.contains(value)){
					MProp newValue;
					if (value instanceof MCollectionProp){
						newValue = ((MCollectionProp) value).
						  cloneCollectionProp(exclude);
					} else {
						newValue = value.cloneProp();
					}
					// Replacing the value of an existing key is not a structural change, so this
					// put does not break the entrySet iteration.
					properties.put(key, newValue);
					// The clone takes the original's place in the transformable set, so
					// transforming the copy never moves the original's properties.
					if (transformableProperties != null &&
					    transformableProperties.contains(value))
					{
						transformableProperties.remove(value);
						transformableProperties.add((MTransformable) newValue);
					}
				}
			}
		}
	}

	public void clear() {
		List propertyKeys = (List) this.propertyKeys;

		if (propertyKeys != null) {
			propertyKeys.clear();
			this.propertyKeys = null;
		}

		properties = null;
		transformableProperties = null;
	}

	public int size() {
		List propertyKeys = (List) this.propertyKeys;

		return (propertyKeys != null) ? propertyKeys.size() : 0;
	}

	public String[] getKeys() {
		Collection propertyKeys = this.propertyKeys;

		if (propertyKeys == null) {
			return new String[0];
		}

		String[] keys = new String[propertyKeys.size()];
		propertyKeys.toArray(keys);
		return keys;
	}

	Enumeration getKeyEnumeration() {
		ArrayList propertyKeys = this.propertyKeys;

		return (propertyKeys != null) ? Collections.enumeration(propertyKeys)
		                              : Collections.enumeration(
		          new ArrayList());
	}

	/**
	 * Returns null on an empty container whatever i is. Otherwise i must be in 0..size()-1.
	 */
	public String getKey(int i) {
		List propertyKeys = (List) this.propertyKeys;

		return (propertyKeys != null) ? (String) propertyKeys.get(i) : null;
	}

	/**
	 * Gets the value of the property identified by <code>key</code> as a String object.
	 * This is a shorthand for get(key).convertToString(null, 0).
	 * @param key key name of the property
	 * @return value of the property as a String object or null if the property is
	 *         not set
	 */
	public String getString(String key) {
		if (properties != null) {
			MProp prop = get(key);

			if (prop != null) {
				try {
					// A failed conversion yields "", so an empty result does not mean the property
					// is absent.
					return prop.convertToString(null, 0);
				} catch (MolExportException e) {
					return "";
				}
			}
		}

		return null;
	}

	public MProp get(String key) {
		// Keys are stored lower-cased, so "Name" and "NAME" find the same property. A null key
		// throws.
		return (properties != null) ? (MProp) properties.get(
		  key.toLowerCase()) : null;
	}

	/**
	 * Sets a String property. This is a shorthand for set(key, new MStringProp(val)).
	 * @param key key name of the property
	 * @param value value of the property or null to remove the property
	 */
	public void setString(String key, String value) {
		set(key, (value != null) ? new MStringProp(value) : null);
	}

	/**
	 * Sets the specified property. Property with the same key may be overwritten,
	 * handling case differences correctly.
	 * @param key key name of the property
	 * @param value MProp object or null
	 */
	public void set(String key, MProp value) {
		set(key, value, 0);
	}

	public void set(String key, MProp value, int flags) {
		String lkey = key.toLowerCase();
		HashMap properties = this.properties;

		if (value != null) {
			// bit 1 of flags marks the property as coordinate dependent
			if (molecule != null && ((flags & 1) != 0 || value.isCoordDependent())) {
				value.setCoordDependent(molecule.getGrinvCC());
			}

			if (properties == null) {
				this.properties = properties = new HashMap();
			}

			int size = properties.size();
			MProp oldValue = (MProp) properties.get(lkey);

			properties.put(lkey, value);

			// A key is appended only when the map grew. Overwriting with a different case keeps
			// the spelling first used.
			if (properties.size() != size && findKey(key) < 0) {
				ArrayList propertyKeys = this.propertyKeys;

				if (propertyKeys == null) {
					this.propertyKeys = propertyKeys = new ArrayList();
				}

				propertyKeys.add(key);
			}
			
			if (value instanceof MTransformable) {
				HashSet transformableProperties = this.transformableProperties;
	
				if (transformableProperties == null) {
					transformableProperties = new HashSet();
					this.transformableProperties = transformableProperties;
				}
	
				// The replaced value must leave the set, or transform() would still move an object
				// no longer stored.
				if (oldValue != null) {
					transformableProperties.remove(oldValue);
				}
	
				transformableProperties.add((MTransformable) value);
			}
		} else if (properties != null) {
			int size = properties.size();
			MProp oldValue = (MProp) properties.get(lkey);

			properties.remove(((String) lkey));

			// Size is compared so that removing an absent key changes nothing.
			if (properties.size() != size) {
				int idx = findKey(key);

				if (idx >= 0) {
					propertyKeys.remove(idx);
				}

				if (oldValue instanceof MTransformable) {
					HashSet transformableProperties = this.transformableProperties;

					transformableProperties.remove(oldValue);

					if (transformableProperties.size() == 0) {
						this.transformableProperties = null;
					}
				}
			}

			// An emptied map goes back to null, matching a fresh container.
			if (properties.size() == 0) {
				this.properties = null;
			}
		}
	}

	public void remove(MProp prop) {
		replace(prop, null);
	}

	/**
	 * Replaces an MProp object, wherever it reffers to the self. This is useful if the
	 * MProp object is an MReferenceProp. If newProp==null, the property entry is
	 * removed. If newProp==null and oldProp is a transformable object, the explicit
	 * removal of oldProp from the container will cause incostistency in the container:
	 * a transformable MProp is still in the container but it isn't in the list of
	 * transformable properties.
	 * @param oldProp the old MProp object
	 * @param newProp the new MProp object or null
	 */
	public void replace(MProp oldProp, MProp newProp) {
		MProp prop;
		String key;

		// Matching is by identity. After a removal i steps back so the key shifted into slot i is
		// not skipped.
		for (int i = 0; i < this.size(); i++) {
			key = this.getKey(i);
			prop = this.get(key);

			if (prop == oldProp) {
				if (newProp != null) {
					properties.put(key.toLowerCase(), newProp);
				} else {
					propertyKeys.remove(i);
					properties.remove(key.toLowerCase());
					i--;
				}
			} else if (prop instanceof MCollectionProp) {
				((MCollectionProp) prop).replace(oldProp, newProp);
			}
		}

		HashSet transformableProperties = this.transformableProperties;

		if (transformableProperties != null) {
			int n = transformableProperties.size();

			transformableProperties.remove(oldProp);

			// When oldProp was transformable, newProp must be an MTransformable too, or this cast
			// throws.
			if (transformableProperties.size() != n && newProp != null) {
				transformableProperties.add((MTransformable) newProp);
			}
		}
	}
	
	/**
	 * Checks whether a coordinate dependent property still matches the molecule.
	 * @param mprop MProp object
	 * @return  false if mprop is coordinate dependent and its grinvCC differs from
	 *          the molecule's, true otherwise
	 */
	public boolean isValid(MProp mprop) {
		if( molecule != null && mprop.isCoordDependent() ) {
			// A property is valid only while its stamp equals the molecule's grinvCC. Any
			// coordinate change since set() makes it invalid.
			return mprop.getGrinvCC() == molecule.getGrinvCC();
		} else return true;
	}

	/**
	 * Test for self-reference
	 * @param mprop MProp object
	 * @return  true if mprop is a reference to the self by value and the sstruct
	 *          property is missing or its value does not match to the mprop parameter
	 */
	public boolean isSelfReference(MProp mprop) {
		return (molecule != null) ? molecule.isSelfReference(mprop) : false;
	}

	/**
	 * Identity search through top-level values and, via MCollectionProp, their contents.
	 */
	public boolean contains(MProp mprop) {
		MProp child;

		for (int i = 0; i < size(); i++) {
			child = get(getKey(i));

			if (child == mprop) {
				return true;
			} else if (child instanceof MCollectionProp) {
				if (((MCollectionProp) child).contains(mprop)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isHierarchic() {
		MProp prop;

		for (int i = 0; i < size(); i++) {
			prop = get(getKey(i));

			if (prop instanceof MCollectionProp) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds flat RDF-style keys into nested containers. For example, "d:x" and "d:y" become one
	 * MHashProp "d" with entries x and y, and "l(1)", "l(2)" become MListProp "l" with slots 0 and
	 * 1. Returns the first top-level key holding an MHashProp, or null.
	 */
	public String hierarchize() {
		ArrayList newKeys = new ArrayList();
		HashMap newProperties = new HashMap();

		for (int i = 0; i < size(); i++) {
			String key = getKey(i);

			hierarchize(getRDFPropPath(key), get(key), newKeys, newProperties);
		}

		propertyKeys = newKeys;
		properties = newProperties;

		String tmp = null;
		for (int i = 0; i < size(); i++) {
		    tmp = getKey(i);
		    if (get(tmp) instanceof MHashProp) {
		        break;
		    }else{
		        tmp = null;
		    }
		}
		return tmp;
	}

	// splits a path like "a:b(2):c" into names and zero based indexes
	private static Object[] getRDFPropPath(String path) {
		// Example: "a:b(2):c" gives ["a", "b", 1, "c"]. Text indexes count from 1 and are stored
		// from 0.
		StringTokenizer st = new StringTokenizer(path, ":");
		ArrayList v = new ArrayList();

		while (st.hasMoreTokens()) {
			String propName = st.nextToken();

            String name = getRDFPropName(propName);
            int index = getRDFArrayIndex(propName,name);
            if (name.length() == 0) {
                if (index < 0) {
                    throw (new IllegalArgumentException("invalid RDF property name \""
                                                        + path + "\""));
                }
            } else {
                v.add(name);
            }
            if (index >= 0) {
                v.add(new Integer(index));
            }
		}

		return v.toArray();
	}

	private static void hierarchize(Object[] path, MProp prop,
	                                ArrayList keys, Map newProperties) {
		// Top-level keys match case-insensitively. A plain key seen again replaces the earlier
		// value and takes the later spelling.
		String key = (String) path[0];

		for (int i = 0; i < keys.size(); i++) {
			String key2 = (String) keys.get(i);

			if (key2.equalsIgnoreCase(key)) { //the kontener alredy exists (may be created now)
				if (path.length == 1) {
					keys.set(i, key);
					newProperties.put(key.toLowerCase(), prop);
				} else {
					hierarchize(path, prop, (MProp) newProperties.get(key2.toLowerCase()));
				}

				return;
			}
		}

		// The next path element picks the new container: an Integer means a list, a name means a
		// hash.
		keys.add(key);

		MCollectionProp kontener = null;

		// It need to create a new hashmap or an array
		if (path.length == 1) { // the key appeared but the prop doesnt exist yet
			newProperties.put(path[0].toString().toLowerCase(), prop);

			return;
		} else {
			if (path[1] instanceof Integer) {
				kontener = new MListProp();
			} else {
				kontener = new MHashProp();
			}

			newProperties.put(key.toLowerCase(), kontener);
		}

		hierarchize(path, prop, kontener);
	}

	//key belongs to an existing property
	//key should be one of the following: array:index or hash:key
	private static void hierarchize(Object[] path, MProp prop, MProp kontener) {
		MProp newKontener = null;
		int i = 1;

		// Walks or creates every intermediate container. On exit i points at the last path
		// element, which receives prop.
		while (i < path.length - 1) {
			newKontener = nextContainer(kontener, path, i++);
			kontener = newKontener;
		}

		// the last value has to be set in the sure type of kontener
		if (kontener instanceof MListProp) {
			if (!(path[i] instanceof Integer)) {
				String rdf = getRDFPropPathAsString(path, i);

				throw (new IllegalArgumentException("RDF list element \"" + rdf
				                                    +
				  "\" specified with invalid index or " +
				  "without index"));
			}

			MListProp arr = (MListProp) kontener;
			int index = ((Integer) path[i]).intValue();
			List v = arr.getList();

			// Pads with nulls so the index exists. For example, index 3 on an empty list adds
			// nulls at 0..2, then prop at 3.
			for (int j = v.size(); j < index; j++) {
				v.add(null);
			}

			if (v.size() == index) {
				v.add(prop);
			} else {
				v.set(index, prop);
			}
		} else if (kontener instanceof MHashProp) {
			if (path[i] instanceof Integer) {
				String rdf = getRDFPropPathAsString(path, i);

				throw (new IllegalArgumentException("RDF hash map element \"" +
				                                    rdf
				  + "\" specified " + "as list element"));
			}

			((MHashProp) kontener).put((String) path[i],
			                           prop);
		} else {
			String rdf = getRDFPropPathAsString(path, i);

			throw (new IllegalArgumentException("RDF property container " +
			                                    "element " + rdf + "=" +
			  kontener + " is neither list nor hash map"));
		}
	}

	private static MProp nextContainer(MProp props, Object[] path, int i) {
		MProp found = null;
		int index = -1;

		if (props instanceof MListProp) {
			index = ((Integer) path[i]).intValue();

			MListProp a = (MListProp) props;

			// Padding runs up to and including index, so the set() below stays in range.
			if (index < a.size()) {
				found = a.get(index);
			} else {
				for (int j = a.size(); j <= index; j++) {
					a.add(null);
				}
			}
		} else { // instanceof MHashProp
			String key = (String) path[i];
			found = ((MHashProp) props).get(key);
		}

		if (found == null) {
			// A missing container is created with its type taken from the following path element.
			if (path[i + 1] instanceof Integer) {
				found = new MListProp();
			} else {
				found = new MHashProp();
			}
		}

		if (props instanceof MListProp) {
			index = ((Integer) path[i]).intValue();
			((MListProp) props).set(index, found);
		} else {
			String key2 = (String) path[i];
			((MHashProp) props).put(key2, found);
		}

		return found;
	}

	/**
	 * Rebuilds the path text before element i, turning indexes back to 1-based. For example, ["a",
	 * "b", 1, "c"] with i = 3 gives "a:b(2)".
	 */
	private static String getRDFPropPathAsString(Object[] path, int i) {
		StringBuffer sb = new StringBuffer((String) path[0]);

		for (int j = 1; j < i; j++) {
			if (path[j] instanceof Integer) {
				sb.append("(").append(((Integer) path[j]).intValue() + 1).
				  append(")");
			} else {
				sb.append(":").append((String) path[j]);
			}
		}

		return sb.toString();
	}

    /**
     * Strips a trailing "(n)" only when n parses as a positive integer and '(' is not the first
     * character. "b(0)", "b(x)" and "(3)" are kept whole.
     */
    private static String getRDFPropName(String path){
        String name = null;
        if(path.endsWith(")")){
            int i = path.lastIndexOf('(');
            if(i >  0){
                try{
                    if (Integer.parseInt(path.substring(i + 1, path.length() - 1)) <= 0) {
                        name = path;
                    } else {
                        name = path.substring(0, i);
                    }
                }catch (NumberFormatException e) {
                    name = path;
                }
            }else name = path;
        }else{
            name = path;
        }
        return name;
    }

    /**
     * Returns the 0-based index from the text after name: "b(2)" with name "b" gives 1. Returns -1
     * when name is the whole token.
     */
    private static int getRDFArrayIndex(String path, String name){
        int nLen = name.length();
        int nIndex = -1;
        if (nLen == path.length()) {
            nIndex = -1;
        } else {
            try {
                nIndex = Integer.parseInt(path.substring(nLen + 1, path.length() - 1)) - 1;
            } catch (NumberFormatException e) {
                nIndex = -1;
            }
        }

        return nIndex;
    }


	/**
	 * Inverse of hierarchize(): nested containers become flat keys, with "key:sub" for hash
	 * entries and "key(n)" for list slots, n counting from 1.
	 */
	public void flatten() {
		ArrayList newKeys = new ArrayList();
		HashMap newProperties = new HashMap();

		for (int i = 0; i < size(); i++) {
			String key = getKey(i);

			flatten(key, get(key), newKeys, newProperties);
		}

		propertyKeys = newKeys;
		properties = newProperties;
	}

	private void flatten(String key, MProp prop, List keys, Map newProperties) {
		if (prop instanceof MListProp) {
			MListProp arr = (MListProp) prop;

			for (int i = 0; i < arr.size(); i++) {
				MProp value = (MProp) arr.get(i);

				// The characters added are '(' and ')', giving the "(n)" form that getRDFPropPath
				// reads back.
				flatten(key + (char) 40 + (i + 1) + (char) 41, value, keys, newProperties);
			}
		} else if (prop instanceof MHashProp) {
			MHashProp hashmap = (MHashProp) prop;

			for (int i = 0; i < hashmap.size(); i++) {
				String key2 = hashmap.getKey(i);
				MProp value = (MProp) hashmap.get(i);

				flatten(key + ':' + key2, value, keys, newProperties);
			}
		} else {
			// Leaves, including null list slots, become entries. Keys differing only in case
			// collapse: the later value wins but the first spelling is kept.
			int n = newProperties.size();

			newProperties.put(key.toLowerCase(), prop);

			if (newProperties.size() != n) {
				keys.add(key);
			}
		}
	}

	public List<MProp> getPropList() {
		ArrayList propList = new ArrayList();

		collectProps(propList);

		return propList;
	}

	private void collectProps(Collection<MProp> collector) {
		MProp prop;

		for (int i = 0; i < size(); i++) {
			prop = get(getKey(i));

			collectProps(prop, collector);
		}
	}

	/**
	 * Collects leaves depth-first in key order. Null slots of lists are included.
	 */
	private void collectProps(MProp prop, Collection<MProp> collector) {
		if (prop instanceof MListProp) {
			MListProp list = (MListProp) prop;

			for (int i = 0; i < list.size(); i++) {
				collectProps(list.get(i), collector);
			}
		} else if (prop instanceof MHashProp) {
			MHashProp map = (MHashProp) prop;

			for (int i = 0; i < map.size(); i++) {
				collectProps(map.get(i), collector);
			}
		} else {
			collector.add(prop);
		}
	}

	/*
	 * updates coordinate dependent properties to the molecule's current grinvCC
	 */
	void revalidateCoordDependents() {
		HashMap props = properties;
		MoleculeGraph mol = molecule;

		if (props != null && mol != null) {
			// Only top-level values are restamped. Nested coordinate-dependent values keep their
			// old stamp.
			long grinvCC = mol.getGrinvCC();

			for (Map.Entry<String, MProp> entry : properties.entrySet()) {
				MProp value = entry.getValue();

				if (value.isCoordDependent()) {
					value.setCoordDependent(grinvCC);
				}
			}
		}
	}

	/**
	 * Get the value of the property as an Object.
	 *
	 * @param key key name of the property
	 * @return value of the property as an Object or null if the property is not set.
	 * @see #set(String, MProp)
	 * @see MProp#getPropValue
	 */
	public Object getObject(String key) {
		MProp prop = get(key);

		if (prop != null) {
			return prop.getPropValue();
		} else {
			return null;
		}
	}

	/**
	 * Sets the specified property with a java object, converted to an MProp
	 * by MPropFactory.
	 *
	 * @param key key name of the property
	 * @param value  to be set, or null to remove the property
	 * @see #set(String, MProp)
	 * @see #getObject
	 * @see MPropFactory#getMProp
	 */
	public void setObject(String key, Object value) {
		set(key, (value != null) ? MPropFactory.getMProp(value) : null);
	}

	void transform(CTransform3D trans3D) {
		HashSet transformableProperties = this.transformableProperties;

		if (transformableProperties != null) {
			// Only values registered by set() or readExternal() move. The HashSet gives no
			// particular order.
			for (MTransformable prop : (HashSet<MTransformable>) transformableProperties ) {
				prop.transform(trans3D);
			}
		}
	}

	public Object clone() {
		return new MPropertyContainer(this, null);
	}

	MPropertyContainer clonePropertyContainer(Set exclude) {
		return new MPropertyContainer(this, exclude);
	}

	public void readExternal(ObjectInput in)
	  throws IOException, ClassNotFoundException {
		// A count of zero leaves the fields untouched, which means null on a freshly constructed
		// container.
		int n = in.readInt();

		if (n != 0) {
			propertyKeys = new ArrayList();
			properties = new HashMap();
		}

		for (int i = 0; i < n; i++) {
			String key = (String) in.readObject();
			String lkey = key.toLowerCase();
			// Each stored object is wrapped again through MPropFactory. Keys keep their written
			// case.
			MProp prop = MPropFactory.getMProp(in.readObject());

			propertyKeys.add(key);
			properties.put(lkey, prop);

			if (prop instanceof MTransformable) {
				HashSet transformableProperties = this.transformableProperties;

				if (transformableProperties == null) {
					transformableProperties = new HashSet();
					this.transformableProperties = transformableProperties;
				}

				transformableProperties.add((MTransformable) prop);
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Stream layout is a count, then key and value pairs in key order. readExternal() reads
		// exactly this.
		int n = size();

		out.writeInt(n);

		for (int i = 0; i < n; i++) {
			String key = getKey(i);
			MProp prop = get(key);

			out.writeObject(key);
			out.writeObject(prop);
		}
	}

	private int findKey(String key) {
		ArrayList keys = propertyKeys;

		if (keys != null) {
			// Case-insensitive. Scans from the end and returns -1 when absent.
			for (int i = keys.size() - 1; i >= 0; --i) {
				if (((String) ((String) keys.get(i))).equalsIgnoreCase(key)) {
					return i;
				}
			}
		}

		return -1;
	}
}
