/*
 * Tunes the parameters of one descriptor metric, namely scale factor, asymmetry factor and
 * weights, with a numeric optimizer. The inner Problem lays these out as one flat variable vector
 * with bounds, writes a candidate vector into the descriptor's MDParameters and scores it with the
 * hit evaluator over the similar and dissimilar sets at the configured percentage.
 * optimizeParameters wraps both readers as array readers that return their own MDSet rather than a
 * clone, takes the parameters from the first similar set, selects the metric, runs the optimizer
 * when there is at least one variable and writes the best vector back through
 * Problem.setParameters.
 */
package beldetia.descriptors;

/**
 * Class for optimizing the metric weights and scaling factors.
 * Required parameters to perform the
 * optimization are the similar and dissimilar data sets as well as
 * an MDHitEvaluator.
 */
public class MDMetricOptimizer
{
    /**
     * The optimizer problem to be solved.
     */
    private class Problem implements OptimizerProblem
    {
        /**
         * Reads one similar set to decide the weight layout and rewinds it. Variables are ordered
         * scale, asymmetry, then weights, with bounds 1–8, 0–0.5 and 0–1; e.g. scaled, asymmetric
         * and 10 weights give 12 variables, index 0 the scale, 1 the asymmetry and 2–11 the
         * weights. Only scale and asymmetry are marked independent.
         */
        public Problem(MDParameters params,
                       int mdIndex,
                       int metricIndex,
                       MDHitEvaluator evaluator,
                       MDArrayReader similarSet,
                       MDArrayReader dissimilarSet)
            throws MDReaderException
        {
            this.params = params;
            this.mdIndex = mdIndex;
            this.metricIndex = metricIndex;
            this.evaluator = evaluator;
            this.similarSet = similarSet;
            this.dissimilarSet = dissimilarSet;

            MolecularDescriptor sampleDescriptor = similarSet.next().getDescriptor(mdIndex);
            // A pharmacophore fingerprint without cell-wise weights takes separate feature and
            // distance weights instead of one weight per cell.
            isReducedWeights = (sampleDescriptor instanceof PharmacophoreFingerprint) && !params.isCellwiseWeights();
            if (isReducedWeights) {
                nFeatures = ((PFParameters)params).getNumberOfFeatures();
                nDistances = ((PFParameters)params).getNDists();
            }
            // Rewinding is needed so the evaluator later sees the row consumed here.
            similarSet.reset();

            nVars = params.isWeighted() ? params.getNumberOfWeights() : 0;
            int nWeights = nVars;
            nVars += params.isScaled() ? 1 : 0;
            nVars += params.isAsymmetric() ? 1 : 0;
            minValues = new float[nVars];
            maxValues = new float[nVars];
            isIndependent = new boolean[nVars];
            
            int currentIndex = 0;
            
            if (params.isScaled()) {
                minValues[currentIndex] = 1f; 
                maxValues[currentIndex] = 8f; 
                isIndependent[currentIndex] = true; 
                ++currentIndex; 
            }
            if (params.isAsymmetric()) {
                minValues[currentIndex] = 0f; 
                maxValues[currentIndex] = 0.5f; 
                isIndependent[currentIndex] = true; 
                ++currentIndex; 
            }
            if (params.isWeighted()) {
                for (int i = 0; i < nWeights; i++) {
                    minValues[currentIndex+i] = 0f; 
                    maxValues[currentIndex+i] = 1f;
                    isIndependent[currentIndex+i] = false;
                }
                currentIndex += nWeights;
            }
        }
        
        /**
         * Applies the candidate vector with the same layout as setParameters and returns the
         * evaluator's score for it; an MDReaderException during scoring prints a message and
         * terminates the process with status 1.
         */
        public float f(float[] actualParameters)
        {
            int currentIndex = 0;
            
            if (params.isScaled()) {
                params.setScaleFactor(actualParameters[currentIndex]); 
                ++currentIndex; 
            }
            if (params.isAsymmetric()) {
                params.setAsymmetryFactor(actualParameters[currentIndex]); 
                ++currentIndex; 
            }
            if (params.isWeighted()) {
                // The weight block holds nFeatures feature weights followed by nDistances distance
                // weights.
                if (isReducedWeights) {
                    float[] featureWeights = new float[nFeatures];
                    float[] distanceWeights = new float[nDistances];
                    for (int f = 0; f < nFeatures; f++) {
                        featureWeights[f] = actualParameters[currentIndex+f];
                    }
                    for (int d = 0; d < nDistances; d++) {
                        distanceWeights[d] = actualParameters[currentIndex+nFeatures+d];
                    }
                    currentIndex += nFeatures+nDistances;
                    ((PFParameters)params).setWeights(featureWeights, distanceWeights);
                }
                else {
                    float[] weights = new float[params.getNumberOfWeights()];
                    for (int w = 0; w < weights.length; w++) {
                        weights[w] = actualParameters[currentIndex+w];
                    }
                    currentIndex += weights.length;
                    params.setWeights(weights);
                }
            }

            float toReturn = 0f;
                
            try {
                toReturn = evaluator.evaluateByMetric(mdIndex, 
                                                      metricIndex, 
                                                      percentage, 
						      similarSet, 
						      dissimilarSet);
            }
	    catch (MDReaderException crde) {
		System.out.println("Unexpected MDReaderException in MDMetricWeightGenerator.");
                System.exit(1);
	    }	
		
	    return toReturn;
        }

        public int nVariables()
        {
            return nVars;
        }

        public float variableMinValue(int i)
        {
            return minValues[i];
        }

        public float variableMaxValue(int i)
        {
            return maxValues[i];
        }

        public boolean isIndependentVariable(int i)
        {
            return isIndependent[i];
        }
        
        /**
         * Writes a vector onto params using the layout set up by the constructor;
         * optimizeParameters uses it once to apply the optimizer's final variables.
         */
        public void setParameters(float[] parameters)
        {
            int currentIndex = 0;
            
            if (params.isScaled()) {
                params.setScaleFactor(parameters[currentIndex]); 
                ++currentIndex; 
            }
            if (params.isAsymmetric()) {
                params.setAsymmetryFactor(parameters[currentIndex]); 
                ++currentIndex; 
            }
            if (params.isWeighted()) {
                if (isReducedWeights) {
                    float[] featureWeights = new float[nFeatures];
                    float[] distanceWeights = new float[nDistances];
                    for (int f = 0; f < nFeatures; f++) {
                        featureWeights[f] = parameters[currentIndex+f];
                    }
                    for (int d = 0; d < nDistances; d++) {
                        distanceWeights[d] = parameters[currentIndex+nFeatures+d];
                    }
                    currentIndex += nFeatures+nDistances;
                    ((PFParameters)params).setWeights(featureWeights, distanceWeights);
                }
                else {
                    float[] weights = new float[params.getNumberOfWeights()];
                    for (int w = 0; w < weights.length; w++) {
                        weights[w] = parameters[currentIndex+w];
                    }
                    currentIndex += weights.length;
                    params.setWeights(weights);
                }
            }
        }
                
        // state variables describing the problem
        private MDParameters params = null;
        private boolean isReducedWeights = false;
	private PharmacophoreFingerprint pfp = null;
	private PFParameters p = null;
	private int nFeatures = 0;
	private int nDistances = 0;
        private int mdIndex = 0;
        private int metricIndex = 0;
        private int nVars = 0;
        private float[] minValues = null;
        private float[] maxValues = null;
        private boolean[] isIndependent = null;
        private MDHitEvaluator evaluator = null;
        private MDReader similarSet = null;
        private MDReader dissimilarSet = null;
    }
    
    /**
     * Constructor.
     *
     * @param  evaluator   MDHitEvaluator which was used for evaluating the descriptor. 
     *                     It will also be used for evaluating the optimized descriptor.
     */
    public MDMetricOptimizer(MDHitEvaluator evaluator)
    {
        this.evaluator = evaluator;
    }

    /**
     * Optimizes the parameters of the given metric using the provided
     * training set.
     *
     * @param  mdIndex       index of the descriptor in the MDSet
     * @param  metricIndex   index of the metric in the list of metrics of the descriptor
     * @param  similarSet    the related similar data set
     * @param  dissimilarSet the related dissimilar data set
     */
    public void optimizeParameters(int mdIndex, 
                                   int metricIndex, 
                                   MDReader similarSet,
                                   MDReader dissimilarSet)
        throws MDReaderException
    {
	// Readers that are not already array readers are wrapped, so the sets can be rewound and
	// scanned again on every evaluation.
	MDArrayReader sSet = (similarSet instanceof MDArrayReader) ? (MDArrayReader)similarSet : new MDArrayReader(similarSet);
	sSet.setCloneResult(false);
	MDArrayReader dsSet = (dissimilarSet instanceof MDArrayReader) ? (MDArrayReader)dissimilarSet : new MDArrayReader(dissimilarSet);
	dsSet.setCloneResult(false);

        // The parameters come from the similar set's first entry, and that set is rewound so
        // evaluation starts from its beginning.
        MDSet sampleMDSet = sSet.next();
	sSet.reset();
        MolecularDescriptor sampleDescriptor = sampleMDSet.getDescriptor(mdIndex);
        MDParameters params = sampleDescriptor.getParameters();
        
        params.setCurrentParametrizedMetric(metricIndex);

        Problem problem = new Problem(params, mdIndex, metricIndex, evaluator, sSet, dsSet);
        // With no scaled, asymmetric or weighted parameters there is nothing to tune, so the
        // optimizer is skipped and only the metric selection remains.
        if (problem.nVariables() != 0) {
            Optimizer optimizer = new Optimizer(problem);
            // The iteration count and both error limits are the public fields, so callers can
            // change them before calling this method.
            optimizer.optimize(nrOfIterations, maxErrorInF, maxErrorInX);
            problem.setParameters(optimizer.getVariables());
        }

	sSet.close();
	dsSet.close();
    }
    
    
    /**
     * Number of iterations of the optimizer.
     */
    public int nrOfIterations = 100;
    /**
     * Expected error in the function to be optimized.
     */
    public float maxErrorInF = 0.05f; 
    /**
     * Expected error in the parameters to be optimized.
     */
    public float maxErrorInX = 0.05f; 
    
    /**
     * The actual percentage of the similarhits and the dissimilar hits.
     */
    public float percentage = 80f; 
    
    // state variables describing the problem
    private MDSimilarity similarity = null;
    private MDHitEvaluator evaluator = null;
    
}
