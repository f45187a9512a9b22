package beldetia.toxic;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File-based helpers used by Toxic to build metabolized input before the toxicity search.
 */
public class ToxicityUtilities {
    
    /**
     * Creates the metabolized input file to the given InputStream, using the Metabolizer.
     * @param inputStream InputStream input moelcules
     * @param tolerance float metabolic pathway tolarence
     * @param metabolizer Metabolizer
     * @throws java.io.IOException
     * @throws java.io.FileNotFoundException
     * @throws beldetia.formats.MolFormatException
     * @throws beldetia.metabolizer.MetabolizerException
     * @return File
     */
    public static File createMetabolizedInputFile(InputStream inputStream, float tolerance, Metabolizer metabolizer) throws IOException, FileNotFoundException, MolFormatException, MetabolizerException {
        // Temporary file created with the "toxic" prefix and "meta" suffix in the default temp
        // directory; it is not deleted here.
        File metabolizedInputFile = File.createTempFile("toxic", "meta");
        FileOutputStream metabolizedOutputStream = new FileOutputStream(metabolizedInputFile);
        MolExporter exporter = new MolExporter(metabolizedOutputStream, "mrv");
        MolImporter importer = new MolImporter(inputStream);
        Molecule tempMol;
        MetabolizerUtilities utilities = new MetabolizerUtilities();
        
        while((tempMol = importer.read()) != null){
            // One substrate at a time, so every substrate's major metabolites are appended to the
            // same MRV file in the order the inputs were read.
            metabolizer.setSubstrates(new Molecule[]{tempMol});
            utilities.generateMajorMetabolites(metabolizer, exporter, "mrv", "product", tolerance);
        }
        importer.close();
        exporter.close();
        metabolizedOutputStream.flush();
        metabolizedOutputStream.close();
        return metabolizedInputFile;
    }
    
    /**
     * Creates the stream the toxicophores will be calculated for. If metabolic parents are used, each metabolite is preceded by its parents in a new temporary file.
     * @param useMetabolicParents boolean write the parent molecules (substrates) along with the metabolites
     * @param metabolizedToxicFile File containing the metabolites
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws beldetia.formats.MolFormatException
     * @throws beldetia.marvin.io.MolExportException
     * @return InputStream
     */
    public static InputStream createMetabolizedToxicStream(boolean useMetabolicParents, File metabolizedToxicFile) throws FileNotFoundException, IOException, MolFormatException, MolExportException {
        // The caller must close the returned stream; the temp file it reads stays on disk.
        InputStream toxicaphoreMetabolizerInputStream;
        if (!useMetabolicParents){
            toxicaphoreMetabolizerInputStream = new FileInputStream(metabolizedToxicFile);
        }else{
            //step through the molecules, look for parents, and write them into
            //a new temporary file
            MolImporter importer = new MolImporter(new FileInputStream(metabolizedToxicFile));
            File metabolizedOutputWithParentsFile = File.createTempFile("toxic", "meta");
            OutputStream metabolizedOutputStreamWithParents = new FileOutputStream(metabolizedOutputWithParentsFile);
            MolExporter exporter = new MolExporter(metabolizedOutputStreamWithParents, "mrv");
            
            Molecule tempMol;
            while((tempMol = importer.read()) != null){
                
                //write the parent here
                String parentsString = tempMol.getProperty("PARENTS");
                if (parentsString != null){
                    // Each parent is written just before its metabolite, so a parent shared by
                    // several metabolites appears once per metabolite.
                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(parentsString.getBytes());
                    MolImporter parentImporter = new MolImporter(arrayInputStream);
                    //write all parent to the other, new file
                    Molecule parentMol;
                    while((parentMol = parentImporter.read()) != null){
                        exporter.write(parentMol);
                    }
                    parentImporter.close();
                }
                //write the metabolite of the parent to the new file
                exporter.write(tempMol);
            }
            
            exporter.close();
            metabolizedOutputStreamWithParents.flush();
            metabolizedOutputStreamWithParents.close();
            toxicaphoreMetabolizerInputStream = new FileInputStream(metabolizedOutputWithParentsFile);
        }
        return toxicaphoreMetabolizerInputStream;
    }
    
    public static RxnMolecule[] readReactions(String biotransformationPath) throws IOException, MolFormatException {
        // Entries that are not reactions are dropped, so a library with none gives an empty array
        // instead of an error.
        MolImporter importer = new MolImporter(biotransformationPath);
        List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
        Molecule tempMol;
        while ((tempMol = importer.read()) != null){
            if (tempMol.isReaction()){
                reactions.add((RxnMolecule)tempMol);
            }
        }
        RxnMolecule[] rxns = (RxnMolecule[]) reactions.toArray(new RxnMolecule[reactions.size()]);
        return rxns;
    }
}
