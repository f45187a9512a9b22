/*
 * Writes nested, indented debug output to standard error and also passes it to a debug printer
 * when one is attached. incDetail opens a child printer one level deeper, which indents by two
 * more spaces and keeps a link to its parent. A printer holds at most one open child. Any print or
 * incDetail on the parent first closes that child, and the same check closes the child's own open
 * child. Closing a child marks it closed, lowers the debug level and reports back to the parent,
 * and any later output on the closed printer throws.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

/**
 * Class for output debug messages to standard error
 */
public class StdErrVerbosePrinter
    implements VerbosePrinter {
    private int level = 0;
    private boolean closed = false;
    /**
     * The single open child, or null; prePrintCheck closes it before this printer writes anything
     * new.
     */
    private StdErrVerbosePrinter child = null;
    private StdErrVerbosePrinter parent = null;
    private debugPrintout debug = null;
    private String indents = null;
    private String id = null;

    /**
     * Builds and caches the indent string at two spaces per level, so level 3 gives six spaces.
     * Level 0 uses the empty string and builds no buffer.
     */
    private void setLevel(int level) {
        this.level = level;

        if (level == 0) {
            indents = "";
        } else {
            StringBuffer buf = new StringBuffer(2 * level + 2);

            for (int i = 0; i < level; i++) {
                buf.append(' ');
                buf.append(' ');
            }

            indents = buf.toString();
        }
    }

    /**
     * Only incDetail calls this, so every printer that has a parent was created one level deeper
     * than that parent.
     */
    private StdErrVerbosePrinter(int level, StdErrVerbosePrinter parent, debugPrintout debugPrinter) {
        setLevel(level);
        debug = debugPrinter;
        id = Tracer.getNewID();
        this.parent = parent;
    }
    
    public StdErrVerbosePrinter() {
        setLevel(0);
        id = Tracer.getNewID();
    }

    private void printIndents() {
        System.err.print(indents);
    }


    public StdErrVerbosePrinter(debugPrintout debugPrinter) {
        setLevel(0);
        debug = debugPrinter;
        id = Tracer.getNewID();
    }

    
    @Override
    public void setDebugPrinter(debugPrintout debugPrinter) {
        debug = debugPrinter;
    }
        
   
    /**
     * A closing child calls this. It prints the closing message at this printer's own indent and
     * drops the child link, and it throws if this printer was already closed.
     */
    private void arriveBack(String msg, String titleInfo) {
        if (closed) {
            throw new UnsupportedOperationException("ArriveBack() on closed verbose printer");
        }

        if (msg != null) {
           printIndents();
           System.err.print("<<<");

           System.err.print(msg);

           if (titleInfo != null) {
             System.err.print(titleInfo);
           }

           System.err.println();
        }

        child = null;
    }

    /**
     * Runs before every output: it rejects a closed printer and closes any open child first, so
     * the parent's lines never interleave with a child that is still open.
     */
    private void prePrintCheck() {
        if (closed) {
            throw new UnsupportedOperationException("Printing attempt on closed verbose printer ID=" + id);
        }

        if (child != null) {
            child.closeFromParent();
            child = null;
        }
    }

    public void print(String msg) {
        prePrintCheck();

        if (debug != null) {
            debug.println(msg, true, id);
        }
        printIndents();
        System.err.println(msg);
    }

    public void print(String msg, String url) {
        prePrintCheck();

        // The debug printer gets the url joined to the id by <BR> as its third argument, or just
        // the id when url is null.
        if (debug != null) {
            debug.println(msg, true, (url == null) ? id : url + "<BR>" + id);
        }

        printIndents();
        System.err.println(msg + " " + url);
    }

    
    public VerbosePrinter incDetail(String title) {
        return incDetail(title, false);
    }

    public VerbosePrinter incDetail(String title, boolean quiet) {
        prePrintCheck();

        printIndents();
        System.err.println(">>>" + title);

        // A quiet child gets no debug printer and no incLevel call here, so its close never calls
        // decLevel and the debug levels stay balanced.
        if ((debug != null) && (!quiet)) {
            debug.incLevel(title);
        }

        child = new StdErrVerbosePrinter(level + 1, this, quiet ? null : debug);
        CleanArgs.setVP(child);
        child.print("Opened by " + id);

        return child;
    }

    public void close(String msg, String titleInfo) {
        // print runs first, so closing an already closed printer throws, and any open child is
        // closed before this printer.
        print("(close)");

        if (msg != null) {
            printIndents();
            System.err.print("<<<");
            System.err.print(msg);

            if (titleInfo != null) {
                System.err.println(" " + titleInfo);
            } else {
                System.err.println();
            }

            if (debug != null) {
                debug.println(msg, true, titleInfo);
                debug.decLevel(msg);
            }
        } else if (debug != null) {
            debug.decLevel();
        }

        closed = true;
        child = null;

        if (parent != null) {
            parent.arriveBack(msg, titleInfo);
        }
    }

    public void close(String msg) {
        close(msg, null);
    }

    public void close() {
        close(null, null);
    }

    public boolean isClosed() {
        return closed;
    }

    public StdErrVerbosePrinter getParent() {
        return parent;
    }

    private void closeFromParent() {
        // prePrintCheck closes this printer's own child first, so a chain of open printers shuts
        // down from the deepest one outward.
        prePrintCheck();
        print("Close from parent");

        if (debug != null) {
            debug.decLevel();
        }

        child = null;
        closed = true;
    }
}
