/*
 * Records a named event with a string value, an integer range and, optionally, the AWT event or
 * the component that produced it. Each constructor sets only some of these fields, and the rest
 * keep their defaults.
 */
package beldetia.marvin.space;

import java.awt.AWTEvent;

public class Event {
    private String eventIdentifier;
    private String eventValue;
    /**
     * Defaults to 1, reported as Scene, unless a constructor sets it.
     */
    private int range = 1;
    private AWTEvent event = null;
    private Object component = null;

    public Event(String eventIdentifier, String eventValue) {
    	this.eventIdentifier = eventIdentifier;
    	this.eventValue = eventValue;
    }

    public Event(String eventIdentifier, String eventValue, int range) {
    	this.eventIdentifier = eventIdentifier;
    	this.eventValue = eventValue;
    	this.range = range;
    }

    public Event(AWTEvent event, String eventIdentifier, String eventValue) {
    	this.event = event;
    	this.eventIdentifier = eventIdentifier;
    	this.eventValue = eventValue;
    }

   /**
    * Events tied to a component always get range 3, reported as Component. Passing an AWTEvent
    * instead selects the more specific constructor above, which keeps range 1 and stores the
    * argument as event rather than component.
    */
   public Event(Object component, String eventIdentifier, String eventValue) {
    	this.component = component;
    	this.eventIdentifier = eventIdentifier;
    	this.eventValue = eventValue;
    	this.range = 3;
    }

    public AWTEvent getEvent() {
    	return event;
    }

    public Object getComponent() {
    	return component;
    }

    public String getEventID() {
    	return eventIdentifier;
    }

    public String getEventValue() {
    	return eventValue;
    }

    public int getEventRange() {
    	return range;
    }

    /**
     * Maps 1, 2 and 3 to names; any other value, for example 0 passed to the three-argument
     * constructor, gives Unknown.
     */
    public String getRangeAsString() {
		if (range == 1) {
			return "Scene";
		} else if (range == 2) {
			return "Cell";
		} else if (range == 3) {
			return "Component";
		}
    	return "Unknown";
    }
}
