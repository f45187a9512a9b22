package beldetia.clustering.tools.simpleeval;

public class IntVariable implements OperatorInt{
   String name;
   boolean constant;
   int value=0;
   boolean used=false;

   public IntVariable(String name){
     this.name=name;constant=false;
   }

   public IntVariable(int value){
     this.name=null;
     this.value=value;constant=true;
   }

   public String toString(boolean symbolic){
     if(symbolic&&!constant){
      return name;
     }else{
       return ""+value;
     }
   }

   public Integer evaluate(){return new Integer(value);}
   public int evaluateInt(){return value;}

   // constants ignore assignment; the passed value is returned either way
   public int set(int value){
    // A variable reads 0 until set; set(7) on a constant returns 7 but the constant keeps
    // evaluating to its construction value.
    if(!constant)this.value=value;
    return value;
   }

   public int getPrecedence(){return 0;}
   public void clearUsage(){used=false;}
   public void setUsage(){used=true;}
   public void checkUsage(){}
   public boolean isUsed(){return used;}
}
