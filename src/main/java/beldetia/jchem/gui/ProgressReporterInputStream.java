package beldetia.jchem.gui;

import java.awt.Component;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Stream filter that reports bytes read to a ProgressReporter and throws InterruptedIOException
 * when the user cancels.
 */
public class ProgressReporterInputStream extends FilterInputStream {
    
  /**
   * The bar is updated at most once every 16384 bytes read, which keeps GUI calls down.
   */
  private static int LIMIT = 16384;
  private int disp = 0;
  private int nread = 0;
  private int size = 0;
  private ProgressReporter rep;

  /**
   * Creates an input stream filter built on the specified underlying
   * input stream to monitor the progress of reading it.
   *
   * @param parent the component whose frame should be the parent of the
   * dialog box.
   * @param message the message to be displayed by the dialog.
   * @param tExpNeeded whether the estimated remaining time have to be
   * displayed. <I>false</I> means no remaining time to be calculated and
   * displayed.
   * @param in the undelying input stream.
   * @param fileSize the size of the file to be read;
   */
  public ProgressReporterInputStream(Component parent, String message,
				     boolean tExpNeeded, InputStream in,
				     long fileSize) {
    super(in);
    try {
      // size holds only the bytes available at construction time; reset uses it to recover the
      // position from available().
      size = in.available();
    } catch (IOException ioe) {
      size = 0;
    }
    // The progress range is the fileSize parameter, not size.
    rep = new ProgressReporter(parent, message, "", tExpNeeded, 0, fileSize);
  }

  public ProgressReporter getProgressReporter() {
    return rep;
  }

  public int read() throws IOException {
    int c = in.read();
    if (c >= 0) {
      nread++;
      disp++;
      if (disp >= LIMIT) {
	disp = 0;
	rep.setProgress(nread);
      }
    }
    // Cancellation is checked on every read, even at end of stream, and the exception records how
    // many bytes were read.
    if (rep.isCanceled()) {
      InterruptedIOException x =
	new InterruptedIOException("Work has been cancelled.");
      x.bytesTransferred = nread;
      throw x;
    }
    return c;
  }

  public int read(byte[] b) throws IOException {
    int nr = in.read(b);
    if (nr > 0) {
      nread += nr;
      disp += nr;
      if (disp >= LIMIT) {
	disp = 0;
	rep.setProgress(nread);
      }
    }
    if (rep.isCanceled()) {
      InterruptedIOException x =
	new InterruptedIOException("Work has been cancelled.");
      x.bytesTransferred = nread;
      throw x;
    }
    return nr;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int nr = in.read(b, off, len);
    if (nr > 0) {
      nread += nr;
      disp += nr;
      if (disp >= LIMIT) {
	disp = 0;
	rep.setProgress(nread);
      }
    }
    if (rep.isCanceled()) {
      InterruptedIOException x =
	new InterruptedIOException("Work has been cancelled.");
      x.bytesTransferred = nread;
      throw x;
    }
    return nr;
  }

  /**
   * skip counts skipped bytes as progress but never checks for cancellation.
   */
  public long skip(long n) throws IOException {
    long nr = in.skip(n);
    if (nr > 0) {
      nread += nr;
      disp += nr;
      if (disp >= LIMIT) {
	disp = 0;
	rep.setProgress(nread);
      }
    }
    return nr;
  }

  public void close() throws IOException {
    in.close();
    rep.close();
  }

  public synchronized void reset() throws IOException {
    in.reset();
    // This position is exact only if available() reports all remaining bytes.
    nread = size - in.available();
    rep.setProgress(nread);
  }
}
