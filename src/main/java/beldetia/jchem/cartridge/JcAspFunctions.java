/*
 * Two stored-procedure helpers that rewrite binary content through rows of a caller-named
 * temporary BLOB table, whose rows hold an id and a blob_loc column. encode copies a BLOB's bytes,
 * re-encoded from US-ASCII text, into a new row keyed by the next value of a caller-named
 * sequence, and returns that id. recode shrinks an existing row's content in place. Both write the
 * same way: set or insert an empty_blob(), select its locator again, open it read-write and stream
 * the bytes in.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class JcAspFunctions {

	/**
	 * The dbSession argument is not read; every statement goes through
	 * JavaStoredProcSession.instance().
	 */
	public static void recode(DbSession dbSession, String tmpBlobTblName, long blobId) throws Exception {
		trace("JcAspFunctions.recode BEGIN");
		PreparedStatement psSelectBlob = JavaStoredProcSession.instance().prepareStatement(
				"SELECT blob_loc FROM " + tmpBlobTblName + " WHERE id = ?");
		ResultSet rs = null;
		try {
			psSelectBlob.setLong(1, blobId);
			rs = psSelectBlob.executeQuery();
			rs.next();
			byte[] bytes = JFunctions.readBytes(rs, 1);

			// recode
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Keeps only the even-indexed bytes, so the length is halved and rounded up: {0x41,
			// 0x00, 0x42, 0x00} becomes {0x41, 0x42}, and 5 bytes become 3.
			for (int ix = 0; ix < bytes.length; ix += 2) {
				bout.write(bytes[ix]);
			}
			bytes = bout.toByteArray();
			// recode done

			close(rs, psSelectBlob);
			rs = null;
			// Emptying the stored value first makes the later write replace the whole content,
			// rather than overwrite only the leading bytes and leave the old trailing bytes in
			// place.
			PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
					"UPDATE " + tmpBlobTblName + " SET blob_loc = empty_blob() WHERE id = ?");
			try {
				ps.setLong(1, blobId);
				ps.execute();
			} finally {
				JavaStoredProcSession.instance().close(null, ps);
			}

			// The locator is fetched again after the UPDATE, because the write needs a locator to
			// the new empty LOB.
			rs = psSelectBlob.executeQuery();
			rs.next();

			oracle.sql.BLOB oraBlob = (oracle.sql.BLOB) rs.getBlob(1);
			oraBlob.open(oracle.sql.BLOB.MODE_READWRITE);
			try {
				OutputStream outstream = oraBlob.getBinaryOutputStream();
				try {
					oraBlob.getBufferSize();
					if (bytes == null) {
						return;
					}
					outstream.write(bytes);

				} finally {
					outstream.close();

				}
			} finally {
				oraBlob.close();
			}
		} finally {
			close(rs, psSelectBlob);
		}
	}

	public static long encode(BLOB blob, String encoding, String tmpBlobTblName, String tmpBlobSeqName) throws Exception {
		byte[] bytes = blob.getBytes(1L, (int) blob.length());
		trace("length of \"raw\" bytes: " + bytes.length);
		// Decoding as US-ASCII maps each byte above 0x7F to the replacement character U+FFFD,
		// which the re-encoding then writes in the target charset's form.
		String str = new String(bytes, "US-ASCII");
		trace("length of US-ASCII decoded string: " + str.length());
		// A null encoding re-encodes with the JVM's default charset.
		if (encoding == null) {
			bytes = str.getBytes();
		} else {
			bytes = str.getBytes(encoding);
		}
		trace("length of " + encoding + " encoded bytes: " + bytes.length);
		long blobId = -1; 
		PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(
				"SELECT " + tmpBlobSeqName + ".nextval FROM dual");
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			rs.next();
			blobId = rs.getLong(1);
		} finally {
			JavaStoredProcSession.instance().close(rs, ps);
		}
		rs = null;
		ps = null;
		
		// The INSERT names no columns, so it relies on the table having exactly the id and
		// blob_loc columns, in that order.
		ps = JavaStoredProcSession.instance().prepareStatement(
				"INSERT INTO " + tmpBlobTblName + " VALUES(?, empty_blob())");
		try {
			ps.setLong(1, blobId);
			ps.execute();
		} finally {
			JavaStoredProcSession.instance().close(null, ps);
		}
		ps = null;
		PreparedStatement psSelectBlob = JavaStoredProcSession.instance().prepareStatement(
				"SELECT blob_loc FROM " + tmpBlobTblName + " WHERE id = ?");
		try {
			psSelectBlob.setLong(1, blobId);
			rs = psSelectBlob.executeQuery();
			rs.next();

			oracle.sql.BLOB oraBlob = (oracle.sql.BLOB) rs.getBlob(1);
			oraBlob.open(oracle.sql.BLOB.MODE_READWRITE);
			try {
				OutputStream outstream = oraBlob.getBinaryOutputStream();
				try {
					oraBlob.getBufferSize();
					if (bytes == null) {
						return blobId;
					}
					outstream.write(bytes);
					return blobId;
				} finally {
					outstream.close();

				}
			} finally {
				oraBlob.close();

			}
		} finally {
			close(rs, psSelectBlob);
		}
	}

	public static void close(ResultSet rs, PreparedStatement ps) throws Exception {
		JavaStoredProcSession.instance().close(rs, ps);
	}

	public static void trace(String msg) throws SQLException {
		JFunctions.trace(msg);
	}
}
