package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Enum to define whole alignment. Use setProperty method on your Alignment /
 * MultipleAlignment object to set the property.
 *
 */
public enum AlignmentProperties implements Serializable {

        /** Follows JChem Alignment 3.x settings. */
        GAUSS_44_SAME(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.SAME,
                        NodeType.GAUSS_VOLUME_SIMPLE_44, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
        GAUSS_FAST_EXTENDED_ATOMTYPE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
                        NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
        GAUSS_FAST_PHARMACOPHORE(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.PHARMACOPHORE,
                        NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.SIMPLE, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
        /** Orientation based on contraints is done. */
        PAIRED(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
                        NodeType.SIMPLE, OrientationType.ALIGN_AS_IS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false),
        GAUSS_FAST_EXTENDED_ATOMTYPE_MCS(ProximityPotentialType.PROX_SIMPLE, ColorNotSpecifiedCase.ACCEPT_ONLY_SAME, ColoringScheme.EXTENDED_ATOMTYPES,
                        NodeType.GAUSS_VOLUME_SIMPLE_FAST, OrientationType.MCS, ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER, false);

        public ColoringScheme getColor() {
                return color;
        }

        public boolean isDistancerangeSet() {
                return distancerangeSet;
        }

        public ColorNotSpecifiedCase getNotSpec() {
                return notSpec;
        }

        /**
         * @return orientationType
         */
        public OrientationType getOrientation() {
                return orientation;
        }

        ProximityPotentialType getProxy() {
                return proxy;
        }

        ShapeDescriptorPoints getShape() {
                return shape;
        }

        NodeType getType() {
                return type;
        }

        /**
         * This variable is needed for MultiCenterGaussian (MCPG). Indicates if the MCPG object
         * has set a radius range for the given internal center distance.
         */
        private boolean distancerangeSet;
        private ProximityPotentialType proxy;
        /**
         * How to consider proximity of two points whose color is not
         * specified in the coloring method.
         */
        private ColorNotSpecifiedCase notSpec;
        /**
         * Used in nodegeneration, where the proximity calculation is already completly done.
         */
        private ColoringScheme color;
        private NodeType type;
        private OrientationType orientation;
        private ShapeDescriptorPoints shape;

        /**
         * The parameter order differs from the field order; proxy comes first here.
         */
        private AlignmentProperties(ProximityPotentialType proxy, ColorNotSpecifiedCase notSpec, ColoringScheme color, NodeType type, OrientationType orientationType, ShapeDescriptorPoints shape, boolean setDistancerangeSet) {
                this.notSpec = notSpec;
                this.color = color;
                this.type = type;
                this.orientation = orientationType;
                this.shape = shape;
                this.distancerangeSet = setDistancerangeSet;
                this.proxy = proxy;
        }

        /**
         * Constants to select algorithm of generating points for describing the shape of the volume of molecules.
         * Used in molecule object.
         *
         *
         */
        enum ShapeDescriptorPoints implements Serializable {

                /**
                 * Two points will be generated on outermost ends of the
                 * molecule.
                 */
                MAX_DISTANCE,
                /**
                 * Two points: the point most far from the center will be
                 * generated then the second point is the opposite of the first
                 * point from the center.
                 */
                MAX_DISTANCE_WITH_CENTER,
                /**
                 * Four points: four points are generated to describe the shape
                 * of the volume.
                 */
                MAX_4_DISTANT_POINTS,
                /**
                 * Do nothing.
                 */
                NOTHING,
                /**
                 * Not used yet. Just defined.
                 */
                ADAPTIVE,
        }

        /**
         * Constants to define how the molecules are oriented.
         */
        public enum OrientationType implements Serializable {

                /** MCS returns the points in this case, not the input molecules. */
                MCS,
                /** Simple nodes of atoms are created. */
                SIMPLE,
                /** No change or reorder of input molecules, or their atomic coordinates. */
                ALIGN_AS_IS,
        }

        /**
         * Pharmacophor scheme was introduced to fix problem of extended atomtypes
         * i.e. sulfonamid sulfoxide difference and so...
         *
         */
        public enum ColoringScheme implements Serializable {

                /**
                 * All nodes are the same, so can be mapped to each other.
                 */
                SAME,
                /**
                 * Atom type coloring is applied.
                 */
                ATOM_TYPES,
                /**
                 * Extended atomtype coloring is applied.
                 * Oxydation of carbonyl and sulfur makes difference.
                 */
                EXTENDED_ATOMTYPES,
                /**
                 * The nodes which are pharmacophor pairs are colored the same
                 * color.
                 */
                PHARMACOPHORE
        }

        /**
         * How to consider proximity of two points, knowing that one or both are
         * not supported in Coloring method.
         *
         */
        public enum ColorNotSpecifiedCase {
                /**
                 * Does not accept any different colored.
                 */

                ACCEPT_ONLY_SAME,
                /**
                 * Accept all different colored nodes (higher risk of alignment matching!!).
                 */
                DENY_IF_NOT_SPECIFIED,

        }

        enum ProximityPotentialType implements Serializable {

                PROX_SIMPLE,
                /**
                 * Complex proximity calculation. not
                 * implemented.
                 */
                PROX_COMPLEX,
                /**
                 * Scoring function for function overlap. Used for calculates two
                 * Gaussian like functions similarity.
                 */
                PROX_GAUSS,
                /**
                 * No proximity calculation required.
                 */
                NONE,
        }

        /**
         * gaussLike marks the node types that use Gaussian volume overlap.
         */
        static enum NodeType implements Serializable {

                SIMPLE(false),
                /**
                 * Full Gaussian overlap.
                 */
                GAUSS_VOLUME_SIMPLE_FULL(true),
                /**
                 * JChem 3 style.
                 */
                GAUSS_VOLUME_SIMPLE_FAST(true),
                /**
                 * JChem 2 style.
                 */
                GAUSS_VOLUME_SIMPLE_45(true),
                /**
                 * JChem 2 style - 4 points.
                 */
                GAUSS_VOLUME_SIMPLE_44(true),
                /**
                 * It's used in 3D Models.
                 */
                MODEL_NODE(false);
                // TODO: model node should contain vector of Nodes, which defines one model

                private final boolean gaussLike;

                private NodeType(boolean gaussLike) {
                        this.gaussLike = gaussLike;
                }

                public boolean isGaussLike() {
                        return gaussLike;
                }
        };
}
