/*
 * Turns the aromatic bonds of a molecule graph into an explicit pattern of single and double
 * bonds. Each callback takes the graph union, builds neighbour and bond tables, and derives for
 * every aromatic atom how many single and double aromatic bonds it should end up with and how many
 * pi electrons it contributes. setAraBonds then fills the empty slots of a bond-type table that
 * parallels the neighbour table: rule-based passes first, then repeated sweeps that complete atoms
 * whose neighbourhood is constrained enough, with a heuristic seed bond whenever a sweep makes no
 * progress. Atoms whose final counts disagree with their expectation, and in Hückel mode whole
 * aromatic systems failing the ring and electron tests, are marked as islands whose bonds stay
 * aromatic and make the result FALSE. All working state lives in instance fields that initDearoma
 * rebuilds on each callback.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Create resonance structure with fixed bond types. <br>
 * Implemented as a {@code CallbackIface}.
 * <ul>
 *   <li>Without {@code key} create a resonance structure containing no aromatic bonds.</li>
 *   <li>With {@code key = "HuckelCheck"} create a resonance structure which doesn't violate the Huckel's rule.</li>
 * </ul>
 * The callback result is {@code Boolean.TRUE} if the call is successful.
 */
public class DearomatizePlus implements CallbackIface
{
    /**
     * Graph being processed; callback replaces it with the graph union of its argument before any
     * work is done.
     */
    MoleculeGraph mol;
    MolAtom[] atomArray;
    /**
     * Neighbour table: row i lists the neighbours of atom i, and entries at or above atomCount
     * stand for implicit hydrogens, which is why many loops bound-check a neighbour index before
     * using it.
     */
    int[][] cHtab;
    /**
     * Bond-index table addressed by an atom pair and passed to mol.getBond to read the original
     * bond type.
     */
    int[][] bHtab;
    /**
     * New bond type per neighbour slot, parallel to cHtab: original types are copied, aromatic
     * bonds start as EMPTY, and every assignment is written on both ends so the two slots of one
     * bond agree.
     */
    int[][] newbHtab;
    /**
     * EMPTY for aromatic atoms not yet completed, FIXED once processing treats the atom as done;
     * non-aromatic atoms start FIXED so every pass skips them.
     */
    int[] fixed;
    /**
     * Per atom, index 0 is the number of single and index 1 the number of double aromatic bonds
     * the atom should carry at the end.
     */
    int[][] expectedBC;
    /**
     * FAILED for atoms whose assigned aromatic bonds do not match expectedBC after the sweeps.
     */
    int[] DearaFailed;
    /**
     * UNKNOWN lets setBonds rewrite the atom's bonds; any island number keeps them aromatic.
     */
    int[] fAraIsland; // atom's aromatic system
    /**
     * Summed per island by setFogyIsland into actPieCount for the Hückel test.
     */
    int[] expectedPieC; // electrons expected
    boolean[] spiroArA; // aromatic spiro atoms 
    /**
     * Read by isTaraNbExist; initDearoma clears it for aromatic atoms.
     */
    boolean[] tArA;
    /**
     * Per-island pi total written by the island overload of isBondSettingCorrect and read by
     * isPieCorrect.
     */
    int[] islandPieC;
    /**
     * Crossing-atom marks holding FIXED; set once from original bond types and consulted by the
     * seed heuristics and setFixableDoubleAraBonds.
     */
    int[] crossArA;
    /**
     * atomCount bounds valid atom indices; aCount counts atoms with an aromatic bond and serves
     * both as the target for fixingCount and as the sweep limit.
     */
    int atomCount, aCount;
    /**
     * Incremented each time a pass marks an atom fixed; setAraBonds stops sweeping once it reaches
     * aCount.
     */
    int fixingCount;
    /**
     * Set when a pass completes an atom; a sweep that ends with it false triggers a new seed bond.
     */
    boolean fixingFlag;
    /**
     * Side output of isArAOxideLike: the neighbour reached by the non-aromatic double bond,
     * meaningful only right after a true result.
     */
    int AraOxNb;
    /**
     * KNOWN for atoms with an aromatic bond, zero otherwise; isArA tests this.
     */
    int[] araAtom;
    /**
     * SSSR ring atom lists, loaded only in Hückel mode before initDearoma runs, and needed by
     * isInRing and isHuckelRuleSatisFied.
     */
    int[][] rings;
    /**
     * True only for the duration of a HuckelCheck callback; makes initDearoma run checkHuckelRule.
     */
    boolean huckelCheck = false;
    /**
     * islandCount numbers the islands traced by checkHuckelRule; actPieCount accumulates the pi
     * electrons of the island currently being traced.
     */
    int islandCount, actPieCount;
    boolean missedAra; // for isNbFixed()

    /**
     * FIXED, FAILED and KNOWN share one value but mark different arrays; EMPTY marks both an
     * unassigned aromatic slot in newbHtab and an unprocessed atom in fixed.
     */
    final int EMPTY = -100, FIXED = 1, FAILED = 1, UNKNOWN = -1, KNOWN = 1;
    /**
     * Set by setExpectedAraBondCount when the second rule switch meets an element it has no case
     * for.
     */
    boolean UNKNOWN_ATOM;

    /**
     * Returned as is by callback; initDearoma sets it TRUE and only setBonds lowers it to FALSE.
     */
    Boolean DEARA_FLAG;

    int[] dist, sphere;
    int sphereSize;
    boolean repeat;
    int repeatCount = 0;


    /**
     * Both recognised keys cast arg to MoleculeGraph, take its graph union and run the whole pass;
     * HuckelCheck loads the SSSR first and enables the Hückel filter only for this one call. Any
     * other key does no work and returns whatever flag the previous call left, null on a fresh
     * instance. A molecule without aromatic atoms returns TRUE, because initDearoma sets the flag
     * before it leaves early.
     */
    public Object callback( String key, Object arg )
    {
        if ( key == null ) {
            mol = ( (MoleculeGraph) arg ).getGraphUnion();
            dearomatizePlus( mol );
        } else if( key.equals( "HuckelCheck" ) ) {
            mol = ( (MoleculeGraph) arg ).getGraphUnion();
            // Rings must be loaded before dearomatizePlus, because checkHuckelRule runs inside
            // initDearoma and reads them.
            setRings();
            huckelCheck = true;
            dearomatizePlus( mol );
            // Reset so a later plain callback on the same instance does not apply the Hückel
            // filter.
            huckelCheck = false;
        }
        return DEARA_FLAG;
    }

    /**
     * Only stores the graph; callback overwrites mol from its own argument before any use.
     */
    public void setMolecule( MoleculeGraph mol )
    {
        this.mol = mol;
    }

    private void dearomatizePlus( MoleculeGraph mol )
    {

        // Builds every table; with no aromatic atoms cHtab and newbHtab are never built, so the
        // bond assignment must be skipped.
        initDearoma();
        if ( aCount == 0 ) {
            return;
        }

        setAraBonds();
    }

    private void setRings()
    {
        // Smallest set of smallest rings as arrays of atom indices.
        rings = mol.getSSSR();
    }

    /**
     * Debug dump to standard error of each neighbour slot's new bond type, printing atoms 1-based.
     */
    private void print()
    {
        for ( int i = 0; i < atomCount; i++ ) {
            for ( int j = 0; j < cHtab[i].length; j++ ) {
                int v2 = cHtab[i][j];
                System.err.println( "a1= " + ( i + 1 ) + " " + "a2=" + " " + ( v2 + 1 ) + "  " + newbHtab[i][j] );
            }
        }
    }

    /**
     * Rebuilds all per-call state. The order matters: araAtom must be filled before
     * setCrossAraAtom and setExpectedAraBondCount call isArA, and newbHtab must exist before
     * expectations and the Hückel filter, which run last.
     */
    private void initDearoma()
    {   
        atomCount = mol.getAtomCount();
        fixed = new int[atomCount];
        atomArray = mol.getAtomArray();
        spiroArA = new boolean[atomCount];
        tArA = new boolean[atomCount];
        araAtom = new int[atomCount];

        // Every atom starts outside any island, so by default setBonds rewrites all of its
        // aromatic bonds.
        fAraIsland = new int[atomCount];
        for ( int i = 0; i < atomCount; i++ )
            fAraIsland[i] = UNKNOWN;

        fixingCount = 0;

        // DEARA_FLAG will be 
        // null if molecule is not dearomatized
        // FALSE if some aromatic bonds could not be set
        // TRUE if every step is success
        DEARA_FLAG = Boolean.TRUE;
        // Each atom with an aromatic bond counts once; a benzene ring gives aCount 6 and six EMPTY
        // entries in fixed.
        aCount = 0;
        for ( int i = 0; i < atomCount; i++ ) {
            if ( atomArray[i].hasAromaticBond() ) {
                aCount++; // count aromatic atoms
                fixed[i] = EMPTY;  // not fixed
                spiroArA[i] = false;
                tArA[i] = false;
                araAtom[i] = KNOWN;
            } else
                fixed[i] = FIXED; // excludes non-aromatic atoms from processing
        }

        // Zero-filled: an atom whose element, charge and connection count match no rule keeps
        // expectation [0, 0] and pi count 0.
        expectedBC = new int[atomCount][2];
        expectedPieC = new int[atomCount];

        if ( aCount == 0 ) {
            return;
        }

        // Implicit hydrogens appear in cHtab with indices at or above atomCount.
        cHtab = mol.createCHtab();
        bHtab = mol.createBHtab();
        newbHtab = new int[atomCount][];

        crossArA = new int[atomCount]; // atoms with at least three aromatic bonds

        // Crossing marks depend only on original bond types, so they are computed once and do not
        // change while bonds are assigned.
        for ( int i = 0; i < atomCount; i++ )
            if ( araAtom[i] == KNOWN )
                setCrossAraAtom( i );


        // Copies original bond types to new bond table.
        // Aromatic bonds are left empty.
        boolean aromfound = false;
        // Example: a benzene carbon with one implicit hydrogen gets two EMPTY ring slots and one
        // SINGLE hydrogen slot, the hydrogen counting as an already assigned bond.
        for ( int i = 0; i < atomCount; i++ ) {
            newbHtab[i] = new int[cHtab[i].length];
            for ( int j = 0; j < cHtab[i].length; j++ ) {
                int type;
                int v2 = cHtab[i][j];
                // Hydrogen indices cannot address bHtab, so they are given SINGLE without a
                // lookup.
                if ( v2 < atomCount && v2 >= 0 ) {
                    type = mol.getBond( bHtab[i][v2] ).getType();
                    if ( type == MolBond.AROMATIC ) {
                        newbHtab[i][j] = EMPTY;
                        aromfound = true;
                    } else
                        newbHtab[i][j] = type;
                } else
                    // implicit hydrogens
                    newbHtab[i][j] = MolBond.SINGLE;
            }
        }
        // Without an aromatic bond the expectations are not derived and expectedBC stays all zero.
        if ( aromfound == false )
            return;

        // Expectations are derived before the Hückel filter because island totals sum
        // expectedPieC; atoms of failing islands keep their island number and so stay aromatic in
        // setBonds.
        setExpectedAraBondCount();
        
        if ( huckelCheck && !checkHuckelRule() )
            return;	
    }

    /**
     * Splits aromatic atoms into islands joined by aromatic bonds and tests each. An island passes
     * when every atom lies in an SSSR ring with at least two aromatic neighbours and either its pi
     * total is 4n+2 or every SSSR ring lying wholly inside it is. Passing islands go back to
     * UNKNOWN so their bonds get rewritten; failing ones stay marked. Example: benzene sums 6, 6 %
     * 4 = 2, passes; a four-carbon aromatic ring sums 4 and its only ring also sums 4, so it
     * fails.
     */
    private boolean checkHuckelRule()
    {
        islandCount = 0;
        boolean ok;
        int islandOk[] = new int[aCount / 3];
        for ( int i = 0; i < atomCount; i++ )
            if ( isArA( i ) == true && fAraIsland[i] == UNKNOWN ) {
                // Reset per island because setFogyIsland adds into it.
                actPieCount = 0;
                setFogyIsland( i, islandCount );
                ok = true;
                // The ring test runs first; the per-ring check is consulted only when the island's
                // total is not 4n+2.
                if( !isAraSystem( islandCount ) )
                    ok = false;
                else if ( ( actPieCount % 4 ) != 2 && !isHuckelRuleSatisFied(islandCount) )
                    ok = false;
                if ( ok ) 
                    islandOk[islandCount] = FIXED;
                islandCount++;
            }
     
        // Passing islands are cleared only after all are traced; clearing them inside the first
        // loop would make their atoms UNKNOWN again and let a later start atom retrace them.
        for( int i = 0; i < islandCount; i++ )
            if( islandOk[i] == FIXED )
                for( int j = 0; j < atomCount; j++ )
                    if( fAraIsland[j] == i )
                        fAraIsland[j] = UNKNOWN;
      
        return true;
    }
    
    /**
     * False as soon as one island atom is outside every SSSR ring or has fewer than two aromatic
     * neighbours, which fails the whole island. Neighbours are counted with isArA, so a
     * non-aromatic bond to an aromatic atom also counts here.
     */
    private boolean isAraSystem( int island )
    {
        for( int i = 0; i < atomCount; i++ )
            if( fAraIsland[i] == island ) {
                if( !isInRing( i ) )
                    return false;
                int araCount = 0;
                for( int j = 0; j < cHtab[i].length; j++ )
                    if( isArA( cHtab[i][j] ) )
                        araCount++;
                if( araCount < 2 )
                    return false;
            }
        return true;
    }
        
    /**
     * Linear scan of every SSSR list; requires rings loaded by setRings.
     */
    private boolean isInRing( int idx )
    {
        for( int i = 0; i < rings.length; i++ )
            for( int j = 0; j < rings[i].length; j++ )
                if( rings[i][j] == idx )
                    return true;
        return false;
    }
    
    /**
     * Tests each SSSR ring whose atoms all belong to the island; rings reaching outside it are
     * ignored. Returns false at the first complete ring whose pi sum is not 4n+2, e.g. a ring
     * summing 8 gives 8 % 4 = 0. An island with no complete ring passes.
     */
    private boolean isHuckelRuleSatisFied( int island )
    {
        for( int i = 0; i < rings.length; i++ ) {
            int pieC = 0, cnt = 0;
            for( int j = 0; j < rings[i].length; j++ ) {
                int idx = rings[i][j];
                if( fAraIsland[idx] == island ) {
                    cnt++;
                    pieC+= expectedPieC[idx];
                }
            }
            if( cnt == rings[i].length && (pieC % 4) != 2 )
                return false;
            
        }
        return true;
    }
    
    /**
     * Derives expectedBC and expectedPieC from element, charge and connection count, where
     * implicit hydrogens count as connections. The first switch sets only index 0, the single-bond
     * count, and bond-type constants there serve as counts; the second switch runs only when index
     * 0 is still 0 and mostly gives one single and one double. Example: a neutral benzene carbon
     * (three connections, two aromatic neighbours, no exocyclic double bond) matches nothing in
     * the first switch and gets [1, 1] with one pi electron in the second.
     */
    private void setExpectedAraBondCount()
    {
        // Cleared per call; set only by the default branch of the second switch.
        UNKNOWN_ATOM = false;
        for ( int ring = 0; ring < atomCount; ring++ )
            if ( isArA( ring ) == true ) {
                int atno = atomArray[ring].getAtno();
                int charge = atomArray[ring].getCharge();
                // Includes implicit-hydrogen slots, so a pyrrole NH has three connections.
                int conns = cHtab[ring].length;

                switch( atno ) {
                case 7: // N
                    switch( charge ) {
                    case 0:
                        switch( conns ) {
                        // A neutral two-connected N gets singles here only as a radical; otherwise
                        // it reaches the second switch, e.g. a pyridine N becomes [1, 1].
                        case 2: // :N
                            if( isRadical( ring ) == true ) {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        // Three aromatic neighbours give three singles; otherwise, unless the atom
                        // has a non-aromatic double bond, two singles and two pi electrons, as for
                        // a pyrrole NH.
                        case 3:
                            if( getAraNbCount( ring ) == 3 ) {
                                expectedBC[ring][0] = 3; 
                                expectedPieC[ring] = 2;
                            } else if ( isArAOxideLike( ring ) == false ) {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        // Three aromatic neighbours give three singles; two give two singles only
                        // when one of the four connections is an implicit hydrogen.
                        case 4:
                            int araNb = getAraNbCount( ring );
                            if ( araNb == 3 ) {
                                expectedBC[ring][0] = 3;
                                expectedPieC[ring] = 2;
                            } else if( araNb == 2 && isImpHGiven( ring ) ) {
                                    expectedBC[ring][0] = MolBond.DOUBLE;
                                    expectedPieC[ring] = 2;
                            }
                        }
                        break;
                    // A non-radical two-connected N anion gets two singles and two pi electrons; a
                    // radical one falls through to the second switch.
                    case -1:
                        switch( conns ) {
                        case 2: // : N-
                            if( isRadical( ring ) == false ) {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        }
                        break;
                    // A cationic N with a non-aromatic double bond gets two singles and no pi
                    // electrons.
                    case 1:
                        if( isArAOxideLike( ring ) == true ) {
                            expectedBC[ring][0] = MolBond.DOUBLE;
                            expectedPieC[ring] = 0;
                        } 
                        break;
                    }
                    break;
                case 8:
                    switch( charge ) {
                    case 0: 
                        switch( conns ) {
                        // One connection means the only aromatic bond must be double; setting
                        // index 0 explicitly keeps it 0, so the second switch runs but has no rule
                        // for a neutral O.
                        case 1: // :O
                            expectedBC[ring][0] = 0;
                            expectedBC[ring][1] = 1;
                            expectedPieC[ring] = 1;
                            break;
                        // Two aromatic neighbours give two singles and two pi electrons; otherwise
                        // one single and none.
                        case 2: // : <o>
                            if( getAraNbCount( ring ) == 2 ) {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            } else {
                                expectedBC[ring][0] = MolBond.SINGLE;
                                expectedPieC[ring] = 0;
                            }
                            break;
                        }
                    }
                    break;
                case 16:
                    switch( charge ) {
                    case 0:
                        switch( conns ) {
                        // A non-radical S with two aromatic neighbours gets two singles; a radical
                        // one keeps index 0 at zero and is given [1, 1] by the second switch.
                        case 2: // sulfur
                            if( getAraNbCount( ring ) == 2 ) {
                                if( isRadical( ring ) == false ) {
                                    expectedBC[ring][0] = MolBond.DOUBLE;
                                    expectedPieC[ring] = 2;
                                }
                            } else {
                                expectedBC[ring][0] = MolBond.SINGLE;
                                expectedPieC[ring] = 0;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                // Phosphorus is matched on connection count without testing charge, so a
                // three-connected P of any charge gets singles here unless it has a non-aromatic
                // double bond, and only then reaches the charged-P rules below.
                case 15: // P
                    switch( conns ) {
                    case 3:
                        if ( getAraNbCount( ring ) == 3 ) {
                            expectedBC[ring][0] = 3; // 2+1
                            expectedPieC[ring] = 2;
                        } else if ( isArAOxideLike( ring ) == false ) {
                            expectedBC[ring][0] = MolBond.DOUBLE;
                            expectedPieC[ring] = 2;
                        }
                        break;
                    // Five connections expect four singles and no double.
                    case 5:
                        expectedBC[ring][0] = 4;
                        expectedBC[ring][1] = 0;
                        expectedPieC[ring] = 0;
                        break;
                    }
                    break;
                // Carbon and silicon share these rules.
                case 6: // C
                case 14: // Si
                    switch( charge ) {
                    // An anion always gets index 0 set, three singles with three aromatic
                    // neighbours and otherwise two, plus two pi electrons.
                    case -1:
                        switch( conns ) {
                        case 3: // :C-
                            if( getAraNbCount( ring ) == 3 ) {
                                expectedBC[ring][0] = MolBond.TRIPLE;
                                expectedPieC[ring] = 2;
                            } else {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        }
                        break;
                    // A cation gets the same counts as the anion but no pi electrons.
                    case 1:
                        switch( conns ) {
                        case 3: // +C
							if( getAraNbCount( ring ) == 3 ) {
								expectedBC[ring][0] = MolBond.TRIPLE;
                         		expectedPieC[ring] = 0;
                            } else {
								expectedBC[ring][0] = MolBond.DOUBLE;
								expectedPieC[ring] = 0;
							}
                            break;
                        }
                        break;
                    case 0: 
                        switch( conns ) {
                        // A neutral carbon with an exocyclic double bond takes two singles with
                        // two aromatic neighbours and one otherwise; its pi count depends on the
                        // doubly bonded partner.
                        case 3: // C..
                            if( isArAOxideLike( ring ) == true ) {
                                if( getAraNbCount( ring ) == 2 ) {
                                    expectedBC[ring][0] = MolBond.DOUBLE;
                                } else
                                    expectedBC[ring][0] = MolBond.SINGLE;
                                // Reads AraOxNb written by the isArAOxideLike call above: a carbon
                                // partner gives one pi electron, any other element none.
                                if( mol.getAtom( AraOxNb ).getAtno() == 6 )
                                    expectedPieC[ring] = 1;
                                else
                                    expectedPieC[ring] = 0;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                // Neutral three-connected boron gets singles only, three or two, and contributes
                // no pi electrons.
                case 5: // B
                    switch( charge ) {
                    case 0: // B
                        switch( conns ) {
                        case 3: // B
                            if( getAraNbCount( ring ) == 3 ) {
                                expectedBC[ring][0] = 3;
                                expectedPieC[ring] = 0;
                            } else {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 0;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                // Only a neutral four-connected As with three aromatic neighbours is handled here;
                // the other arsenic cases are in the second switch.
                case 33: // As
                    switch( charge ) {
                    case 0:
                        switch( conns ) {
                        case 4:
                            if( getAraNbCount( ring ) == 3 ) {
                                expectedBC[ring][0] = 3;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                // Tellurium and selenium share these rules.
                case 52: // Te
				case 34: // Se
                    switch( charge ) {
                    case 0:
                        switch ( conns ) {
                        case 2:
                            if( getAraNbCount( ring ) == 2 ) {
                                expectedBC[ring][0] = MolBond.DOUBLE;
                                expectedPieC[ring] = 2;
                            } else {
                                expectedBC[ring][0] = MolBond.SINGLE;
                                expectedPieC[ring] = 0;
                            }
                            break;
                        // Four connections: three aromatic neighbours give three singles, four
                        // give four.
                        case 4:
                            int araNb = getAraNbCount( ring );
                            if ( araNb == 3 ) {
                                expectedBC[ring][0] = 3;
                                expectedPieC[ring] = 2;
                            } else if ( araNb == 4 ) {
                                expectedBC[ring][0] = 4;
                                expectedPieC[ring] = 2;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }

                // Reached only by atoms the first switch left without a single count; most
                // branches give [1, 1] with one pi electron. Example: a pyridine N (neutral, two
                // connections, two aromatic neighbours, no radical) lands in the neutral N branch
                // with two connections and gets [1, 1].
                if( expectedBC[ring][0] == 0 ) { // atoms expecting double bonds, ions, radicals
                    switch( atno ) {
                    case 16: // S
                        switch( charge ) {
                        // Cationic S: two connections give [1, 1]; three with two aromatic
                        // neighbours give two singles; three with three give three singles and no
                        // pi electron.
                        case 1: {
                            int araNb = getAraNbCount( ring );
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( conns == 3 && araNb == 2 ) {
                                expectedBC[ring][0] = 2;
                                expectedPieC[ring] = 2;
                            } else if ( conns == 3 && araNb == 3 ) {
                                expectedBC[ring][0] = 3;
                                expectedPieC[ring] = 0;
                            }
                            break;
                        }
                        // Neutral S, tested in this order: three aromatic neighbours give two
                        // singles and a double; an exocyclic double bond gives two singles; two
                        // aromatic neighbours with three connections, or a radical with two
                        // connections, give [1, 1].
                        case 0: {
                            int araNb = getAraNbCount( ring );
                            if ( araNb == 3 ) {
                                expectedBC[ring][0] = 2;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( conns == 3 && isArAOxideLike( ring ) == true ) {
                                expectedBC[ring][0] = 2;
                                expectedPieC[ring] = 2;
                            } else if ( conns == 4 && isArAOxideLike( ring ) == true ) {
                                expectedBC[ring][0] = 2;
                                expectedPieC[ring] = 0;
                            } else if ( araNb == 2 && conns == 3 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( isRadical( ring ) == true && araNb == 2 && conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        }
                        }
                        break;
                    // Only an O cation with two connections gets [1, 1].
                    case 8: // O
                        if ( charge == 1 && conns == 2 ) { // +O..
                            expectedBC[ring][0] = 1;
                            expectedBC[ring][1] = 1;
                            expectedPieC[ring] = 1;
                        }
                        break;
                    case 7: // N
                        switch( charge ) {
                        case 0:
                            switch( conns ) {
                            // One aromatic neighbour means the single aromatic bond is double; any
                            // other count gives [1, 1].
                            case 2:
                                if ( getAraNbCount( ring ) == 1 ) {
                                    expectedBC[ring][0] = 0;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                                break;
                            case 3:
                                if ( isArAOxideLike( ring ) == true ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                                break;
                            // Three aromatic neighbours expect two singles and a double; fewer
                            // expect [1, 1].
                            case 4: {
                                int araNb = getAraNbCount( ring );
                                if ( araNb == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else if ( araNb < 3 ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                                break;
                            }
                            }
                            break;
                        // A three-connected N cation: one aromatic neighbour expects only a
                        // double, three expect two singles plus a double, two expect [1, 1].
                        case 1:
                            if ( conns == 3 ) {
                                int araNb = getAraNbCount( ring );
                                if ( araNb == 1 ) {
                                    expectedBC[ring][0] = 0;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else if ( araNb == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            }
                            break;
                        // A radical two-connected N anion, skipped by the first switch, gets [1,
                        // 1].
                        case -1:
                            if ( conns == 2 && isRadical( ring ) == true ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        }
                        break;
                    // Boron: a neutral two-connected atom gets [1, 1]; a three-connected anion
                    // gets two singles and a double with three aromatic neighbours, otherwise [1,
                    // 1].
                    case 5: // B
                        switch( charge ) {
                        case 0:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        // Counts are set in both branches, but only the second sets a pi count.
                        case -1:
                            if ( conns == 3 ) {
                                if ( getAraNbCount( ring ) == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            }
                            break;
                        }
                        break;
                    // Arsenic cases left over from the first switch: two connections give [1, 1],
                    // three do so only with an exocyclic double bond, and four only with two
                    // aromatic neighbours.
                    case 33: // As
                        switch( charge ) {
                        case 0:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( conns == 3 ) {
                                if ( isArAOxideLike( ring ) == true ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            } else if ( conns == 4 && getAraNbCount( ring ) == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        case 1:
                            if ( conns == 3 ) {
                                if ( getAraNbCount( ring ) == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            }
                            break;
                        case -1:
                            if ( conns == 3 && getAraNbCount( ring ) == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        }
                        break;
                    // Only phosphorus whose first-switch branches set nothing arrives here, such
                    // as a two-connected P or a three-connected one with an exocyclic double bond.
                    case 15: // P
                        switch( charge ) {
                        case 0:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( conns == 3 ) {
                                if ( isArAOxideLike( ring ) == true ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            } else if ( conns == 4 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        case 1:
                            if ( conns == 3 ) {
                                if ( getAraNbCount( ring ) == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            }
                            break;
                        case -1:
                            if ( conns == 3 && getAraNbCount( ring ) == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        }
                        break;
                    // A cation with two connections gets [1, 1]; a neutral three-connected atom
                    // gets two singles and a double with three aromatic neighbours, otherwise [1,
                    // 1].
                    case 52: // Te
                    case 34: // Se
                        switch( charge ) {
                        case 1:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        case 0:
                            if ( conns == 3 ) {
                                if ( getAraNbCount( ring ) == 3 ) {
                                    expectedBC[ring][0] = 2;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                } else {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            }
                            break;
                        }
                        break;
                    case 6: // C
                    case 14: // Si
                    // Handled by the same rules as carbon and silicon.
                    case 112:
                        switch( charge ) {
                        case -1:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        case 1:
                            if ( conns == 2 ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        // Neutral C or Si: three aromatic neighbours give two singles and a
                        // double; one aromatic neighbour gives only a single when there is an
                        // exocyclic double bond or four connections, otherwise only a double; two
                        // neighbours without an exocyclic double bond give [1, 1].
                        case 0: {
                            int araNb = getAraNbCount( ring );
                            if( araNb == 3 ) {
                                expectedBC[ring][0] = 2;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            } else if ( araNb == 1 ) {
                                if ( isArAOxideLike( ring ) == true ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 0;
                                    expectedPieC[ring] = 0;
                                } else if ( conns == 4 ) {
                                    expectedBC[ring][0] = 1;
                                    expectedBC[ring][1] = 0;
                                    expectedPieC[ring] = 0;
                                } else {
                                    expectedBC[ring][0] = 0;
                                    expectedBC[ring][1] = 1;
                                    expectedPieC[ring] = 1;
                                }
                            } else if ( araNb < 3 && isArAOxideLike( ring ) == false ) {
                                expectedBC[ring][0] = 1;
                                expectedBC[ring][1] = 1;
                                expectedPieC[ring] = 1;
                            }
                            break;
                        }
                        }
                        break;

                    // Elements without a case keep [0, 0] and raise the flag; elements that have a
                    // case but match no branch also keep [0, 0] without raising it.
                    default: // unknown atom
                        UNKNOWN_ATOM = true;
                    }
                }
            } // aromatic atoms end
    } 
     
    /**
     * Handles atoms whose expectation is of one kind only: singles-only atoms get all their
     * remaining aromatic slots single, doubles-only atoms get them double. Returns true at the
     * first atom this leaves with no EMPTY slot; atoms visited before it may already have received
     * bonds. It also serves as a seed rule in setStartAtom.
     */
    private boolean setFixableSingleAraBond()
    {
        // Cleared first, so after the initial passes the flag shows whether this pass or
        // setFixableTerminalBond completed anything.
        fixingFlag = false;
        
        for( int i = 0; i < atomCount; i++ )
            if( isArA( i ) == true && fixed[i] != FIXED ) {
                if( expectedBC[i][0] != 0 && expectedBC[i][1] == 0 )
                    setSingleOrDoubleBond( i, expectedBC[i][0], MolBond.SINGLE );
                else if( expectedBC[i][0] == 0 && expectedBC[i][1] != 0 )
                    setSingleOrDoubleBond( i, expectedBC[i][1], MolBond.DOUBLE );
                // Checked even when neither branch wrote anything, so an atom already completed by
                // its neighbours is marked here too.
                if ( isFixedAtom( i ) == true ) {
                    fixed[i] = FIXED;
                    fixingFlag = true;
                    fixingCount++;
                    return true;
                }
              }
        return false;
    }
    
    /**
     * Same scan as setFixableSingleAraBond but restricted to singles-only atoms.
     */
    private boolean setOneSingleAraBond()
    {
        fixingFlag = false;
        
        for( int i = 0; i < atomCount; i++ )
            if( isArA( i ) == true && fixed[i] != FIXED ) {
                if( expectedBC[i][0] != 0 && expectedBC[i][1] == 0 )
                    setSingleOrDoubleBond( i, expectedBC[i][0], MolBond.SINGLE );
                if ( isFixedAtom( i ) == true ) {
                    fixed[i] = FIXED;
                    fixingFlag = true;
                    fixingCount++;
                    return true;
                }
              }
        return false;
    }
    
    /**
     * For a crossing atom with exactly three connections that expects both singles and doubles:
     * when two of its aromatic-bonded neighbours expect singles only, the remaining
     * aromatic-bonded neighbour gets the double. Example: neighbours expecting [2, 0], [2, 0] and
     * [1, 1] put the double on the bond to the third. Atoms are not marked fixed here.
     */
    private void setFixableDoubleAraBonds()
    {
        // double bonds connected to aromatic bonds
        for( int i = 0; i < atomCount; i++ )
            if( crossArA[i] == FIXED && expectedBC[i][0] != 0 && expectedBC[i][1] != 0 && cHtab[i].length == 3 ) {
                // doubleNb ends as the last aromatic-bonded neighbour not expecting singles only;
                // doubleCnt counts the aromatic-bonded singles-only neighbours.
                int doubleNb = -1;
                int doubleCnt = 0;
                for( int j = 0; j < cHtab[i].length; j++ ) {
                    int nb = cHtab[i][j];
                    if( nb < atomCount && nb >= 0 )
                        if( isArA( nb ) == true ) 
                            if( expectedBC[nb][0] != 0 && expectedBC[nb][1] == 0 ) {
                                if( mol.getBond( bHtab[nb][i] ).getType() == MolBond.AROMATIC )
                                    doubleCnt++;
                            }
                            else if( mol.getBond( bHtab[nb][i] ).getType() == MolBond.AROMATIC )
                                doubleNb = nb;
                        }
                // Requires exactly two singles-only neighbours and one other; any other mix leaves
                // the atom to later steps.
                if( doubleCnt == 2 && doubleNb != -1 ) {
                    newbHtab[i][getIndex( i, doubleNb )] = MolBond.DOUBLE;
                    newbHtab[doubleNb][getIndex( doubleNb, i )] = MolBond.DOUBLE;
                }
            }
    }
    
    /**
     * Gives a1 one double bond to the first aromatic, non-spiro crossing neighbour whose slot is
     * still EMPTY, writing both ends and returning at once.
     */
    private void addDBond( int a1 )
    {
        for( int i = 0; i < cHtab[a1].length; i++ ) {
            int a2 = cHtab[a1][i];
            if( isArA( a2 ) == true )
                if ( spiroArA[a2] == false )
                    if ( isCrossAraAtom( a2 ) == true )
                        if ( newbHtab[a1][i] == EMPTY ) {
                            newbHtab[a1][i] = MolBond.DOUBLE;
                            int ind2 = getIndex( a2, a1 );
                            newbHtab[a2][ind2] = MolBond.DOUBLE;
                            return;
                        }
        }
    }
    /**
     * Any neighbour index at or above atomCount is an implicit hydrogen, so the result is true
     * when the atom has at least one.
     */
    private boolean isImpHGiven( int ring )
    {
        for ( int j = 0; j < cHtab[ring].length; j++ )
            if ( cHtab[ring][j] >= atomCount ) { // implicit hydrogen
                return true;
            }
        return false;
    }

    /**
     * Any nonzero radical value counts as a radical.
     */
    private boolean isRadical( int ring )
    {
        boolean rad = false;
        if ( atomArray[ring].getRadical() != 0 ) {
            rad = true;
        }
        return rad;
    }

    /*
     * Sets the bond of aromatic atoms expecting exactly one double bond.
     */
    private void setFixableTerminalBond()
    {

        // Applies to unfixed aromatic atoms expecting no single and exactly one double, such as a
        // one-connected aromatic O.
        for ( int i = 0; i < atomCount; i++ )
            if ( fixed[i] != FIXED && isArA( i ) == true ) 
                if ( expectedBC[i][0] == 0 && expectedBC[i][1] == 1 ) {

                    // For these atoms the last aromatic-bonded neighbour slot is normally the only
                    // one; -1 means there is none.
                    int nb = getAraNbInd( i );

                    // Skipped when the neighbour has three or more aromatic bonds or the atom has
                    // more than three, leaving such atoms to the sweeps.
                    if ( nb != -1 && isCrossAraEnding( i ) == false ) {
                        int a2 = cHtab[i][nb];
                        // isNbCorrect is true while the atom's double count differs from its
                        // expectation, so the bond becomes double; otherwise the double is already
                        // present and this bond becomes single.
                        if ( isNbCorrect( i ) == true ) {
                            newbHtab[i][nb] = MolBond.DOUBLE;
                            newbHtab[a2][getIndex( a2, i )] = MolBond.DOUBLE;
                            fixingFlag = true;
                            fixed[i] = FIXED;
                            // The expectation is rewritten to the pattern just written, [0, 1]
                            // here and [1, 0] in the other branch, so the final count check
                            // accepts it.
                            expectedBC[i][0] = 0; expectedBC[i][1] = 1; 
                            expectedPieC[i] = 1;
                            // The partner is marked fixed only when this bond was its last EMPTY
                            // slot.
                            if( isFixedAtom( a2 ) == true ) {
                                fixed[a2] = FIXED;
                                expectedPieC[a2] = 1;
                            }
                        }
                        else {
                            newbHtab[i][nb] = MolBond.SINGLE;
                            newbHtab[a2][getIndex( a2, i )] = MolBond.SINGLE;
                            fixingFlag = true;
                            fixed[i] = FIXED;
                            expectedBC[i][0] = 1; expectedBC[i][1] = 0; 
                            expectedPieC[i] = 1;
                            if( isFixedAtom( a2 ) == true ) {
                                fixed[a2] = FIXED;
                                expectedPieC[a2] = 1;
                            }
                        }
                    }
                }
    }

    /*
     * Index of the last aromatic-bonded aromatic neighbour, -1 if none.
     */
    private int getAraNbInd( int a1 )
    {
        int item = 0, ind = -1;

        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true ) {
                // Only original aromatic bonds count; a non-aromatic bond to an aromatic atom is
                // ignored.
                MolBond bond = mol.getBond( bHtab[a1][a2] );
                if ( bond.getType() == MolBond.AROMATIC ) {
                    item = item + 1;
                    ind = j;
                }
            }
        }

        if ( item == 1 )
            return ind;

        return ind;
    }

    /**
     * Runs the rule-based passes, then sweeps until every aromatic atom is fixed or aCount + 1
     * sweeps have run, then checks counts and writes the bonds. Example: with aCount 6 the loop
     * ends after the seventh sweep at the latest, because countToMax then becomes 7 > 6. An atom
     * whose final counts disagree with expectedBC pulls its whole aromatic system into an island,
     * which setBonds leaves aromatic and reports as FALSE.
     */
    private void setAraBonds()
    {
        // Each pass sees the bonds written by the one before: one-kind atoms first, then
        // one-double terminal atoms, then crossing atoms bracketed by singles-only neighbours.
        setFixableSingleAraBond();
        setFixableTerminalBond();
        setFixableDoubleAraBonds();
                
        int countToMax = 0;
        
        boolean repeat = true;
        int oldFixingCount = fixingCount;
        // When neither of the first two passes completed an atom, a heuristic seed bond gives the
        // sweeps something to propagate from.
        if ( fixingFlag == false )
            setStartAtom();
        while ( repeat == true ) {
            int i;
           
            // The flag is cleared at the start of each sweep so the test after it reflects only
            // this sweep.
            for ( i = 0, fixingFlag = false; i < atomCount; i++ ) {
                boolean isNbFixedFlag = false;
                if ( fixed[i] != FIXED && isArA( i ) == true ) {
                    // An atom is completed only when isNbFixed finds its neighbourhood constrained
                    // enough; an assigned bond to a spiro aromatic atom vetoes it.
                    isNbFixedFlag = isNbFixed( i );
                    if ( missedAra == true )
                        isNbFixedFlag = false;
                }

                if ( isNbFixedFlag == true )
                    setNotFixedAraBonds( i );
            } 
            
            // Another sweep is needed while any aromatic atom is still unfixed.
            repeat = false;
            for ( int i1 = 0; i1 < atomCount && repeat == false; i1++ )
                if ( isArA( i1 ) == true && ( fixed[i1] != FIXED ) )
                    repeat = true;

            if( repeat == true ) {
                // A sweep that completed nothing would repeat unchanged, so a new seed bond is
                // placed first.
                if( !fixingFlag ) {
                    setStartAtom();
                }
            }
           
            // fixingCount reaching aCount ends the loop even if the scan above found unfixed
            // atoms.
            if ( aCount == fixingCount )
                repeat = false;
            
            countToMax = countToMax + 1;
            if ( countToMax > aCount ) {
                repeat = false;
            }

        } //end of while conditional

        // Island numbers here only need to differ from UNKNOWN, since setBonds tests nothing else;
        // each failed atom not yet in an island starts a trace covering its whole aromatic system.
        DearaFailed = new int[atomCount];
        if ( isBondSettingCorrect() != true ) {
            int island = 0;
            for( int i = 0; i < atomCount; i++ )
                if( isArA( i ) == true && DearaFailed[i] == FAILED ) {
                    if( fAraIsland[i] == UNKNOWN )
                        setFogyIsland( i, island );
                    island++;
                }
        }

        // The graph's valence check runs after the rewrite so it sees the new bond types.
        setBonds();
        mol.valenceCheck();
    }
    
    /**
     * x - 4*(x/4) is x mod 4 for non-negative totals; e.g. 10 gives 10 - 8 = 2 and is accepted,
     * while 8 gives 0 and is rejected.
     */
    private boolean isPieCorrect( int island )
    {
        if( islandPieC[island] - 4*(islandPieC[island]/4) != 2 )
            return false;
        return true;
    }

    /**
     * True when no aromatic neighbour has been given a double bond to this atom yet.
     */
    private boolean isXH2( int a1 )
    {
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true ) {
                int ind2 = getIndex( a1, a2 );
                if ( newbHtab[a1][ind2] == MolBond.DOUBLE )
                    return false;
            }
        }
        return true;
    }

    /**
     * Counts aromatic neighbours whatever the bond type; true only for exactly two.
     */
    private boolean isTwoAraNb( int a1 )
    {
        int count = 0;
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true ) {
                count = count + 1;
            }
        }
        if ( count == 2 ) {
            return true;
        }
        return false;
    }

    /*
     * A2-A1-A3 and A1 is bridge ?
     */
    private boolean isBridge( int a1 )
    {
        // A crossing atom itself is never a bridge.
        if ( isCrossArA( a1 ) == true ) {
            return false;
        }

        // True when at least two real neighbours are crossing atoms in the isCrossArA sense.
        int bridgeCount = 0;
        for ( int i = 0; i < cHtab[a1].length; i++ ) {
            int a2 = cHtab[a1][i];
            if ( a2 < atomCount && a2 >= 0 )
                if ( isCrossArA( a2 ) == true ) {
                    bridgeCount = bridgeCount + 1;
                }
        }
        if ( bridgeCount >= 2 ) {
            return true;
        }
        return false;
    }

    /**
     * Unlike crossArA, which counts original aromatic bonds, this counts neighbours that are
     * aromatic atoms whatever the bond type; three or more make it true.
     */
    private boolean isCrossArA( int a1 )
    {
        int count = 0;
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true ) {
                count = count + 1;
            }
        }
        if ( count >= 3 ) {
            return true;
        }
        return false;
    }

    /*
     * OK ---> true
     */
    private boolean isBondSettingCorrect( int island )
    {
        // Same per-atom count check as the whole-molecule version, limited to one island, and it
        // also totals the island's pi electrons.
        int pieCount = 0;
        boolean ok = true;
        for( int i = 0; i < atomCount; i++ )
            if( fAraIsland[i] == island ) {
                int singleCount = 0, doubleCount = 0;
                for( int j = 0; j < cHtab[i].length; j++ ) {
                    int nb = cHtab[i][j];
                    // Only aromatic bonds to aromatic atoms of the same island are counted.
                    if( isArA( nb ) == false )
                        continue;
                    if( isAraBondExist( i, nb ) == false )
                        continue;
                    if( fAraIsland[nb] != island )
                        continue;
                    int bond = newbHtab[i][j];
                    if( bond == MolBond.SINGLE )
                        singleCount++;
                    else if( bond == MolBond.DOUBLE )
                        doubleCount++;
                }
                // A mismatching atom is marked FAILED but the scan continues, so every failing
                // atom is recorded and the pi total covers the whole island.
                if( expectedBC[i][0] != singleCount || expectedBC[i][1] != doubleCount ) {
                    DearaFailed[i] = FAILED;
                    ok = false;
                }
                pieCount += expectedPieC[i];
            }
        islandPieC[island] = pieCount;
        return ok;
    }
    
    /**
     * bHtab is addressed by atom pair; an implicit-hydrogen index beyond the table raises
     * ArrayIndexOutOfBoundsException, which is treated as no aromatic bond.
     */
    private boolean isAraBondExist( int atom1, int atom2 )
    {
        try {
            if( mol.getBond( bHtab[atom1][atom2] ).getType() != MolBond.AROMATIC )
                return false;
        } catch( ArrayIndexOutOfBoundsException e ) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks every aromatic atom: the singles and doubles assigned on its original aromatic bonds
     * to aromatic atoms must equal expectedBC exactly. Example: a benzene carbon expecting [1, 1]
     * passes with one SINGLE and one DOUBLE ring slot, while two DOUBLE slots give doubleCount 2
     * and mark it FAILED. EMPTY slots count as neither single nor double.
     */
    private boolean isBondSettingCorrect()
    {
        // Reallocated here, so only the failures of the latest check are kept.
        DearaFailed = new int[atomCount];
        boolean ok = true;
        for( int i = 0; i < atomCount; i++ )
            if( isArA( i ) == true ) {
                int singleCount = 0, doubleCount = 0;
                for( int j = 0; j < cHtab[i].length; j++ ) {
                    int nb = cHtab[i][j];
                    if( isArA( nb ) == false )
                        continue;
                    if( mol.getBond( bHtab[i][nb] ).getType() != MolBond.AROMATIC )
                        continue;
                    int bond = newbHtab[i][j];
                    if( bond == MolBond.SINGLE )
                        singleCount++;
                    else if( bond == MolBond.DOUBLE )
                        doubleCount++;
                }
                if( expectedBC[i][0] != singleCount || expectedBC[i][1] != doubleCount ) {
                    DearaFailed[i] = FAILED;
                    ok = false;
                }
            }
        return ok;
    }
	
    /*
     * Marks the aromatic system reachable from idx through aromatic bonds.
     */
    private void setFogyIsland( int idx, int islandNum )
    {
        // Breadth-first walk over aromatic bonds starting at idx, giving every reached atom the
        // island number and adding its pi count to actPieCount.
        int j = 0;
        int y = idx;
        boolean x = true;
       	// vArr holds each reached atom's distance from idx, 0 meaning not reached; x1 is the queue
       	// of reached atoms, with j as its tail and i2 as its head.
       	int[] vArr = new int[atomCount];
       	int[] x1 = new int[atomCount];
        for( int i11 = 0; i11 < atomCount; i11++ )
            x1[i11] = -1;

        int i1 = 1;
        int i2 = 0;
        // The start atom is marked and counted here because the test against idx keeps the walk
        // from reaching it again.
        fAraIsland[idx] = islandNum;
        actPieCount += expectedPieC[idx];

        // The loop ends when the queue head finds no entry; i1 is the distance given to atoms
        // found from the current one. Example: from atom 0 of a benzene ring, atoms 1 and 5 get
        // distance 1, then 2 and 4 get 2, then 3 gets 3; six atoms of one pi electron each give
        // actPieCount 6.
        for( int i3 = 0; ( i1 < atomCount + 1 ) & x; i3++ ) {
            if( y != -1 ) {
                int v4 = cHtab[y].length;
                for( int i4 = 0; i4 < v4; i4++ ) {
                    int v2 = cHtab[y][i4];
                    if( ( v2 < atomCount ) && ( v2 >= 0 ) ) {
                        if( ( vArr[v2] == 0 ) & ( v2 != idx ) ) {
                            // Only aromatic, non-spiro atoms joined by an original aromatic bond
                            // are added; the visit test uses the local vArr, so an atom numbered
                            // by an earlier trace is renumbered.
                            if( ( isArA( v2 ) == true) && ( spiroArA[v2] == false) ) {
                                int type;
                                type = mol.getBond( bHtab[v2][y] ).getType();
                                if( type == MolBond.AROMATIC ) {
                                    vArr[v2] = i1;
                                    x1[j++] = v2;
                                    fAraIsland[v2] = islandNum;
                                    // Each atom's pi contribution is added once, when it is first
                                    // reached.
                                    actPieCount += expectedPieC[v2];
                                }
                            }
                        }
                    }
                }
            }

            // Advances to the next queued atom; its distance plus one becomes the distance for its
            // own new neighbours.
            if( x1[i2] != -1 ) {
                y = x1[i2];
                i1 = vArr[y] + 1;

                x = true;
            } else
                x = false;
            i2++;
        }
    }
	
    /**
     * Seed rule for charged centres and oxide-like carbon: an N anion expecting two singles, a C
     * anion expecting two or three, a C cation expecting three, and a neutral C with an exocyclic
     * double bond expecting two get those singles written into their EMPTY aromatic slots.
     */
    private boolean setMinusChgAraAtoms()
    {
        int row, charge, bond;
        boolean ok = false;

        for ( int i = 0; i < atomCount; i++ )
            if ( isArA( i ) == true ) {
                row = atomArray[i].getAtno();
                charge = atomArray[i].getCharge();
                if ( charge == -1 ) {  // Anion
                    if ( row == 7 ) {
                        if ( expectedBC[i][0] == 2 ) { // N-
                            setSingleOrDoubleBond( i, 2, MolBond.SINGLE );
                            if ( isFixedAtom( i ) == true )
                                ok = true;
                        }
                    } else if ( row == 6 ) {  // C-
                        bond = expectedBC[i][0];
                        if ( bond == 2 || bond == 3 ) {
                            setSingleOrDoubleBond( i, bond, MolBond.SINGLE );
                            if ( isFixedAtom( i ) == true )
                                ok = true;
                        }
                    }
                } else if ( charge == 1 ) { // cation
                    if ( row == 6 ) {
                        if ( expectedBC[i][0] == 3 ) {
                            setSingleOrDoubleBond( i, 3, MolBond.SINGLE );
                            if ( isFixedAtom( i ) == true )
                                ok = true;
                        }
                    }
                } else if ( charge == 0 ) {
                    if ( row == 6 ) {
                        if ( isArAOxideLike( i ) == true ) {
                            if ( expectedBC[i][0] == 2 ) { // C
                                setSingleOrDoubleBond( i, 2, MolBond.SINGLE );
                                if ( isFixedAtom( i ) == true )
                                    ok = true;
                            }
                        }
                    }
                }
            }

        return false;
    }
	
    /**
     * Tries the seed rules from most to least specific and stops at the first one that reports
     * success: charged centres, a heteroatom between crossing atoms, one-kind atoms, a double
     * between non-crossing atoms with the stricter then the looser test, and finally a double
     * between two crossing atoms.
     */
    private void setStartAtom()
    {
        if ( setMinusChgAraAtoms() == true )
            return;
        if ( setXDBBond( false ) )
            return;
        if ( setFixableSingleAraBond() )
            return;
        if ( setSimpleDBond1() )
            return;
        if ( setSimpleDBond2() )
            return;
        if ( setEmptyDBCrossBond() )
            return;
    }
    
    /**
     * True once any original aromatic bond of the atom has a non-EMPTY slot; hydrogen and
     * non-aromatic slots do not count.
     */
    private boolean isBondedYet( int ring )
    {
        for ( int j = 0; j < cHtab[ring].length; j++ ) {
            int v1 = cHtab[ring][j];
            if ( v1 < atomCount && v1 >= 0 ) {
                int ind1 = getIndex( ring, v1 );
                if( (newbHtab[ring][ind1] != EMPTY) && ( mol.getBond( bHtab[ring][v1] ).getType() == MolBond.AROMATIC ) ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True when a real neighbour is flagged in tArA; hydrogen indices are skipped.
     */
    private boolean isTaraNbExist( int ring )
    {
        for ( int j = 0; j < cHtab[ring].length; j++ ) {
            int v1 = cHtab[ring][j];
            if ( v1 < atomCount && v1 >= 0 && tArA[v1] == true )
                return true;
        }
        return false;
    }

    /*
     * True if an aromatic neighbour is a crossing atom or there are more than three aromatic neighbours.
     */
    private boolean isCrossAraEnding( int a1 )
    {
        int arCount = 0;
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true ) {
                MolBond bond = mol.getBond( bHtab[a1][a2] );
                if ( bond.getType() == MolBond.AROMATIC ) {
                    // The neighbour test uses aromatic bond counts, so an atom bonded to a
                    // ring-fusion atom returns true at once.
                    if ( getAraNbCount( a2 ) >= 3 ) {
                        return true;
                    }
                    arCount++;
                }
            }
        }

        if ( arCount > 3 ) {
            return true;
        }
        return false;
    }

    /**
     * Tops up both kinds, singles first and then doubles, each call reduced by the slots already
     * holding that type. Example: a carbon expecting [1, 1] with one DOUBLE slot gets its
     * remaining EMPTY ring slot set SINGLE and the double call adds nothing. fixingCount rises
     * only when the atom has no EMPTY slot left.
     */
    private void setNotFixedAraBonds( int a1 )
    {
        setSingleOrDoubleBond( a1, expectedBC[a1][0], MolBond.SINGLE );
        setSingleOrDoubleBond( a1, expectedBC[a1][1], MolBond.DOUBLE );
        if ( isFixedAtom( a1 ) == true ) {
            fixed[a1] = FIXED;
            fixingFlag = true;
            fixingCount++;
        }
    }

    /*
     * If neighbour atoms are fixed or X=, then true.
     */
    private boolean isNbFixed( int a1 )
    {
        // missedAra tells the caller to skip the atom when an assigned bond leads to a spiro
        // aromatic atom.
        int nbCount = 0;
        missedAra = false;
        for ( int i = 0; i < cHtab[a1].length; i++ ) {
            int a2 = cHtab[a1][i];
            int bondType = newbHtab[a1][i];
            // Every non-EMPTY slot counts, including implicit-hydrogen and non-aromatic bonds.
            if ( bondType != EMPTY ) {
                // A double already present settles the atom at once when it leads to an aromatic
                // atom or the atom is carbon.
                if ( bondType == MolBond.DOUBLE ) {
                    missedAra = false;
                    if ( isArA( a2 ) == true )
                        return true;
                    if ( atomArray[a1].getAtno() == 6 ) {
                        return true;
                    }
                }
                if ( a2 < atomCount && a2 >= 0 && spiroArA[a2] == true ) {
                    missedAra = true;
                }
                nbCount = nbCount + 1;
            }
        }

        // Example: a benzene carbon starts with nbCount 1 from its hydrogen slot and has three
        // slots, so it waits; once one ring bond is set, nbCount 2 returns true. An atom with only
        // two slots is ready after one assignment.
        if ( nbCount >= 2 ) {
            return true;
        } else if ( nbCount == 1 ) {
            if ( cHtab[a1].length == 2 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for atoms marked as crossing by setCrossAraAtom.
     */
    private boolean isCrossAraAtom( int ring )
    {
        if ( crossArA[ring] == FIXED )
            return true;

        return false;
    }

    /*
     * Marks atoms with at least three aromatic bonds.
     */
    private void setCrossAraAtom( int ring )
    {
        // Counts only original aromatic bonds to aromatic atoms; three or more make the atom a
        // crossing atom.
        int count = 0;
        for ( int i = 0; i < cHtab[ring].length; i++ ) {
            int v1 = cHtab[ring][i];
            if ( isArA( v1 ) == true ) {
                MolBond bond = mol.getBond( bHtab[ring][v1] );
                if ( bond.getType() == MolBond.AROMATIC ) {
                    count = count + 1;
                }
            }
        }
        if ( count >= 3 ) {
            crossArA[ring] = FIXED;
        }
    }

    /*
     * Sets the first empty aromatic bond between two crossing atoms to double.
     */
    private boolean setEmptyDBCrossBond()
    {
        // The last seed rule: the first EMPTY bond between two crossing atoms, such as a
        // ring-fusion bond, becomes double on both sides.
        for ( int i = 0; i < atomCount; i++ )
            if ( crossArA[i] == FIXED ) {
                for ( int j = 0; j < cHtab[i].length; j++ ) {
                    int a2 = cHtab[i][j];
                    if ( isArA( a2 ) == true && mol.getBond( bHtab[i][a2] ).getType() == MolBond.AROMATIC
                            && crossArA[a2] == FIXED && newbHtab[i][j] == EMPTY ) {
                        newbHtab[i][j] = MolBond.DOUBLE;
                        int ind2 = getIndex( a2, i );
                        newbHtab[a2][ind2] = MolBond.DOUBLE;
                        return true;
                    }
                }
            }
        return false;
    }

    /*
     * True if no aromatic neighbour of the two atoms is a heteroatom.
     */
    private boolean isSingleCrossBond( int a1, int a5 )
    {
        // Both atoms' aromatic neighbours are scanned; a neighbour shared by the two is seen from
        // both sides.
        int crossCount = 0;
        int heteroCount = 0;
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int nb = cHtab[a1][j];
            if ( isArA( nb ) == true ) {
                if ( crossArA[nb] == FIXED )
                    crossCount++;
                if ( atomArray[nb].getAtno() != 6 )
                    heteroCount++;
            }
        }
        for ( int j = 0; j < cHtab[a5].length; j++ ) {
            int nb = cHtab[a5][j];
            if ( isArA( nb ) == true ) {
                if ( crossArA[nb] == FIXED )
                    crossCount++;
                if ( atomArray[nb].getAtno() != 6 )
                    heteroCount++;
            }
        }
        // Any non-carbon aromatic neighbour of either atom makes the result false, whatever
        // crossCount is.
        if ( heteroCount != 0 )
            return false;
        return true;
    }

    /*
     * Double bond between two unbonded non-crossing atoms, both next to a crossing atom.
     */
    private boolean setSimpleDBond1()
    {
        // Both atoms must be aromatic, not crossing, expect a double and have no aromatic bond
        // assigned yet; isNoCrossNbExist must also return false for each, so neither may have an
        // aromatic-bonded crossing neighbour. The first such pair in atom order gets the double.
        for ( int i = 0; i < atomCount; i++ )
            if ( isArA( i ) == true && crossArA[i] != FIXED && expectedBC[i][1] != 0
                    && isNoCrossNbExist( i ) == false && isBondedYet( i ) == false ) {
                for ( int j = 0; j < cHtab[i].length; j++ ) {
                    int a2 = cHtab[i][j];
                    if ( isArA( a2 ) == true && mol.getBond( bHtab[i][a2] ).getType() == MolBond.AROMATIC
                            && crossArA[a2] != FIXED && expectedBC[a2][1] != 0
                            && isNoCrossNbExist( a2 ) == false && isBondedYet( a2 ) == false ) {
                        // Written on both ends so the two slots of the bond agree.
                        newbHtab[i][j] = MolBond.DOUBLE;
                        int ind2 = getIndex( a2, i );
                        newbHtab[a2][ind2] = MolBond.DOUBLE;
                        return true;
                    }
                }
            }
        return false;
    }

    /*
     * Double bond between two unbonded non-crossing atoms.
     */
    private boolean setSimpleDBond2()
    {
        // Drops the crossing-neighbour test of setSimpleDBond1, so it can seed next to a fusion
        // atom when the stricter rule found nothing.
        for ( int i = 0; i < atomCount; i++ )
            if ( isArA( i ) == true && crossArA[i] != FIXED && expectedBC[i][1] != 0 && isBondedYet( i ) == false ) {
                for ( int j = 0; j < cHtab[i].length; j++ ) {
                    int a2 = cHtab[i][j];
                    if ( isArA( a2 ) == true && mol.getBond( bHtab[i][a2] ).getType() == MolBond.AROMATIC
                            && crossArA[a2] != FIXED && expectedBC[a2][1] != 0 && isBondedYet( a2 ) == false ) {
                        newbHtab[i][j] = MolBond.DOUBLE;
                        int ind2 = getIndex( a2, i );
                        newbHtab[a2][ind2] = MolBond.DOUBLE;
                        return true;
                    }
                }
            }
        return false;
    }

    /*
     * True if the atom has a crossing atom as aromatic-bonded neighbour.
     */
    private boolean isNoCrossNbExist( int a1 )
    {
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( isArA( a2 ) == true && mol.getBond( bHtab[a1][a2] ).getType() == MolBond.AROMATIC
                    && crossArA[a2] == FIXED )
                return true;
        }
        return false;
    }

    /**
     * Seeds a double on the first heteroatom in atom order that expects a double, has no aromatic
     * bond assigned, is unfixed, and is aromatically bonded to at least two unfixed crossing atoms
     * that also expect a double. With flag false at least one of those crossing neighbours must
     * already have an assigned aromatic bond, and the bond to the last such neighbour is chosen.
     * With flag true none need be bonded, and the first candidate is used when none is.
     */
    private boolean setXDBBond( boolean flag )
    {
        int findCount = 0;
        int countN = 0;
        int keepAtom = 0;
        int keepNb = 0;
        int keepInd = 0;
        int foundNb = -1;
        int foundInd = -1;
        int foundAtom = -1;
        boolean found = false;

        // looks for a non-carbon aromatic atom next to at least two crossing aromatic atoms
        for ( int v3 = 0; v3 < atomCount && found == false; v3++ ) {
            if ( isArA( v3 ) == true && atomArray[v3].getAtno() != 6 && expectedBC[v3][1] != 0
                    && isBondedYet( v3 ) == false && fixed[v3] != FIXED ) {
                findCount = 0;
                countN = 0;
                for ( int v2 = 0; v2 < cHtab[v3].length; v2++ ) {
                    int v1 = cHtab[v3][v2];
                    if ( isArA( v1 ) == true && mol.getBond( bHtab[v3][v1] ).getType() == MolBond.AROMATIC
                            && crossArA[v1] == FIXED && expectedBC[v1][1] != 0 && fixed[v1] != FIXED ) {
                        // A bonded crossing neighbour overrides the first candidate, so the last
                        // bonded one wins.
                        if ( isBondedYet( v1 ) == true ) {
                            keepNb = v1;
                            keepInd = v2;
                            keepAtom = v3;
                            countN = countN + 1;
                        }
                        if ( findCount == 0 ) {
                            keepNb = v1;
                            keepInd = v2;
                            keepAtom = v3;
                        }
                        findCount = findCount + 1;
                    }
                }
                // The loop condition stops the scan right after this, so findCount and countN
                // still describe the chosen atom afterwards.
                if ( findCount >= 2 && countN != 0 ) {
                    foundNb = keepNb;
                    foundAtom = keepAtom;
                    foundInd = keepInd;
                    found = true;
                }
            }
        }
       
        if ( foundInd != -1 ) {
            keepNb = foundNb;
            keepAtom = foundAtom;
            keepInd = foundInd;
        }
        // Both bond slots are set to DOUBLE; getIndex finds the heteroatom's slot in the
        // neighbour's row.
        if ( flag == false && findCount >= 2 && countN != 0 ) {
            newbHtab[keepAtom][keepInd] = MolBond.DOUBLE;
            int v5 = getIndex( keepNb, keepAtom );
            newbHtab[keepNb][v5] = MolBond.DOUBLE;
            return true;
        }
        if ( flag == true && findCount >= 2 ) {
            newbHtab[keepAtom][keepInd] = MolBond.DOUBLE;
            int v5 = getIndex( keepNb, keepAtom );
            newbHtab[keepNb][v5] = MolBond.DOUBLE;
            return true;
        }
        return false;
    }

    /*
     * Number of aromatic-bonded aromatic neighbours.
     */
    private int getAraNbCount( int v4 )
    {
        int count = 0;
        for ( int v2 = 0; v2 < cHtab[v4].length; v2++ ) {
            int v1 = cHtab[v4][v2];
            if ( isArA( v1 ) == true ) {
                // Implicit hydrogens fail isArA above, and a non-aromatic bond to an aromatic atom
                // is not counted.
                MolBond bond = mol.getBond( bHtab[v4][v1] );
                int x1 = bond.getType();
                if ( x1 == MolBond.AROMATIC ) {
                    count = count + 1;
                }
            }
        }

        return count;
    }

    /**
     * Makes atom v3 carry count aromatic bonds of the given type. The first loop subtracts slots
     * already holding that type on original aromatic bonds; the second writes the type into EMPTY
     * slots to aromatic neighbours in adjacency order, on both ends, until the remainder reaches
     * zero, marking each neighbour fixed when that was its last EMPTY slot. Example: count 2 with
     * one SINGLE already present writes one more SINGLE. A count of zero or less writes nothing.
     */
    private void setSingleOrDoubleBond( int v3, int count, int type )
    {
        int oldType, v2, v5;

        oldType = type;
        for ( v2 = 0; v2 < cHtab[v3].length; v2++ ) {
            int ring = cHtab[v3][v2];
            if ( isArA( ring ) == true ) {
                MolBond bond = mol.getBond( bHtab[v3][ring] );
                int x1 = bond.getType();
                if ( x1 == MolBond.AROMATIC ) {
                    if ( newbHtab[v3][v2] == type ) {
                        count = count - 1;
                    }
                }
            }
        }

        type = oldType;
        for ( v2 = 0; v2 < cHtab[v3].length; v2++ ) {
            // Checked before each slot, so once the count is met the remaining EMPTY slots stay
            // free for the other bond type.
            if ( count <= 0 ) {
                break;
            }
            int v1 = cHtab[v3][v2];
            if ( v1 < atomCount && v1 >= 0 ) {
                if ( isArA( v1 ) == true && newbHtab[v3][v2] == EMPTY ) {
                    newbHtab[v3][v2] = type;
                    v5 = getIndex( v1, v3 );
                    newbHtab[v1][v5] = type;

                    if ( isFixedAtom( v1 ) == true ) {
                        fixed[v1] = FIXED;
                        fixingFlag = true;
                        fixingCount++;
                    }
                    type = oldType;
                    count = count - 1;
                }
            }
        }

    }

    /**
     * Counts assigned doubles and singles on aromatic bonds to aromatic atoms; the result is false
     * when the double count already equals expectedBC[a1][1] and true otherwise.
     */
    private boolean isNbCorrect( int a1 )
    {
        int required1 = expectedBC[a1][0];
        int required2 = expectedBC[a1][1];
        int count1 = 0, count2 = 0;
        for( int j = 0; j < cHtab[a1].length; j++ ) {
            int nb = cHtab[a1][j];
            if( isArA( nb ) == false )
                continue;
            if( mol.getBond( bHtab[nb][a1] ).getType() != MolBond.AROMATIC )
                continue;
            int bond = newbHtab[a1][j];
            if( bond == MolBond.DOUBLE )
                count2++;
            else if( bond == MolBond.SINGLE )
                count1++;
        }
        if( count2 == required2 )
            return false;
        else
            return true;
    }

    /**
     * Hydrogen and non-aromatic slots are never EMPTY, so only the atom's aromatic bonds decide
     * whether it counts as complete.
     */
    private boolean isFixedAtom( int v1 )
    {
        for ( int v2 = 0; v2 < cHtab[v1].length; v2++ ) {
            if ( newbHtab[v1][v2] == EMPTY ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position of atom2 in atom1's neighbour row; it returns 0 when atom2 is not a neighbour, so
     * callers must pass adjacent atoms or slot 0 would be addressed.
     */
    private int getIndex( int atom1, int atom2 )
    {
        for ( int i = 0; i < cHtab[atom1].length; i++ ) {
            if ( cHtab[atom1][i] == atom2 ) {
                return i;
            }
        }
        return 0;
    }
    /*
     * N-oxide-like atoms: double bond to a neighbour through a non-aromatic bond.
     * The neighbour is stored in AraOxNb.
     */
    private boolean isArAOxideLike( int a1 )
    {
        // Looks for a non-aromatic double bond to a real neighbour; hydrogen indices are skipped.
        for ( int j = 0; j < cHtab[a1].length; j++ ) {
            int a2 = cHtab[a1][j];
            if ( a2 < atomCount && a2 >= 0 ) {
                // isAraBondExist is called with the neighbour first, the same pair in the other
                // order.
                if ( isAraBondExist( a2, a1 ) == false ) {
                    int bondType = mol.getBond( bHtab[a1][a2] ).getType();
                    if ( bondType == MolBond.DOUBLE ) {
                        // The first match wins and is left in the field for the caller to read.
                        AraOxNb = a2;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    private boolean isArA( int a1 )
    {
        // Implicit-hydrogen indices at or above atomCount and negative indices are never aromatic,
        // so callers may pass raw cHtab entries.
        if ( a1 >= atomCount )
            return false;
        else if ( a1 < 0 )
            return false;
        else if ( araAtom[a1] == KNOWN ) {
            return true;
        }

        return false;
    }
    /*
     * true if the aromatic neighbours of a5, except a1 and a2, have no double bond
     */
    private boolean isSingleNB( int a1, int a2, int a5 )
    {
        // True when every aromatic neighbour of a5 other than a1 and a2 has no assigned double
        // bond to an aromatic atom.
        for ( int i = 0; i < cHtab[a5].length; i++ ) {
            int nb = cHtab[a5][i];
            if ( isArA( nb ) == true && nb != a1 && nb != a2 && isXH2( nb ) == false )
                return false;
        }
        return true;
    }
    /*
     * true if the two atoms share a neutral C or Si neighbour
     */
    private boolean isCommonAraExist( int a1, int a5 )
    {
        int a2, ring, atmNo;
        boolean commonRingExist = false;

        // Compares each neighbour of a1 with each neighbour of a5 and stops at the first shared
        // neutral C or Si; implicit-hydrogen indices are skipped on both sides.
        for ( int i = 0; i < cHtab[a1].length; i++ ) {
            ring = cHtab[a1][i];
            if ( ring < atomCount && ring >= 0 ) {
                for ( int j = 0; j < cHtab[a5].length; j++ ) {
                    a2 = cHtab[a5][j];
                    if ( a2 < atomCount && a2 >= 0 )
                        if ( a2 == ring ) {
                            MolAtom atm = mol.getAtom( a2 );
                            atmNo = atm.getAtno();
                            if ( ( atmNo == 6 ) || ( atmNo == 14 ) ) {
                                if ( atm.getCharge() == 0 ) {
                                    commonRingExist = true;
                                    break;
                                }
                            }
                        }
                }
                if ( commonRingExist == true ) {
                    break;
                }
            }
        }
        return commonRingExist;
    }
    /*
     * N with a double bond to an aromatic neighbour
     */
    private boolean isPyridineN( int atom )
    {
        // Only nitrogen qualifies; any DOUBLE slot to an aromatic neighbour makes the result true.
        int atnoA7;
        atnoA7 = mol.getAtom( atom ).getAtno();
        if (atnoA7 == 7) {
            for ( int i = 0; i < cHtab[atom].length; i++ ) {
                int v1 = cHtab[atom][i];
                if ( isArA( v1 ) == true ) {
                    int ind1 = getIndex( atom, v1 );
                    if ( newbHtab[atom][ind1] == MolBond.DOUBLE ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /*
     * neutral N with one implicit hydrogen
     */
    private boolean isNH( int atom )
    {
        // The hydrogen count is read from the atom, not from cHtab; a charged NH does not qualify.
        MolAtom atom1 = mol.getAtom( atom );
        if ( atom1.getAtno() == 7 ) {
            int iHCount = atom1.getImplicitHcount();
            int chgCount = atom1.getCharge();
            if ( iHCount == 1 && chgCount == 0 ) {
                return true;
            } else
                return false;
        }
        return false;
    }

    /**
     * Copies the new types into the graph for each bond between two aromatic atoms that are both
     * outside every island; a bond touching an island keeps its aromatic type and sets the result
     * FALSE. Each bond is met from both ends and receives the same value twice. EMPTY slots are
     * never written, so an unassigned bond between island-free atoms stays aromatic without
     * lowering the flag.
     */
    private void setBonds()
    {
        int bond;
        for ( int a1 = 0; a1 < atomCount; a1++ ) {
            for ( int j = 0; j < cHtab[a1].length; j++ ) {
                int a2 = cHtab[a1][j];
                if ( isArA( a2 ) == true && isArA( a1 ) == true ) {
                    // Island atoms are those failing the count check or a Hückel test; their bonds
                    // are not touched.
                    if ( fAraIsland[a2] == UNKNOWN && fAraIsland[a1] == UNKNOWN ) {
                        bond = newbHtab[a1][j];
                        if ( bond != EMPTY ) {
                            MolBond bond1 = mol.getBond( bHtab[a1][a2] );
                            int f = bond1.getFlags();
                            // clears the bond type and stereo bits
                            f = f & ~0xf & ~0x3f0 | bond;
                            // Both & masks are applied before | adds the new bond type into the
                            // cleared field.
                            bond1.setFlags( f );
                        }
                    } else {
                        DEARA_FLAG = Boolean.FALSE;
                    }

                }
            }
        }
    }

}
