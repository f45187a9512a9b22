package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Util {
    /**
     * Computed through stringToLocant, so N is 43 and N_PRIME is 1000043.
     */
    public static final int N = stringToLocant( "N" );
    public static final int N_PRIME = stringToLocant( "N'" );
    public static final int PRIME = 1000000;
    public static final int LETTER = 100;

    /**
     * Greek locants sit at the top of the int range so they stay far from any value stringToLocant
     * builds from digits and letters.
     */
    public static final int ALPHA = Integer.MAX_VALUE;

    public static final int BETA = Integer.MAX_VALUE - 1;

    public static final int OMEGA = Integer.MAX_VALUE - 2;

    private static String[] implicitPolyAcidNames = { "adipate", "adipic acid" };
    
    /** 
     * For a separator finds the other half of the pair.
     * For example for a "(" character it finds the location of the next ")" character.
     * Only whole separator groups are looked for.
     * @param s 
     * @param position is the position of a separator in s.
     * @return -1 if it can't be found, 
     * otherwise the position of the other half of the pair. 
     * If the given separator is an opening one, then the other half must be located to the right, 
     * otherwise to the left.
     */
    public static int findPairOfSeparator( String s, int position ) {
        final String opening = "([{";
        final String closing = ")]}";
        int  endSign;
        char startSign = s.charAt( position );
        int  deep      = 1;
        if ( closing.indexOf( startSign ) > -1 ) {
            endSign = opening.charAt( closing.indexOf( startSign ) );
            while ( deep > 0 && position > 0 ) {
                position--;
                if ( s.charAt( position ) == endSign )
                    deep--;
                else
                    if ( s.charAt( position ) == startSign )
                        deep++;
            }
            return deep > 0 ? -1 : position;
        }
        if ( opening.indexOf( startSign ) > -1 ) {
            endSign = closing.charAt( opening.indexOf( startSign ) );
            while ( deep > 0 && position < s.length() - 1 ) {
                position++;
                if ( s.charAt( position ) == endSign )
                    deep--;
                else
                    if ( s.charAt( position ) == startSign )
                        deep++;
            }
            return deep > 0 ? -1 : position;
        }
        return -1;
    }

    /**
     * @param a is the number of the atom that we are looking for.
     * If it is an H at the end of a bracketed atom's string, put the atom number to the next one.
     * @param smiles must be a SMILES string.
     * @return the SMILES string of the atom from the smiles string.
     */
    public static String getAtom( String smiles, int a ) {
        return smiles.substring( getFirstIndexOfElement( smiles, a ), getLastIndexOfElement( smiles, a ) + 1 );
    }

    /**
     * @param a is the number of the atom that we are looking for.
     * If it is an H at the end of a bracketed atom's string, put the atom number to the next one.
     * @param smiles must be a SMILES string.
     * @return last index of the atom in the smiles string.
     */
    public static int getLastIndexOfElement( String smiles, int a ) {
        // A mapped atom appears as ":a]" inside brackets, and its end is found by scanning forward
        // from the map instead of counting letters.
        int mapIndex = smiles.indexOf( ":" + Integer.toString( a ) + "]" );
        if ( mapIndex > -1 ) {
            final char[] suffixCharArray = smiles.substring( mapIndex + Integer.toString( a ).length() + 2 ).toCharArray();
            int i;
            int sub = 0;
            for ( i = 0; i < suffixCharArray.length; i++ ) {
                // Stops at the next bracketed atom or at a closing parenthesis that is not
                // balanced inside this suffix; parentheses opened after the atom are skipped over
                // as branches.
                if ( sub == 0 && ( suffixCharArray[i] == '[' || suffixCharArray[i] == ')' ) )
                    break;
                if ( suffixCharArray[i] == '(' )
                    sub++;
                if ( suffixCharArray[i] == ')' )
                    sub--;
            }
            return mapIndex + smiles.substring( mapIndex ).indexOf( ']' ) + i;

        }
        int position = -1;
        final char[] smilesCharArray = smiles.toCharArray();
        int actIndex = 0;
        int isNotBridge = 0;
        // Atom numbers below 1 are treated as the first atom.
        if ( a <= 0 )
            a = 1;
        // A number larger than the string length returns the length, which is one past the last
        // valid index.
        if ( a > smilesCharArray.length )
            return smilesCharArray.length;
        while ( actIndex <= a && position < smilesCharArray.length - 1 ) {
            position++;
            if ( isNotBridge == 0 ) {
                // A letter starts a new atom when it is upper case, when it is 'c', when the
                // previous character is not upper case, or when it is the first character; a
                // lower-case letter after an upper-case one is the second letter of a two-letter
                // symbol.
                if ( Character.isLetter( smilesCharArray[position] ) && ( Character.isUpperCase( smilesCharArray[position] ) || smilesCharArray[position] == 'c' || ( position > 0 && !Character.isUpperCase( smilesCharArray[position - 1] ) )
                        || position == 0 ) ) {
                    actIndex++;
                }
                else
                    if ( actIndex == a )
                        if ( smilesCharArray[position] == '[' )
                            break;
            }
            // Only a bracket at depth zero counts as an atom; letters inside brackets are not
            // counted while isNotBridge is positive.
            if ( smilesCharArray[position] == '[' ) {
                if ( isNotBridge == 0 )
                    actIndex++;
                isNotBridge++;
            }
            if ( smilesCharArray[position] == ']' )
                isNotBridge--;
        }
        // A bond sign directly before the atom found belongs to that atom, so the position moves
        // back over it.
        if ( position > 0 && ( smilesCharArray[position - 1] == '#' || smilesCharArray[position - 1] == '=' ) )
            position--;

        // Normally the scan stops on the first character of the next atom, so one is subtracted;
        // at the end of the string the last character is the atom's own end.
        if ( position != 0 &&  !( position == smilesCharArray.length - 1 && actIndex <= a ) )
            return position - 1;
        return position;
    }

    /**
     * @param smiles must be a SMILES string.
     * @param a is the number of the atom that we are looking for.
     * If it is an H at the end of a bracketed atom's string, put the atom number to the next one.
     * @return the  index of the atom in the smiles string.
     */
    public static int getFirstIndexOfElement( String smiles, int a ) {
        final String separators = "()";
        int mapIndex = smiles.indexOf( ":" + Integer.toString( a ) + "]" );
        if ( mapIndex > -1 ) {
            return smiles.substring( 0, mapIndex ).lastIndexOf( "[" );
        }
        // if it is the first atom
        if ( a <= 1 )
            return 0;
        // The atom starts right after the previous atom ends, skipping any branch parentheses in
        // between, so this costs one backward lookup per call.
        int position = getLastIndexOfElement( smiles, a - 1 ) + 1;
        while ( separators.indexOf( smiles.charAt( position ) ) > -1 ) {
            position++;
        }
        return position;
    }

    /**
     * @param smiles must be a SMILES string.
     * @param a is the number of the atom that we are looking for.
     * If it is an H at the end of a bracketed atom's string, put the atom number to the next one.
     * @return the  index of an atom in the smiles string.
     * If it cannot be found, the result is -1;
     * For example, to the SMILES string "[C:2](Cl)" (2=a) the index of this atom is 4.
     */
    public static int endOfAtom( String smiles, int a ) {
        int i;
        int position = getFirstIndexOfElement( smiles, a );

        // [
        if ( smiles.charAt( position ) == '[' )
            return position + smiles.substring( position ).indexOf( ']' );

        // C
        if ( Character.isUpperCase( smiles.charAt( position ) ) ) {
            // Stops two characters before the end, so a final lower-case letter at the last index
            // is never included.
            for ( i = position; i < smiles.length() - 2; i++ ) {
                if ( !Character.isLowerCase( smiles.charAt( i + 1 ) ) && smiles.charAt( i + 1 ) != 'c' )
                    break;
            }
            return i;
        }

        // c
        if ( Character.isLowerCase( smiles.charAt( position ) ) )
            return position;

        return -1;
    }

    /**
     * @param smiles must be a SMILES string.
     * @return the number of atoms in smiles
     * For example, the "OC" SMILES string contains two atoms.
     */
    public static int atomCount( String smiles ) {
        // This special marker string counts as no atoms.
        if ( smiles.equals( "[HWE]" ) )
            return 0;
        // Anything from the first '{' on is a suffix annotation and is not counted; a '{' at index
        // 0 is not cut off.
        if ( smiles.indexOf( "{" ) > 0 )
            smiles = smiles.substring( 0, smiles.indexOf( "{" ) );
        int countAtom = 0;
        char[] smilesCharArray = smiles.toCharArray();
        for ( int pos = 0; pos < smilesCharArray.length; pos++ ) {
            // A bare 'H' is not counted unless followed by a lower-case letter, as in "Hg"; 'h' is
            // never counted.
            if ( Character.isLetter( smilesCharArray[pos] )
                    && ( smilesCharArray[pos] != 'H' || ( pos < smilesCharArray.length - 1 && Character.isLowerCase( smilesCharArray[pos + 1] ) ) )
                    && smilesCharArray[pos] != 'h'
                    && ( Character.isUpperCase( smilesCharArray[pos] ) || smilesCharArray[pos] == 'c'
                    || pos > 0 && !Character.isUpperCase( smilesCharArray[pos - 1] ) || pos == 0 ) ) {
                countAtom++;
            }
        }
        return countAtom;
    }

    /**
     * @param smiles must be a SMILES string..
     * @return true if smiles is a SMILES string of a heteroatom.
     */
    public static boolean heteroAtom( String smiles ) {
        // A heteroatom here is a single atom other than "C", with no leading bond sign, no chain
        // ending, no charge sign and no radical marker.
        return ( !smiles.equals( "C" ) ) && Util.atomCount( smiles ) == 1 && !smiles.endsWith( "." ) && !smiles.startsWith( "=" ) && !smiles.startsWith( "#" )
                && smiles.indexOf( "+" ) < 0 && smiles.indexOf( "-" ) < 0 && smiles.indexOf( "Radical:" ) < 0;
    }

    /**
     * @param smiles must be a SMILES string.
     * @return unmapped SMILES string.
     */
    public static String unMap( String smiles ) {
        // Requires a space in the string; without one indexOf returns -1 and substring throws.
        return smiles.substring( 0, smiles.indexOf( " " ) );
    }

    /**
     * @param smiles must be a SMILES string.
     * @return returns true if smiles is a carbon chain, for example "CC", "=CCC", or "=C"
     */
    public static boolean isCharbonChain( String smiles ) {
        if ( smiles.equals( "" ) )
            return false;
        // Bond signs are removed first, so "=CCC" and "C#C" both count as carbon chains.
        return smiles.replaceAll( "=|#", "" ).matches( "^C+$" );
    }


    /**
     * @param smiles must be a SMILES string.
     * @return true if smiles is the chain ending SMILES string: ".", "=.", "#.", "|.", "|=.", "|#."
     */
    public static boolean isChainEnding( String smiles ) {
        return smiles.equals( "." ) || smiles.equals( "=." ) || smiles.equals( "#." ) || smiles.equals( "|." ) || smiles.equals( "|=." ) || smiles.equals( "|#." );
    }

    public static void addSuffix( Structure s, String name, String type, int number ) {
        final ArrayList tokens = new ArrayList();
        final LocantList LL = new LocantList();
        // The suffix gets one locant, number, with a zero parent.
        LL.tryAddLocant( new SimpleLocant( number, 0 ) );
        final EndingToken endingToken = new EndingToken( name, type );
        tokens.add( LL );
        tokens.add( new Separator( '-' ) );
        tokens.add( endingToken );
        // The created suffix is built from the locant list, the dash and the ending token
        // collected above.
        s.addSuffix( SuffixFactory.createSuffix( tokens, 2, -1 ) );
    }

    /**
     * @param patern is an Atom's string that is a sub string of the atom
     * @return the number of pattern matching in g
     */
    public static int matchCount( String g, String patern ) {
        int count = -1;
        int position = 0;
        // The assignment inside the condition moves position forward, and the loop stops when
        // indexOf returns -1; count starts at -1, so the search from index 1 means a match at
        // index 0 is never counted.
        while ( position > -1 && position != ( position = g.indexOf( patern, position + 1 ) ) ) {
            count++;
        }
        return count;
    }

    public static void addBond( Molecule molecule, MolAtom a1, MolAtom a2, int type ) {
        // Self-bonds and duplicate bonds stop the build with an exception instead of adding a
        // second bond.
        if ( a1.equals( a2 ) || a1.isBoundTo( a2 ) ) {
            throw new NameImportException( "Error during building the molecule." );
        }
        // bit 0x200 marks an upper wedge, it is not a real bond flag
        final boolean upper = ( type & 0x200 ) != 0;
        type = type & ~0x200;
        final MolBond bond = new MolBond( a1, a2, type );

        molecule.add( bond );
        // For bonds with a 0x30 flag in a molecule without coordinates, the molecule is cleaned in
        // 2D first and the flags are then set again on the bond.
        if ( ( type & 0x30 ) != 0 ) {
            if ( upper ) {
                a1.setStereoGroupType( 2 );
                a1.setStereoGroupNumber( 1 );
            }
            if ( molecule.getDim() == 0 ) {
                molecule.clean( 2, null );
                bond.setFlags( type );
            }
        }
    }

    public static int sumBonds( MolAtom atom ) {
        float n = 0;
        for ( int i = 0; i < atom.getBondCount(); i++ ) {
            int bondType = atom.getBond( i ).getType();
            // Types 1 and 2 add their value, all other types add 1.5; the sum is rounded down, so
            // two bonds of 1.5 give 3.
            if ( bondType < 3 )
                n += bondType;
            else
                n = ( float )( n + 1.5 );
        }
        return ( int )Math.floor( n );
    }

    /**
     * Returns true if label given as parameter is
     * recognizable as Greek letter
     */
    public static boolean isGreekLetter( int locant ) {
        return ( locant == Util.ALPHA || locant == Util.BETA || locant == Util.OMEGA );
    }

    /**
     * Converts Greek locants to arabic locants
     *
     * @param locant Greek letter
     * @return arabic locant
     */
    public static int greekLetterToNumbering( int locant ) {
        // OMEGA falls through to the default case and maps to -1, like any locant that is not
        // Greek.
        switch ( locant ) {
        case Util.ALPHA:
            return 1;
        case Util.BETA:
            return 2;
        case Util.OMEGA:
        default:
            return -1;
        }
    }

    /**
     * Converts strings to natural numbers
     *
     * @param arg string to convert
     * @return number
     */
    public static int stringToLocant( String arg ) {
        try {
            // Plain integers are returned as they are, so "12" gives 12 and never goes through the
            // letter encoding below.
            return Integer.parseInt( arg );
        }
        catch ( NumberFormatException nfe ) {
        }

        // Only "alpha" and "beta" are recognized here; OMEGA is never produced by this method.
        if ( arg.equals( "alpha" ) ) {
            return Util.ALPHA;
        }
        if ( arg.equals( "beta" ) ) {
            return Util.BETA;
        }

        char[] chars = arg.toCharArray();
        int l = 0;
        for ( int i = 0; i < chars.length; i++ ) {
            if ( Character.isDigit( chars[i] ) ) {
                l = l * 10 + Character.getNumericValue( chars[i] );
            }
            else if ( Character.isLowerCase( chars[i] ) ) {
                // Each letter shifts the value by LETTER (100) and adds its position from 1; "2a"
                // gives 2*100+1 = 201.
                l = l * Util.LETTER + ( chars[i] - 'a' + 1 );
            }
            else if ( Character.isUpperCase( chars[i] ) ) {
                // Upper-case letters add 30 plus their offset from 'A', so they never collide with
                // lower-case letters, which map to 1..26; "N" gives 43.
                l = l * Util.LETTER + 30 + chars[i] - 'A';
            }
            else if ( chars[i] == '\'' ) {
                // A prime adds PRIME (1000000) without shifting, so "N'" is 43 + 1000000 =
                // 1000043; a double quote counts as two primes.
                l += Util.PRIME;
            }
            else if ( chars[i] == '"' ) {
                l += 2 * Util.PRIME;
            }
        }
        // Any string with no digits, letters or primes gives 0, which is raised to 1.
        return Math.max( l, 1 );
    }

    /**
     * Helper function to make conversion Locant ->integer
     *
     * @param locant
     * @return integer of locant
     */
    public static int locantToInt( Locant locant ) {
        // Uses the same factor as PRIME, so the parent number takes the place of the prime count
        // in the encoded value.
        return locant.getParent() * 1000000 + locant.getValue();
    }

    public static boolean isAcid( Structure s ) {
        if ( s == null ) {
            return false;
        }
        if ( s instanceof AminoAcid ) {
            return true;
        }
        if ( s instanceof SimpleStructure ) {
            if ( ( ( SimpleStructure )s ).getName().indexOf( "acid" ) > -1 ) {
                return true;
            }
        }

        for ( int i = 0; i < s.suffixCount(); i++ ) {
            // A suffix of type 0 marks the structure as an acid.
            if ( s.getSuffix( i ).getType() == 0 ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRingAtom( MolAtom atom ) {
        try {
            // Any runtime exception while checking rings, for example an atom without a parent,
            // makes the result false.
            for ( int i = atom.getBondCount(); --i >= 0; ) {
                if ( atom.getParent().isRingBond( atom.getParent().indexOf( atom.getBond( i ) ) ) ) {
                    return true;
                }
            }
        }
        catch ( RuntimeException e ) {
        }
        return false;
    }

    public static boolean isHetero( Structure s ) {
        if ( s instanceof HeteroAtom ) {
            return true;
        }
        if ( s instanceof SimpleStructure ) {
            if ( ( ( SimpleStructure )s ).getType() == 4 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper function to identify atom as acetate
     *
     * @param s Structure to test
     * @return true if s is acetate Structure
     */

    public static boolean isAcetate( Structure s ) {
        if ( s instanceof AcetateGroup ) {
            return true;
        }
        if ( s instanceof SimpleStructure ) {
            if ( ( ( SimpleStructure )s ).getName().endsWith( "ate" ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Just a helper function simplifying the tree
     */
    public static boolean isNumbering( Token token ) {
        if ( token instanceof LocantList ) {
            return true;
        }
        if ( ! ( token instanceof BracketToken ) ) {
            return false;
        }
        BracketToken b = ( BracketToken )token;
        if ( b.getInsideLength() != 1 ) {
            return false;
        }
        return ( b.getInside().get( 0 ) instanceof LocantList );
    }

    /**
     * @param token Token to test
     * @return LocantList part of numbering or null
     */
    public static LocantList getNumbering( Token token ) {
        if ( token instanceof LocantList ) {
            return ( LocantList )token;
        }
        if ( token instanceof BracketToken ) {
            return ( ( BracketToken )token ).toNumbering();
        }
        return null;
    }

    /**
     * Checks whether a bracketed numbering token holds a token of type 4
     */
    public static boolean isIonNumbering( Token token ) {
        if ( !isNumbering( token ) ) {
            return false;
        }
        // isNumbering also returns true for a bare LocantList, which would fail the cast to
        // BracketToken here.
        return ( ( Token )( ( BracketToken )token ).getInside().get( 0 ) ).getType() == 4;
    }

    /*
     * Just a helper function simplifying the tree
     */
    public static boolean isEnding( Token token ) {
        if ( token instanceof EndingToken ) {
            return true;
        }
        if ( ! ( token instanceof BracketToken ) ) {
            return false;
        }
        BracketToken b = ( BracketToken )token;
        return ( b.getInsideLength() == 1 && b.getInside().get( 0 ) instanceof EndingToken );
    }

    /*
     * Identify Structure as attached to CloneSubstitunt
     */
    public static boolean hasClone( Structure s ) {
        if ( s.getParent() == null ) {
            return false;
        }
        Structure p = s.getParent();
        int i;
        // The structure has a clone only when the next substituent of its parent is a clone of it;
        // the last substituent never has one.
        if ( ( i = p.indexOf( s ) ) == p.substituentCount() - 1 ) {
            return false;
        }
        return p.getSubstituent( i + 1 ).isCloneOf( s );
    }

    public static int getIndexOfDoubleBoundedAtom( Molecule mol, ArrayList<Structure.StereoInfo> p ) {
        if ( mol == null ) {
            return -1;
        }
        for ( int i = 0; i < mol.getAtomCount(); i++ ) {
            MolAtom a = mol.getAtom( i );
            // Atoms listed in p are skipped; the first other atom with a double bond gives its
            // index.
            if ( !p.contains( a ) ) {
                for ( int j = 0; j < a.getBondCount(); j++ ) {
                    if ( a.getBond( j ).getType() == 2 ) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /*
     * @param s
     *    structure to be checked for real parent
     * @return
     *    true if s's parent is defined
     *    and its parent is not fused system or is fused system but s isn't it's subsystem
     */
    public static boolean hasRealParent( Structure s ) {
        if ( s.getParent() == null ) {
            return false;
        }
        else if ( !( s.getParent() instanceof FusedSystem ) ) {
            return true;
        }
        FusedSystem fs = ( FusedSystem )s.getParent();
        return !fs.hasSubSystem( s );
    }

    /*
     * Helper method for debugging
     */
    public static void dissect( Molecule mol ) {

        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < mol.getAtomCount(); i++ ) {
            MolAtom a = mol.getAtom( i );
            sb.append( a.getSymbol() );
            if ( a.getValenceProp() != -1 ) {
                sb.append( " valence=" ).append( a.getValenceProp() );
            }
            sb.append( '\n' );
        }
        System.out.println( sb.toString() );
    }

    /**
     * Explicit tests for atom.
     * Checks whether given parameter is atom and if it is it checks for its atomic number
     *
     * @param a    atom
     * @param atno desired atom's atomic number
     * @return boolean result
     */
    public static boolean isAtom( MolAtom a, int atno ) {
        if ( a == null ) {
            return false;
        }
        return ( a.getAtno() == atno );
    }

    public static boolean isOxygen( MolAtom a ) {
        return isAtom( a, 8 );
    }

    public static boolean isOxygenOrAnalog( MolAtom a ) {
        return isAtom( a, 8 ) || isAtom( a, 16 ) || isAtom( a, 34 ) || isAtom( a, 52 );
    }

    public static boolean isNitrogen( MolAtom a ) {
        return isAtom( a, 7 );
    }

    public static boolean isRGroup( MolAtom a ) {
        return isAtom( a, 134 );
    }

    
    public static boolean isImplicitPolyAcid(Structure s){
        return isImplicitPolyAcid(s.getName());
    }

    public static boolean isImplicitPolyAcid(String name){
        for(String str:implicitPolyAcidNames){
            if (str.equals(name)) return true;
        }
        return false;
    }

    public static boolean canBeBasic(Structure s,Structure last){
        if (s == null) return false;
        if (last != null && last.isCloneOf(s)) return false;
        return !(s.isRoot() || s.isSpaceSeparated() || s.hasLocant() || s.getDashConnected() || s.getFirstRadicalSuffixIndex() > -1 || (s.getName() != null && s.getName().endsWith("yl")));
    }


    public static MolBond getDoubleBond(Molecule mol){
        int i = mol.getBondCount();
        // Searches from the last bond backwards, so the double bond with the highest index is
        // returned.
        while (--i>=0) {
            MolBond b = mol.getBond(i);
            if (b.getType() == 2) return b;
        }
        return null;
    }

    //Extracts basic smiles string
    public static String basicSmiles(String smiles){
        String result = smiles;
        if (result == null) return "";
        // Cuts at the " |" extension first and then at '{', keeping only the plain SMILES part;
        // null gives an empty string.
        int ix = result.indexOf(" |");
        if (ix != -1) result = result.substring(0,ix);
        ix = result.indexOf("{");
        if (ix != -1) result = result.substring(0,ix);
        return result;
    }

    /**
     * Checks if given smiles is a carbon chain
     * @param smiles smiles to check
     * @return true if that is carbon chain
     */
    public static boolean isChain(String smiles) {
        if (smiles.endsWith("Chain}")) return true;
        // A string with only carbons and bond signs, or an empty one, counts as a chain.
        return (basicSmiles(smiles).replaceAll("[C=#]","").length() == 0);
    }

    //Checks if given bi or multivalent name is of basic form (name), or suffix-ified (name+e)
    public static boolean isName(String group, String name){
        if (name.equals(group)) return true;
        // Accepts the group name with one extra trailing "e", as with "ethyne" for "ethyn".
        if (name.endsWith("e") &&
                name.substring(0,name.length()-1).equals(group)){
            return true;
        }
        return false;
    }
    
    public static String readURL(String address) throws IOException {
        try {
            URL url = new URL(address);
            // The reader is not closed on any path.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (MalformedURLException e) {
            // A malformed address is reported as an IOException that keeps the original exception
            // as its cause.
            IOException _e = new IOException(e.getMessage());
            _e.initCause(e);
            throw _e;
        }
    }

}
