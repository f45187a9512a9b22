/*
 * Registers, updates, probes and removes the cartridge server as a Windows service by building a
 * command line for the prunsrv program and running it through RuntimeUtils.exec. Each public
 * method starts with initCommand, which sets the shared jcartDir and prunSrv fields from the
 * working directory and must run before those fields are read. Install and update share one
 * argument builder. It points the service at the current JVM's server jvm.dll, at the jchem.jar
 * one level above the cartridge directory, and at log files under the cartridge logs directory.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WindowsServiceInstaller class is used to install, probe and uninstall JChem Server as a 
 * Windows Service.
 */
public class WindowsServiceInstaller {
    private static final Logger logger = 
            Logger.getLogger(WindowsServiceInstaller.class.getName());
    /**
     * Used by probeService as the description it writes during the probe.
     */
    public static final String SRV_DESCRIPTION = "JChem Server";
    
    private InstallParameters ip;
    private File jcartDir;  // JChem Cartridge home
    private File prunSrv;  // prunsrv program to install and uninstall services
    
    public WindowsServiceInstaller(InstallParameters ip) {
        this.ip = ip;
    }
    
    /**
     * Installs the JChem Server as a Windows Service. 
     */
    public void installService() throws IOException, InterruptedException {
        installOrUpdateService("I");
    }
    
    /**
     * Updates the Windows Service registration data in the Windows Registry. 
     */
    public void upgradeService() throws IOException, InterruptedException {
        installOrUpdateService("U");
    }
    
    private void installOrUpdateService(String discrim) throws IOException, InterruptedException {
        // initCommand must come first because it fills jcartDir and prunSrv, which the arguments
        // below read.
        ArrayList argList = initCommand();
        
        argList.add("//" + discrim + "S//" + ip.serviceName.getUserInput());
        argList.add("--DisplayName="  + ip.serviceDisplayName.getUserInput());
        argList.add("--Install=" + prunSrv.getCanonicalPath());
        
        String javaHome = System.getProperty("java.home");
        // The check runs before anything is executed, so a Java home without bin\server\jvm.dll
        // stops the install with IllegalArgumentException.
        File jvmDll = new File(javaHome + "\\bin\\server\\jvm.dll");
        if (!jvmDll.exists())
            throw new IllegalArgumentException(jvmDll.getCanonicalPath() + " not found. " + 
                "JAVA_HOME must point to a JDK instead of a JRE.");
        argList.add("--JavaHome=" + javaHome);
        argList.add("--Jvm=" + jvmDll.getCanonicalPath());
        
        File confDir = new File(jcartDir, "conf");
        File jcartPropFile = new File(confDir, "jcart.properties");
        // The three JVM options are joined into one argument with # between them: -Xrs, the
        // database home, and the path of conf/jcart.properties.
        argList.add("--JvmOptions=-Xrs#-Doracle.home=" + ip.oracleHome.getUserInput() + 
                "#-Dchemaxon.jchem.cartridge.config.file=" + jcartPropFile.getCanonicalPath());
        
        // jchem.jar is looked up in the lib directory beside the cartridge directory, not inside
        // it.
        File jchemLibDir = new File(jcartDir.getParentFile(), "lib");
        File jchemJar = new File(jchemLibDir, "jchem.jar");
        argList.add("--Classpath=" + jchemJar.getCanonicalPath());
        
        argList.add("--StartMode=jvm");
        argList.add("--StopMode=jvm");
        
        // The same class starts and stops the service; the start and stop parameters tell the two
        // apart.
        argList.add("--StartClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StartParams=start");
        argList.add("--StartPath=" + jcartDir.getCanonicalPath());
        
        argList.add("--StopClass=beldetia.jchem.cartridge.server.Bootstrapper");
        argList.add("--StopParams=stop");
        argList.add("--StopPath=" + jcartDir.getCanonicalPath());
        
        File stdout = new File(new File(jcartDir, "logs"), "server.stdout");
        // The output files are created when missing; createNewFile needs the logs directory to
        // exist already.
        if (!stdout.exists())
            stdout.createNewFile();
        argList.add("--StdOutput=" + stdout.getCanonicalPath());
        
        File stderr = new File(new File(jcartDir, "logs"), "server.stderr");
        if (!stderr.exists())
            stderr.createNewFile();
        argList.add("--StdError=" + stderr.getCanonicalPath());
        
        // Install passes 0 and update passes 6 as the exit code argument of RuntimeUtils.exec.
        execCommand(argList, discrim.equals("I") ? 0 : 6);
    }
    
    public void removeService() throws IOException, InterruptedException {
        ArrayList argList = initCommand();
        // Removal needs only the service name after the //DS// prefix.
        argList.add("//DS//" + ip.serviceName.getUserInput());
        execCommand(argList, 0);
    }

    /**
     * It tries to probe whether the service is installed
     * @return false if the service isn't currently installed
     */
    public boolean probeService() throws IOException, InterruptedException {
        ArrayList argList = initCommand();
        
        // Probing issues an update that sets only the description. Any exception, whatever its
        // cause, is logged and reported as false.
        argList.add("//US//" + ip.serviceName.getUserInput());
        argList.add("--Description=" + SRV_DESCRIPTION);
        
        try {
            execCommand(argList, 6);
            return true;
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Windows Service probe for " + ip.serviceName.getUserInput() + 
                        " failed", e);
            }
            return false;
        }
    }
    
    private ArrayList initCommand() throws IOException {
        ArrayList argList = new ArrayList();
        
        String userDir = System.getProperty("user.dir");
        // The working directory is taken as the cartridge home, so the installer must be started
        // from there.
        jcartDir = new File(userDir);
        
        String programName = "prunsrv";
        // On an amd64 JVM the program name becomes prunsrv-amd64; every other architecture uses
        // prunsrv.
        if (System.getProperty("os.arch").trim().equals("amd64"))
            programName = programName + "-amd64";
        prunSrv = new File(jcartDir, programName);

        argList.add(prunSrv.getCanonicalPath());
            
        return argList;
    }
    
    private void execCommand(ArrayList argList, int exitCode) 
            throws IOException, InterruptedException {
        // The list is copied into a String array for RuntimeUtils.exec, with the prunsrv path as
        // its first element.
        String[] args = new String[argList.size()];
        argList.toArray(args);
        RuntimeUtils.exec(args, exitCode);
    }
}
