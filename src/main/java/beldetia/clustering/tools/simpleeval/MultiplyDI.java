package beldetia.clustering.tools.simpleeval;

public class MultiplyDI implements OperatorDouble {
    OperatorDouble op1;
    OperatorInt op2;

    public MultiplyDI(OperatorDouble op1,OperatorInt op2){
      this.op1=op1;
      this.op2=op2;
    }

    /**
     * Wraps the raw number in a constant leaf, so symbolic printing shows the number itself.
     */
    public MultiplyDI(double op1,OperatorInt op2){
      this.op1=new DoubleVariable(op1);
      this.op2=op2;
    }

    public double evaluateDouble(){return op1.evaluateDouble()*op2.evaluateInt();}
    public Double evaluate(){return new Double(evaluateDouble());}
    public String toString(boolean symbolic){return EvalUtil.toString(op1,op2,"*",getPrecedence(),symbolic);}
    /**
     * This 3 is the precedence handed to EvalUtil.toString; leaves report 0 and addition reports
     * 4.
     */
    public int getPrecedence(){return 3;}
    public void clearUsage(){op1.clearUsage();op2.clearUsage();}
    public void setUsage(){op1.setUsage();op2.setUsage();}
    public void checkUsage(){clearUsage();setUsage();}
    public boolean isUsed(){return true;}
}
