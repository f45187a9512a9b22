/*
 * Computes per-level cluster size statistics from a Clustor's hierarchy and prints them to a
 * stream supplied by a FormatFactory. The statistics are printed as aligned text tables or as an
 * XML document. The constructor parses the format name and the output target. When perform runs,
 * it first calls calc, which fills the public per-level arrays, and every writer then reads those
 * arrays. Text output is cumulative: brief prints INFO and COVERAGE, normal adds STATISTICS, and
 * full adds the size-frequency table.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.TreeNodeEntityGroup;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.clustering.tools.simplexml.create.NodeData;
import beldetia.clustering.tools.simplexml.create.Printer;
import beldetia.clustering.tools.simplexml.create.PrinterPrintStream;
import beldetia.clustering.tools.simplexml.create.SimpleXMLNode;
import beldetia.clustering.tools.simplexml.create.XMLNode;
import beldetia.clustering.util.IntStat;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;

import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes cluster size statistics in brief, normal, full or XML format.
 */
public class OAWrStat implements OutputAction {

    Log log = LogFactory.getLog(OAWrStat.class);

    /**
     * Source of the output PrintStream; only the FormatFactory constructor assigns it, and
     * toString and perform both dereference it.
     */
    CreatePS<PrintStream> cps = null;

    /**
     * Format codes are 0 brief, 1 normal, 2 full and 3 XML; only the XML code has a named
     * constant.
     */
    public final static int FORMAT_XML = 3;

    /**
     * Defaults to normal, which is what an empty parameter list yields.
     */
    int format = 1;

    /**
     * Leaves format at normal and cps unset, so cps has to be assigned before perform or toString
     * is called.
     */
    OAWrStat() {
    }

    /**
     * Sets only the format; cps stays null, as with the no-argument constructor.
     */
    public OAWrStat(int format) {
        this.format = format;
    }

    /**
     * The optional first parameter selects the format by case-insensitive name, and the optional
     * second parameter names the output target for the factory; a third parameter is rejected.
     */
    public OAWrStat(FormatFactory<?, ?> ff, String[] params) throws OAException {
        // The guard avoids building the params string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Construct OAWrStat ff: " + ff.toString() + " params: " + U.sel(params));
        }
        if (params.length > 0) {
            if (params[0].equalsIgnoreCase("brief")) {
                format = 0;
            } else if (params[0].equalsIgnoreCase("") || params[0].equalsIgnoreCase("normal")) {
                format = 1;
            } else if (params[0].equalsIgnoreCase("full")) {
                format = 2;
            } else if (params[0].equalsIgnoreCase("xml")) {
                format = 3;
            } else {
                throw new OAException("Unknown wrstat format \"" + params[0] + "\" in -o wrstat" + U.sel(params));
            }
        }
        // With no target given, "-" is passed to the factory.
        if (params.length > 1) {
            cps = ff.getPS(params[1]);
        } else {
            cps = ff.getPS("-");
        }
        // This check runs after the stream has already been obtained from the factory, so a
        // rejected parameter list still calls getPS.
        if (params.length > 2) {
            throw new OAException("Too many wrclus parameters in -o wrstat " + U.sel(params));
        }
    }

    /**
     * Falls back to "unknown" for any format code outside 0 to 3.
     */
    public String toString() {
        String level = "unknown";
        switch (format) {
            case 0:
                level = "brief";
                break;
            case 1:
                level = "normal";
                break;
            case 2:
                level = "full";
                break;
            case FORMAT_XML:
                level = "xml";
                break;
        }
        return "Write " + level + " cluster size statistics to " + cps.toString();
    }

    /**
     * The arrays below are filled by calc; index i holds level i+1, so index 0 is level 1.
     */
    public TreeNodeEntityGroup[] mg = null;

    /**
     * stct is the size of the level 1 group and is used as the structure total in every
     * percentage; lvct is the hierarchy's leaves count and is not read by any writer here.
     */
    public IntStat[] stat = null;
    public int stct = 0;
    public int lvct = 0;
    /**
     * Per level: cc is the total cluster count, sc the count at size 1, rc their difference, and
     * ccov the percentage of structures that are not in singletons.
     */
    public int[] cc = null;
    public int[] sc = null;
    public int[] rc = null;
    public double[] ccov = null;

    /**
     * preferredLevel is compared with i+1 everywhere, so it is a 1-based level number.
     */
    public int levelCount = 0;
    public int preferredLevel = 0;

    /**
     * Must run before getAllSizes, performXML or perform reads any array; every array is
     * reallocated on each call.
     */
    public void calc(Clustor clust) {
        // One level of the hierarchy's count is dropped, so only levels 1 to levelCount are
        // reported.
        levelCount = clust.getHC().getLevelCount() - 1;
        lvct = clust.getHC().getLeavesCount();
        // The preferred level is resolved against the full level count, not against the reduced
        // levelCount.
        preferredLevel = clust.getPreferredLevel().getLevel(clust.getHC().getLevelCount());
        mg = new TreeNodeEntityGroup[levelCount];
        stat = new IntStat[levelCount];
        cc = new int[levelCount];
        sc = new int[levelCount];
        rc = new int[levelCount];
        ccov = new double[levelCount];
        stct = clust.getHC().getLevelGroup(1).size();
        for (int i = 0; i < levelCount; i++) {
            mg[i] = clust.getHC().getLevelGroup(i + 1);
            stat[i] = mg[i].getSubtreeSizeStat(true);
            cc[i] = stat[i].getFreq();
            sc[i] = stat[i].getFreq(1);
            // Real clusters are everything except size-1 clusters; for example, a total of 30 with
            // 12 singletons gives 18.
            rc[i] = stat[i].getFreq() - stat[i].getFreq(1);
            // For example, stct = 100 and sc = 40 give 100 * (100 - 40) / 100 = 60.0 percent
            // coverage.
            ccov[i] = 100 * ((double) stct - (double) sc[i]) / stct;
        }
    }

    /**
     * No leaf data is needed, because every number comes from the level groups.
     */
    public boolean isLeavesRequested() {
        return false;
    }

    /**
     * Returns the cluster sizes in ascending order. The sizes are the bits of level 1's
     * used-frequency set after that set has been passed to each other level's setUsedFreqs.
     * Requires calc and at least one level.
     */
    public int[] getAllSizes() {
        BitSet freq = stat[0].getUsedFreqs();

        for (int i = 1; i < levelCount; i++) {
            stat[i].setUsedFreqs(freq);
        }

        int[] ret = new int[freq.cardinality()];
        int p = 0;

        // The standard nextSetBit walk, which visits set bits in ascending order and ends at -1.
        for (int i = freq.nextSetBit(0); i >= 0; i = freq.nextSetBit(i + 1)) {
            ret[p++] = i;
        }
        return ret;
    }

    /**
     * Builds three children under root: info, coverage and statistics. Under statistics it adds
     * the clustersizes list and then, for each level, the same attributes as in coverage plus one
     * clusters entry per stored size/frequency pair.
     */
    void performXML(Clustor clust, SimpleXMLNode root) {
        { // INFO
            XMLNode info = new SimpleXMLNode("info", true);
            info.hintAttributesDone();
            root.addChild(info);

            //structures
            info.addChild(new NodeData("structures", new String[]{"value", "" + stct}));

            //levelCount
            info.addChild(new NodeData("levelCount", new String[]{"value", "" + levelCount}));

            //preferredLevel
            info.addChild(new NodeData("preferredLevel", new String[]{"value", "" + preferredLevel, "textual", clust.getPreferredLevel().toString()}));
            info.close();
        }

        { // coverage
            XMLNode coverage = new SimpleXMLNode("coverage", true);
            coverage.hintAttributesDone();
            root.addChild(coverage);

            // The level attribute and the preferred flag use the 1-based number, so the preferred
            // flag is "true" for at most one level.
            for (int i = 0; i < levelCount; i++) {
                XMLNode level = new SimpleXMLNode("level", true);
                level.addAttribute("level", "" + (i + 1));
                level.addAttribute("preferred", "" + ((i + 1) == preferredLevel));
                level.addAttribute("totalClusterCount", "" + cc[i]);
                level.addAttribute("singletonCount", "" + sc[i]);
                level.addAttribute("realClusterCount", "" + rc[i]);
                level.addAttribute("clusteringCoverage", TextUtils.formatNumber(ccov[i], 0, 4, 2) + '%');
                level.close();
                coverage.addChild(level);
            }
            coverage.close();
        }

        { // statistics
            // The same set-merging step as getAllSizes, so the clustersizes list matches the sizes
            // that getAllSizes would return.
            BitSet freq = null;
            freq = stat[0].getUsedFreqs();

            for (int i = 1; i < levelCount; i++) {
                stat[i].setUsedFreqs(freq);
            }

            XMLNode statistics = new SimpleXMLNode("statistics", true);
            statistics.hintAttributesDone();
            root.addChild(statistics);

            { // clustersizes
                XMLNode clustersizes = new SimpleXMLNode("clustersizes", true);
                clustersizes.hintAttributesDone();
                statistics.addChild(clustersizes);

                for (int i = freq.nextSetBit(0); i >= 0; i = freq.nextSetBit(i + 1)) {
                    clustersizes.addChild(new NodeData("size", new String[]{"value", "" + i}));
                }
                clustersizes.close();
            }

            for (int i = 0; i < levelCount; i++) {
                XMLNode level = new SimpleXMLNode("level", true);
                level.addAttribute("level", "" + (i + 1));
                level.addAttribute("preferred", "" + ((i + 1) == preferredLevel));
                level.addAttribute("totalClusterCount", "" + cc[i]);
                level.addAttribute("singletonCount", "" + sc[i]);
                level.addAttribute("realClusterCount", "" + rc[i]);
                level.addAttribute("clusteringCoverage", TextUtils.formatNumber(ccov[i], 0, 4, 2) + '%');
                // Attributes are added before hintAttributesDone and the children after it, the
                // same order used for the other nodes here.
                level.hintAttributesDone();
                statistics.addChild(level);

                // This walks the stat's own entries by index, so each level lists only the sizes
                // it has, unlike the text tables, which align every level on the shared size set.
                for (int j = 0; j < stat[i].getFreqCount(); j++) {
                    level.addChild(new NodeData("clusters",
                            new String[]{
                                "size", "" + stat[i].getValsByIndex(j),
                                "frequency", "" + stat[i].getFreqByIndex(j),
                            }));
                }
                level.close();
            }

            statistics.close();
        }
    }

    /**
     * Obtains the stream, runs calc, and then writes either the XML document or the text sections
     * that the format level calls for.
     */
    public void perform(Clustor clust, VLog vlog) throws IOException {
        cps.setMaxParamCount(0);
        PrintStream ps = cps.getPS();

        calc(clust);

        // The XML branch returns early, so none of the text sections are written in XML mode.
        if (format == FORMAT_XML) {
            Printer pps = new PrinterPrintStream(ps);
            SimpleXMLNode root = new SimpleXMLNode("statistics", true);
            root.hintAttributesDone();
            SimpleXMLNode.Updater updater = new SimpleXMLNode.Updater(root, pps);
            // The declaration is printed directly on the stream before the updater's first ping,
            // so it comes ahead of any node text.
            ps.println("<?xml version=\"1.0\"?>");
            updater.ping();

            performXML(clust, root);

            root.close();
            return;
        }

        // Text mode always writes the header, INFO and COVERAGE sections; brief stops after
        // COVERAGE.
        ps.println("Cluste size statistics");
        ps.println();

        { // INFO
            ps.println("[INFO]");
            ps.println("Structure count: " + stct);
            ps.println("Level count:     " + levelCount);
            ps.println("Preferred level: " + clust.getPreferredLevel().toString());
            ps.println();
        }

        { // coverage
            ps.println("[COVERAGE]");

            // The 32-character row labels and the 9-character level cells keep all coverage rows
            // aligned. A header cell is 3 + 3 + 3 characters, marked with asterisks for the
            // preferred level, and a number cell is a width-8 number plus a space.
            ps.print("Level:                          ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                if ((i + 1) == preferredLevel) {
                    ps.print("***");
                } else {
                    ps.print("   ");
                }
                ps.print(TextUtils.formatNumberCenter(i + 1, 3, ' '));
                if ((i + 1) == preferredLevel) {
                    ps.print("***");
                } else {
                    ps.print("   ");
                }
            }
            ps.println();
            ps.print("                                ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('+');
                }
                ps.print("---------");
            }
            ps.println();

            ps.print("Total cluster count:            ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                ps.print(TextUtils.formatNumber(cc[i], 8, ' '));
                ps.print(' ');
            }
            ps.println();

            ps.print("Singleton cluster/struct count: ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                ps.print(TextUtils.formatNumber(sc[i], 8, ' '));
                ps.print(' ');
            }
            ps.println();

            ps.print("Real cluster count:             ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                ps.print(TextUtils.formatNumber(rc[i], 8, ' '));
                ps.print(' ');
            }
            ps.println();

            ps.print("Clustering coverage (%):        ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                // Unlike the count rows, this cell is the number followed by '%' with no trailing
                // space.
                ps.print(TextUtils.formatNumber(ccov[i], 8, 4, 2) + '%');
            }
            ps.println();
        }

        BitSet freq = null;

        // Normal and full both enter this block, which also prepares the merged size set that full
        // needs below.
        if (format >= 1) {
            freq = stat[0].getUsedFreqs();

            for (int i = 1; i < levelCount; i++) {
                stat[i].setUsedFreqs(freq);
            }

            { // statistics
                ps.println();
                ps.println("[STATISTICS]");

                {
                    boolean b = false;
                    ps.print("Cluster size:           ");
                    // b suppresses the separator before the first column; cells are 6 characters
                    // wide under a 24-character label.
                    for (int i = freq.nextSetBit(0); i >= 0; i = freq.nextSetBit(i + 1)) {
                        if (b) {
                            ps.print('|');
                        } else {
                            b = true;
                        }

                        ps.print(TextUtils.formatNumberCenter(i, 6, ' '));
                    }

                    ps.println();
                }

                {
                    boolean b = false;
                    ps.print("                        ");
                    for (int i = freq.nextSetBit(0); i >= 0; i = freq.nextSetBit(i + 1)) {
                        if (b) {
                            ps.print('+');
                        } else {
                            b = true;
                        }

                        ps.print("------");
                    }

                    ps.println();
                }

                for (int i = 0; i < levelCount; i++) {
                    ps.print("Frequency at level ");
                    // The label is 19 characters, then the marker, a 2-digit level and the marker
                    // again, plus a space, which gives 24 and matches the size header indent.
                    if ((i + 1) == preferredLevel) {
                        ps.print("*");
                    } else {
                        ps.print(" ");
                    }
                    ps.print(TextUtils.formatNumber(i + 1, 2));
                    if ((i + 1) == preferredLevel) {
                        ps.print("*");
                    } else {
                        ps.print(" ");
                    }
                    ps.print(" ");

                    boolean b = false;
                    for (int j = freq.nextSetBit(0); j >= 0; j = freq.nextSetBit(j + 1)) {
                        if (b) {
                            ps.print('|');
                        } else {
                            b = true;
                        }
                        int f = stat[i].getFreq(j);
                        // A size that does not occur at this level prints as a blank 6-character
                        // cell, not as 0.
                        if (f == 0) {
                            ps.print("      ");
                        } else {
                            ps.print(TextUtils.formatNumber(f, 6, ' ', "  "));
                        }
                    }
                    ps.println();
                }
            }
        }

        // Full is also at least 1, so freq is always set by the block above when this one runs.
        if (format >= 2) {
            ps.println();
            ps.println("[Cluster size-frequency]");
            ps.println("  excluding singletons");
            ps.println("========================");

            // Each level column is 27 characters: 10 + 7 + 10 here, matching the width of "
            // Freq.:Single:Cumul.:Clust.".
            ps.print("Level:                ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                if ((i + 1) == preferredLevel) {
                    ps.print("     *****");
                } else {
                    ps.print("          ");
                }
                ps.print(TextUtils.formatNumberCenter(i + 1, 7, ' '));
                if ((i + 1) == preferredLevel) {
                    ps.print("*****     ");
                } else {
                    ps.print("          ");
                }
            }
            ps.println();

            ps.print("                      ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                ps.print(" Freq.:Single:Cumul.:Clust.");
            }
            ps.println();

            ps.print("                      ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('|');
                }
                ps.print("      :cover.:cover.:count ");
            }
            ps.println();

            ps.print("                      ");
            for (int i = 0; i < levelCount; i++) {
                if (i != 0) {
                    ps.print('+');
                }
                ps.print("======+======+======+======");
            }
            ps.println();

            // Running per-level totals. prevsifi sums size times frequency, meaning structures
            // covered by clusters of this size or larger, and prevfi sums the cluster counts. The
            // loop below takes the highest remaining size from freq.length() - 1 and stops at size
            // 1 or when the set is empty.
            int[] prevsifi = new int[levelCount];
            int[] prevfi = new int[levelCount];
            // Walk cluster sizes from largest down, stopping before singletons
            for (int i = freq.length() - 1; i >= 0 && i != 1; i = freq.length() - 1) {
                ps.print("Cluster size:  ");
                ps.print(TextUtils.formatNumber(i, 6, ' '));
                ps.print(' ');

                for (int j = 0; j < levelCount; j++) {
                    if (j != 0) {
                        ps.print('|');
                    }
                    // A level without clusters of this size gets an empty cell and its running
                    // totals stay unchanged.
                    int fi = stat[j].getFreq(i);
                    if (fi == 0) {
                        ps.print("      :      :      :      ");
                    } else {
                        int si = i;
                        // For example, with stct = 100 and sizes 10 (once) and 5 (three times),
                        // the Single cover is 10% and then 15%, and the Cumul. cover is 10% and
                        // then 25%.
                        prevsifi[j] += si * fi;
                        prevfi[j] += fi;
                        ps.print(TextUtils.formatNumber(fi, 6, ' ', "  "));
                        ps.print(':');
                        ps.print(TextUtils.formatNumber((100.0 * (si * fi) / stct), 5, 4, 2));
                        ps.print("%:");
                        ps.print(TextUtils.formatNumber((100.0 * prevsifi[j] / stct), 5, 4, 2));
                        ps.print("%:");
                        // The Clust. column is the cumulative cluster count as a percentage of
                        // this level's real clusters, so singletons are excluded from its base.
                        ps.print(TextUtils.formatNumber((100.0 * prevfi[j] / rc[j]), 5, 4, 2));
                        ps.print("%");
                    }
                }
                ps.println();
                // Clearing the printed size makes the next freq.length() - 1 the next smaller
                // size; size 1 is never cleared, which is what ends the loop. The clear changes
                // the set obtained from stat[0].
                freq.clear(i);
            }
        }
    }

    /**
     * Matches the option name used in the constructor's error messages.
     */
    public String getShortName() {
        return "wrstat";
    }

    /**
     * Needs no setup from the Clustor; all data is read in calc.
     */
    public void setupClustor(Clustor clust) {
    }

    /**
     * Needs no setup from the factory; the stream is obtained in the constructor.
     */
    public void setupFF(FormatFactory ff) {
    }
}
