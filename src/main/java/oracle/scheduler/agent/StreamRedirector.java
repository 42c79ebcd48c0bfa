package oracle.scheduler.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Utility class to capture stdin/out/err, this is used to redirect streams
 * for jobs to a local disk file. Either a character (reader/writer) or a
 * binary (input/output stream) pair is redirected.
 *   
 * @hidden
 */
final class StreamRedirector extends Thread
{
  // input/output
  BufferedReader readerIn;
  BufferedWriter writerOut;
  BufferedInputStream streamIn;
  BufferedOutputStream streamOut;
  char[] initialChars;
  
  // specify what to do with the output stream on completion
  protected boolean closeOutput = true;

  /**
   * Constructor
   * 
   * @param in A reader to capture stdout
   * @param out Job logger, normally captures to a local disk file
   */
  StreamRedirector(BufferedReader in, BufferedWriter out)
  {
    super();

    readerIn = in;
    writerOut = out;
    streamIn = null;
    streamOut = null;
  }

  /**
   * Constructor
   * 
   * @param in A reader to capture stdout
   * @param out Job logger, normally captures to a local disk file
   * @param initOut Snippet of initial output
   */
  StreamRedirector(BufferedReader in, BufferedWriter out, char[] initOut)
  {
    super();

    readerIn = in;
    writerOut = out;
    streamIn = null;
    streamOut = null;
    initialChars = initOut;
  }

  /**
   * Constructor
   * 
   * @param in A stream to capture stdout
   * @param out Job logger, normally captures to a local disk file
   */
  StreamRedirector(BufferedInputStream in, BufferedOutputStream out)
  {
    super();

    streamIn = in;
    streamOut = out;
    readerIn = null;
    writerOut = null;
  }

  /**
   * Constructor
   * 
   * @param in A stream to capture stdout
   * @param out Job logger, normally captures to a local disk file
   * @param initOut Snippet of initial output
   */
  StreamRedirector(BufferedInputStream in, BufferedOutputStream out, char[] initOut)
  {
    super();

    streamIn = in;
    streamOut = out;
    readerIn = null;
    writerOut = null;
    initialChars = initOut;
  }

  /**
   * Constructor
   * 
   * @param in A reader to capture stdout
   * @param initOut Snippet of initial output
   */
  StreamRedirector(BufferedReader in, char[] initOut)
  {
    super();

    readerIn = in;
    writerOut = null;
    streamIn = null;
    streamOut = null;
    initialChars = initOut;
  }

  /**
   * Main runtime code.
   */
  public void run()
  {
    // read returns -1 only at end of stream; a zero count is skipped rather than written.
    int numRead = 0;

    // reader is not defined, this must be a binary-based job
    if (readerIn == null)
    {
      try
      {
        // As on the character path, initialChars receives the start of the output.
        byte[] byteBuf = new byte[2000];
        int charsWritten = 0;

        // run loop to read output from the job
        while ((numRead = streamIn.read(byteBuf)) != -1)
        {
          // got some stdout, send it on to job logger
          if (numRead > 0)
          {
            streamOut.write(byteBuf, 0, numRead);
            // Flushing after each chunk keeps the log current while the job is still running,
            // rather than holding data in the buffer until close.
            streamOut.flush();

            if (initialChars != null && charsWritten < initialChars.length)
            {
              char[] chars = new String(byteBuf, 0, numRead).toCharArray();
              int charsToWrite = Math.min(initialChars.length - charsWritten, chars.length);
              System.arraycopy(chars, 0, initialChars, charsWritten, charsToWrite);
              charsWritten += charsToWrite;
            }
          }
        }
      }
      // something went wrong while reading/writing, log an error
      catch (IOException ex)
      {
        Utilities.printStackTrace(ex, 128);
      }
      finally
      {
        try
        {
          // stream has gone away, or the copy failed
          // close this end
          streamIn.close();

          // close the logger if necessary
          if (closeOutput)
          {
            // Callers that share the output between redirectors set closeOutput to false so one
            // thread finishing does not close it for the others.
            streamOut.close();
          }
        }
        catch (IOException ex)
        {
          Utilities.printStackTrace(ex, 128);
        }
      }
    }
    // reader is defined, this must be a character job
    else
    {
      try
      {
        char[] charBuf = new char[1024];
        int charsWritten = 0;
        
        // run loop to read output from the job
        while ((numRead = readerIn.read(charBuf)) != -1)
        {
          // got some stdout, send it on to job logger
          if (numRead > 0)
          {
            // writerOut is null when built with only a reader and initOut; the output is then only
            // captured, never written.
            if (writerOut != null)
            {
              writerOut.write(charBuf, 0, numRead);
              writerOut.flush();
            }
            
            // initialChars is filled in place from the first chunks read, so the caller sees the
            // start of the output through the array it passed in. Capture stops once the array is
            // full; later output still goes to writerOut.
            if (initialChars != null && charsWritten < initialChars.length)
            {
              // Copies only what fits. For example, with a 100-char array already holding 90 and a
              // 1024-char read, just 10 more are copied.
              int charsToWrite = Math.min(initialChars.length - charsWritten, numRead);
              System.arraycopy(charBuf, 0, initialChars, charsWritten, charsToWrite);
              
              charsWritten += charsToWrite;
            }
          }
        }
      }
      // something went wrong while reading/writing, log an error
      catch (IOException ex)
      {
        Utilities.printStackTrace(ex, 128);
      }
      finally
      {
        try
        {
          // stream has gone away, or the copy failed
          // close this end
          readerIn.close();

          // close the logger if necessary
          if (closeOutput && writerOut != null)
          {
            writerOut.close();
          }
        }
        catch (IOException ex)
        {
          Utilities.printStackTrace(ex, 128);
        }
      }
    }
  }
}
