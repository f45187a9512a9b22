package beldetia.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
*
*desc     : This class provides a way to ensure that the current Java runtime
*           is supported by BeldeTia.
*           BeldeTia specifies which platforms are supported.
*           The checking can be switched off by the
*           beldetia.disable.java.checking system property.
*           The supported platforms are described by if-else trees.
*
*
*/

public class SupportedPlatform {

  private static String os;
  private static String arch;
  private static String vmname;
  private static String jver;

  private static boolean BELDETIA_DISABLE_JAVA_CHECKING=false;
  private static boolean DEBUG=false;

  static {
    os = System.getProperty("os.name");
    arch = System.getProperty("os.arch");
    vmname = System.getProperty("java.vm.name");
    jver = System.getProperty("java.version");
    BELDETIA_DISABLE_JAVA_CHECKING=Boolean.getBoolean("beldetia.disable.java.checking");
    DEBUG=Boolean.getBoolean("beldetia.debug");
    if (DEBUG)
      printPlatformInfo();
  }


  /**
   * Return true if the java version checking from BeldeTia is enabled.
   * It can be switched off by the system property:
   * beldetia.disable.java.checking="true". The default value is true.
   */
  public static boolean isJavaCheckingEnabled() {
    return (BELDETIA_DISABLE_JAVA_CHECKING==false);
  }

  /**
   * Check if the current Java runtime is supported.
   * Throws RuntimeException if java isn't supported,
   * and java checking is enabled.
   * See isJavaCheckingEnabled() method.
   */
  public static void checkJava() throws RuntimeException {
    if (isJavaCheckingEnabled()) {
      String errorString = getJavaVersionErrorString();
      if (errorString != null) {
        throw new RuntimeException(errorString);
      }
    }
  }

  /**
   * Returns true is the current Java is supported, else
   * return false;
   */
  private static boolean isSupportedJava() {
    return (getJavaVersionErrorString() == null);
  }

  /**
   * Print the current platform settings
   * (shown by setting beldetia.debug=true).
   */
  private static void printPlatformInfo() {
    String os=System.getProperty("os.name");
    System.err.println("os:"+os);

    String arch=System.getProperty("os.arch");
    System.err.println("arch:"+arch);

    String os_version=System.getProperty("os.version");
    System.err.println("os version:"+os_version);

    String jversion=System.getProperty("java.version");
    System.err.println("java version:"+jversion);

    String jvendor=System.getProperty("java.vendor");
    System.err.println("java vendor:"+jvendor);

    System.err.println("java.vm.name:"+System.getProperty("java.vm.name"));
    System.err.println("java.vm.vendor:"+System.getProperty("java.vm.vendor"));
    System.err.println("beldetia.disable.java.checking:"+System.getProperty("beldetia.disable.java.checking"));
    System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:"+BELDETIA_DISABLE_JAVA_CHECKING);
  }


  /**
   * If the current java is supported it returns null else
   * returns a string describing the error.
   * The current java not supported if it's not a HotSpot VM, if it is
   * too old, or if it is known to be buggy.
   */
  public static String getJavaVersionErrorString() {
    // The HotSpot VM of an OpenJDK build names itself "OpenJDK ... VM".
    if (vmname.startsWith("Java HotSpot(TM)") || vmname.startsWith("OpenJDK")) {
      boolean old_version = jver.startsWith("1.0") ||
                            jver.startsWith("1.1") ||
                            jver.startsWith("1.2") ||
                            jver.startsWith("1.3") ||
                            jver.startsWith("1.4.0")||
                            jver.startsWith("1.4.1");
      if (os.startsWith("Linux")) {
        if (arch.equals("amd64") && jver.equals("1.6.0_06") && vmname.equals("Java HotSpot(TM) 64-Bit Server VM")) {
          return "Buggy Java version: Java 1.6.0_06 64-bit Server VM for Linux amd64";
        } else if (jver.equals("1.6.0_03") && arch.equals("386")) {
          return "Buggy Java version: Java 1.6.0_03 for Linux x86 32bit";
        } 
      }
      if (old_version) {
        return "Deprecated Java version:" + jver;
      }     
    } else {
      return "Non supported Java VM type:" + vmname;
    }
    return null;
  }


  /**
   * if container is null it ask the confirmation from the console window
   * else shows a swing confirmation window
   */
  public void confirmDisableChecking(Container container) {
    String mess = "Would you like to switch off Java checking?";
    if (container == null) {
      askQuestion(mess,false);
      askQuestion("Ask it again?",false);
    } else {
      askForm(container,mess);
    }
  }

  /**
   * Show a swing ask form.
   */
  private void askForm(Container container,String mess) {
    JDialog ask=null;
    if (container instanceof Dialog) {
      ask=new JDialog((Dialog)container);
    } else if (container instanceof Frame) {
      ask=new JDialog((Frame)container);
    } else {
      return;
    }
    ask.setTitle("Confirmation");
    ask.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
    AskForm athis=new AskForm(mess);
    ask.getContentPane().add(athis);
    ask.pack();
    ask.setVisible(true);
    System.err.println("dialog is visible");
  }

  /**
   * Asks a yes/no question on the console.
   * return true if the answer is yes else return false
   */
  private static boolean askQuestion(String mess,boolean default_) {
    System.out.println(mess);
    String d=default_?"Y":"N";
    System.out.print("Choose Y/N (default "+d+"):");
    BufferedReader ir =
        new BufferedReader(new InputStreamReader(System.in));
    String line=null;
    try{line=ir.readLine();}catch(IOException ie) {System.err.println("Input read failed.");}
    boolean ret=false;
    if (line.toLowerCase().equals("y") || line.toLowerCase().equals("yes")) {
	ret=true;
    }
    return ret;
  }




  public static void main(String[] para) throws Throwable {
    SupportedPlatform box=new SupportedPlatform();
    javax.swing.JFrame frame=new javax.swing.JFrame();
    box.confirmDisableChecking(frame);
    checkJava();
    System.err.println("Current Java is supported by BeldeTia.");
  }



  private class AskForm
      extends JPanel
         implements ActionListener {

    private String mess;

    public AskForm(String m) {
      mess=m;
      initGUI();
    }

    private void initGUI() {
      JPanel toppanel=new JPanel();
      toppanel.setLayout(new GridLayout(2,1));
      JLabel mlabel=new JLabel(mess);
      JCheckBox donotask=new JCheckBox("Do not ask again");
      toppanel.add(mlabel);
      toppanel.add(donotask);

      JPanel choices=new JPanel();
      choices.setLayout(new FlowLayout());
      JButton yesb=new JButton("Yes");
      yesb.setActionCommand("yes");

      yesb.addActionListener(this);
      choices.add(yesb);
      JButton nob=new JButton("No");
      choices.add(nob);
      nob.setActionCommand("no");
      nob.addActionListener(this);
      this.setLayout(new BorderLayout());
      this.add(toppanel,BorderLayout.NORTH);
      this.add(choices,BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent e) {
      System.err.println(e.getActionCommand());
    }

  }




}
