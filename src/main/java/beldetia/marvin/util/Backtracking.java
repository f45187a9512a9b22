package beldetia.marvin.util;

/**
 * Abstract class that implements standard backtracking algorithm.
 */

public abstract class Backtracking
{
    /**
     * Constants for setting the step count limit.
     */
    public static final long DEFAULT_STEP_LIMIT = Long.MAX_VALUE;

    /**
     * Step count limit.
     * initialized to maximum permissible value of long
     * the findNext method steps over this limit then returns false
     */
    private long stepCountLimit;
    /**
     * Counts steps.
     */
    private long stepCount;

    /**
     * has the step count limit been reached?
     * set in init() and find()
     */
    private boolean stepCountLimitReached;
    /**
     * Partial solution allowed?
     */
    private boolean partialSolutionAllowed;
    /**
     * The smallest position (not value) at which we accept a partial solution.
     * Set in problem definition.
     */
    private int partialSolutionLowerBound;
    /**
     * The size of the problem.
     * Set in problem definition.
     */
    private int problemSize;

    /**
     * The maximum values.
     * One basenumber for each point in the backtracking procedure.
     * Set in problem definition.
     */
    private int[] baseNumber;
    /**
     * The current state of the backtracking procedure.
     */
    private int[] state;
    /**
     * Set if maximum value and no place substitute
     */
    private boolean carry;
    /**
     * Current position of the backtracking procedure.
     */
    private int pos;

    /**
     * Constructor.
     *
     * @param problemSize int
     * @param baseNumber int[]
     */
    public Backtracking(int problemSize, int[] baseNumber)
    {
        // Every field gets its default before the arguments are stored.
        stepCountLimit = DEFAULT_STEP_LIMIT;
        stepCount = 0;
        stepCountLimitReached = false;
        partialSolutionAllowed = false;
        partialSolutionLowerBound = 1;
        this.problemSize = 0;
        this.baseNumber = null;
        state = null;
        carry = false;
        pos = 0;

        this.problemSize = problemSize;
        this.baseNumber = baseNumber;
        state = new int[problemSize];
    }

    /**
     * Constructor.
     *
     * @param problemSize int
     */
    public Backtracking(int problemSize)
    {
        this(problemSize, null);
        // With no base numbers given, each position ranges over 0 to problemSize-1.
        this.baseNumber = new int[problemSize];
        for (int i = 0; i < baseNumber.length; i++)
        {
            baseNumber[i] = problemSize;
        }
    }

    /**
     * Sets whether partial solutions are accepted.
     * If true only the basenumber of required values
     * are looked for.
     * Possible solutions are accepted before the end
     * of the backtracking procedure.
     */
    public void setAllowPartialSolution(boolean allowPartialSolution)
    {
        this.partialSolutionAllowed = allowPartialSolution;
    }

    /**
     * Sets the smallest position at which we accept a partial solution.
     * Odd results if called with partial solutions not enabled.
     */
    public void setPartialSolutionLowerBound(int partialSolutionLowerBound)
    {
        this.partialSolutionLowerBound = partialSolutionLowerBound;
    }

    /**
     * Called before next sets state to the next value.
     */
    protected abstract void processBeforeNext();

    /**
     * Called after next resets the value at a position and steps back.
     */
    protected abstract void processAfterNext();

    /**
     * Sets the step count limit.
     * Use findFirst or findNext to process the search.
     */
    public void setStepCountLimit(long stepCountLimit)
    {
        this.stepCountLimit = stepCountLimit;
    }

    /**
     * Is step count limit reached during backtracking?
     *
     * @return true if step count limit reached
     */
    public boolean isStepCountLimitReached()
    {
        return stepCountLimitReached;
    }

    /**
     * Standard call sequence:
     * <pre>
     * boolean found = backTracking.findFirst();
     * while(found)
     * {
     *      if(!handleFoundValues()) break;
     *      found = backTracking.findNext();
     * }
     * </pre>
     */
    /**
     * Starts and continues the search.
     *
     * @return true, if allowed value found
     */
    public boolean findFirst()
    {
        init();
        carry = false;
        pos = 0;
        while (!carry)
        {
            // find stops at the first position where good fails, and next then advances or
            // backtracks from that position.
            if (find())
            {
                return true;
            }
            else
            {
                if (stepCountLimitReached)
                {
                    return false;
                }
            }
            next();
        }
        // The loop ends only when carry is set, so this always returns false.
        return !carry;
    }

    /**
     * Finds next solution.
     *
     * @return true, if allowed value found
     */
    public boolean findNext()
    {
        if (stepCountLimitReached)
        {
            return false;
        }
        if (!carry)
        {
            next();
        }
        else
        {
            return false;
        }
        while (!carry)
        {
            if (find())
            {
                return true;
            }
            else
            {
                // The limit check here uses stepCount itself, while findFirst relies on the flag
                // set in find.
                if (stepCount > stepCountLimit)
                {
                    return false;
                }
            }
            next();
        }
        return false;
    }

    public int getPos()
    {
        return pos;
    }

    public int getValue()
    {
        return state[pos];
    }

    public int getValue(int i)
    {
        return state[i];
    }

    /**
     * Gets all values of the state[]
     *
     * @return int[] value of each position
     */
    public int[] getValues()
    {
        // The live state array is returned, so callers must not change it.
        return state;
    }

    public int getBaseNumber(int i)
    {
        return baseNumber[i];
    }

    /**
     * Checks if the value on specified position is equal to the top
     * of its range.
     *
     * @param position position in the state
     * @return true if the value equal to the top of its range
     */
    public boolean isMaxValueAtPos(int position)
    {   // in this implementation an always incremented lexicographic order is assumed
        // changing next() can make this method badly.
        return (state[position] == baseNumber[position] - 1);
    }

    /**
     * Compute the complexity of searching process
     * counting the product of each range of positions in the state
     *
     * @return complexity
     */
    public double getComplexity()
    {
        double complexity = 1.0;
        for (int i = 0; i < problemSize; i++)
        {
            // The product is a double so large searches do not overflow; for example base numbers
            // 3, 4 and 5 give 60.
            complexity *= baseNumber[i];
        }
        return complexity;
    }

    /**
     * Debug.
     */
    public void dump()
    {
        System.out.println("--> Backtracking.dump()");
        System.out.println("partialSolutionAllowed =" + partialSolutionAllowed);

        System.out.println("partialSolutionLowerBound =" + partialSolutionLowerBound);
        System.out.println("problemSize =" + problemSize);

        System.out.print("baseNumber=[");
        for (int i = 0; i < baseNumber.length; i++)
        {
            System.out.print(baseNumber[i] + ", ");
        }
        System.out.println("]");

        System.out.print("state=[");
        for (int i = 0; i < state.length; i++)
        {
            System.out.print(state[i] + ", ");
        }
        System.out.println("]");

        System.out.println("carry =" + carry);
        System.out.println("pos = " + pos);
        System.out.println("<-- Backtracking.dump()");
    }

    /**
     * Sets the step counter to zero and the state of the
     * procedure to the first possible value and the position to position 0.
     * stepCountLimit unchanged.
     */
    public void reset()
    {
        init();
        pos = 0;
        stepCount = 0;
    }

    protected abstract boolean good();

    private boolean find()
    {
        while (pos != problemSize)
        {
            if (!good())
            {
                return false;
            }
            // Each accepted position counts as one step; going over the limit stops the search
            // until init clears the flag.
            if (++stepCount > stepCountLimit)
            {
                stepCountLimitReached = true;
                return false;
            }
            // With partial solutions enabled, a solution is returned as soon as pos reaches the
            // lower bound, before every position is filled.
            if ((partialSolutionAllowed) && (pos >= partialSolutionLowerBound))
            {
                return true;
            }
            pos++;
        }
        // After a full solution pos moves back to the last position, so findNext increments that
        // position first.
        pos--;
        return true;
    }

    private void next()
    {
        while (true)
        {
            processBeforeNext();
            // This works like an odometer: the current position is incremented if it can be;
            // otherwise it is reset to zero and the position to its left is tried.
            if (state[pos] < baseNumber[pos] - 1)
            {
                state[pos]++;
                carry = false;
                return;
            }
            if (pos == 0)
            {
                // An overflow at position 0 means every combination has been tried.
                carry = true;
                return;
            }
            state[pos--] = 0;
            processAfterNext();
        }
    }

    /**
     * Initialize state at every new search
     * - set all element of state to 0
     * - clears stepCountLimitReached
     */
    private void init()
    {
        for (int i = 0; i < state.length; i++)
        {
            state[i] = 0;
        }
        stepCountLimitReached = false;
    }
}
