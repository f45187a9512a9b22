package beldetia.alchemist.utils.menu;

/**
 * Interface class for identifying actions created for the Alchemist module.
 * 
 */
public interface AlchemistAction {
}
