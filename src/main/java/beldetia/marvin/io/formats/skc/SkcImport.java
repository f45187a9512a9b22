/*
 * Parses one skc molecule from the stream handed to initMolImport and caches a clone of its
 * document. initMolImport must run first, because it stores the stream and clears the cache.
 * readDocument then parses lazily through createMol, while readMol reads nothing and reports
 * success.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcImportHelper;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 作用：读取文件中的skc分子，并提供其对应的MDocument对象
 */
public class SkcImport extends MolImportModule {

    private MolInputStream istream;
    private MDocument md;

    public Molecule createMol() {
        DataInputStream in = new DataInputStream(istream);
        SkcImportHelper skcImportHelper = new SkcImportHelper();

        Molecule mol = null;

        try {
            // 获取输入流并对其进行解释，将读取到的信息存储到mol分子对象中
            mol = skcImportHelper.readSkcFile(in);
            mol.setInputFormat("skc");
        } catch (Exception e) {
            // Any parse exception is printed and swallowed, so mol stays null, createMol returns
            // null and md stays unset.
            e.printStackTrace();
        }

        if (mol != null) {
            mol.valenceCheck();
            if (mol.getDocument() != null) {
                md = mol.getDocument().cloneDocument();
            }
        }

        return mol;
    }

    public void initMolImport(MolInputStream istream) throws MolFormatException, IOException {
        this.istream = istream;
        md = null;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        return true;
    }

    public boolean isDocumentImporter() {
        return true;
    }

    public MDocument readDocument(MDocument doc) throws IOException {
        if (md == null) {
            createMol();
        }
        // Null when parsing failed or the molecule had no document; the doc argument is ignored.
        return md;
    }

}
