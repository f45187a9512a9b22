/*
 * Starts, stops and probes a local JChem Server through the Bootstrapper singleton and picks the
 * port it runs on. startCheckPort keeps a port the user entered if it differs from the default.
 * Otherwise it scans for the first port that can be bound, writes it into the properties file and
 * back into the install parameters, and then starts the server. start and stop act only when the
 * server is local and return false otherwise. The constructor makes sure the config-file system
 * property is set.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.server.Bootstrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the JChem Server as seen from JChem Cartridge installation.
 *
 */
public class ServerCtrl
{
  private static final Logger logger = Logger.getLogger(ServerCtrl.class.getName());


  private InstallParameters ip;

  /** 
   * The default path of the configuration file.
   */
  public static final String DEFAULT_CONFIG_FILE_PATH = "conf/jcart.properties";

  
  public ServerCtrl(InstallParameters ip)
  {
    this.ip = ip;
    // Called only for its side effect of setting the config-file system property to the default
    // path when it is unset; the returned path is discarded.
    getConfigFilePath();
  }


  private void updatePortInConfigFile(int port) throws IOException
  {
    String propName = "jchem.server.port";
    String propValue = port + "";

    Properties props = new Properties();

    // Reads and rewrites the file at this relative path, resolved against the working directory,
    // not the path held in the config-file system property.
    String configFileName = "conf" + File.separator + "jcart.properties";
    FileInputStream fin = new FileInputStream(configFileName);
    
    try
    {
      props.load(fin);
    }
    finally
    {
      fin.close();
    }

    props.setProperty(propName, propValue);

    FileOutputStream fout = new FileOutputStream(configFileName);

    try
    {
      // store writes the whole file anew from the loaded properties, so other keys survive but the
      // file's original comments and key order do not.
      props.store(fout, "header");
    }
    finally
    {
      fout.close();
    }
  }
  

  private void updateInstallParameter(int port)
  {
    ip.jchemServerPort.setUserInput(port + "");
  }


  private int getFirstFreePort() throws IOException
  {
    final int minPort = 1099, maxPort = 60000;
    boolean found = false;
    int port = minPort;
    // Tries each port from 1099 to 60000 inclusive (58902 ports); binding a ServerSocket and
    // closing it at once shows the port was free at that moment.
    for (int ix = 0; ix <= (maxPort - minPort); ix++)
    {
      try
      {
        port = minPort + ix;
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest("Trying port " + port + "...");
        }
        final ServerSocket s = new ServerSocket(port);
        
        found = true;
        s.close();
        // If the above succeeded, everything is okay.
        return port;
      }
      catch (IOException ioe)
      {
        // found is set only after a successful bind, so an IOException here comes from close and
        // is rethrown; a failed bind just moves on to the next port.
        if (found)
        {
          throw ioe;
        }
      }
    } // for
    throw new RuntimeException("No free port found between " + minPort + " and " + maxPort);
  }


  public int startCheckPort() throws IOException, InterruptedException
  {
    int port = Integer.parseInt(ip.jchemServerPort.getDefaultValue());
    int userSpecifiedPort = Integer.parseInt(ip.jchemServerPort.getUserInput());

    if (logger.isLoggable(Level.FINER))
    {
      logger.finer("port=" + port + ", userSpecifiedPort=" + userSpecifiedPort);
    }

    // A port that differs from the default counts as the user's choice and is used as is. For
    // example, with default 1099, input 2000 starts on 2000, while input 1099 triggers the scan,
    // which may return 1099 itself if it is free.
    if (port != userSpecifiedPort)
    {
      port = userSpecifiedPort;
    }
    else
    {
      port = getFirstFreePort();
      updatePortInConfigFile(port);
      updateInstallParameter(port);
    }

    if (logger.isLoggable(Level.INFO))
    {
      logger.info("Starting JChem Server at port " + port + "...");
    }
  
    start();
  
    return port;
  }


  public boolean start() throws IOException, InterruptedException
  {
    if (ip.isJCServerLocal())
    {
      Bootstrapper.getInstance().serverControl(ip.jchemHome, "start");
      Bootstrapper.getInstance().waitForServerProcezzAsynch();
      return true;
    }
    else
    {
      return false;
    }
  }


  public boolean stop() throws IOException, InterruptedException
  {
    if (ip.isJCServerLocal())
    {
      // Sends stop only while the process still seems alive, but returns true even when it has
      // already finished.
      if (isRunning())
      {
        Bootstrapper.getInstance().serverControl(ip.jchemHome, "stop");
      }
      return true;
    }
    else
    {
      return false;
    }
  }


  public void destroy()
  {
    Bootstrapper.getInstance().destroy();
  }


  public boolean isRunning() throws InterruptedException
  {
    // Each call blocks for five seconds before sampling; the server counts as running when its
    // process is neither finishing nor finished.
    Thread.sleep(5000);
    final boolean isRunning = !Bootstrapper.getInstance().isServerProcezzFinishing() && !Bootstrapper.getInstance().isServerProcezzFinished();
    if (logger.isLoggable(Level.FINER))
    {
      logger.finer("returning " + isRunning);
    }
    return isRunning;
  }


  public static String getConfigFilePath()
  {
    String configFilePath = System.getProperty("beldetia.jchem.cartridge.config.file");
    if (configFilePath == null)
    {
      configFilePath = DEFAULT_CONFIG_FILE_PATH;
      // Stores the default back into the property so later readers of it get the same path.
      System.setProperty("beldetia.jchem.cartridge.config.file", configFilePath);
    }
    
    return configFilePath;
  }
}
