package beldetia.clustering.backend;

import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.RAIterator;

/**
 * A group made of subgroups (subtrees) and single entities (singletons): a node of a cluster
 * hierarchy. Its entities are those of its subtrees and its singletons.
 */
public interface HierarchicEntityGroup extends EntityGroup {

    void AddSubtree(EntityGroup subtree);

    int getSubtreeCount();

    EntityGroup getSubtree(int i);

    /**
     * Returns the statistics of the sizes of the subtrees (singletons counted as subtrees of
     * size 1 if asked).
     */
    IntStat getSubtreeSizeStat(boolean countSingletons);

    RAIterator<EntityGroup> iterateSubtrees();

    RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp);

    RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp,
                                            Filter<EntityGroup> filt);

    RAIterator<Entity> iterateSingletons();

    int getSingletonCount();

    Entity getSingleton(int i);
}
