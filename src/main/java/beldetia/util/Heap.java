package beldetia.util;

/**
 * Heap data structure support.
 */
public class Heap {

    private Heap() {
    }

    /**
     * Thrown when a heap operation cannot be done (like taking from an empty heap or a heap
     * that is full).
     */
    public static class HeapException extends RuntimeException {
        private static final long serialVersionUID = 2361729816003645931L;

        public HeapException(String message) {
            super(message);
        }
    }
}
