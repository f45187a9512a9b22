/*
 * Adapts a java.io.PrintStream to the Printer interface by passing each call straight through;
 * close() also closes the wrapped stream.
 */
package beldetia.clustering.tools.simplexml.create;

import java.io.PrintStream;

public class PrinterPrintStream implements Printer {

	PrintStream p;
	
	public PrinterPrintStream(PrintStream p) {
		super();
		this.p = p;
	}

	public void print(char c) {
		p.print(c);
	}

	public void print(String s) {
		p.print(s);
	}

	public void println() {
		p.println();
	}

	public void println(String s) {
		p.println(s);
	}

	public void close() {
		p.close();
	}

}
