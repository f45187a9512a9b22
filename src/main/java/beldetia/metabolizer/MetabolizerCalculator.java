package beldetia.metabolizer;

import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.IterableDefaultTreeModel;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Computes the dominance of the metabolites of a substrate. The speed category of a
 * reaction is the order of magnitude of its rate, so a metabolite made by a reaction of
 * category c gets the weight 10<sup>c</sup>; metabolites marked IGNORED get no weight.
 * For each metabolite:
 * <ul>
 * <li>TRANSMISSIVITY: its share of the substrate, its weight over the sum of the weights;</li>
 * <li>PRODUCTION: the production of the substrate (1 for a starting substrate) times its
 *     transmissivity;</li>
 * <li>ACCUMULATION: the amount of it made so far, which is its production.</li>
 * </ul>
 * The productions are also kept by synthesis code, so a substrate read back without its
 * properties still finds its production; <code>clear()</code> forgets them before a new
 * starting substrate.
 * <p>
 * In a metabolite tree shown by the desktop tool, each tree grows from one starting substrate
 * (its synthesis code names the tree) and holds the metabolites calculated so far, some of them
 * excluded by the user. <code>setAccumulations</code> follows the substrate through the included
 * nodes of the tree:
 * <ul>
 * <li>the substrate has all of itself (1); a metabolite gets its share of its parent: its
 *     transmissivity over the sum of the transmissivities of its included siblings, so the
 *     share of an excluded metabolite goes to its siblings;</li>
 * <li>a node whose metabolites are in the tree passes all of it on to them (unless none of
 *     them gets a share), so its accumulation, what is left of it, is 0; the accumulation of
 *     the other nodes is all they get;</li>
 * <li>the highest accumulation by path of a node is the highest accumulation on the paths
 *     through it: of itself and of the nodes below it.</li>
 * </ul>
 * The categories colour the nodes from 1 (minor metabolite) to 5 (major metabolite), 0 where
 * nothing is known. The minor and major limits are percentages of the highest production of
 * the tree: the largest part of the substrate one of its metabolites gets (the substrate itself
 * while it has none). Below the minor limit is category 1, above the major limit 5, and the
 * range between them is cut in three equal parts for 2, 3 and 4.
 */
public class MetabolizerCalculator {

    /**
     * The limits used where the caller gives none, in percent of the highest production.
     */
    private static final float DEFAULT_MINOR_LIMIT = 1f;
    private static final float DEFAULT_MAJOR_LIMIT = 10f;

    private static MetabolizerCalculator instance = null;

    private final Map<String, Float> productions = new HashMap<String, Float>();

    /**
     * The data of the trees by the synthesis code of their substrates.
     */
    private final Map<String, TreeData> trees = new HashMap<String, TreeData>();

    /**
     * The accumulations of the nodes of one tree and the highest production it is measured by.
     */
    private static class TreeData {
        private final Map<String, Float> accumulations = new HashMap<String, Float>();
        private final Map<String, Float> accumulationsByPath = new HashMap<String, Float>();
        private float highestProduction = 0f;
    }

    private MetabolizerCalculator() {
    }

    public static synchronized MetabolizerCalculator getInstance() {
        if (instance == null) {
            instance = new MetabolizerCalculator();
        }
        return instance;
    }

    /**
     * Forgets the productions of the earlier metabolites.
     */
    public synchronized void clear() {
        productions.clear();
    }

    /**
     * Sets the dominance properties of the metabolites of a substrate.
     * @param substrate the substrate (or the reaction that made it)
     * @param metabolites the reactions from the substrate to its metabolites
     */
    public synchronized void calculateDominance(Molecule substrate, Molecule[] metabolites) {
        float parentProduction = getProduction(substrate);
        double[] weights = new double[metabolites.length];
        double sum = 0;
        for (int i = 0; i < metabolites.length; i++) {
            if (metabolites[i].getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_IGNORED) == null) {
                weights[i] = Math.pow(10, getSpeedCategory(metabolites[i]));
                sum += weights[i];
            }
        }
        for (int i = 0; i < metabolites.length; i++) {
            float transmissivity = sum == 0 ? 0f : (float) (weights[i] / sum);
            float production = parentProduction * transmissivity;
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_TRANSMISSIVITY, String.valueOf(transmissivity));
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PRODUCTION, String.valueOf(production));
            metabolites[i].setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_ACCUMULATION, String.valueOf(production));
            String code = metabolites[i].getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SYNTHESISCODE);
            if (code != null) {
                productions.put(code, Float.valueOf(production));
            }
        }
    }

    private float getProduction(Molecule substrate) {
        String production = substrate.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PRODUCTION);
        if (production != null && production.length() > 0) {
            return Float.parseFloat(production);
        }
        String code = substrate.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SYNTHESISCODE);
        Float p = code == null ? null : productions.get(code);
        return p == null ? 1f : p.floatValue();
    }

    private static int getSpeedCategory(Molecule metabolite) {
        String speed = metabolite.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SPEED_CATEGORY);
        try {
            return speed == null ? 0 : Integer.parseInt(speed.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sets the accumulation of each included node of the tree model and keeps the data of its
     * trees for the categories.
     */
    public synchronized void setAccumulations(IterableDefaultTreeModel treeModel) {
        Map<AlchemistMoleculeTreeNode, Float> accumulations = new HashMap<AlchemistMoleculeTreeNode, Float>();
        keepTrees(treeModel, calculateTrees(treeModel, accumulations));
        for (Map.Entry<AlchemistMoleculeTreeNode, Float> entry : accumulations.entrySet()) {
            entry.getKey().setAccumulation(entry.getValue().floatValue());
        }
    }

    /**
     * Returns the accumulations of the included nodes of the tree model by their synthesis
     * codes, as strings, without setting them.
     */
    public synchronized Map<String, String> generateDominanceMap(IterableDefaultTreeModel treeModel) {
        Map<AlchemistMoleculeTreeNode, Float> accumulations = new HashMap<AlchemistMoleculeTreeNode, Float>();
        calculateTrees(treeModel, accumulations);
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<AlchemistMoleculeTreeNode, Float> entry : accumulations.entrySet()) {
            map.put(entry.getKey().getUniqueID(), String.valueOf(entry.getValue()));
        }
        return map;
    }

    /**
     * Returns the major metabolites of the tree model, those with the largest accumulation first:
     * the included metabolites of which something is left, at least the given part (limit) of
     * the highest accumulation of their tree. The accumulations are set first.
     */
    public synchronized List<Molecule> calculateMajorMetaboliteList(IterableDefaultTreeModel treeModel, float limit) {
        setAccumulations(treeModel);
        List<AlchemistMoleculeTreeNode> nodes = new ArrayList<AlchemistMoleculeTreeNode>();
        Map<String, Float> highest = new HashMap<String, Float>();
        Iterator<AlchemistMoleculeTreeNode> iterator = treeModel.nodeIterator();
        while (iterator.hasNext()) {
            AlchemistMoleculeTreeNode node = iterator.next();
            nodes.add(node);
            Float max = highest.get(getTreeCode(node));
            if (max == null || max.floatValue() < node.getAccumulation()) {
                highest.put(getTreeCode(node), Float.valueOf(node.getAccumulation()));
            }
        }
        List<AlchemistMoleculeTreeNode> major = new ArrayList<AlchemistMoleculeTreeNode>();
        for (AlchemistMoleculeTreeNode node : nodes) {
            float accumulation = node.getAccumulation();
            if (node.getParentID() != null && accumulation > 0
                    && accumulation >= limit * highest.get(getTreeCode(node)).floatValue()) {
                major.add(node);
            }
        }
        // largest first; equal ones stay in the order of the tree
        Collections.sort(major, new Comparator<AlchemistMoleculeTreeNode>() {
            public int compare(AlchemistMoleculeTreeNode a, AlchemistMoleculeTreeNode b) {
                return Float.compare(b.getAccumulation(), a.getAccumulation());
            }
        });
        List<Molecule> list = new ArrayList<Molecule>();
        for (AlchemistMoleculeTreeNode node : major) {
            list.add(node.getReaction());
        }
        return list;
    }

    /**
     * Forgets the data of the tree of the given substrate.
     */
    public synchronized void removeTreeData(String treeRootSynthesisCode) {
        trees.remove(treeRootSynthesisCode);
    }

    /**
     * Returns the upper borders of the categories 1 to 4 in the tree of the node, as parts of
     * the substrate; category 5 lies above the last.
     */
    public synchronized float[] getCategoryBorderRanges(String synthesisCode, float minorLimit, float majorLimit) {
        float highestProduction = 0f;
        for (TreeData tree : trees.values()) {
            if (tree.accumulations.containsKey(synthesisCode)) {
                highestProduction = tree.highestProduction;
            }
        }
        return getBorders(highestProduction, minorLimit, majorLimit);
    }

    /**
     * Returns the category of the accumulation of a node, 0 if the node is not known.
     */
    public synchronized int calculateAccumulationCategory(String treeRootSynthesisCode, String synthesisCode,
            float minorLimit, float majorLimit) {
        TreeData tree = trees.get(treeRootSynthesisCode);
        Float accumulation = tree == null ? null : tree.accumulations.get(synthesisCode);
        if (accumulation == null) {
            return 0;
        }
        return getCategory(accumulation.floatValue(), tree.highestProduction, minorLimit, majorLimit);
    }

    /**
     * Returns the category of the highest accumulation on the paths through a node, 0 if the
     * node is not known.
     */
    public synchronized int calculateAccumulationByPathCategory(String treeRootSynthesisCode, String synthesisCode,
            float minorLimit, float majorLimit) {
        TreeData tree = trees.get(treeRootSynthesisCode);
        Float accumulation = tree == null ? null : tree.accumulationsByPath.get(synthesisCode);
        if (accumulation == null) {
            return 0;
        }
        return getCategory(accumulation.floatValue(), tree.highestProduction, minorLimit, majorLimit);
    }

    /**
     * Returns the category of a production in the given tree, 0 if nothing is produced or the
     * tree is not known.
     */
    public synchronized int calculateProductionCategory(float production, String treeRootSynthesisCode,
            float minorLimit, float majorLimit) {
        TreeData tree = trees.get(treeRootSynthesisCode);
        if (tree == null || production <= 0) {
            return 0;
        }
        return getCategory(production, tree.highestProduction, minorLimit, majorLimit);
    }

    /**
     * Returns the category of a production in the given tree with the default limits (1% and
     * 10%), 0 if nothing is produced or the tree is not known.
     */
    public synchronized int calculateProductionCategory(float production, String treeRootSynthesisCode) {
        return calculateProductionCategory(production, treeRootSynthesisCode, DEFAULT_MINOR_LIMIT, DEFAULT_MAJOR_LIMIT);
    }

    private static int getCategory(float value, float highestProduction, float minorLimit, float majorLimit) {
        if (highestProduction <= 0) {
            return 0;
        }
        float[] borders = getBorders(highestProduction, minorLimit, majorLimit);
        int category = 1;
        for (int i = 0; i < borders.length; i++) {
            if (value > borders[i]) {
                category++;
            }
        }
        return category;
    }

    private static float[] getBorders(float highestProduction, float minorLimit, float majorLimit) {
        float step = (majorLimit - minorLimit) / 3;
        return new float[] {
                highestProduction * minorLimit / 100,
                highestProduction * (minorLimit + step) / 100,
                highestProduction * (minorLimit + 2 * step) / 100,
                highestProduction * majorLimit / 100};
    }

    /**
     * Follows the substrates through the included nodes of the model, breadth first, and gives
     * the accumulation of each node to the map.
     * @return the data of the trees by the synthesis codes of their substrates
     */
    private static Map<String, TreeData> calculateTrees(IterableDefaultTreeModel treeModel,
            Map<AlchemistMoleculeTreeNode, Float> accumulations) {
        List<AlchemistMoleculeTreeNode> nodes = new ArrayList<AlchemistMoleculeTreeNode>();
        Iterator<AlchemistMoleculeTreeNode> iterator = treeModel.nodeIterator();
        while (iterator.hasNext()) {
            nodes.add(iterator.next());
        }
        Object root = treeModel.getRoot();
        Map<AlchemistMoleculeTreeNode, Float> productions = new HashMap<AlchemistMoleculeTreeNode, Float>();
        for (AlchemistMoleculeTreeNode node : nodes) {
            AlchemistMoleculeTreeNode parent = (AlchemistMoleculeTreeNode) node.getParent();
            float production = 1f;
            if (parent != root) {
                float sum = getIncludedTransmissivity(parent);
                float share = sum > 0 ? node.getPropertyFloat(MetabolizerProperties.PROPERTY_METABOLIZER_TRANSMISSIVITY) / sum : 0f;
                production = productions.get(parent).floatValue() * share;
            }
            productions.put(node, Float.valueOf(production));
        }
        // from the leaves up, so that the highest accumulation below a node is known before it
        Map<String, TreeData> data = new HashMap<String, TreeData>();
        Map<AlchemistMoleculeTreeNode, Float> highestBelow = new HashMap<AlchemistMoleculeTreeNode, Float>();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            AlchemistMoleculeTreeNode node = nodes.get(i);
            float production = productions.get(node).floatValue();
            boolean passesOn = treeModel.isNodeRealParent(node) && getIncludedTransmissivity(node) > 0;
            float accumulation = passesOn ? 0f : production;
            accumulations.put(node, Float.valueOf(accumulation));
            Float below = highestBelow.get(node);
            float byPath = below == null ? accumulation : Math.max(accumulation, below.floatValue());
            String code = getTreeCode(node);
            TreeData tree = data.get(code);
            if (tree == null) {
                tree = new TreeData();
                data.put(code, tree);
            }
            tree.accumulations.put(node.getUniqueID(), Float.valueOf(accumulation));
            tree.accumulationsByPath.put(node.getUniqueID(), Float.valueOf(byPath));
            Object parent = node.getParent();
            if (parent != root) {
                below = highestBelow.get(parent);
                highestBelow.put((AlchemistMoleculeTreeNode) parent,
                        Float.valueOf(below == null ? byPath : Math.max(byPath, below.floatValue())));
                tree.highestProduction = Math.max(tree.highestProduction, production);
            } else if (tree.highestProduction == 0) {
                // a substrate without metabolites is measured by itself
                tree.highestProduction = production;
            }
        }
        return data;
    }

    /**
     * Keeps the data of the trees calculated from the model in place of the earlier data of the
     * trees of the model, so that a tree that is now excluded has none.
     */
    private void keepTrees(IterableDefaultTreeModel treeModel, Map<String, TreeData> data) {
        Object root = treeModel.getRoot();
        if (root instanceof AlchemistMoleculeTreeNode) {
            AlchemistMoleculeTreeNode rootNode = (AlchemistMoleculeTreeNode) root;
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                trees.remove(getTreeCode((AlchemistMoleculeTreeNode) rootNode.getChildAt(i)));
            }
        }
        trees.putAll(data);
    }

    /**
     * The synthesis code of the substrate of the tree of the node.
     */
    private static String getTreeCode(AlchemistMoleculeTreeNode node) {
        String code = node.getTreeRootSynthesisCode();
        return code != null ? code : node.getUniqueID();
    }

    private static float getIncludedTransmissivity(AlchemistMoleculeTreeNode parent) {
        float sum = 0f;
        for (int i = 0; i < parent.getChildCount(); i++) {
            AlchemistMoleculeTreeNode child = (AlchemistMoleculeTreeNode) parent.getChildAt(i);
            if (!child.isExcluded()) {
                sum += child.getPropertyFloat(MetabolizerProperties.PROPERTY_METABOLIZER_TRANSMISSIVITY);
            }
        }
        return sum;
    }
}
