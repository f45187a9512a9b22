/*
 * Wraps one mutable boolean so any code holding the same instance can read, overwrite, set it true
 * or clear it.
 */
package beldetia.marvin.modelling.util;

public class BooleanBuffer
{
   private boolean value = false;

   /**
    * Default value is already setted to false.
    */
	public BooleanBuffer(boolean value)
  {
   this.value = value;
  }

  public boolean get()
  {
   return value;
  }

  public void setValue(boolean value)
  {
   this.value = value;
  }

  public void set()
  {
   value = true;
  }

  public void clear()
  {
   value = false;
  }
}
