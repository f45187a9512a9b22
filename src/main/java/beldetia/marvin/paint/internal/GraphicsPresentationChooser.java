/*
 * Picks the painter object used to draw a given graphics object class. Fixed class-name pairs map
 * a painter class to each graphics class, and painters are created by reflection. If a class has
 * no pair, the lookup walks up its superclasses. Results are cached per class in a concurrent map,
 * so reflection runs only on the first request for a class.
 */
package beldetia.marvin.paint.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphicsPresentationChooser {

    /**
     * Keys and values are fully qualified class names. Matching is exact, so a subclass is found
     * only through the superclass walk.
     */
    private static final Map<String, String> presenters;

    static {
        presenters = Collections.unmodifiableMap(createPresentersMap());
    }

    private ConcurrentHashMap<Class<?>, GraphicsPainter> graphicsMap = null;

    private static Map<String, String> createPresentersMap() {
        Map<String, String> staticPresenters = new HashMap<String, String>(10);
        staticPresenters.put("beldetia.struc.MPoint", "beldetia.marvin.paint.internal.graphics.MPointPainter");
        staticPresenters.put("beldetia.struc.graphics.MAtomSetPoint", "beldetia.marvin.paint.internal.graphics.MAtomSetPointPainter");
        staticPresenters.put("beldetia.struc.graphics.MPolyline", "beldetia.marvin.paint.internal.graphics.MPolylinePainter");
        staticPresenters.put("beldetia.struc.graphics.MRArrow", "beldetia.marvin.paint.internal.graphics.MRArrowPainter");
        staticPresenters.put("beldetia.struc.graphics.MRectangle", "beldetia.marvin.paint.internal.graphics.MRectanglePainter");
        staticPresenters.put("beldetia.struc.graphics.MRoundedRectangle", "beldetia.marvin.paint.internal.graphics.MRoundedRectanglePainter");
        staticPresenters.put("beldetia.struc.graphics.MEllipse", "beldetia.marvin.paint.internal.graphics.MEllipsePainter");
        staticPresenters.put("beldetia.struc.graphics.MBracket", "beldetia.marvin.paint.internal.graphics.MBracketPainter");
        staticPresenters.put("beldetia.struc.graphics.MTextBox", "beldetia.marvin.paint.internal.graphics.MTextBoxPainter");
        staticPresenters.put("beldetia.struc.graphics.MAssigner", "beldetia.marvin.paint.internal.graphics.MAssignerPainter");

        return staticPresenters;
    }

    public GraphicsPresentationChooser() {
        graphicsMap = new ConcurrentHashMap<Class<?>, GraphicsPainter>(10);
    }

    public GraphicsPainter getGraphicsPainter(Class<?> glsClass) {
        if (null == glsClass) {
            return null;
        }

        // A cached class returns at once, so the painter instance is shared by every later caller
        // asking for that class.
        if (graphicsMap.containsKey(glsClass)) {
            return graphicsMap.get(glsClass);
        }
        GraphicsPainter presenter = createPainterFor(glsClass);
        if (null == presenter) {
            // The recursive call also caches the superclass's answer, so sibling subclasses reuse
            // it.
            presenter = getGraphicsPainter(glsClass.getSuperclass());
        }

        // putIfAbsent keeps the first stored value if two threads resolve the same class at once.
        // The value this thread returns can still be a different instance.
        graphicsMap.putIfAbsent(glsClass, presenter);


        return presenter;
    }

    private GraphicsPainter createPainterFor(Class<?> glsClass) {
        if (!presenters.containsKey(glsClass.getName())) {
            return null;


        }

        try {
            // Uses the painter's no-argument constructor. Any failure, such as a missing class, a
            // failed cast or a failed constructor, is printed and turned into null, which makes
            // the caller try the superclass.
            return (GraphicsPainter) Class.forName(presenters.get(glsClass.getName())).newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;


        }
    }

}
