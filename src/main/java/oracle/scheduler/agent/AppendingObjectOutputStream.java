package oracle.scheduler.agent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An ObjectOutputStream that appends objects to a file that already holds a
 * stream: it writes no stream header of its own.
 */
final class AppendingObjectOutputStream extends ObjectOutputStream {

  AppendingObjectOutputStream(OutputStream out) throws IOException {
    super(out);
  }

  /**
   * The constructor calls this, so no second header lands in the middle of the file. An
   * ObjectInputStream reading the file would fail at such a header.
   */
  @Override
  protected void writeStreamHeader() throws IOException {
    reset();
  }
}
