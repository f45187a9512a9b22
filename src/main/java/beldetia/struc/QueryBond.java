/*
 * A bond that carries an optional query string alongside the inherited bond data, and compares,
 * copies and serializes that string itself.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QueryBond extends MolBond {
	
	private static final long serialVersionUID = -5025485107616067648L;
	
	/**
	 * Transient, so only the custom writeObject and readObject below carry it through
	 * serialization.
	 */
	private transient String querystr = null;

	public QueryBond(MolAtom a, MolAtom b) {
		this(a, b, (String) null);
	}

	public QueryBond(MolAtom a, MolAtom b, int type) {
		super(a, b, type);
	}
	
	public QueryBond(MolAtom a, MolAtom b, String querystr) {
		// A bond built from a query string always gets type 0.
		super(a, b, 0);
		this.querystr = querystr;
	}
    
    public QueryBond(QueryBond qb) {
        super(qb);
        querystr = qb.querystr;
    }
	
	@Override
	public String getQuerystr() {
		return querystr;
	}

	public void setQuerystr(String querystr) {
		// Empty strings are stored as null, so the getter returns null or a non-empty string.
		this.querystr = (querystr == null || querystr.length() == 0) ? null : querystr;
	}

	@Override
	public boolean haveEqualProperties(MolBond b) {
		// Matches only another QueryBond whose inherited properties match and whose query strings
		// are both null or equal.
		if (!(b instanceof QueryBond) || !super.haveEqualProperties(b)) {
			return false;
		}
		QueryBond qb = (QueryBond)b;
		return (querystr == null && qb.querystr == null) ||
				(querystr != null && qb.querystr != null && querystr.equals(qb.querystr));
	}
	
	@Override
	public MolBond cloneBond(MolAtom a, MolAtom b) {
		// Copies only the query string onto the new atoms; the string constructor gives the bond
		// type 0.
		return new QueryBond(a, b, querystr);
	}
    
    @Override
    public Object clone() {
        return new QueryBond(this);
    }
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Stream layout: version byte 0, a flags byte whose bit 0 says a string follows, then the
		// string.
		out.writeByte(0); //version
		int flags = querystr != null ? 1 : 0;
		out.writeByte(flags);
		if ((flags & 1) != 0) {
			out.writeObject(querystr);
		}
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		// Higher version bytes are rejected; any other version is read with this layout.
		if (version > 0) {
			throw new IOException("Cannot deserialize QueryBond with future version (" + version + ")");
		}
		int flags = in.readByte() & 0xff;
		if ((flags & 1) != 0) {
			querystr = (String)in.readObject();
		}
	}

}
