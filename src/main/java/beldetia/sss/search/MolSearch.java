package beldetia.sss.search;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.Dumper;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic structure search.
 *
 * This class can be used to search molecule or reaction structures. 
 * Search options are set with the {@link MolSearchOptions} object.
 * Depending on the options and on the structures, the search is carried out
 * by a specialized searcher (substructure, R-group, reaction, Markush,
 * Markush duplicate, homology, undefined R-atom or Markush MCS search).<br>
 *
 * Search methods are described in the {@link Search} abstract class.<br>
 *
 * <b>Error handling:</b>
 * <ul>
 * <li>SearchExceptions and LicenseExceptions are re-thrown unchanged
 * <li>Other exceptions are wrapped in a SearchException whose message
 *      contains the query and the target.
 * </ul>
 *
 * @see SearchHit
 * @see SearchException
 * @see MolSearchOptions
 * @see SearchConstants
 * @see Molecule
 */
public class MolSearch extends Search implements Licensable {

   ///////////////////////////////////////////////////////////////////
   ////////////////////////// Class variables ////////////////////////
   ///////////////////////////////////////////////////////////////////
   /**
    * No search mode selected yet
    */
   private static final int UKNOWN_SEARCH_MODE = 0;

   /**
    * Normal substructure search mode selected
    */
   private static final int SUBSTRUCTURE_SEARCH_MODE = 1;

   /**
    * R-group search mode selected
    */
   private static final int RGROUP_SEARCH_MODE = 2;

   /**
    * Reaction search mode selected
    */
   private static final int REACTION_SEARCH_MODE = 3;

   /**
    * Markush substructure search mode selected
    */
   private static final int MARKUSH_SEARCH_MODE = 4;

   /**
    * Markush duplicate search mode selected
    */
   private static final int MARKUSH_DUPLICATE_SEARCH_MODE = 5;

   /**
    * Markush homology search mode selected
    */
   private static final int MARKUSH_HOMOLOGY_SEARCH_MODE = 6;

   /**
    * Homology query search selected
    */
   private static final int HOMOLOGY_QUERY_SEARCH_MODE = 7;

   /**
    * Undefined R atom matching group search selected
    */
   private static final int UNDEFINED_RATOM_SEARCH_MODE = 8;

   /**
    * Markush MCS
    */
   private static final int MARKUSH_MCS_SEARCH_MODE = 9;


   ///////////////////////////////////////////////////////////////////
   ////////////////////////// Class data /////////////////////////////
   ///////////////////////////////////////////////////////////////////
   // Search mode of this instance
   private int searchMode = UKNOWN_SEARCH_MODE;

   // Query and target are initialized
   private boolean queryInitialized = false;
   private boolean targetInitialized = false;

   // Search parameters are set
   private boolean parametersInitialized = false;

   // Searcher instance is selected
   private boolean searcherInitialized = false;

   // Working query and target structures; the target as set by the user
   // is kept in unStandardizedTarget.
   private Molecule target;
   private Molecule query;
   private String queryAsString = "";

   // storing excluded atoms specified by setQuery() and setTarget()
   private int[] excludedTargetAtoms;
   private int[] excludedQueryAtoms;

   // search algorithm helpers
   private RgSearch rgSearch;
   private ReactionSearch reactionSearch;
   private StructureSearch structureSearch;
   private MarkushSGSearch markushSearch = null;
   private StructureSearch markushPerfectSearch = null;
   private HomologySGSearch markushHomologySearch = null;
   private UndefinedRAtomSearch undefinedRAtomSearch = null;
   private MarkushMCSSearch markushMCSSearch = null;

   // search algorithm in use
   private Search searcher;

   // query and target are exchanged in superstructure search;
   // we remember the search type in order to be able to detect a change
   private boolean prevSuperstructureSearch = false;

   // search filtering
   private String filteringExpression = null;
   private SearchContext filteringContext = null;
   private ChemJEP filteringJEP = null;
   private Evaluator filteringEvaluator = null;
   private int filteringLevel = 0;
   // filteringLevel = 0: not yet set
   //                  1: variable molecule is bound to target
   //                  2: variable molecule is bound to query
   //                  3: variable molecule is unbound
   private boolean filteringOK = true;
   private boolean filterInitialized = false;

   // enumerator of the current query (the target in superstructure search)
   private MolEnumerator molEnum = null;
   private Molecule nextQuery = null;

   private Standardizer standardizer = null;
   private File evaluatorConfig = null; // if null then the default config will be used
   protected boolean isQueryStandardizable = false;
   protected boolean isTargetStandardizable = false;
   protected boolean isOrigTargetMayBeMarkush = true;
   private Molecule unStandardizedTarget = null;
   private boolean isQueryEnumerable = false;


   private boolean findFirstState = true;
   private String licenseEnvironment = "";

   private boolean isQueryInString = false;  

   private static final Logger logger = Logger.getLogger(MolSearch.class.getName());

   private TautomerizationPlugin tautomerizationPlugin = null; 
   private boolean isTautomerDuplicateFiltering = false;

   //Current target/query, depending on whether it is a superstructure-search or not
   //Enumeration is activated for current target/query! (if it is set true by the user.)
   private Molecule enumQuery; 


   ///////////////////////////////////////////////////////////////////
   /////////////////// Search Instance Methods ///////////////////////
   ///////////////////////////////////////////////////////////////////

   /**
    * Sets the target for the search. The target is standardized when the
    * search is initialized.
    *
    * @param mol the target to search in.
    */
   @Override
   public void setTarget(Molecule mol) {
      // A null target is passed straight to the searcher, in the searcher's query slot in
      // superstructure search; a non-null one is kept unstandardized until initSearch.
      if (mol == null) {
         // target will be set to null;
         unStandardizedTarget = mol;
         target = mol;
         if (searcher != null) {
            if (this.searchOptions.isSuperstructureSearch()) {
               searcher.setQuery(mol);
            } else {
               searcher.setTarget(mol);
            }
         }
      } else {
         unStandardizedTarget = mol.getSimplifiedMolecule();
         // target will be set in initSearch()
         target = null;
      }
      clearMatch();
      excludedTargetAtoms = null;
      targetInitialized = false;
      findFirstState = true;
   }

   /**
    * Sets the target and the excluded atoms. The target is standardized when
    * the search is initialized.
    *
    * @param mol the target molecule to search in
    * @param exclude an array of atom indices [0..mol.getAtomCount()-1] which
    * should not be considered during search 
    */
   @Override
   public void setTarget(Molecule mol, int[] exclude) {
      setTarget(mol);
      // Set after setTarget, which clears excluded atoms.
      excludedTargetAtoms = exclude;
   }

   /**
    * Definition for {@link #setTarget} 
    * @param mol the target to search in.
    */
   public void setMolecule(Molecule mol) {
      setTarget(mol);
   }


   /**
    * Returns the target molecule as it was set (not standardized).
    *
    * @return target
    */
   @Override
   public Molecule getTarget() {
      return unStandardizedTarget;
   }


   /**
    * Returns the working target molecule.
    * @return the working target
    */
   public Molecule getMolecule() {
      return target;
   }
    
   
   /**
    * Sets the query to search. Checks the license.
    * @param mol the query
    */
   @Override
   public void setQuery(Molecule mol) {
     // The license is checked whenever a query molecule is set.
     checkLicense();
     query = mol.getSimplifiedMolecule();
     isQueryInString = false; 
     resetPreconditions();
   }

   /**
    * Clears the prematch, the excluded query atoms and the query initialization state.
    */
   private void resetPreconditions() {
      clearMatch();
      excludedQueryAtoms = null;
      queryInitialized = false;
      findFirstState = true;
   }

   /**
    * The method sets query to the specified molecule and adds atoms
    * of the query that should not be mapped to any atom of the target
    * @param mol a molecule
    * @param exclude an array of atom numbers in the query which should
    * not be mapped to any atoms
    */
   @Override
   public void setQuery(Molecule mol, int[] exclude) {
      setQuery(mol);
      // Set after setQuery, which clears excluded query atoms.
      excludedQueryAtoms = exclude;
   }

   /**
    * Returns with the query structure.
    * @return a query structure set for the search or <CODE>null</CODE>
    * if the query is not set yet.
    */
   @Override
   public Molecule getQuery() {
      return query;
   }

   /**
    * Sets the query as a string which will be converted
    * to a {@link beldetia.struc.Molecule} when the search is initialized
    * @param queryString the query string
    */
   public void setQuery(String queryString) {
      this.queryAsString = queryString;
      isQueryInString = true; 

      resetPreconditions();
   }

   /**
    * Definition for {@link #getQuery} 
    * @return the query structure set for the search
    */
   public Molecule getQueryStructure() {
      return getQuery();
   }

   /**
    * Definition for {@link #setQuery}
    * @param mol the query
    */
   public void setQueryStructure(Molecule mol) {
      setQuery(mol);
   }

   /**
    * Standardizes query and target with the specified standardizer.
    * 
    * @param st Standardizer instance
    * @param bq true if query has to be standardized, otherwise false
    * @param bt true if target has to be standardized, otherwise false
    */
   public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
     standardizer = st;
     isQueryStandardizable = bq;
     isTargetStandardizable = bt;
   }

   /**
    * Sets a parameter file that the Evaluator used for filtering uses.
    * Query and target are not standardized
    * @param config a valid Evaluator configuration file
    * @see beldetia.jep.Evaluator
    * @param st Standardizer instance
    * @throws SearchException
    */
   public void setFilterConfig(File config, Standardizer st) throws SearchException {
      setStandardizer(st, false, false);
      setFilterConfig(config);
   }

   /**
    * Sets a parameter file that the Evaluator used for filtering uses.
    * @param config a valid Evaluator configuration file
    * @see beldetia.jep.Evaluator
    * @throws SearchException
    */
   public void setFilterConfig(File config) throws SearchException {
      evaluatorConfig = config;
   }

   /**
    * Defines a filtering expression which is evaluated on the 
    * {@link beldetia.jep.context.SearchContext} of the search
    * (<code>hit</code>, <code>target</code>, <code>query</code>).
    *
    * @param filteringExpression a valid expression
    *
    * @throws SearchException 
    * @see #getFilter()
    */
   public void setFilter(String filteringExpression) throws SearchException {
      this.filteringExpression = filteringExpression;
      // The filter is initialized in the next search call.
      filteringLevel = 0;
      filteringContext = null;
      filteringJEP = null;
      filterInitialized = false;
   }

   
   /**
    * Returns with the filter..
    * @return the filter for current search or null if filter is not set
    * @see #setFilter(String)
    */
   public String getFilter() {
      return filteringExpression;
   }

   
   /**
    * Sets whether R nodes are included in the hits.
    * @param value if value is set to false, only the matching parts of the molecules will be returned 
    */
   public void setHitIncludesRNodes(boolean value) {
      if(searchOptions.isHitIncludesRNodes()!=value){
         searchOptions.setHitIncludesRNodes(value);
         parametersInitialized = false;
      }
   }
    
   /**
    * Sets global search options defining the search type and vagueness of 
    * the comparison.
    * @param options MolSearchOptions object containing search settings
    */
   public void setSearchOptions(MolSearchOptions options) {
      if(options.isHitIncludesRNodes() != searchOptions.isHitIncludesRNodes()){
         parametersInitialized = false;
      }
      // Options are copied into the existing object, so later changes to the argument do not
      // affect this search.
      options.clonecopy(searchOptions);
   }
 
 
   /**
    * Returns with the matching query after doing a search. The result can
    * differ from the original query in case of standardization or enumeration
    * @return a matching query or <CODE>null</CODE>
    */
   @Override
   public Molecule getMatchingQuery() {
      // In superstructure search enumeration runs over the target, so the query is never replaced.
      if (this.searchOptions.isSuperstructureSearch()) {
         return query;
      } else if (nextQuery != null) {
         return nextQuery;
      } else {
         return query;
      }
   }


   /**
    * Returns with the matching target molecule. In superstructure search this
    * is the current (standardized or enumerated) target.
    * @return a target molecule or <CODE>null</CODE>
    */
   public Molecule getMatchingTarget() {
      if (this.searchOptions.isSuperstructureSearch()) {
         if (nextQuery == null) {
            return target;
         } else {
            return nextQuery;
         }
      } else {
         return target;
      }
   }

     
   /**
    * Adds a user comparator to the search options.
    * 
    * @param mc MolComparator object
    */
   public void addComparator(MolComparator mc) {
      searchOptions.addUserComparator(mc);
   }


   /**
    * Removes the specified user comparator from the search options.
    *
    * @param mc MolComparator object to remove
    */
   public void removeComparator(MolComparator mc) {
      searchOptions.deleteUserComparator(mc);
   }


   /**
    * Removes all user comparators from the search options.
    */
   public void clearComparators() {
      searchOptions.deleteAllUserComparators();
   }

   private void checkTautomerStandardization() {
      if (searchOptions.isTautomerSearch()) {
         isQueryStandardizable = true;        
      }            
            
   } 

   /**
    * Checks whether a filter or hit filter is set.
    * 
    * @return hit or filter
    */
   protected boolean hasFilter() {
      return hasHitFilter() || filteringExpression != null;
   }
    
   /**
    * Checks whether a filteringExpression depends on hit.
    * 
    * @return hit filter
    */
   protected boolean hasHitFilter(){
      return filteringLevel == 3;
   }

   /**
    * Can be used to check whether the target matches with query
    * @return true if the target matches with the query
    * @throws SearchException
    */
   @Override
   public boolean isMatching() throws SearchException {
     try{
         if (hasFilter()) {
            // With a filter, matching must go through the filtered hit search; the plain matching
            // check ignores filters.
            return findFirst() != null;
         } else if (initSearch()) {
            if (!isEnumInitializedOk()) {
               return false;
            }
            // Tries each enumerated query until one matches.
            do {
               if (searcher.isMatching()) {
                  return true;
               }
            } while (stepEnumeration());
         }
         return false;

      } catch (SearchException se) {
       throw se;
       
     } catch (LicenseException le) {
       throw le;
       
      } catch (Exception e) {
         throw getWrapperSearchException(e);
      }
   }


   /**
    * get a wrapper SearchException with the query and the target included in the exception error message.
    * @param e an internally thrown exception that needs to be wrapped
    * @return the wrapped exception with correct error message 
    */
   private SearchException getWrapperSearchException(Exception e) {
      String queryString = getQueryAsString();      
      String targetString = getTargetAsString();
      String message = "An error occured during search:" + e.toString() + "\n  Query:" + queryString +  "\n  Target:" + targetString + "\n";

      return new SearchException(message, e);
   }


    
   /**
    * Searches for the first occurrence of the query in the target.
    * @return <CODE>SearchHit</CODE> object or <CODE>null</CODE> 
    * if no occurrence found.
    *
    * @see #findNextHit()
    * @exception SearchException 
    */
   @Override
   public SearchHit findFirstHit() throws SearchException {
     try {
       findFirstState = false;
       SearchHit hit = null;
       if (initSearch()) {
         hit = findNextFilteredHit(true);
       }
       return hit;

     } catch (SearchException se) {
       throw se;
       
     } catch (LicenseException le) {
       throw le;
       
     } catch (Exception e) {
       throw getWrapperSearchException(e);
     }
   }


   /**
    * Finds the next occurrence of the query in the target. If no first
    * search was done yet, the first occurrence is returned.
    * If there is no more match <CODE>null</CODE> is returned.
    * @return <CODE>SearchHit</CODE> object or null(means no next match).
    * @see #findFirstHit()
    * @exception SearchException 
    */
   @Override
   public SearchHit findNextHit() throws SearchException {
     try {
       if (findFirstState) {
         return findFirstHit();
       }
       SearchHit hit = null;
       if (initSearch()) {
         hit = findNextFilteredHit(false);
       }
       return hit;

     } catch (SearchException se) {
       throw se;
       
     } catch (LicenseException le) {
       throw le;
       
     } catch (Exception e) {
       throw getWrapperSearchException(e);
     }
   }

   
   /**
    * Finds all occurrences of the query in the target.
    * @return an array of SearchHit objects or null when no occurrence found
    * @see #findFirstHit()
    * @exception SearchException 
    */
    @Override
    public SearchHit[] findAllHits() throws SearchException {
     try {
       SearchHit[] hits = null;
       if (initSearch()) {
           ArrayList<SearchHit> v = new ArrayList<SearchHit>();
           // findFirstHit restarts the enumeration, so all hits of every enumerated query are
           // collected.
           for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
               v.add(hit);
           }
           if (v.size() > 0) {
               hits = new SearchHit[v.size()];
               hits = v.toArray(hits);
           }
       }
       return hits;

     } catch (SearchException se) {
       throw se;
       
     } catch (LicenseException le) {
       throw le;
       
     } catch (Exception e) {
       throw getWrapperSearchException(e);
     }
   }


   /**
    * Finds all occurrences of the query in the target with order sensitive
    * search switched on for the time of the call.
    * @return the hits or null when no occurrence found
    * @see #findAll()
    */
   public int[][] findAllOrder() throws SearchException {
     int[][] singleHits = (int[][])null;
     try {
       boolean oldOrderSensitiveSearch = isOrderSensitiveSearch();
       setOrderSensitiveSearch(true);
       singleHits = findAll();
       // The previous setting is restored only if findAll returns normally.
       setOrderSensitiveSearch(oldOrderSensitiveSearch);
       return singleHits;
       
     } catch (LicenseException le) {
       throw le;
     }
   }


   /**
    * Stops the search
    */
   @Override
   public void stop() {
      if (searcher != null) {
         searcher.stop();
      }
   }

   //////////////////////////////////////////////////////////////////
   ///////////////////// Helper instance methods ////////////////////
   //////////////////////////////////////////////////////////////////

   /**
    * Finds the next hit that passes the filter
    * 
    * @param restart true to start from the first hit
    * @return found hit
    * @throws SearchException
    */
   private SearchHit findNextFilteredHit(boolean restart) throws SearchException {
     // When the filter has already failed on query and target alone, no hit can pass, so null is
     // returned without searching.
     SearchHit hit = null;
     if (filteringOK) {
       if (restart) {
         if (!isEnumInitializedOk()) {
           return null;
         }
       }
       hit = findNextEnumeratedHit(restart);
       // A filter that depends on the hit is checked per hit; filter returns true for null, so the
       // loop stops when hits run out.
       if (hasHitFilter()) {
         while (!filter(hit)) {
           hit = findNextEnumeratedHit(false);
         }
       }
     }
     return hit;
   }

   /**
    * Recreates the enumerator on every restart so the enumeration starts again from its first
    * element. Returns false only when an enumerable query yields no element, in which case no hit
    * is possible.
    */
   private boolean isEnumInitializedOk() throws SearchException {
     boolean enumOk = true;
     if (isQueryEnumerable) {
       molEnum = EnumeratorFactory.createEnumerator(getEnumerationOption(), enumQuery);
       molEnum.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
       setStoringNonEnumIfNeeded();
       if (molEnum.hasMoreElements()) {
         nextQuery = (Molecule) molEnum.nextElement();
         // The non-enumerated original stored on the enumerated molecule is standardized too, so
         // the two stay comparable.
         nextQuery = standardize(nextQuery, true);
         standardizeNonEnum();
         setEnumerated();
       } else {
         enumOk = false;
         molEnum = null;
         nextQuery = query;
       }
     } else {
       molEnum = null;
     }
     return enumOk;
   }

   /**
    * The enumerator keeps the original structure only when vague bond level is at least 2 and sp
    * hybridization is checked.
    */
   private void setStoringNonEnumIfNeeded() {
     if (searchOptions.getVagueBondLevel() >= 2 &&
         searchOptions.getCheckSpHyb()) {
       molEnum.setOrigNeeded(true);
     }
   }

   private void standardizeNonEnum() throws SearchException {
     if (molEnum != null && molEnum.isOrigNeeded() &&
         nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
       Molecule nonEnum = (Molecule) nextQuery.getPropertyObject("nonEnumeratedMol");
       nonEnum = standardize(nonEnum, true);
       nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
     }
   }

   private Molecule standardize(Molecule molecule, boolean isQuery) throws SearchException {
     Molecule newMol = molecule;
     if (isQuery && !isQueryStandardizable) {
       return newMol;
     }
     if (!isQuery && !isTargetStandardizable) {
       return newMol;
     }
     // A query is standardized as a query except in search type 5, where it is treated like a
     // target.
     if (isQuery && this.searchOptions.getSearchType() != 5) {
       newMol = (Molecule) molecule.clone();
       if (standardizer == null) {
         newMol.aromatize();
       } else {
         standardizer.setActiveGroup("query");
         // Explicit hydrogens in the query are kept.
         standardizer.setInactiveTasks("removeexplicith");
         standardizer.standardize(newMol);
       }
     } else {
       newMol = standardizeTarget(molecule);
     }
     return newMol;
   }

   //Sets newMol, if molecule is a simple molecule or a supergraph.
   private Molecule standardizeTarget(Molecule molecule)
           throws SearchException {
     Molecule newMol;
     // Supergraphs are returned unchanged, not cloned.
     if (molecule instanceof Supergraph) {
       return molecule;
     } else if (this.searchOptions.isMarkushEnabled() &&
                Supergraph.isMarkushMolecule(molecule)) {
       MarkushAromata ma = new MarkushAromata();
       newMol = (Molecule) molecule.clone();
       if (MolSearch.logger.isLoggable(Level.FINEST)) {
         try {
             MolExporter exp = new MolExporter(new FileOutputStream("amibigArom.mrv"), "mrv");
             ma.setDebug(exp);
         } catch (Exception e) {
         } 
       }
       // Rings whose aromaticity cannot be decided are only logged.
       int[][] ambigRings = ma.aromatize(newMol);
       if (MolSearch.logger.isLoggable(Level.FINER)) {
         MolSearch.logger.finer("Markush aromatization: ambiguous rings: " +
            Dumper.dumpIntIntArray(ambigRings));
       }
     } else {
       newMol = (Molecule) molecule.clone();
       if (standardizer == null) {
         newMol.aromatize();
       } else {
         standardizer.setActiveGroup("target");
         standardizer.standardize(newMol);
       }
     }
     return newMol;
   }


   /**
    * Finds the next hit, stepping to the next enumerated query when the
    * current one has no more hits.
    */
   private SearchHit findNextEnumeratedHit(boolean restart) throws SearchException {
      // Loops over enumerated queries until one gives a hit; a query with no hits moves on to the
      // next without returning null.
      SearchHit hit;

      while (true) {
         if (restart) {
            // Only the first pass of a restart calls findFirstHit; each newly enumerated query
            // continues with findNextHit.
            hit = searcher.findFirstHit();
            restart = false;
         } else {
            hit = searcher.findNextHit();
         }
         if (hit != null) {
            return hit;
         }
         if (!stepEnumeration()) {
            return null;
         }
      }
   }

   private boolean stepEnumeration() throws SearchException {
      if (molEnum != null && molEnum.hasMoreElements()) {
         nextQuery = (Molecule) molEnum.nextElement();
         nextQuery = standardize(nextQuery, true);
         setEnumerated();
         return true;
      }
      return false;
     }

   private void setEnumerated() throws SearchException {
      int[] exQ;

      // In superstructure search the enumerated structure is the user's target, so the target's
      // excluded atoms apply.
      if(this.searchOptions.isSuperstructureSearch()) {
    	  exQ= excludedTargetAtoms;
      } else {
    	  exQ= excludedQueryAtoms;
      }
      setNextQueryInSearcher(exQ);

      if (this.searchOptions.verbose) {
    	  try{   	   		
    		  System.err.println("Next enumerated: " + nextQuery.toFormat("cxsmarts"));
    	  } catch (IllegalArgumentException e){
    		  System.err.println("Next enumerated: " + nextQuery.toFormat("mrv"));
    	  }
      }
   }


    /**
     * Setting a new query in the searcher clears its prematch, so the prematch arrays are saved
     * first and restored afterwards; otherwise each enumerated query would lose user-added
     * matches.
     */
    private void setNextQueryInSearcher(int[] exQ) throws SearchException {
        Molecule searcherQuery = nextQuery;

        int savePreMatchLength = searcher.preMatchLength;
        int[] savePreMatchQueryAtoms = searcher.preMatchQueryAtoms;
        int[] savePreMatchTargetAtoms = searcher.preMatchTargetAtoms;
        searcher.setQuery(searcherQuery,exQ);       

        searcher.preMatchLength = savePreMatchLength;
        searcher.preMatchQueryAtoms = savePreMatchQueryAtoms;
        searcher.preMatchTargetAtoms = savePreMatchTargetAtoms;
    }

   /**
    * Order matters: MCS type first, then Markush targets, then Markush duplicates, then undefined
    * R-atoms, R-groups, reactions, homology and plain substructure.
    */
   private int selectSearchMode() throws SearchException {
      int st = searchOptions.getSearchType();
      int undefRAtom = searchOptions.getUndefinedRAtom();
      boolean handleHomology = searchOptions.isQHomologyHandling();

      if (this.searchOptions.getSearchType() == 8) {
         return MARKUSH_MCS_SEARCH_MODE;

      } else if (this.searchOptions.isMarkushEnabled()) {
         // the target may be Markush
         boolean tHasHomology = HomologyConstants.containsHomology(target, false);
         // Markush target handling applies only to search types 2, 4 and 7.
         if (st == 2 || st == 4 || st == 7) {
            if (target instanceof Supergraph ||
                Supergraph.isMarkushMolecule(target) || tHasHomology) {
               if (!tHasHomology) {
                  return MARKUSH_SEARCH_MODE;
               }
               // Undefined R-atom settings 3 and 4 are rejected here; setting 2 is quietly reduced
               // to 0.
               if (undefRAtom == 3 ||
                   undefRAtom == 4) {
                  throw new SearchException("Undefined R-atom matching group is not " +
                                            "implemented for Markush homology search.");
               }
               if (undefRAtom == 2) {
                  this.searchOptions.setUndefinedRAtom(0);
               }
               return MARKUSH_HOMOLOGY_SEARCH_MODE;
            }
         }
      }

      if (st == 5) {
         //If duplicate search and target or query is a Markush structure, then Markush duplicate search will be done.
         if (this.isOrigTargetMayBeMarkush &&
             (Supergraph.isMarkushMolecule(target) || Supergraph.isMarkushMolecule(query))) {
            if (undefRAtom == 3 ||
                undefRAtom == 4) {
               throw new SearchException("Undefined R-atom matching group is not " +
                                         "implemented for Markush duplicate search.");
            }
            if (undefRAtom == 2) {
               this.searchOptions.setUndefinedRAtom(0);
            }
            return MARKUSH_DUPLICATE_SEARCH_MODE;
         }
      }

      Molecule q;
      // In superstructure search the user's target plays the query, so it decides the mode.
      if(!this.searchOptions.isSuperstructureSearch()){
         q = query.getSimplifiedMolecule();
         target.getSimplifiedMolecule();
      }else{
         query.getSimplifiedMolecule();
         q = target.getSimplifiedMolecule();
      }
      
      if (this.searchOptions.isUndefinedRAtomMatchingGroup() &&
          SearchUtil.hasUndefinedRAtom(q)) {
         // undefined R atoms are handled by a separate searcher unless
         //   duplicate search or exact query atom matching is selected
         if (st == 5 || 
             searchOptions.isExactQueryAtomMatching()) {
            // Setting 2 is lowered to 0 instead of failing; other settings raise the conflict as
            // an error.
            if (undefRAtom == 2) {
               this.searchOptions.setUndefinedRAtom(0);
            } else if (st == 5) {
               throw new SearchException("Undefined R-atom matching group is " + 
               "inconsistent with duplicate search.");
            } else if (searchOptions.isExactQueryAtomMatching()) {
               throw new SearchException("Undefined R-atom matching group is " + 
               "inconsistent with exact query atom matching.");
            }
         } else {
            return MolSearch.UNDEFINED_RATOM_SEARCH_MODE;
         }
      }
      if (q instanceof RgMolecule &&
          ((RgMolecule) q).getRgroupCount() > 0 ||
          HomologyConstants.containsQueryConvertibleHomology(q) && handleHomology) {
         return RGROUP_SEARCH_MODE;
      } else if (q instanceof RxnMolecule) {
         return REACTION_SEARCH_MODE;
      } else if (handleHomology &&
                 HomologyConstants.containsHomology(q, true)) {
          return HOMOLOGY_QUERY_SEARCH_MODE;
      } else {
         return SUBSTRUCTURE_SEARCH_MODE;
      }
   }

   private void setSearchMode(int mode) {
      if (searchMode != mode) {
         searchMode = mode;
         searcherInitialized = false;
      }
   }

   /**
    * Initialize search
    * @return true if the search can be carried out
    */
   private boolean initSearch() throws SearchException {
      boolean isSuper = searchOptions.isSuperstructureSearch();
      isTautomerDuplicateFiltering = searchOptions.getSearchType() == 5 &&
                                     (searchOptions.isTautomerSearch() || searchOptions.isTautomerDuplicateFiltering());

      if (searchOptions.isDirty()) {
         parametersInitialized = false;
         checkTautomerStandardization();
      }

      // A query given as a string is parsed here
      if (this.isQueryInString ||
            searchOptions.isDirty() && !queryAsString.equals("")) {
         // The string is read as SMARTS only for a non-superstructure search whose type is neither
         // 5 nor 4.
         boolean isQuerySMARTS = !isSuper &&
                             searchOptions.getSearchType() != 5 && 
                             searchOptions.getSearchType() != 4;
         try {
             query = new MolHandler(queryAsString, isQuerySMARTS).getMolecule();
         } catch (MolFormatException e) {
             throw getWrapperSearchException(e);
         }
      }

      // Switching between superstructure and ordinary search swaps the roles of query and target
      // in the searcher, so every cached state and the filter binding level must be rebuilt.
      if (prevSuperstructureSearch != isSuper) {
         // query and target are exchanged in superstructure search,
         //   so everything has to be initialized again
         parametersInitialized = false;
         targetInitialized = false;
         queryInitialized = false;
         filteringLevel = 0;
         prevSuperstructureSearch = isSuper;
      }

      // New structures can change which searcher applies, so the target is standardized and the
      // mode reselected before any searcher is chosen.
      if (!queryInitialized || !targetInitialized) {
         // standardize and choose the search mode for the new structures
         standardizeTarget();
         setSearchMode(selectSearchMode());
      } else if (parametersInitialized && searcherInitialized) {
         return true;
      }

      if (!searcherInitialized) {
         Search newsearcher = selectSearcher(searchMode);
         if (newsearcher == null) {
            return false;
         }
         // A different searcher knows nothing of the current query, target, filter binding or
         // options, so all of them are marked for reinitialization.
         if (searcher != newsearcher) {
            searcher = newsearcher;
            queryInitialized = false;
            targetInitialized = false;
            filteringLevel = 0;
            parametersInitialized = false;
         }
         searcherInitialized = true;
      }
      if (!queryInitialized) {
         if (isSuper) {
            // In superstructure search the user's query is handed to the searcher as its target.
            Molecule targetToSet = query;
            if (isTautomerDuplicateFiltering) {
               targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedQueryAtoms);
         } else {
            // In superstructure search the user's target becomes the searcher's query, so it goes
            // through the same enumeration setup as a query; nextQuery is then read back as the
            // working target.
            initSubSearcherQuery(query, excludedQueryAtoms);

            enumQuery = query;
         }
         // Level 2 or more means the filter expression refers to the query, so the new query must
         // be rebound and the filter reevaluated.
         if (filteringLevel >= 2) {
            filteringContext.setQuery(query);
            filterInitialized = false;
         }
         queryInitialized = true;
      }
      if (!targetInitialized) {
         if (isSuper) {
            initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);

            // Read after initSubSearcherQuery, which has just set nextQuery to the simplified, and
            // unless enumerable also standardized, copy of the user's target.
            target = nextQuery;

            enumQuery = target;
         } else {
            Molecule targetToSet = target.getSimplifiedMolecule();
            if (isTautomerDuplicateFiltering) {
               targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedTargetAtoms);
         }
         // Level 1 or more means the filter expression refers to the target, which has just
         // changed.
         if (filteringLevel >= 1) {
            filteringContext.setTarget(target);
            filterInitialized = false;
         }
         targetInitialized = true;
      }
      if (!filterInitialized) {
         initFilter();
      }
      if (!parametersInitialized) {
         setParameters();
      }

      // Checked last, after the target has been standardized and set in the searcher.
      if (target instanceof Supergraph && 
          !this.getSearchOptions().isMarkushEnabled()) {
         throw new IllegalArgumentException(
               "MolSearch: Target is Supergraph " + 
               "but markushEnabled is false!");
      }

      return true;
   }

   /**
    * Returns the searcher for the current search mode, creating it if needed.
    */
   private Search selectSearcher(int mode) {
      // Switches on the field, not the argument; callers pass searchMode, so the two agree.
      // Unknown mode returns null, which makes initSearch report that no search is possible.
      switch(searchMode){

         case SUBSTRUCTURE_SEARCH_MODE:

            if (structureSearch == null) {
               structureSearch = new StructureSearch();
            }
            return structureSearch;

         case RGROUP_SEARCH_MODE:

            if (rgSearch == null) {
               rgSearch = new RgSearch();
               rgSearch.setLicenseEnvironment(licenseEnvironment);
            }
            return rgSearch;

         case REACTION_SEARCH_MODE:

            if (reactionSearch == null) {
               reactionSearch = new ReactionSearch();
            }
            return reactionSearch;

         case MARKUSH_SEARCH_MODE:

            if (markushSearch == null) {
               markushSearch = new MarkushSGSearch();
               markushSearch.setLicenseEnvironment(licenseEnvironment);
            }
            return markushSearch;

         case MARKUSH_DUPLICATE_SEARCH_MODE:

            if (markushPerfectSearch == null) {
               markushPerfectSearch = new MarkushPerfectSearch();
            }
            return markushPerfectSearch;
            
         case MARKUSH_HOMOLOGY_SEARCH_MODE:
            
            if (markushHomologySearch == null) {
               markushHomologySearch = new HomologySGSearch();
            }
            return markushHomologySearch;

         // Shares the homology searcher field with Markush homology mode, so whichever mode comes
         // first decides how it is constructed.
         case HOMOLOGY_QUERY_SEARCH_MODE:
            
            if(markushHomologySearch == null){
               markushHomologySearch = new HomologySGSearch(true);
            }
            return markushHomologySearch;
            
         case UNDEFINED_RATOM_SEARCH_MODE:
            
            if(undefinedRAtomSearch == null){
               undefinedRAtomSearch = new UndefinedRAtomSearch();
               // Group order is kept only when this instance is an RGroupDecomposition.
               undefinedRAtomSearch.setKeepGroupOrder(this instanceof RGroupDecomposition);
            }
            return undefinedRAtomSearch;
            
         case MARKUSH_MCS_SEARCH_MODE:
            
            if(markushMCSSearch == null){
                markushMCSSearch = new MarkushMCSSearch();
                markushMCSSearch.setLicenseEnvironment(licenseEnvironment);
             }
             return markushMCSSearch;
         case UKNOWN_SEARCH_MODE:
      }
      return null;
   }
    

   /**
    * Sets up the query for the searcher
    * @param q the query set by the user
    * @param exQ atom indices to exclude
    * @throws SearchException
    */
   private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
      Molecule tmpSearcherQuery;
      int enO = getEnumerationOption();
      SearchUtil.cacheAromatizationMethod(q, searchOptions, standardizer);
      // Enumeration is never used for tautomer duplicate filtering or when the enumeration option
      // is 0.
      isQueryEnumerable = isTautomerDuplicateFiltering || enO == 0
                          ? false
                          : EnumeratorFactory.isEnumerable(q, enO);
      // The aromatization method cached on the molecule is only needed by the isEnumerable check
      // above, so it is cleared right after.
      q.setPropertyObject("AROMATIZATION_METHOD", null);
      // Enumerated queries are kept unstandardized here; each one is standardized when the
      // enumerator produces it.
      if (isQueryEnumerable) {
         /* the enumerated queries are standardized one by one later */
         tmpSearcherQuery = q.getSimplifiedMolecule();
         nextQuery = tmpSearcherQuery;
      } else {
         /* if enumeration is not needed, the query is standardized here */
         tmpSearcherQuery = q.getSimplifiedMolecule();
         nextQuery = standardize(tmpSearcherQuery, true);
         if (isTautomerDuplicateFiltering) {
            nextQuery = calcGenericTautomer(nextQuery);
         }
      }
      setNextQueryInSearcher(exQ);
   }
   
   /**
    * Returns the generic tautomer of the molecule, created with a lazily
    * initialized tautomerization plugin.
    */
   private Molecule calcGenericTautomer(Molecule mol) throws SearchException {
      if (tautomerizationPlugin == null) {
        tautomerizationPlugin = new TautomerizationPlugin();
        tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        tautomerizationPlugin.setTakeGenericTautomer(true);
      }      
      Molecule ret = null;
      try {
        ret = SearchUtil.createGenericTautomer(tautomerizationPlugin, mol, true,
                        searchOptions.getIsotopeMatching() == 2);
    } catch (PluginException e) {
        e.printStackTrace();
        throw new SearchException(e);
    }
      return ret;
   }
   
   private void standardizeTarget() throws SearchException {        
      if (searchOptions.isSuperstructureSearch()) {
         // In superstructure search the user's query is standardized with target settings, since
         // it acts as the searcher's target; the user's target stays raw until enumeration setup.
         if (!queryInitialized) {
            // query is set or changed by the user
              query = standardize(query, false);
         }
         if (!targetInitialized) {
            target = unStandardizedTarget;
         }
      } else if (!targetInitialized) {
         target = standardize(unStandardizedTarget, false);
      }
   }

   /**
    * Implied settings that are consistent in MolSearch, but maybe inconsistent 
    * for some subsearches
    */
   private void forceImpliedSettings(MolSearchOptions sso) {
      if (searchOptions.getChargeMatching() == 2 &&
          searchOptions.getSearchType() == 5) {
               // With charge matching 2 in type 5 search the subsearch gets implicit H matching 3.
               sso.setImplicitHMatching(3);
      }
   }

   /**
    * Sets the parameters of the searcher. In superstructure search the
    * searcher gets query and target exchanged.
    */
   
   private void setParameters() {
      MolSearchOptions sso = new MolSearchOptions();
      searchOptions.clonecopy(sso);
      // The searcher runs an ordinary search with roles swapped, so the absolute stereo flags swap
      // and the superstructure flag is cleared.
      if (searchOptions.isSuperstructureSearch()) {
         // query and target are exchanged, so are their stereo settings
         sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
         sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
         sso.setSuperstructureSearch(false);
      }
      forceImpliedSettings(sso);

      searcher.setSearchOptions(sso);
      //Prematch params
      searcher.clearMatch();
      // The prematch is passed again each time parameters are set; changing it through addMatch or
      // clearMatch marks parameters stale.
      searcher.addMatch(preMatchQueryAtoms,preMatchTargetAtoms,preMatchLength);

      parametersInitialized = true;
      searchOptions.setDirty(false);

      // Checked after the searcher has been configured, so an unknown type leaves
      // parametersInitialized true.
      int st = searchOptions.getSearchType();
      if (st != 2 &&
          st != 6 &&
          st != 4 &&
          st != 7 &&
          st != 5 &&
          st != 0 &&
          st != 8) {
         throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
      }
   }

   private void initFilter() throws SearchException {
      if (filteringExpression == null) {
         filteringOK = true;
         filterInitialized = true;
         return;
      }
      if (filteringJEP == null) {
         try {
            if(evaluatorConfig == null && standardizer == null) {
               filteringEvaluator = new Evaluator();
            } else {
               filteringEvaluator = new Evaluator(evaluatorConfig, standardizer);
            }
            filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
            filteringContext = new SearchContext();
         } catch (ParseException e) {
            throw new SearchException(e);
         }
      }
      // Finds how much context the expression needs: first with only the target bound, then with
      // the query added; if it still fails it must depend on the hit and becomes level 3.
      boolean result = true;
      if (filteringLevel == 0) {
         filteringLevel = 1;
         filteringContext.setTarget(target);
      }
      try {
         result = filteringJEP.evaluate_boolean(filteringContext);
      } catch (ParseException e) {
         if (filteringLevel < 2) {
            filteringLevel = 2;
            filteringContext.setQuery(query);
         }
         try {
            result = filteringJEP.evaluate_boolean(filteringContext);
         } catch (ParseException f) {
            filteringLevel = 3;
         }
      }
      // At level 3 the result is not known until hits exist, so the search is allowed and each hit
      // is filtered later.
      filteringOK = result || filteringLevel == 3;
      filterInitialized = true;
   }

   @Override
   public void addMatch(int queryAtom, int targetAtom) {
      super.addMatch(queryAtom, targetAtom);
      parametersInitialized = false;
   }
   
   @Override
   public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
      super.addMatch(queryAtoms, targetAtoms, length);
      parametersInitialized = false;
   }
   
   @Override
   public void clearMatch() {
      super.clearMatch();
      parametersInitialized = false;
   }


    private void setHitInFilter(SearchHit hit){
        int[] singleHit = hit.getSingleHit();
        if (this.searchOptions.isSuperstructureSearch()) {
            // The filter expects a hit indexed by the user's query atoms, but in superstructure
            // search the searcher's hit is indexed by the user's target; this inverts the map.
            // Unmatched positions get Integer.MAX_VALUE. Example: singleHit {2,-1,0} over a 3-atom
            // query gives {2,MAX,0}.
            int[] invSingleHit = new int[query.getAtomCount()];
            Arrays.fill(invSingleHit, Integer.MAX_VALUE);
            for (int i=0; i < singleHit.length; i++) {
                if (singleHit[i] >= 0) {
                    invSingleHit[singleHit[i]] = i;
                }
            }
            filteringContext.setHit(invSingleHit);
        } else {
            filteringContext.setHit(singleHit);
        }
    }

   protected boolean filter(SearchHit hit) throws SearchException{
      if (filteringJEP == null ||
          (hit == null)) {
         return true;
      } else {
          setHitInFilter(hit);
         try {
            return filteringJEP.evaluate_boolean(filteringContext);
         } catch (ParseException e) {
            // When requested, errors raised while evaluating on a particular hit reject that hit
            // instead of aborting the search.
            if (searchOptions.isIgnoreCTExceptions() &&
               e.getMessage().startsWith("Error while " + 
               "evaluating expression:")) {
               return false;
            } else {
               throw new SearchException(e);
            }
         }
      }
   }

   /**
    * Checks whether an EvaluatorConfig filter is valid or not
    * @param filteringExpression EvaluatorConfig filter
    * @throws ParseException if filter is not valid
    * @see #setFilter(String)
    */
    public static void checkFilter(String filteringExpression) throws ParseException {
       checkFilter(filteringExpression, null);
    }
    
    /**
     * Checks whether an EvaluatorConfig params filter is valid or not
     * @param filteringExpression EvaluatorConfig filter
     * @param config custom config file
     * @throws ParseException if filter is not valid
     * @see #setFilterConfig(File)
     * @see #setFilter(String)
     */
     public static void checkFilter(String filteringExpression, File config) throws ParseException {
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
     }

    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
       return searcher.getStereoMatchingDirections(hit);
    }
    
    private int getEnumerationOption() {
        return SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(), 
                searchOptions.isExactBondMatching(),searchOptions.isTautomerSearch(),
                searchOptions.getVagueBondLevel());
    }

    /**
     * Sets whether Markush duplicate search may be used when the target or
     * the query is a Markush structure.
     *  
     * @param value true or false
     */
    public void setOrigTargetMayBeMarkush(boolean value) {
       isOrigTargetMayBeMarkush = value;
    }
    
    public void setLicenseEnvironment(String env) {
      licenseEnvironment = env;
   }

   public boolean isLicensed() {
      return LicenseHandler.getInstance().isLicensed("Structure search", licenseEnvironment);
   }

   private void checkLicense() throws LicenseException {
      LicenseHandler.getInstance().checkLicense("Structure search", licenseEnvironment);
   }
}
