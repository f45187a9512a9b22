/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package beldetia.alchemist.utils;

class AlchemistStateClosure    {      
}
