/*
 * Command-line entry point: no arguments constructs a ConfigDisplayFrame with no file, a lone "-h"
 * prints the help text, a lone name ending in ".xml" constructs one for that file, and anything
 * else prints the usage error.
 */
package beldetia.config;

public class ConfigEditor {
  public static String ABOUT_MSG = "XML Config (C) 2003 Acme Corp. \n";
  public static String USE_MSG = "Usage: config filename|-h \n"+
                          "Options:\n"+
                          "\t -h \t\t Display this help message\n"+
                          "\t filename \t Input file name (File can also be chosen from the menu)\n";
  
  public static String HELP_MSG = ABOUT_MSG + USE_MSG;
  public static String WRONG_ARGS_MSG = ABOUT_MSG +"Incorrect usage or arguments\n" + USE_MSG;

  public static void main(String[] args) {
    if (args.length == 0){
      new ConfigDisplayFrame();
    }
    else if (args.length == 1) {
      String arg = args[0];
      if (arg.equals("-h")){
        System.out.println(HELP_MSG);
      }
      else if (arg.endsWith(".xml")){
            new ConfigDisplayFrame(arg);
        }
      else
        System.out.println(WRONG_ARGS_MSG);
    }
    else
      System.out.println(WRONG_ARGS_MSG);
  }
}
