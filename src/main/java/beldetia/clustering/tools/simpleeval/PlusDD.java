package beldetia.clustering.tools.simpleeval;

public class PlusDD implements OperatorDouble {
    OperatorDouble op1;
    OperatorDouble op2;

    public PlusDD(OperatorDouble op1,OperatorDouble op2){
      this.op1=op1;
      this.op2=op2;
    }

    public double evaluateDouble(){return op1.evaluateDouble()+op2.evaluateDouble();}
    public Double evaluate(){return new Double(evaluateDouble());}
    public String toString(boolean symbolic){return EvalUtil.toString(op1,op2,"+",getPrecedence(),symbolic);}
    /**
     * Addition's precedence 4 is one above multiplication's 3 and is what EvalUtil.toString
     * receives for this node.
     */
    public int getPrecedence(){return 4;}
    public void clearUsage(){op1.clearUsage();op2.clearUsage();}
    public void setUsage(){op1.setUsage();op2.setUsage();}
    public void checkUsage(){clearUsage();setUsage();}
    /**
     * Unlike the variable leaves, which report their own flag, this node reports true whatever
     * clearUsage and setUsage have done.
     */
    public boolean isUsed(){return true;}
}
