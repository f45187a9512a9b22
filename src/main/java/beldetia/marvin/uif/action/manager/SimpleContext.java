/*
 * Holds an ordered list of class-and-value bindings and answers type queries by scanning that list
 * in insertion order. `lookup` returns the first binding whose bound class is assignable to the
 * requested type, and `lookupAll` collects every match. Bindings are only ever appended. `equals`,
 * `hashCode` and `clone` all work on this list.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SimpleContext implements Context {

    /**
     * Built once from an empty set, so it starts with no bindings.
     */
    private static final Context EMPTY_CONTEXT = new SimpleContext(Collections.emptySet());

    public static Context emptyContext(){
        return EMPTY_CONTEXT;
    }

    private LinkedList<Entry> content = new LinkedList<Entry>();

    public SimpleContext(){}

    /**
     * Binds each element under its own runtime class, keeping the collection's iteration order.
     */
    public SimpleContext(Collection<?> content) {
        this();
        for (Object val: content) bind(val);
    }

    /**
     * The key is the value's runtime class, so a null value throws a NullPointerException from
     * `getClass`.
     */
    public void bind(Object obj){
        bind(obj.getClass(), obj);
    }

    /**
     * Duplicates are kept. For `lookup`, a later binding whose class also matches is hidden by the
     * earlier one.
     */
    public void bind(Class<?> clazz, Object value){
        content.add(new Entry(clazz, value));
    }

    @Override
    public <E> E lookup(Class<E> token) {
        // The first match in insertion order wins. For example, after binding an `ArrayList` and
        // then a `LinkedList`, `lookup(List.class)` returns the `ArrayList`. Matching uses the
        // bound class, not the value's class, so `bind(Object.class, "x")` is not found by
        // `lookup(String.class)`.
        for (Entry entry: content){
            if (entry.isInstanceOf(token)){
                return token.cast(entry.getValue());
            }
        } 
        return null;
    }

    @Override
    public <E> Collection<E> lookupAll(Class<E> token) {
        List<E> result = new ArrayList<E>();
        for (Entry entry: content){
            if (entry.isInstanceOf(token)){
                result.add(token.cast(entry.getValue()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SimpleContext)) {
            return false;
        }
        // `Entry` does not override `equals`, so entries compare by identity. A context equals its
        // clone until either one gets a new binding.
        return content.equals(((SimpleContext)o).content);
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    @Override
    public Context clone() {
        SimpleContext clone;
        try {
            clone = (SimpleContext) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
        // The clone gets its own list holding the same `Entry` objects, so a later `bind` on one
        // does not show up in the other.
        clone.content = new LinkedList<Entry>(content);
        return clone;
    }

    private static class Entry {

        private Class<?> clazz;
        private Object value;

        public Entry(Class<?> clazz, Object value) {
            this.clazz = clazz;
            this.value = value;
        }

        /**
         * True when `token` is the bound class itself or one of its supertypes or interfaces.
         */
        public boolean isInstanceOf(Class<?> token){
            return token.isAssignableFrom(clazz);
        }

        public Object getValue(){
            return value;
        }

    }

}
