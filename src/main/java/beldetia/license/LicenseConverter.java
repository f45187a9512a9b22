/*
 * Turns one parsed License into entries in two maps that the caller supplies. One map goes from a
 * feature name to its latest expiry time. The other goes from a feature name to the classes or
 * environments allowed to use it, each with its own expiry. convert reads the software name and
 * the "Integrated With" restriction, then hands off to a per-product method that grants the
 * product and any bundled features through addTechnicalLicense. Both entry points first store the
 * caller's maps in static fields that every helper writes to, so the helpers only work after
 * convert or addBuiltInLicenses has set those fields.
 */
package beldetia.license;

import java.util.HashMap;

public class LicenseConverter {
	         

	/**
	 * Product names, with some positions marked by trailing index comments; "3D Alignment" also
	 * appears in the plugins array.
	 */
	static String products[] = new String[]{ 
		"Marvin Applets",                             //0
		"Marvin Beans",	
		"Instant JChem",	
		"Instant JChem VIZ",	        
		"JChem Base",	
		"JChem Cartridge",	
		"Standardizer",	
		"Screen",	  
		"Reactor",	
		"Fragmenter",	
		"JKlustor",	
		"Metabolizer",
		"Markush Search",	
		"Name to Structure",	    //13
		"JChem for Excel",	
		"Calculations Pack",		//15
		"Web Services Server",
		"Structure Checker",		//17
		"3D Alignment",				//18
		"3D Screen",
		"Molecular Descriptors",
		"ECFP/FCFP"							//21
	};

	/**
	 * Calculator plugin names that both addCalculatorPlugins overloads walk in this order; there
	 * are 15 entries, indices 0 to 14, and each one becomes its own license key.
	 */
	static String[] plugins = new String[] {                //indices in the "plugins" array
	    "Protonation Plugin Group",                         //0
	    "Partitioning Plugin Group",                        //1
	    "Charge Plugin Group",                              //2
	    "Isomers Plugin Group",                             //3
	    "Conformation Plugin Group",                        //4
	    "3D Alignment",                                     //5
	    "Geometry Plugin Group",                            //6
	    "Huckel Analysis Plugin",                           //7
	    "Refractivity Plugin",                              //8
	    "HBDA Plugin",                                      //9
	    "Markush Enumeration Plugin",                       //10
	    "Structure to Name Plugin",                         //11
	    "Structural Frameworks Plugin",                     //12
	    "Predictor Plugin",                                 //13
	    "Free Plugin",                                      //14
	};
	
	/**
	 * Feature name to expiry for product-wide grants; it refers to whichever map the last convert
	 * or addBuiltInLicenses call passed in.
	 */
	private static HashMap<String, Long> validLicenses;
	
	/**
	 * Feature name to a map from user class or environment name to expiry, for grants limited to
	 * particular callers; it is shared the same way as validLicenses.
	 */
	private static HashMap<String, HashMap<String, Long>> internalLicenseUsages;
	
	/**
	 * Synchronized because every helper writes through the two static fields set on the next
	 * lines, and a concurrent call could redirect them to other maps mid-conversion.
	 */
	public static synchronized void convert(License lic, HashMap<String, Long> vl, HashMap<String, HashMap<String, Long>> ilu) {
		validLicenses = vl;
		internalLicenseUsages = ilu;
		
		// A missing restriction becomes the empty string, which addTechnicalLicense reads as
		// "grant product-wide" rather than "grant to one class".
		String integratedWith = lic.getRestriction("Integrated With");
		if (integratedWith == null) {
			integratedWith = "";
		}
                
                // Matching is exact and case-sensitive on the software name; any name not listed
                // below falls through to the generic grant at the end.
                if (lic.getSoftware().equals("Screen")) {
                    
                    convertScreenLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Reactor")) {
                    
                    convertReactorLicense(lic, integratedWith);
		
                } else if (lic.getSoftware().equals("JKlustor")) {
                    
                    convertJKlustorLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Standardizer")) {
                    
                    convertStandardizerLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Fragmenter")) {
                    
                    convertFragmenterLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Metabolizer")) {
                    
                    convertMetabolizerLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("JChem Base")) {
                    
                    convertJChemBaseLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("JChem Cartridge")) {
                    
                    convertJChemCartridgeLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Instant JChem")) {
                    
                    convertIJCLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("JChem for Excel")) {
                    
                    convertJChemForExcelLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Markush Search")) {
                    
                    convertMarkushSearchLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("Calculations Pack")) {

                    convertCalculationsPackLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("3D Screen")) {

                    convertScreen3DLicense(lic, integratedWith);
                    
                } else if (lic.getSoftware().equals("ECFP/FCFP")) {

                    convertECFP_FCFPLicense(lic, integratedWith);

                } else if (lic.getSoftware().equals("Molecular Descriptors")) {
                    
                    convertMolecularDescriptorLicense(lic, integratedWith);
                    
                } else {
                    // Unrecognised products get a single grant under their own software name, with
                    // no bundled features.
                    addTechnicalLicense(lic, lic.getSoftware(), integratedWith);
                }
	}
	
        
	/**
	 * Seeds grants that need no license file, all with the Long.MAX_VALUE expiry so they never
	 * lapse; addTestLicenses adds grants for two test classes. Not synchronized, unlike convert,
	 * yet it also redirects the static map fields.
	 */
	static void addBuiltInLicenses(boolean addTestLicenses, 
            HashMap<String, Long> vl, HashMap<String, HashMap<String, Long>> ilu) {
            
		validLicenses = vl;
		internalLicenseUsages = ilu;
                
                //allow calculator plugins able to run in sketch and view panels
                addCalculatorPlugins("beldetia.marvin.sketch.swing.SketchPanel");
                // These two loops must run before the next statement: they create the inner map
                // for every plugin, so the get there finds a map instead of returning null.
                addCalculatorPlugins("beldetia.marvin.view.swing.ViewPanel");
                
                //mind the restricted plugins 
                internalLicenseUsages.get("Structure to Name Plugin").remove("beldetia.marvin.view.swing.ViewPanel");
                
                addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.marvin.sketch.swing.SketchPanel", Long.MAX_VALUE);
                addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.marvin.view.swing.ViewPanel", Long.MAX_VALUE);
                
                addInternalLicenseUsage("Structure to Name Plugin", "beldetia.marvin.sketch.swing.SketchPanel", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure to Name Plugin", "beldetia.marvin.sketch.swing.SketchCanvas", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure to Name Plugin", "beldetia.marvin.common.swing.modules.EditMolfileFrame", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure to Name Plugin", "beldetia.marvin.common.swing.modules.FreeLoadSave", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure to Name Plugin", "beldetia.marvin.sketch.swing.actions.RecentPiecesAction", Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Structure to Name Plugin", MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);
		
		addInternalLicenseUsage("Name to Structure", "beldetia.marvin.sketch.swing.SketchPanel", Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", "beldetia.marvin.swing.action.PasteAction", Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", "beldetia.marvin.common.swing.modules.EditMolfileFrame", Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", MOLECULE_VIEWER_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Name to Structure", "beldetia.marvin.common.swing.modules.FreeLoadSave", Long.MAX_VALUE);
                addInternalLicenseUsage("Name to Structure", DND_HANDLER_CLASS, Long.MAX_VALUE);
                
		addInternalLicenseUsage("Geometry Plugin Group", NAME_TO_STRUCTURE_STRUCTURE_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_GAUSSIAN_CLASS, Long.MAX_VALUE);
                
		addInternalLicenseUsage("Isomers Plugin Group", LOGP_PLUGIN_CLASS, Long.MAX_VALUE);
		
		addInternalLicenseUsage("Charge Plugin Group", GRAPHIC_SCENE_CLASS, Long.MAX_VALUE);
                
		addInternalLicenseUsage("Structure Checker", CHECKER_STATUSBAR_CLASS, Long.MAX_VALUE);
                
		addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);  //Checker 
		addInternalLicenseUsage("Structure Checker", STANDARDIZER_CLASS, Long.MAX_VALUE);
                
                //descriptor licenses
		addInternalLicenseUsage("HBDA Plugin", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Charge Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
		addInternalLicenseUsage("Isomers Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
                //pharmacophore
                addInternalLicenseUsage("HBDA Plugin", PHARMACOFORE_CLASS, Long.MAX_VALUE);
                addInternalLicenseUsage("Protonation Plugin Group", PHARMACOFORE_CLASS, Long.MAX_VALUE);
                addInternalLicenseUsage("Charge Plugin Group", PHARMACOFORE_CLASS, Long.MAX_VALUE);
                addInternalLicenseUsage("Standardizer", PHARMACOFORE_CLASS, Long.MAX_VALUE);
                //pKa plugin
                addInternalLicenseUsage("Isomers Plugin Group", PKAPLUGIN_CLASS, Long.MAX_VALUE);
                addInternalLicenseUsage("Isomers Plugin Group", MAJORMICROSPECIESPLUGIN_CLASS, Long.MAX_VALUE);

                addInternalLicenseUsage("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage", Long.MAX_VALUE);
                addInternalLicenseUsage("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure search", "StructureSearchForInternalMolSearchLicenseEnvironment", Long.MAX_VALUE);

                
		// The Long.MAX_VALUE expiry means these test grants never lapse once added.
		if(addTestLicenses) {
			addInternalLicenseUsage("Reactor", "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
			addInternalLicenseUsage("Structure to Name Plugin", "beldetia.license.NameLicenserTest", Long.MAX_VALUE);
		}
		
		// The free plugin key is the one product-wide grant made here; every other entry in this
		// method is limited to a user class or environment.
		addValidLicense("Free Plugin", Long.MAX_VALUE);
		
	}
	

    /**
     * Returns a new array on each call, so callers may change it without affecting later calls; it
     * names 17 of the class constants, in a fixed order.
     */
    public static String[] getInternalProductUserClasses() {
        return (new String[] {
            REACTOR_CLASS, CARTRIDGE_CLASS, STANDARDIZER_CLASS, METABOLIZER_CLASS, SKETCH_PANEL_CLASS, 
			SKETCH_CANVAS_CLASS, VIEW_PANEL_CLASS, EDIT_MOLFILE_FRAME_CLASS, FREE_LOAD_SAVE_CLASS, 
			RECENT_PIECES_ACTION_CLASS, ALIGNMENT_PLUGIN_DISPLAY_CLASS, MSPACE_PLUGIN_ALIGNMENT_CLASS, LOGP_PLUGIN_CLASS,
			MOLECULE_VIEWER_CLASS, PASTE_ACTION_CLASS, GRAPHIC_SCENE_CLASS, CHECKER_STATUSBAR_CLASS
        });
    }
        
	/**
	 * Keeps the latest expiry per feature. For example, with 100 stored, adding 50 leaves 100 and
	 * adding 200 replaces it, so a shorter license read later cannot shorten an existing grant.
	 */
	private static void addValidLicense(String software, long expdate) {
		Long date = validLicenses.get(software);
		if(date == null || expdate > date) {
			validLicenses.put(software, expdate);
		}
	}
	
	/**
	 * Same "keep the latest" rule as addValidLicense, applied per user class within one feature. A
	 * new inner map is created when the feature has none.
	 */
	private static void addInternalLicenseUsage(String software, String userClass, long expdate) {
		HashMap<String, Long> internalUsages = internalLicenseUsages.get(software);
		if(internalUsages == null) {
			internalUsages = new HashMap<String, Long>();
		}
		Long date = internalUsages.get(userClass);
		// A new inner map has no entry yet, so the first put always happens and the outer put
		// below stores the new map; an unchanged map is left as it was.
		if(date == null || expdate > date) {
			internalUsages.put(userClass, expdate);
			internalLicenseUsages.put(software, internalUsages);
		}
	}
	
	private static void addTechnicalLicense(License lic, String software, String integratedWith) {
		// The expiry comes from LicenseStateChecker for this license; every feature granted from
		// the same license gets the same value.
		long expdate = LicenseStateChecker.setExpirationTime(lic);
		// An empty value means the license is not tied to a host class, so the feature is granted
		// to everyone; any other value limits it to that class or environment name.
		if("".equals(integratedWith)) {
			addValidLicense(software, expdate);
		} else {
                    
			addInternalLicenseUsage(software, integratedWith, expdate);
		}
	}

	/**
	 * One license grants two keys that share the same expiry and the same integration scope.
	 */
	private static void convertScreen3DLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "3D Screen", integratedWith);
		addTechnicalLicense(lic, "3D Alignment", integratedWith);
	}
	
	private static void convertScreenLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "Screen", integratedWith);
		addTechnicalLicense(lic, "Optimize Metrics", integratedWith);
	}
	
        
	/**
	 * The edition comes from "B/S/P/E", falling back to "B/S/P". When neither is present it
	 * defaults to "Professional", so a license with no edition restriction gets the fullest set of
	 * grants.
	 */
	private static void convertReactorLicense(License lic, String integratedWith) {
            addTechnicalLicense(lic, "Reactor", integratedWith);
            String bsp = lic.getRestriction("B/S/P/E");
            if (bsp == null) {
                bsp = lic.getRestriction("B/S/P");
                if (bsp == null) {
                    bsp = "Professional";
                }
            }
            
            // Only the Professional edition grants the extra key, the internal usages for the
            // reaction class, and every calculator plugin to that class.
            if (bsp.equals("Professional")) {
                addTechnicalLicense(lic, "Synthesizer", integratedWith);
                // Recomputed here because the internal usages below always target fixed classes,
                // whatever integratedWith says.
                long expdate = LicenseStateChecker.setExpirationTime(lic);
                addInternalLicenseUsage("Standardizer", REACTOR_CLASS, expdate);
                addInternalLicenseUsage("Structure search", REACTOR_CLASS, expdate);
                addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, expdate);
                // Passing null as the exclusion grants every entry of the plugins array to the
                // reaction class.
                addCalculatorPlugins(lic, REACTOR_CLASS, null);
                
                // Reads a flag on the shared handler instance; the stub grants use Long.MAX_VALUE,
                // not the license expiry.
                if (LicenseHandler.getInstance().addTestLicenses) {
                    addInternalLicenseUsage("Reactor", "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
                    addInternalLicenseUsage("Structure search", "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
                }
            }
	}
        
	private static void convertJKlustorLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "JKlustor", integratedWith);
		addTechnicalLicense(lic, "Molecular Descriptors", integratedWith);
		// Same edition lookup as the reaction branch but with no default: a license with neither
		// restriction gets only the two base grants above.
		String bsp = lic.getRestriction("B/S/P/E");
		if (bsp == null) {
			bsp = lic.getRestriction("B/S/P");
		}
		// Only the exact value "Standard" adds the three bundled features; any other edition, or
		// none, adds nothing more.
		if (bsp != null && bsp.equals("Standard")) {
			addTechnicalLicense(lic, "Pharmacophore Recognition", integratedWith);
			addTechnicalLicense(lic, "Library MCS", integratedWith);
			addTechnicalLicense(lic, "Structure search", integratedWith);
		}
	}
	
	private static void convertStandardizerLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "Standardizer", integratedWith);
		// The isomer plugin group is granted to the standardizer class with the license expiry,
		// whatever integratedWith says.
		long expdate = LicenseStateChecker.setExpirationTime(lic);
		addInternalLicenseUsage("Isomers Plugin Group", STANDARDIZER_CLASS, expdate);
		lic.getRestriction("B/S/P/E");
	}

	private static void convertFragmenterLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "Fragmenter", integratedWith);
		addTechnicalLicense(lic, "Structure search", integratedWith);
	}
	
	private static void convertJChemBaseLicense(License lic, String integratedWith) {
		// The per-minute search restriction, which may be null when absent, goes to the
		// LicenseReader singleton before any grant is recorded.
		LicenseReader.getInstance().setJChemSearchPerMin(lic.getRestriction("Search/Min"));
		// Uses the license's own software name, which the dispatch in convert has already matched.
		addTechnicalLicense(lic, lic.getSoftware(), integratedWith);
		addTechnicalLicense(lic, "Structure search", integratedWith);
	}	
	
	private static void convertJChemCartridgeLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "JChem Cartridge", integratedWith);
		addTechnicalLicense(lic, "Structure search", integratedWith);
	}
	
	private static void convertJChemForExcelLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "JChem for Excel", integratedWith);
		addTechnicalLicense(lic, "Structure search", integratedWith);
		// The last grant is always limited to a fixed environment name, so this license never
		// grants that key product-wide, even when integratedWith is empty.
		addTechnicalLicense(lic, "JChem Base", "JChemForExcelLicenseEnvironment");
	}
	
	private static void convertIJCLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "Instant JChem", integratedWith);
		// As in the spreadsheet case, the base database key is granted only to a fixed environment
		// name, while the other two keys follow integratedWith.
		addTechnicalLicense(lic, "JChem Base", "InstantJChemLicenseEnvironment");
		addTechnicalLicense(lic, "Structure search", integratedWith);
		lic.getRestriction("B/S/P/E");
	}
	
	private static void convertMarkushSearchLicense(License lic, String integratedWith) {
		addTechnicalLicense(lic, "Markush Search", integratedWith);
		addTechnicalLicense(lic, "Structure search", integratedWith);
	}
	
	private static void convertCalculationsPackLicense(License lic, String integratedWith) {
            
		// Sets a flag on the shared handler before any grant is recorded, even if the grants that
		// follow only reach one environment.
		LicenseHandler.getInstance().allowIJCRegistration = true;
		addTechnicalLicense(lic, "Calculations Pack", integratedWith);
		addTechnicalLicense(lic, "Standardizer", "InstantJChemLicenseEnvironment");
		// Grants every calculator plugin except the conformation group to that environment; the
		// next call, with null, grants all fifteen to the other environment.
		addCalculatorPlugins(lic, "InstantJChemLicenseEnvironment", "Conformation Plugin Group");
		addCalculatorPlugins(lic, "JChemForExcelLicenseEnvironment", null);
	}
	
	private static void convertECFP_FCFPLicense(License lic, String integratedWith) {
		
            addTechnicalLicense(lic, "ECFP/FCFP", integratedWith);
            // Every calculator plugin is granted to the fingerprint class, with this license's
            // expiry.
            addCalculatorPlugins(lic, "beldetia.descriptors.ECFP", null);
                
	}
        
	private static void convertMolecularDescriptorLicense(License lic, String integratedWith) {
                
                addTechnicalLicense(lic, "Molecular Descriptors", integratedWith);
                addTechnicalLicense(lic, "Pharmacophore Recognition", integratedWith); 
                addTechnicalLicense(lic, "Structure search", integratedWith);		
          
	}
        
	private static void convertMetabolizerLicense(License lic, String integratedWith) {
                
            addTechnicalLicense(lic, "Metabolizer", integratedWith);
            // As in the reaction branch, these internal usages always target the metabolizer
            // class, whatever integratedWith says.
            long expdate = LicenseStateChecker.setExpirationTime(lic);
            addInternalLicenseUsage("Standardizer", METABOLIZER_CLASS, expdate);
            addInternalLicenseUsage("Structure search", METABOLIZER_CLASS, expdate);
            addInternalLicenseUsage("Reactor", METABOLIZER_CLASS, expdate);
            addCalculatorPlugins(lic, METABOLIZER_CLASS, null);
		
            // Unlike the reaction branch, these test grants carry the license expiry, because they
            // go through addTechnicalLicense.
            if (LicenseHandler.getInstance().addTestLicenses) {
                addTechnicalLicense(lic, "Reactor", "beldetia.license.util.MetabolizerStub");
                addTechnicalLicense(lic, "Charge Plugin Group", "beldetia.license.util.MetabolizerStub");
            }
		
	}
	
        
	/**
	 * Grants each plugin through addTechnicalLicense, so it follows the license expiry and the
	 * empty-string rule for integratedWith; a null value for not skips nothing, and any other
	 * value skips the plugin with that exact name.
	 */
	private static void addCalculatorPlugins(License lic, String integratedWith, String not) {
            for (int i = 0; i < plugins.length; i++) {
                if (not == null || !plugins[i].equals(not)) {
                    addTechnicalLicense(lic, plugins[i], integratedWith);
                }
            }
	}
        
	/**
	 * Unlicensed variant: every plugin becomes an internal usage for one class with the
	 * Long.MAX_VALUE expiry.
	 */
	private static void addCalculatorPlugins(String integratedWith) {
            for (int i = 0; i < plugins.length; i++) {
                addInternalLicenseUsage(plugins[i], integratedWith, Long.MAX_VALUE);
            }
	}

        
    /**
     * Fully qualified class names, used as the user-class keys of the internal usage maps.
     */
    private static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
    private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
    private static final String STANDARDIZER_CLASS = "beldetia.reaction.Standardizer";
    private static final String METABOLIZER_CLASS = "beldetia.metabolizer.Metabolizer";
    private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
    private static final String SKETCH_CANVAS_CLASS = "beldetia.marvin.sketch.swing.SketchCanvas";
    private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
    private static final String NAME_TO_STRUCTURE_STRUCTURE_CLASS = "beldetia.marvin.io.formats.name.nameimport.parse.data.Structure";
    private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
    private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
    private static final String ALIGNMENT_PLUGIN_GAUSSIAN_CLASS = "beldetia.marvin.alignment.GaussianSum";
    private static final String RECENT_PIECES_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";
    private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
    private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
    private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
    private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
    
    //descriptors
    private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
    private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
    private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";

    //calculator plugins
    private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
    private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";


}
