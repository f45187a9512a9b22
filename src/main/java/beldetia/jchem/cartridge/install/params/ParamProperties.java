/*
 * Holds the description of one install parameter (its prompt, allowed values, default, password
 * flag and save flag) together with the value the user gave. loadFrom and loadFromResource turn a
 * text resource of pipe-separated lines into a map keyed by parameter name, while create and
 * createYesNo build entries in code. hasUserInput, hasDefaultValue and useDefault let callers
 * choose between the entered value and the default. copyTo transfers every field into another
 * instance.
 */
package beldetia.jchem.cartridge.install.params;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParamProperties {
    
    private static final Logger logger = Logger.getLogger(ParamProperties.class.getName());
    
    private String   name;
    private String   promptMessage;
    private String   description;
    private String[] allowedValues;
    private String   defaultValue;
    private boolean  password;
    private boolean  valueToBeSaved;
    
    private String userInput;  // available when hasUserInput returns true
                                
    
    /**
     * Does nothing
     */
    public ParamProperties() {
    }
    
    /** Creates a new instance of ParamProperties with the specified name */
    public ParamProperties(String name) {
        this.name = name;
    }
    
    
    /**
     * The target's name must be null or equal to this name; otherwise IllegalArgumentException is
     * thrown before any field changes. A null name is filled in, and the allowedValues array
     * reference is shared rather than duplicated.
     */
    public void copyTo(Object obj) {
        ParamProperties other = (ParamProperties) obj;
        
        if (other.name == null)
            other.name = name;
        else if (!other.name.equals(name))
            throw new IllegalArgumentException("Other has name: " + other.name +
                " which is different from mine: " + name);
        
        other.promptMessage  = promptMessage;
        other.description    = description;
        other.allowedValues  = allowedValues;
        other.defaultValue   = defaultValue;
        other.password       = password;
        other.valueToBeSaved = valueToBeSaved;
        other.userInput      = userInput;
    }
    

    /** Returns a string identifying the property */
    public String getName() {
        return name;
    }
    
    /** Returns prompt to be displayed.  */
    public String getPromptMessage() {
        return promptMessage;
    }
    
    /** Returns an explanation of the property */
    public String getDescription() {
        return description;
    }
    
    /** Returns allowed values for the given parameter. */
    public String[] getAllowedValues() {
        return allowedValues;
    }
    
    /** Returns default value for the property */
    public String getDefaultValue() {
        return defaultValue;
    }
    
    /** Sets default value for the property */
    public void setDefaultValue(String defValue) {
        this.defaultValue = defValue;
    }
    
    /** password - if set, chars typed in are not echoed */
    public boolean isPassword() {
        return password;
    }
    
    /** Tells whether or not the install parameter value should be saved 
     * into the resource file storing the given install property set. */
    public boolean isValueToBeSaved() {
        return valueToBeSaved;
    }
    
    /** Returns user input, or null if it has not been set. */
    public String getUserInput() {
        return userInput;
    }
    
    /**
     * @param userInput the value given by the user
     */
    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
    
    
    private static Map<String, ParamProperties> allParamProperties =
            new HashMap<String, ParamProperties>();
    
    public static ParamProperties getProperties(String name) {
        return allParamProperties.get(name);
    }
    
    public static Map<String, ParamProperties> loadFrom(InputStream instream) throws IOException {
        // A later line with the same name replaces an earlier one, and blank or comment lines add
        // nothing. The stream is not closed here.
        Map<String, ParamProperties> ppmap = new HashMap<String, ParamProperties>();
        BufferedReader br = new BufferedReader(new InputStreamReader(instream));
        String line = br.readLine();
        while (line != null) {
            try {
                ParamProperties pp = createParapProperties(line);
                if (pp != null)
                    ppmap.put(pp.getName(), pp);
            }
            catch (NoSuchElementException nsee) {
                nsee.printStackTrace();
                throw new IllegalArgumentException("Problem during processing '" +
                        line + "'");
            }
            line = br.readLine();
        }
        return ppmap;
    }
    
    public static Map<String, ParamProperties> loadFromResource(String resourceFileName) 
            throws IOException {
        InputStream instream = 
                ParamProperties.class.getClassLoader().getResourceAsStream(
                        "beldetia/jchem/cartridge/install/" + resourceFileName);
        try {
            return loadFrom(instream);
        } finally {
            instream.close();
        }
    }
    
    private static ParamProperties createParapProperties(String line) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Processing line: " + line + "...");
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#"))
            return null;  // ignore empty lines and lines which start with '#', the latter are comments
        ParamProperties pp = new ParamProperties();
        // Fields are name, description, prompt, allowed values, default and save flag, in that
        // order, separated by pipes. StringTokenizer skips empty tokens, so an empty field must
        // hold at least a space: a||b shifts every later field left, while a| |b keeps them in
        // place. Tokens after the sixth are ignored.
        StringTokenizer st = new StringTokenizer(line, "|");
        pp.name = st.nextToken().trim();
        pp.description = st.nextToken().trim();
        pp.promptMessage = st.nextToken().trim();
        // A blank allowed-values field becomes null.
        pp.allowedValues = extractAllowedValues(st.nextToken().trim());
        pp.defaultValue = st.nextToken().trim();
        // Only an exact lower-case y marks the value for saving; Y or yes leave it false.
        pp.valueToBeSaved = st.nextToken().trim().equals("y") ? true : false;
        
        // as a convention: password params have name matching *password*
        pp.password = pp.name.indexOf("password") != -1;
        
        return pp;
    }
    
    public static ParamProperties create(
            String name, String description, String prompt, 
            String[] allowedValues, String defaultValue) {
        // Entries built this way keep password and valueToBeSaved at their default of false.
        ParamProperties pp = new ParamProperties();
        pp.name = name;
        pp.description = description;
        pp.promptMessage = prompt;
        pp.allowedValues = allowedValues;
        pp.defaultValue = defaultValue;
        return pp;
    }
    
    public static ParamProperties createYesNo(String description, boolean def) {
        // Every yes/no entry shares the name created.in.place and uses the description as its
        // prompt; def true gives the default y.
        return create("created.in.place", description, description, new String[] {"y", "n"}, 
                def ? "y" : "n");
    }
    
    private static String[] extractAllowedValues(String nextToken) {
        nextToken = nextToken.trim();
        if (nextToken.length() == 0) {
            return null;
        }
            
        ArrayList<String> l = new ArrayList<String>();
        // Values are split on commas without trimming, so "y, n" yields y and " n" with its
        // leading space.
        StringTokenizer st = new StringTokenizer(nextToken, ",");
        while (st.hasMoreTokens())
            l.add(st.nextToken());
        
        String[] av = new String[l.size()];
        l.toArray(av);
    
        return av;
    }
    
    public boolean hasUserInput() {
        String ui = getUserInput();
        // Null, blank and the single character ! all count as no input; anything else, such as n
        // or 0, counts.
        if (ui != null && ui.trim().length() > 0 && !ui.equals("!"))
            return true;
        return false;
    }
    
    public boolean hasDefaultValue() {
        String v = getDefaultValue();
        // A default made only of whitespace is treated as absent.
        return v != null && v.trim().length() > 0;
    }
    
    public void useDefault() {
        // After this, hasUserInput follows the default, so a blank or missing default still
        // reports no input.
        userInput = defaultValue;
    }
}
