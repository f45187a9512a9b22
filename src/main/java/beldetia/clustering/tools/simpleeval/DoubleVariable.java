/*
 * Leaf of a double expression tree: either a named variable whose value changes through set, or an
 * unnamed constant fixed at construction. Evaluation returns the stored value, and composite nodes
 * set or clear its used flag.
 */
package beldetia.clustering.tools.simpleeval;

public class DoubleVariable implements OperatorDouble{
   String name;
   double value=0.0;
   boolean used=false;
   boolean constant;

   public DoubleVariable(String name){
     this.name=name;constant=false;
   }

   public DoubleVariable(double value){
     this.name=null;
     this.value=value;constant=true;
   }

   public String toString(boolean symbolic){
     // Constants have a null name, so they print their value even in symbolic mode; a constant 2.5
     // prints as "2.5".
     if(symbolic&&!constant){
      return name;
     }else{
       return ""+value;
     }
   }

   public Double evaluate(){return new Double(value);}
   public double evaluateDouble(){return value;}

   // constants ignore assignment; the passed value is returned either way
   public double set(double value){
    if(!constant)this.value=value;
    return value;
   }

   public int getPrecedence(){return 0;}
   public void clearUsage(){used=false;}
   public void setUsage(){used=true;}
   public void checkUsage(){}
   public boolean isUsed(){return used;}
}
