package beldetia.alchemist.utils.transition;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Utility methods to faciliate the use of transition effects throughout the application. The main experience design the abstracted methods reflect is the container/component hierarchy of the Java Swing architecture that requires interacting/transitioning components to be added to the container hierarchy recursively so as to include tightly nested sub-components, and, in doing so, provide a fade-in/out effect on mouse rollover.
 */
public class AlchemistTransitionUtils {

	private AlchemistTransitionUtils() { }

	/**
	 * The primary decorator method of this utility class. Instructs the passed in 'componentToAnimate' to invoke a transition/animation when the passed in 'sensitiveArea' experiences a mouse-related event. Furthermore, all nested Components of 'sensitiveArea' are also added to the sensor so as to guarantee desire behavior under all circumstances.
	 * 
	 * @param componentToAnimate The component to animate.
	 * @param sensitiveArea The area whose mouse events' will invoke the animation.
	 */
	public static void transitionOnMouseOver(final AlchemistTransition componentToAnimate, final Component sensitiveArea) {
		// One shared listener instance is used for the whole hierarchy so that removal can find
		// the same object again.
		final MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				componentToAnimate.startTransition();
			}
			@Override
			public void mouseExited(MouseEvent e) {
				componentToAnimate.startTransitionReversed();
			}
		};
		
		// The container listener follows later changes to the hierarchy, so children added or
		// removed after the call are registered or unregistered too.
		final ContainerListener containerListener = new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				// Passing this reuses the same container listener for nested containers, so the
				// whole subtree reports to it.
				registerTransitionOnMouseOver(componentToAnimate, e.getChild(), mouseListener, this);
			}
			public void componentRemoved(ContainerEvent e) {
				unregisterTransitionOnMouseOver(componentToAnimate, e.getChild(), mouseListener, this);
			}
		};
		registerTransitionOnMouseOver(componentToAnimate, sensitiveArea, mouseListener, containerListener);
	}
	
	/**
	 * Registers recursively on the component and every descendant, because a mouse event goes to
	 * the deepest component under the cursor and the parent would not see it. Calling
	 * transitionOnMouseOver twice on one area adds a second, separate set of listeners.
	 */
	private static void registerTransitionOnMouseOver(final AlchemistTransition componentToFade, final Component sensitiveArea, final MouseListener mouseListener, final ContainerListener containerListener) {
		sensitiveArea.addMouseListener(mouseListener);
		if (sensitiveArea instanceof Container) {
			((Container) sensitiveArea).addContainerListener(containerListener);
			Component[] components = ((Container) sensitiveArea).getComponents();
			for (int i = 0; i < components.length; i++) {
				registerTransitionOnMouseOver(componentToFade, components[i], mouseListener, containerListener);
			}
		}
	}
	
	/**
	 * Mirrors registration over the removed subtree; removing a listener that was never added has
	 * no effect.
	 */
	private static void unregisterTransitionOnMouseOver(final AlchemistTransition componentToFade, final Component sensitiveArea, final MouseListener mouseListener, final ContainerListener containerListener) {
		sensitiveArea.removeMouseListener(mouseListener);
		if (sensitiveArea instanceof Container) {
			((Container) sensitiveArea).removeContainerListener(containerListener);
			Component[] components = ((Container) sensitiveArea).getComponents();
			for (int i = 0; i < components.length; i++) {
				unregisterTransitionOnMouseOver(componentToFade, components[i], mouseListener, containerListener);
			}
		}
	}

}
