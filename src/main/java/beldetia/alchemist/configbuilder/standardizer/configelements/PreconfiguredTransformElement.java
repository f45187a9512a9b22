/*
 * Turns an element id into a ready-made chemical rule: once an id is assigned, the matching entry
 * in a fixed table of reaction SMARTS strings becomes the element's structure. Ids beginning
 * "Transform" select patterns whose two sides differ in charges and bond orders. Ids beginning
 * "Remove" select patterns with nothing after the arrow, and they also set the search type to 7.
 * The only entry point is the overridden setId, which first lets the parent store the id and then
 * reads it back to choose the pattern; any other id changes nothing beyond what the parent does.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

/**
 * Declares no fields of its own; everything it configures goes through the inherited setStructure
 * and getSearchOptions, so the chosen preset lives entirely in the parent's state.
 */
public class PreconfiguredTransformElement extends TransformElement {
    /**
     * Each constant is a reaction SMARTS with a CXSMILES-style suffix. The part before >> is what
     * gets matched and the part after is what the matched atoms become. A number after a colon,
     * such as :1 or :2, pairs an atom on the left with the same atom on the right. The |(...)|
     * block holds one x,y,z triple per atom, left side first: here three atoms on each side give
     * six triples.
     */
    private static final String NITROSO_STRUCTURE = "[#6][NH2+:1][O;X1-:2]>>[#6][N:1]=[O:2] |(-7.95,.49,;-6.41,.49,;-5.64,1.83,;3.01,.26,;4.6,.26,;5.32,1.59,)|";
    private static final String NITRO_STRUCTURE = "[O:3]=[N:1]=[O:2]>>[#8-:2][N+:1]=[O:3] |(-5.89,.26,;-4.35,.26,;-2.81,.26,;5.5,.45,;4.17,-.33,;2.83,.45,)|";
    private static final String TERTIARY_N_OXIDE_STRUCTURE = "[#6]-[#7;X4:1]=[O:2]>>[#6][N+:1][O-:2] |(-7.85,.58,;-6.31,.58,;-5.54,1.91,;2.04,.56,;3.58,.56,;4.35,1.9,)|";
    /**
     * Each side has only two atoms, so the coordinate block holds four triples instead of six;
     * anyone editing a pattern has to keep the triples in step with the atoms written on both
     * sides.
     */
    private static final String AROMATIC_N_OXIDE_STRUCTURE = "[n:1]=[O:2]>>[N+:1][#8-:2] |(-6.74,.67,;-6.02,2,;4.15,.61,;4.92,1.95,)|";
    private static final String NITRONE_NITRONATE_STRUCTURE = "C=[N:1]=[O:2]>>[#8-:2][N+:1]=C |(-7,.74,;-5.41,.74,;-4.69,2.07,;4.41,1.99,;3.64,.65,;2.1,.65,)|";
    private static final String IMINIUM_STRUCTURE = "[#6;X3+:1]-[#7;X3:2]>>[C:1]=[N+:2] |(-6.24,1.52,;-4.72,1.52,;3.73,1.63,;5.27,1.63,)|";
    /**
     * The ;X2 parts are SMARTS connectivity tests, so [C;X2+:1] only matches a positively charged
     * carbon with exactly two connections, not any cationic carbon.
     */
    private static final String NITRILIUM_STRUCTURE = "[C;X2+:1]=[N;X2:2]>>[C:1]#[N+:2] |(-6.3,1.52,;-4.72,1.56,;2.34,1.67,;3.86,1.67,)|";
    private static final String DIAZONIUM_STRUCTURE = "[#6][N:1]=[N+:2]>>[#6][N+:1]#[N:2] |(-7.49,.75,;-5.95,.75,;-4.41,.75,;1.92,1.01,;3.46,1.01,;5,1.01,)|";
    private static final String DIAZO_STRUCTURE = "[#6;X3-:1][N;X2+:2]#[N;X1:3]>>[C:1]=[N+:2]=[#7-:3] |(-8.07,.81,;-6.53,.81,;-4.99,.81,;1.87,.75,;3.41,.75,;4.95,.75,)|";
    private static final String AZIDE_STRUCTURE = "[N;X2-:1][N;X2+:2]#[N;X1:3]>>[N:1]=[N+:2]=[#7-:3] |(-8.22,1.5,;-6.68,1.45,;-5.14,1.45,;3.35,1.62,;4.89,1.62,;6.43,1.62,)|";
    private static final String ISOCYANATE_STRUCTURE = "[N+:1][C-:2]=[O:3]>>[N:1]=[C:2]=[O:3] |(-8.86,1.68,;-7.32,1.63,;-5.78,1.63,;2.14,1.54,;3.68,1.54,;5.22,1.54,)|";
    /**
     * Atoms inside parentheses, such as the branch ([#6]), count in the coordinate order like any
     * other atom: four atoms per side give eight triples here.
     */
    private static final String SULFON_STRUCTURE = "[#6][S;X3+:1]([#6])[#8-:2]>>[#6][S:1]([#6])=[O:2] |(-9.33,1.22,;-8.93,2.71,;-9.7,4.04,;-7.39,2.71,;-.28,4.16,;.49,2.83,;.09,1.34,;2.03,2.83,)|";
    private static final String SULFINE_STRUCTURE = "[#6]C([#6])=[S+:1][#8-:2]>>[#6]C([#6])=[S:1]=[O:2] |(-9.97,-2.12,;-9.2,-.78,;-9.97,.55,;-7.66,-.78,;-6.12,-.78,;1.9,.63,;2.67,-.71,;1.9,-2.04,;4.21,-.71,;5.75,-.71,)|";
    private static final String SULFONIUM_YLIDE_STRUCTURE = "[#6][S-:1]([#6])[C+:2]>>[#6][S:1]([#6])=[C:2] |(-7.86,.41,;-7.09,-.92,;-7.86,-2.25,;-5.55,-.92,;2.03,-2.05,;2.8,-.71,;2.03,.62,;4.34,-.71,)|";
    private static final String SULFOXIDE_STRUCTURE = "[#6][S+:1]([#6])([#8-:2])=O>>[#6][S:1]([#6])(=[O:2])=O |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;2.03,2.83,;-1.05,2.83,)|";
    private static final String SULFOXONIUM_YLIDE_STRUCTURE = "[#6][S+:1]([#6])([#8-:2])=C>>[#6][S:1]([#6])(=C)=[O:2] |(-8.93,4.25,;-8.93,2.71,;-8.93,1.17,;-7.39,2.71,;-10.47,2.71,;.49,4.37,;.49,2.83,;.49,1.29,;-1.05,2.83,;2.03,2.83,)|";
    private static final String PHOSPHONIC_STRUCTURE = "[#6][P+:1]([O;X2])([O;X2])[#8-:2]>>[#6][P:1](O)(O)=[O:2] |(-10.47,2.71,;-8.93,2.71,;-8.93,4.25,;-8.93,1.17,;-7.39,2.71,;-1.05,2.83,;.49,2.83,;.49,4.37,;.49,1.29,;2.03,2.83,)|";
    private static final String PHOSPHONIUM_YLIDE_STRUCTURE = "[#6][P-:1]([#6])([#6])[C+:2]>>[#6][P:1]([#6])([#6])=[C:2] |(-10.17,1.96,;-8.63,1.96,;-8.63,3.5,;-8.63,.42,;-7.09,1.96,;-.86,1.95,;.68,1.95,;.68,3.49,;.68,.41,;2.22,1.95,)|";
    private static final String SELENITE_STRUCTURE = "[O;X2][Se+:1]([O;X2])[#8-:2]>>O[Se:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";
    private static final String SILICATE_STRUCTURE = "[O;X2][Si+:1]([O;X2])[#8-:2]>>O[Si:1](O)=[O:2] |(-12.69,3.77,;-11.92,2.44,;-12.69,1.11,;-10.38,2.44,;-4.2,3.46,;-3.43,2.12,;-4.2,.79,;-1.89,2.12,)|";
    /**
     * From here on, each constant has nothing after >>, so none of its atoms has a counterpart in
     * the product, and its coordinate block lists only the left-side atoms. For example, the seven
     * carbons here give seven triples. setId pairs each of these constants with search type 7.
     */
    private static final String REMOVE_HEPTANE = "[#6:1][C:2][C:3][C:4][C:5][C:6][#6:7]>> |(-26.07,4.01,;-24.74,4.78,;-23.4,4.01,;-22.07,4.78,;-20.74,4.01,;-19.4,4.78,;-18.07,4.01,)|";
    private static final String REMOVE_TBUTANOL = "[H:6][O:5][C:2]([#6:1])([#6:3])[#6:4]>> |(-21.89,4.39,;-22.66,5.72,;-24.2,5.72,;-25.74,5.72,;-24.2,7.26,;-24.2,4.18,)|";
    private static final String REMOVE_2BUTANONE = "[#6:1][C:2][C:3]([#6:4])=[O:5]>> |(-25.3,8.36,;-23.97,9.13,;-22.63,8.36,;-21.3,9.13,;-22.63,6.82,)|";
    private static final String REMOVE_CYCLOHEXANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6]1>> |(-16.23,5.12,;-17.56,4.35,;-17.56,2.8,;-16.23,2.03,;-14.89,2.8,;-14.89,4.35,)|";
    private static final String REMOVE_CYCLOHEPTANE = "[C:1]1[C:2][C:3][C:4][C:5][C:6][C:7]1>> |(-7.03,5.84,;-6.68,4.34,;-7.64,3.13,;-9.18,3.13,;-10.15,4.34,;-9.8,5.84,;-8.41,6.5,)|";
    private static final String REMOVE_12DICHLOROETHANE = "[Cl:3][C:2][C:1][Cl:4]>> |(-17.9,6.16,;-19.24,6.93,;-20.57,6.16,;-21.9,6.93,)|";
    private static final String REMOVE_DIISOPROPYLETHER = "[#6:1][C:2]([#6:4])[O:3][C:5]([#6:6])[#6:7]>> |(-31.41,4.34,;-30.07,5.11,;-30.07,6.65,;-28.74,4.34,;-27.4,5.11,;-26.07,4.34,;-27.4,6.65,)|";
    private static final String REMOVE_12DIMETHOXYETHANE = "[#6:4][O:3][C:2][C:1][O:5][#6:6]>> |(-20.58,8.25,;-21.92,7.48,;-23.25,8.25,;-24.58,7.48,;-25.92,8.25,;-27.25,7.48,)|";
    private static final String REMOVE_NNDIMETHYLACETAMIDE = "[#6:1][N:2]([#6:3])[C:4]([#6:5])=[O:6]>> |(3.93,1.05,;2.59,.28,;2.59,-1.26,;1.26,1.05,;-.08,.28,;1.26,2.59,)|";
    private static final String REMOVE_14DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-20.91,5.67,;-20.91,4.12,;-19.58,3.35,;-18.25,4.12,;-18.25,5.67,;-19.58,6.44,)|";
    private static final String REMOVE_1METHYL2PYRROLIDINONE = "[#6:1][N:2]1[C:3][C:4][C:5][C:6]1=[O:7]>> |(3.77,1.65,;2.31,1.17,;1.83,-.29,;.29,-.29,;-.19,1.17,;1.06,2.08,;1.06,3.62,)|";
    private static final String REMOVE_TBUTYLMETHYLETHER = "[#6:1][O:2][C:3]([#6:4])([#6:5])[#6:6]>> |(.21,-2.31,;1.54,-1.54,;1.54,,;1.54,1.54,;3.08,-0,;)|";
    private static final String REMOVE_PYRIDINE = "[C:1]1=[C:6][C:5]=[N:4][C:3]=[C:2]1>> |c:0,2,4,(-20.84,6.16,;-19.51,5.39,;-19.51,3.85,;-20.84,3.08,;-22.18,3.85,;-22.18,5.39,)|";
    /**
     * Unlike every other removal pattern in this table, none of these atoms carries a map number;
     * the coordinate triples still follow the written atom order, eight atoms and eight triples.
     */
    private static final String REMOVE_XYLENE = "[#6]C1=C([#6])C=CC=C1>> |c:1,4,6,(-1.33,2.31,;,1.54,;1.33,2.31,;1.33,3.85,;2.67,1.54,;2.67,,;1.33,-.77,;)|";
    /**
     * The alcohol and acid patterns write hydrogen as a bracket atom [H:n], so that hydrogen is
     * one of the matched atoms and has its own coordinate triple: H, O, H give three triples here.
     */
    private static final String REMOVE_WATER = "[H:1][O:2][H:3]>> |(-23.76,6.6,;-22.43,5.83,;-21.09,6.6,)|";
    private static final String REMOVE_METHANOL = "[H:3][O:2][#6:1]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,)|";
    private static final String REMOVE_ETHANOL = "[H:3][O:2][C:1][#6:4]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,)|";
    private static final String REMOVE_PROPANOL = "[H:3][O:2][C:1][C:4][#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-25.57,5.24,)|";
    private static final String REMOVE_ISOPROPANOL = "[H:3][O:2][C:1]([#6:4])[#6:5]>> |(-20.95,2.57,;-21.72,3.91,;-23.26,3.91,;-24.03,5.24,;-24.03,2.57,)|";
    private static final String REMOVE_BUTANOL = "[H:6][O:5][C:4][C:3][C:2][#6:1]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    private static final String REMOVE_ACETIC_ACID = "[H:4][O:3][C:2]([#6:1])=[O:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-24.28,3.64,)|";
    private static final String REMOVE_FORMIC_ACID = "[H:3][O:2][C:1]=[O:4]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-24.28,3.64,)|";
    private static final String REMOVE_PENTANE = "[#6:4][C:3][C:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private static final String REMOVE_HEXANE = "[#6:4][C:3][C:2][C:1][C:5][#6:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-28.28,5.95,)|";
    private static final String REMOVE_BENZENE = "[C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.92,7.26,;-22.59,6.49,;-22.59,4.95,;-23.92,4.18,;-25.26,4.95,;-25.26,6.49,)|";
    private static final String REMOVE_TOLUENE = "[#6:7][C:1]1=[C:6][C:5]=[C:4][C:3]=[C:2]1>> |(-23.65,8.47,;-23.65,6.93,;-22.32,6.16,;-22.32,4.62,;-23.65,3.85,;-24.98,4.62,;-24.98,6.16,)|";
    private static final String REMOVE_DIETHYL_ETHER = "[#6:4][C:3][O:2][C:1][#6:5]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,)|";
    private static final String REMOVE_CHLOROFORM = "[Cl:2][C:1]([Cl:3])[Cl:4]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,)|";
    private static final String REMOVE_ETHYL_ACETATE = "[#6:4][C:3][O:2][C:1]([#6:5])=[O:6]>> |(-21.62,5.18,;-22.95,5.95,;-24.28,5.18,;-25.62,5.95,;-26.95,5.18,;-25.62,7.49,)|";
    /**
     * Map numbers need not follow the written order: the middle carbon here is :3. The coordinate
     * triples follow the order in which atoms are written, not their map numbers.
     */
    private static final String REMOVE_DICHOLORMETHANE = "[Cl:1][C:3][Cl:2]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,)|";
    private static final String REMOVE_ACETONE = "[#6:1][C:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private static final String REMOVE_ACETONITRILE = "[#6:3][C:1]#[N:2]>> |(-24.42,5.72,;-22.88,5.72,;-21.34,5.72,)|";
    private static final String REMOVE_DIMETHYL_FORMAMIDE = "[#6:4][N:3]([#6:5])[C:2]=[O:1]>> |(-21.62,5.18,;-22.95,5.95,;-22.95,7.49,;-24.28,5.18,;-25.62,5.95,)|";
    private static final String REMOVE_DIMETHYL_SULFOXIDE = "[#6:1][S:2]([#6:3])=[O:4]>> |(-24.28,5.18,;-22.95,5.95,;-21.62,5.18,;-22.95,7.49,)|";
    private static final String REMOVE_TETRAHYDROFURANE = "[C:3]1[C:4][C:5][O:1][C:2]1>> |(-23.82,4.55,;-22.27,4.55,;-21.8,6.01,;-23.05,6.92,;-24.29,6.01,)|";
    /**
     * Same ring, same atoms and same map numbers as REMOVE_14DIOXANE, differing only in
     * coordinates, so the ids RemoveDioxane and Remove14Dioxane select the same pattern.
     */
    private static final String REMOVE_DIOXANE = "[C:2]1[C:3][O:4][C:5][C:6][O:1]1>> |(-23.99,6.33,;-23.99,4.78,;-22.66,4.01,;-21.33,4.78,;-21.33,6.33,;-22.66,7.1,)|";

    /**
     * Overriding setId makes the id the single switch for the preset, and whichever setter runs
     * last wins. A structure set before setId is replaced when the id matches a table entry, and a
     * setStructure call made afterward replaces the preset.
     */
    @Override
    public void setId(String ID) {
        // Delegating first means the branches below read the id back through getId() rather than
        // testing the ID argument, so they compare whatever the parent stored. If getId() returns
        // null, the first equalsIgnoreCase call throws NullPointerException.
        super.setId(ID);

        // The comparisons ignore case, so "transformnitroso" selects the same pattern as
        // "TransformNitroso". Apart from case, ids must match these literals exactly, spelling and
        // all. No two literals are equal, so at most one branch runs, and the chain is tried from
        // the top.
        if (getId().equalsIgnoreCase("TransformNitroso")) {
            // Transform branches set only the structure and leave the search options exactly as
            // they were, unlike the removal branches further down.
            this.setStructure(NITROSO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitro")) {
            this.setStructure(NITRO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformTertiaryNOxide")) {
            this.setStructure(TERTIARY_N_OXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformAromaticNOxide")) {
            this.setStructure(AROMATIC_N_OXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitroneNitronate")) {
            this.setStructure(NITRONE_NITRONATE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformIminium")) {
            this.setStructure(IMINIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformNitrilium")) {
            this.setStructure(NITRILIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformDiazonium")) {
            this.setStructure(DIAZONIUM_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformDiazo")) {
            this.setStructure(DIAZO_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformAzide")) {
            this.setStructure(AZIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformIsocyanate")) {
            this.setStructure(ISOCYANATE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfon")) {
            this.setStructure(SULFON_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfine")) {
            this.setStructure(SULFINE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoniumYlide")) {
            this.setStructure(SULFONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoxide")) {
            this.setStructure(SULFOXIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSulfoxoniumYlide")) {
            this.setStructure(SULFOXONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformPhosphonic")) {
            this.setStructure(PHOSPHONIC_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformPhosphoniumYlide")) {
            this.setStructure(PHOSPHONIUM_YLIDE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSelenite")) {
            this.setStructure(SELENITE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("TransformSilicate")) {
            this.setStructure(SILICATE_STRUCTURE);
        } else if (getId().equalsIgnoreCase("RemoveHeptane")) {
            // Removal branches start here. Each one makes two calls: it sets a pattern whose
            // product side is empty, then sets search type 7 on the object that getSearchOptions()
            // returns.
            this.setStructure(REMOVE_HEPTANE);
            // The same literal 7 is repeated in every removal branch, so changing how removal
            // patterns are searched means editing each of these calls.
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemovetButanol")) {
            this.setStructure(REMOVE_TBUTANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("Remove2Butanone")) {
            this.setStructure(REMOVE_2BUTANONE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveCyclohexane")) {
            this.setStructure(REMOVE_CYCLOHEXANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveCycloheptane")) {
            this.setStructure(REMOVE_CYCLOHEPTANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("Remove12Dichloroethane")) {
            this.setStructure(REMOVE_12DICHLOROETHANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDiisopropylEther")) {
            this.setStructure(REMOVE_DIISOPROPYLETHER);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("Remove12Dimethoxyethane")) {
            this.setStructure(REMOVE_12DIMETHOXYETHANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveNNDimethylacetamide")) {
            this.setStructure(REMOVE_NNDIMETHYLACETAMIDE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("Remove14Dioxane")) {
            this.setStructure(REMOVE_14DIOXANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("Remove1Methyl2pyrrolidinone")) {
            this.setStructure(REMOVE_1METHYL2PYRROLIDINONE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemovetButylMethylEther")) {
            this.setStructure(REMOVE_TBUTYLMETHYLETHER);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemovePyridine")) {
            this.setStructure(REMOVE_PYRIDINE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveXylene")) {
            this.setStructure(REMOVE_XYLENE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveWater")) {
            // With explicit hydrogens in REMOVE_WATER, the pattern only matches an oxygen whose
            // two written neighbours are hydrogen atoms present as [H] in the searched structure.
            this.setStructure(REMOVE_WATER);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveMethanol")) {
            this.setStructure(REMOVE_METHANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveEthanol")) {
            this.setStructure(REMOVE_ETHANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemovePropanol")) {
            this.setStructure(REMOVE_PROPANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveIsopropanol")) {
            this.setStructure(REMOVE_ISOPROPANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveButanol")) {
            this.setStructure(REMOVE_BUTANOL);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveAceticAcid")) {
            this.setStructure(REMOVE_ACETIC_ACID);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveFormicAcid")) {
            this.setStructure(REMOVE_FORMIC_ACID);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemovePentane")) {
            this.setStructure(REMOVE_PENTANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveHexane")) {
            this.setStructure(REMOVE_HEXANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveBenzene")) {
            this.setStructure(REMOVE_BENZENE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveToluene")) {
            this.setStructure(REMOVE_TOLUENE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDiethylEther")) {
            this.setStructure(REMOVE_DIETHYL_ETHER);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveChloroform")) {
            this.setStructure(REMOVE_CHLOROFORM);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveEthylAcetate")) {
            this.setStructure(REMOVE_ETHYL_ACETATE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDicholormethane")) {
            this.setStructure(REMOVE_DICHOLORMETHANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveAcetone")) {
            this.setStructure(REMOVE_ACETONE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveAcetonitrile")) {
            this.setStructure(REMOVE_ACETONITRILE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDimethylFormamide")) {
            this.setStructure(REMOVE_DIMETHYL_FORMAMIDE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDimethylSulfoxide")) {
            this.setStructure(REMOVE_DIMETHYL_SULFOXIDE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveTetrahydrofurane")) {
            this.setStructure(REMOVE_TETRAHYDROFURANE);
            this.getSearchOptions().setSearchType(7);
        } else if (getId().equalsIgnoreCase("RemoveDioxane")) {
            // This is the last entry. An id that matches none of the literals leaves the structure
            // and search options exactly as this method found them.
            this.setStructure(REMOVE_DIOXANE);
            this.getSearchOptions().setSearchType(7);
        }
    }
}
