package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates a molecular descriptor for the structures of a structure table and stores it in
 * the descriptor's MD table, and adds or removes descriptors and their (screening)
 * configurations of the table.
 * <p>
 * A descriptor is added in three steps: {@link #setDescriptor} names it, {@link #init}
 * creates its MD table with its type and settings in the property table, and {@link #run}
 * computes the descriptor of every structure of the table. {@link #close} stops a run that
 * is still going and commits what it has written.
 */
public class GenerateMD {

    /** number of threads computing the descriptors in {@link #run} */
    private final int threadCount;

    private ConnectionHandler conh = null;
    private String strucTableName = null;

    private String descriptorName = null;
    private String descriptorType = null;
    private MDParameters descriptorParameters = null;
    private String descriptorComment = null;

    /** number of structures processed by the current run */
    private final AtomicInteger counter = new AtomicInteger();
    /** set by close() to stop the run at the next structure */
    private volatile boolean stopped = false;
    /** true while run() works; guarded by this */
    private boolean running = false;

    /** the table scan of the run, shared by its threads; guarded by itself */
    private ResultSet rows = null;
    /** number of structures whose descriptor could not be made */
    private int failed = 0;

    /**
     * Creates a generator.
     * @param threadCount the number of threads computing the descriptors of a run
     */
    public GenerateMD(int threadCount) {
        this.threadCount = Math.max(1, threadCount);
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTableName(String tableName) {
        this.strucTableName = tableName;
    }

    /**
     * Sets the descriptor to add.
     * @param name the name of the descriptor in the database
     * @param type the type of the descriptor, its short name ("CF", "PF", ...)
     * @param parameters the parameters of the descriptor (its configuration)
     * @param comment comment stored with the descriptor
     */
    public void setDescriptor(String name, String type, MDParameters parameters, String comment) {
        descriptorName = name;
        descriptorType = type;
        descriptorParameters = parameters;
        descriptorComment = comment;
    }

    /**
     * Creates the MD table of the descriptor set by {@link #setDescriptor} and stores its type,
     * settings and comment in the property table.
     * @throws MDGeneratorException if no descriptor is set
     * @throws SQLException if the table is not a structure table or the MD table cannot be made
     */
    public void init() throws MDGeneratorException, SQLException {
        if (descriptorName == null || descriptorType == null) {
            throw new MDGeneratorException("No descriptor is set.");
        }
        MDParameters params = descriptorParameters;
        if (params == null) {
            MolecularDescriptor md = MolecularDescriptor.newInstance(descriptorType);
            md.setParameters((String) null);
            params = md.getParameters();
        }
        // The settings are the configuration document, which MDDBWriter reads back to make
        // the descriptor of each structure.
        String settings = params.document != null ? params.document.asXML() : params.getDefaultDocumentFrame();
        new MDTableHandler(conh, strucTableName).createMDTable(
                descriptorName, descriptorType, settings, descriptorComment);
    }

    /**
     * Computes the descriptor of every structure of the table and writes it into the MD table.
     * A structure whose descriptor cannot be made is reported and skipped.
     * @throws MDGeneratorException if the table cannot be read or written, or if any structure
     * failed
     */
    public void run() throws MDGeneratorException {
        synchronized (this) {
            running = true;
        }
        counter.set(0);
        failed = 0;
        Statement stmt = null;
        try {
            Connection con = conh.getConnection();
            stmt = con.createStatement();
            rows = stmt.executeQuery("SELECT cd_id, cd_structure FROM " + strucTableName + " ORDER BY cd_id");
            Worker[] workers = new Worker[threadCount];
            for (int i = 0; i < threadCount; i++) {
                workers[i] = new Worker();
            }
            if (threadCount == 1) {
                workers[0].run();
            } else {
                Thread[] threads = new Thread[threadCount];
                for (int i = 0; i < threadCount; i++) {
                    threads[i] = new Thread(workers[i], "GenerateMD-" + i);
                    threads[i].start();
                }
                for (int i = 0; i < threadCount; i++) {
                    threads[i].join();
                }
            }
            for (int i = 0; i < threadCount; i++) {
                if (workers[i].error != null) {
                    throw workers[i].error;
                }
            }
            if (failed > 0) {
                throw new MDGeneratorException("The descriptor of " + failed + " structures could not be generated.");
            }
        } catch (SQLException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        } catch (MDWriterException e) {
            throw new MDGeneratorException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MDGeneratorException(e);
        } finally {
            try {
                if (rows != null) {
                    rows.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            rows = null;
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    /**
     * Reads the next structure of the scan; returns null at its end or after close().
     */
    private Object[] nextRow() throws SQLException {
        synchronized (rows) {
            if (stopped || !rows.next()) {
                return null;
            }
            return new Object[] {Integer.valueOf(rows.getInt(1)), DatabaseTools.readBytes(rows, 2)};
        }
    }

    /**
     * Computes and writes descriptors of structures taken from the scan until it ends.
     */
    private class Worker implements Runnable {
        MDWriterException error = null;

        public void run() {
            MDDBWriter writer = new MDDBWriter();
            writer.setConnectionHandler(conh);
            writer.setStructureTable(strucTableName);
            writer.setMDNames(new String[] {descriptorName});
            try {
                Object[] row;
                while ((row = nextRow()) != null) {
                    int id = ((Integer) row[0]).intValue();
                    try {
                        writer.put(new MolHandler((byte[]) row[1]).getMolecule(), id);
                    } catch (Exception e) {
                        System.err.println("Descriptor generation error at cd_id: " + id);
                        e.printStackTrace();
                        synchronized (GenerateMD.this) {
                            failed++;
                        }
                    }
                    counter.incrementAndGet();
                }
            } catch (SQLException e) {
                error = new MDWriterException(e.getMessage(), e);
            } finally {
                try {
                    writer.close();
                } catch (MDWriterException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
        }
    }

    /**
     * Returns the number of structures processed by the current (or last) run.
     */
    public int getCounter() {
        return counter.get();
    }

    /**
     * Stops a run still going after the structure in hand and waits until it has written and
     * committed what it made.
     */
    public void close() throws InterruptedException {
        stopped = true;
        synchronized (this) {
            while (running) {
                wait();
            }
        }
    }

    /**
     * Removes the descriptor: drops its MD table and deletes its properties.
     */
    public void deleteMDTable(String name) throws SQLException {
        new MDTableHandler(conh, strucTableName).deleteMDTable(name);
    }

    /**
     * Adds a configuration (screening configuration in XML) read from a file to a descriptor of
     * the table, or replaces the one of the same name.
     * @throws IllegalArgumentException if the descriptor is not defined for the table
     * @throws MDGeneratorException if the file is not a configuration of the descriptor
     */
    public void addMDConfig(String descrName, String configName, File configFile)
            throws MDGeneratorException, SQLException, IOException {
        MDTableHandler mdth = new MDTableHandler(conh, strucTableName);
        MolecularDescriptor md = mdth.createMD(descrName);
        String config = new String(Files.readAllBytes(configFile.toPath()), "UTF-8");
        try {
            md.setScreeningConfiguration(config);
        } catch (MDParametersException e) {
            throw new MDGeneratorException("Invalid configuration in " + configFile + ": " + e.getMessage(), e);
        }
        mdth.setMDConfig(descrName, configName, config);
    }

    /**
     * Removes a configuration of a descriptor of the table.
     */
    public void deleteMDConfig(String descrName, String configName) throws SQLException {
        new MDTableHandler(conh, strucTableName).deleteMDConfig(descrName, configName);
    }
}
