package beldetia.marvin.util.codeassist;

import beldetia.jep.CTFunctionData;
import beldetia.jep.DissimilarityFunction;
import beldetia.jep.Evaluator;
import beldetia.jep.MatchFunction;
import org.nfunk.jep.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Offers what the Chemical Terms evaluator knows: the functions and plug-in functions of its
 * configuration (built-in, config directory, user home), the named values of its symbol table
 * (functional groups, named molecules, script variables), and the user's macros.
 * <p>
 * Functions are listed under a category by what computes them: plug-in functions under
 * "Plugin calculations", matching functions under "Structure matching", dissimilarity functions
 * under "Dissimilarity", any other under the name of its function class (e.g. "Elemental
 * analysis").
 */
public class EvaluatorCodeAssistDataProvider implements CodeAssistDataProvider {

    static final String PLUGIN_CATEGORY = "Plugin calculations";
    static final String MATCHING_CATEGORY = "Structure matching";
    static final String DISSIMILARITY_CATEGORY = "Dissimilarity";

    /** Longest value text shown in the description of a named value. */
    private static final int MAX_VALUE_LENGTH = 80;

    private final Context context;

    private final List<Completable> items = new ArrayList<Completable>();

    private final Set<String> categories = new TreeSet<String>();

    /**
     * Reads the functions and named values of a new default evaluator, and the user's macros.
     * @param context the context of the expressions typed
     * @throws ParseException if the evaluator configuration can not be read
     */
    public EvaluatorCodeAssistDataProvider(final Context context) throws ParseException {
        this.context = context != null ? context : Context.MOLECULE;
        final Evaluator evaluator = new Evaluator();
        final Set<String> pluginIDs = new HashSet<String>(Arrays.asList(evaluator.getPluginIDs()));
        for (CTFunctionData data : evaluator.getFunctionData().values()) {
            final boolean plugin = pluginIDs.contains(data.getID());
            final String category = plugin ? PLUGIN_CATEGORY : category(data.getClassName());
            final DefaultCompletable c = new DefaultCompletable(data.getID(),
                    plugin ? Completable.CompletableType.PLUG_IN : Completable.CompletableType.FUNCTION,
                    data.getParameters(), data.getDescription(), Collections.singleton(category));
            categories.add(category);
            addItem(c);
        }
        if (evaluator.getSymbolTable() != null) {
            for (Object key : evaluator.getSymbolTable().keySet()) {
                final Object value = evaluator.getSymbolTable().getValue(key);
                addItem(new DefaultCompletable(String.valueOf(key), Completable.CompletableType.CONSTANT,
                        null, constantDescription(value)));
            }
        }
        for (Completable macro : new CodeAssistMacrosHelper().getMacros()) {
            addItem(macro);
        }
    }

    /**
     * @return the context of the expressions typed
     */
    public Context getContext() {
        return context;
    }

    public Iterator<Completable> getItemIterator() {
        return Collections.unmodifiableList(new ArrayList<Completable>(items)).iterator();
    }

    public Iterator<String> getCategoryIterator() {
        return Collections.unmodifiableSet(categories).iterator();
    }

    /**
     * Inserts the item at its place in name order; an item equal to one already there is not
     * added.
     */
    public void addItem(final Completable item) {
        if (items.contains(item)) {
            return;
        }
        int i = 0;
        while (i < items.size() && items.get(i).compareTo(item) <= 0) {
            i++;
        }
        items.add(i, item);
    }

    public void removeItem(final Completable item) {
        items.remove(item);
    }

    private static String category(final String className) {
        try {
            final Class<?> c = Class.forName(className.trim());
            if (MatchFunction.class.isAssignableFrom(c)) {
                return MATCHING_CATEGORY;
            }
            if (DissimilarityFunction.class.isAssignableFrom(c)) {
                return DISSIMILARITY_CATEGORY;
            }
        } catch (Throwable ex) {
            // The class name alone names the category.
        }
        String simple = className.substring(className.lastIndexOf('.') + 1).trim();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < simple.length(); i++) {
            final char ch = simple.charAt(i);
            if (i > 0 && Character.isUpperCase(ch) && !Character.isUpperCase(simple.charAt(i - 1))) {
                sb.append(' ').append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String constantDescription(final Object value) {
        String text = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        if (text.length() > MAX_VALUE_LENGTH) {
            text = text.substring(0, MAX_VALUE_LENGTH) + "...";
        }
        return "Named value: " + CompletableDisplayHelper.escapeHtml(text);
    }
}
