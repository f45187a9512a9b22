package beldetia.jchem.db;

import beldetia.descriptors.GenerateMD;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDSet;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Utility wrapper for methods like {@link MDSet#newInstance(String[], File[])}.
 * The method started in a background separate thread will write the messages
 * into the given <code>pw</code> {@link ProgressWriter}.
 */
public class MDUtilities {
    private ConnectionHandler conh;
    private String tableName;

    /**
     * Utility class for the {@link MDUtilities#getThreadForAddingDescriptor(
     * String, String, String, ProgressWriter) }.
     * The thread for adding an MD in the background
     */
    public class GeneratorThread extends Thread{
        /**
         * The generator object
         * jchem.doc.nullable no
         * jchem.doc.defaultvalue empty instance
         */
        public GenerateMD generator;
        /**
         * Flag telling whether the generator is running.
         * jchem.doc.nullable no
         * jchem.doc.defaultvalue false
         */
        public volatile boolean isRunning = false;
        /**
         * Flag for informing the caller about an error in the runnable block.
         * jchem.doc.nullable no
         * jchem.doc.defaultvalue false
         */
        public boolean wasError = false;
        /**
         * jchem.doc.nullable yes
         * jchem.doc.defaultvalue null
         */
        public ProgressWriter pw;
        
        public GeneratorThread(GenerateMD generator, ProgressWriter pw){
            super();
            this.generator = generator;
            this.pw = pw;
        }
        /**
         * Runs the {@link GenerateMD#run()} method of the inner 
         * {@link GenerateMD} instance.
         * jchem.doc.cascaded GenerateMD
         */        
        public void run(){
            // isRunning is volatile so that polling threads see it change. wasError is not
            // volatile, so callers should read it only after join or after isRunning turns false.
            isRunning = true;
            try {
                generator.run();
            } catch (MDGeneratorException e){
                e.printStackTrace();
                wasError = true;
                if (pw != null){
                    // pw may be null, and in that case the error reaches only the stack trace and
                    // the wasError flag.
                    pw.log(0, "Error occured during Molecular Descriptor generation", e);
                }                
            } finally {
                isRunning = false;
            }
        }        
    }

    /**
     * Creates an MD utility object
     * @param conh the connection
     * @param tableName the name of the table used 
     */
    public MDUtilities(ConnectionHandler conh, String tableName) throws MDGeneratorException, SQLException{
        this.conh = conh;
        this.tableName = tableName;
    }    
    
    private GenerateMD getGenerator() throws MDGeneratorException, SQLException{
        // Each operation creates a fresh generator bound to the stored connection and table, so no
        // state is carried between calls.
        GenerateMD generator = new GenerateMD(1);
        generator.setConnectionHandler(conh);
        generator.setStructureTableName(tableName);
        return generator;
    }
    
    /**
     * Gets a pre-initialized thread that generates descriptors and puts
     * them into the database. 
     * @param componentType the component type to be used
     * @param descrName the name of the descriptor to be used in the database
     * @param configFilePath path to the configuration file 
     * @param pw the object where the method can write its messages. Can be null.
     * @return the thread
     */
    public GeneratorThread getThreadForAddingDescriptor(String componentType, String descrName, String configFilePath, ProgressWriter pw) throws MDGeneratorException, SQLException{
        String[] compTypes = new String[]{componentType};
        File[] paramFiles = new File[]{new File(configFilePath)};
        // A one-element set is built only to read the descriptor's short name and parameters from
        // the config file. Index 0 is its only descriptor.
        MDSet mdSet = MDSet.newInstance(compTypes, paramFiles);        
        GenerateMD generator = getGenerator();
        generator.setDescriptor(
            descrName,
            mdSet.getDescriptor(0).getShortName(),
            mdSet.getDescriptor(0).getParameters(),
            "");
        // The generator is initialised here, on the caller's thread, so setup errors are thrown
        // directly rather than reported through the thread's error flag.
        generator.init();
        // The thread is returned unstarted, and the caller must call start.
        return new GeneratorThread(generator, pw);
    }
    /**
     * Removes a descriptor and the corresponding database table
     * @param descrName the name of the descriptor to be used in the database
     */
    public void removeDescriptor(String descrName) throws MDGeneratorException, SQLException{
        GenerateMD generator = getGenerator();
        generator.deleteMDTable(descrName);
    }
    /**
     * Adds a configuration to a descriptor
     * @param descrName the name of the descriptor to be used in the database
     * @param configName the name of the configuration to be used in the database
     * @param configFilePath path to the configuration file 
     */
    public void addConfiguration(String descrName, String configName, String configFilePath) throws MDGeneratorException, SQLException, IOException{
        GenerateMD generator = getGenerator();
        generator.addMDConfig(descrName, configName, new File(configFilePath));
    }
    /**
     * Removes a configuration from a descriptor
     * @param descrName the name of the descriptor to be used in the database
     * @param configName the name of the configuration to be used in the database
     */
    public void removeConfiguration(String descrName, String configName) throws MDGeneratorException, SQLException{
        GenerateMD generator = getGenerator();
        generator.deleteMDConfig(descrName, configName);        
    }
}
