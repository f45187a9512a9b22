/*
 * Adapts a java.io.PrintWriter to the Printer interface by passing each call straight through;
 * close() also closes the wrapped writer.
 */
package beldetia.clustering.tools.simplexml.create;

import java.io.PrintWriter;

public class PrinterPrintWriter implements Printer {

	PrintWriter p;
	

	public PrinterPrintWriter(PrintWriter p) {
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
