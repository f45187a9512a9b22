/*
 * Output target that always hands back a single console stream, standard output or standard error,
 * and takes no parameters, so every indexed lookup throws IndexOutOfBoundsException.
 */
package beldetia.clustering.backend.oa;

import java.io.PrintStream;

public class ConsolePS implements CreatePS<PrintStream> {
    PrintStream ps;
    String s;
    public ConsolePS(PrintStream ps,String s) {
        this.ps=ps;
        this.s=s;
    }
    /**
     * Any spec starting with "-2" selects standard error and anything else standard output; the
     * spec is normalized to "-2" or "-" for toString.
     */
    public ConsolePS(String s) {
        if(s.startsWith("-2")) {
            this.ps=System.err;
            this.s="-2";
        } else {
            this.ps=System.out;
            this.s="-";
        }
    }
    public PrintStream getPS() {
        return ps;
    }

    public PrintStream getPS(int i) {
        throw new IndexOutOfBoundsException();
    }

    public PrintStream getPS(int i, int j) {
        throw new IndexOutOfBoundsException();
    }

    public String getHelpString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getParamCount() {
        return 0;
    }

    public void setMaxParamCount(int n) {
    }
    @Override
    public String toString() {
        return s;
    }

    /**
     * A null or empty array counts as no parameters.
     */
    public PrintStream getPS(int[] param) {
        if(param!=null && param.length!=0) throw new IndexOutOfBoundsException();
        return ps;
    }
}
