package beldetia.marvin.modelling.debug;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

/** A class with static methods to help debugging Clean3D.
*/
public class ErrPrint
{
   /** Molecule count, required only for methods which print molecules to the 
    * err stream
    */
   static int molID = 0;

   /** Prints the molecule without prefix.
    */
   public static void errPrint(Molecule m){ errPrint( null, m ); }

   /** Prints the molecule with the given coordinates, without prefix.
    */
   public static void errPrint(Molecule m,double[][] struc){ errPrint( null, m, struc ); }

   /*
    * MOLECULE ----------------------------------------------------------------------
    */

   public static void errPrint( String prefix, Molecule mm ){ errPrint( prefix, mm, null ); }

   /** Prints the prefix and the molecule counter to the err stream and the molecule
    * in SDF format to the standard output. If coordinates are given, a clone of the
    * molecule with these coordinates is printed.
    */
   public static void errPrint( String prefix, Molecule mm, double[][] struc )
   {
      Molecule m = null;

      // The counter is incremented before printing, so the first molecule is labelled [1]. It is
      // static and not synchronized.
      molID++;
      if(prefix != null)
         System.err.println(prefix+"["+molID+"]");
      else
         System.err.println("["+molID+"]");

      // Given coordinates are applied to a clone, so the caller's molecule keeps its own
      // coordinates.
      if(struc != null)
      {
         m = mm.cloneMolecule();
         setMolCoordinates( m, struc );
      } else m = mm;

      try{
         // The header goes to stderr but the SDF goes to stdout, so the two can interleave
         // differently when both are redirected.
         System.out.print( m.exportToFormat("sdf") );
      }catch(Exception e){ System.err.println(e.getMessage()); }
   }


   /**
    * Row i sets atom i. struc must not have more rows than the molecule has atoms, and each row
    * needs at least three values.
    */
   public static void setMolCoordinates(Molecule m,double[][] struc)
   {
      // A single point object is reused for every atom; this relies on setLocation reading its
      // values rather than keeping the object.
      DPoint3 p = new DPoint3();

      for(int i=0; i < struc.length; i++)
      {
         p.x = struc[i][0];
         p.y = struc[i][1];
         p.z = struc[i][2];
         m.getAtom(i).setLocation(p);
      }
   }


   /*
    * INTEGER --------------------------------------------------------------------------
    */


   public static void errPrint(int[] i){ errPrint( null, i ); }

   /** Prefix may be null
    */
   public static void errPrint(String prefix,int[] i){ 
      if(prefix != null) System.err.println(prefix);
      for(int j=0; j < i.length; j++) System.err.print(int2Str(4,i[j]));
      System.err.println();
   }



   /*
    * DOUBLE ----------------------------------------------------------------------
    */

   /** Doubles alone are just displayed
    */
   public static void errPrint(double[] d){ errPrint( null, d ); }


   /** Prefix may be null
    */
   public static void errPrint(String prefix,double[] d)
   {
      if(prefix != null) System.err.println(prefix);
      for(int i=0; i < d.length; i++) System.err.print(" "+double2Str(9,d[i]));
      System.err.println();
   }




   /*
    * ATOM_LIST ----------------------------------------------------------------------
    */

   /** Atom list (printed starting from 1)
    */
   public static void errPrintAtomList(int[] atoms){ errPrintAtomList( null, atoms ); }


   /** Prefix may be null, atoms start at 1
    */
   public static void errPrintAtomList(String prefix,int[] atoms){

      if( prefix != null ) System.err.println(prefix);

      // Indices are shown shifted by one, so 0-based atom 0 is printed as 1.
      for(int i=0; i < atoms.length; i++)
         System.err.print( int2Str( 4, atoms[i]+1 ) );

      System.err.println();
   }


   /** Transforms an integer to String using
    * <code>String.valueOf(a)</code> and pads it with leading spaces to
    * the given length before it is returned.
    */
   public static String int2Str(int outputlen,int a)
   {
      String result = String.valueOf(a);

      // Values already as long as outputlen or longer are returned without truncation.
      while(result.length() < outputlen)
         result = " "+result;

      return result;
   }

   /** Transforms a double to String using
    * <code>String.valueOf(a)</code> and pads it with leading spaces to
    * the given length before it is returned.
    */
   public static String double2Str(int outputlen,double a)
   {
      String result = String.valueOf(a);

      while(result.length() < outputlen)
         result = " "+result;

      return result;
   }



   /*
    * STRING -----------------------------------------------------------------------
    */

   /** Strings alone are just displayed
    */
   public static void errPrint(String[] str){
      for(String stri : str ) System.err.print( stri+" " );
      System.err.println();
   }

   /** Prefix may be null
    */
   public static void errPrint(String prefix, String[] str){
      if(prefix != null) System.err.println(prefix);
      for(String stri : str) System.err.print( stri+" " );
      System.err.println(   );
   }
}
