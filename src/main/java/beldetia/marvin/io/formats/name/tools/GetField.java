/*
 * Command-line tool that prints one column of each line of a text file or standard input, or one
 * property of each molecule read from other files. "-f name" finds the column whose header text
 * matches in the first line. "-N" selects column N, counting from zero, and the default is 1.
 * Files ending in "smi" and standard input are split by get. Other files go through MolImporter:
 * the property named by -f is split into lines by splitNames, and the filtered lines are printed.
 */
package beldetia.marvin.io.formats.name.tools;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GetField {

    public static void main( String[] args ) throws IOException {
        int field = 1;
        String fieldName = null;
        String file = null;

        for( int i = 0; i < args.length; i++ ) {
            // Interning makes the == comparison with the "-f" literal compare content.
            String arg = args[i].intern();
            
            if( arg == "-f" )
                fieldName = args[++i];
            else if( arg.startsWith("-") ) {
                try {
                    // Any other dash option must be a number; for example "-3" selects the fourth
                    // column.
                    field = Integer.parseInt( arg.substring(1) );
                } catch( NumberFormatException ex ) {
                    System.err.println("Unknown option: " + arg);
                    System.exit(1);
                }
            } else if( file == null )
                file = arg;
            else {
                System.err.println("I support only one file argument for now");
                System.exit(1);
            }
        }

        InputStream in;
        if( file == null )
            in = System.in;
        else if( file.endsWith("smi") )
            in = new FileInputStream(file);
        else {
            // This path reads only fieldName, so a numeric column option has no effect.
            processWithMolImporter(file, fieldName);
            return;
        }

        BufferedReader r = new BufferedReader( new InputStreamReader( in ));
        String line;

        while( ( line = r.readLine() ) != null ) {
            if( fieldName != null ) {
                // The first line is taken as the header. Its matching index replaces field, the
                // header is not printed, and clearing fieldName makes every later line print.
                field = findField( fieldName, line );
                fieldName = null;
            } else {
                String f = get( line, field );
                // Missing or empty columns produce no output line.
                if( f != null && f.length() > 0 )
                    System.out.println(f);
            }
        }
    }

    private static void processWithMolImporter(String file, String fieldName) throws IOException {
        MolImporter mi = new MolImporter(file);
        Molecule m;
        while((m = mi.read()) != null) {
            String propValue = m.getProperty(fieldName);
            printNames(propValue);
        }
    }

    private static void printNames(String str) {
        if (str == null || str.equals("")) {
            return;
        }
        for (String name: splitNames(str)) {
            System.out.println(name);
        }
    }

    private static int findField( String s, String line ) {
        final int maxfields = 1000;

        // Stops as soon as get returns null, that is, past the last column. If no column matches,
        // it throws with the header text.
        for( int i = 0; i < maxfields; i++ ) {
            String f = get( line, i );
            if( f == null ) break;
            if( s.equals( f ) ) return i;
        }

        throw new RuntimeException("Could not find field " +
                                   "'"+s+"'.\n" + 
                                   "Header line: '"+line+"'");
    }

    /**
     * Columns are zero-based. A quoted column ends at the next quote and must be followed by one
     * whitespace character, which is skipped; unquoted columns end at a tab. Example: for the line
     * "a b", then a space, then c, a tab and d, field 1 gives "c" and field 2 gives "d".
     */
    static String get( String line, int field ) {
        if( line.startsWith("\"") ) {
            int close = line.indexOf( '"', 1 );
            if( close == -1 )
                throw new RuntimeException( "Missing closing quote: " + line );
            
            if( field == 0 ) return line.substring( 1, close );
            String s = line.substring( close + 1 );
            // Nothing after the closing quote means no further columns.
            if( s.equals("") ) return null;
            if( Character.isWhitespace(s.charAt(0)) ) 
                return get( s.substring(1), field - 1 );
            throw new RuntimeException("Could not parse field in line '"+line+"'");
        }else{
            int tab = line.indexOf('\t');
            if( tab != -1 ) {
                if(field == 0) return line.substring( 0, tab );
                return get( line.substring( tab + 1 ), field - 1 );
            }
            // The last unquoted column has no tab after it.
            if( field == 0 ) return line;
            return null;
        }
    }
    
    public static String[] splitNames(String str) {
        // Null gives an empty array. The split drops empty lines, "(none)" and lines starting with
        // "WLN:" or "NCI-".
        if (str == null) {
            return new String[] { };
        }
        String[] names = str.split("\n");
        ArrayList<String> result = new ArrayList<String>(names.length);
        for (String name: names) {
            if (!ignoreName(name)) {
                result.add(name);
            }
        }        
        // When nothing was dropped, the split array itself is returned without a copy.
        if (result.size() == names.length) {
            return names;
        }
        return result.toArray(new String[result.size()]);
    }
    
    private static boolean ignoreName(String name) {
        if (name.equals("")) {
            return true;
        }
        if (name.equals("(none)")) {
            return true;
        }
        if (name.startsWith("WLN:") || name.startsWith("NCI-")) {
            return true;
        }
        return false;
    }

}
