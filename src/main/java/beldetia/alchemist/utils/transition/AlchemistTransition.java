package beldetia.alchemist.utils.transition;

/**
 * Interface for dynamically created/configured animated components.
 */
public interface AlchemistTransition {

	/**
	 * Invokes the animation's start time on this component. Animation will iterate forwards.
	 */
	public abstract void startTransition();

	/**
	 * Invokes the animation's start time on this component. Animation will iterate backwards.
	 */
	public abstract void startTransitionReversed();

}
