/*
 * Serializes a molecule to skc bytes: SkcExportHelper writes it into a stream, convert casts that
 * stream to a ByteArrayOutputStream, and returns its buffered contents as a byte array typed as
 * Object.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

/**
 * 作用：输出分子对应的skc字节数组
 */
public class SkcExport extends MolExportModule {
    @Override
    public Object convert(Molecule molecule) throws MolExportException {
        SkcExportHelper skcExportHelper = new SkcExportHelper();
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) skcExportHelper.write(molecule);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return bytes;
    }
}
