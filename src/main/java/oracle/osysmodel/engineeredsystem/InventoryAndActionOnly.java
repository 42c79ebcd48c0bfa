/*
 * Produces a sha1 digest of a bundle's OPatch actions and inventory files that ignores every line
 * containing unique_patch_id. fileList gathers paths for plain and composite subpatches and adds
 * no automation files. Both computeHash overloads, one reading files from paths and one reading
 * byte arrays from a map, sort the names, feed each filtered content into a single MessageDigest
 * and return lowercase hex. Each input is read twice: getContent reads it whole to learn whether
 * it ends in a newline, then getContentWithFilter rereads it, drops matching lines and restores
 * the final newline only when the original had one.
 */
package oracle.osysmodel.engineeredsystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import model.bundle_xml.Subpatch;
import model.bundle_xml.SystemPatchBundleXML;
import model.patchmodel.PatchingTool;

import oracle.osysmodel.patchsdk.PatchPackageException;

public class InventoryAndActionOnly extends HashComputeFunction{
  @Override
  protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXML) {

    List<String> metaList = new ArrayList<String>();

    List<Subpatch> subPatchList = bundleXML.getSubpatches();                                  //Get the list of all Subpatches for system bundle

    // Non-OPatch subpatches are skipped. Composite subpatches contribute one actions path and one
    // inventory path per immediate subdirectory, and other subpatches contribute one pair under
    // their own location.
    for (Subpatch subPatch : subPatchList) {
      if (subPatch.getPatchingTool() != PatchingTool.OPATCH) {
        continue;
      }

      String subPatchLoc = subPatch.getLocation();
      String subPatchAbsLoc = patchLocation + File.separator + subPatchLoc;
      if (EngineeredSystemPatchValidatorAndGenerator.IsSubPatchCompositePatch(subPatchAbsLoc)) {
        File compositePatchDir = new File(subPatchAbsLoc);
        if (compositePatchDir.exists()) {
          for (File sp : compositePatchDir.listFiles()) {
            if (sp.isDirectory()) {
              metaList.add(new File(sp.getAbsolutePath()+ File.separator+ EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML).getAbsolutePath());
              metaList.add(new File(sp.getAbsolutePath()+ File.separator+ EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML).getAbsolutePath());
            }
          }
        }
      }
      else {
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.ACTIONS_XML).getAbsolutePath());
        metaList.add(new File(patchLocation, subPatchLoc + File.separator + EngineeredSystemPatchValidatorAndGenerator.INVENTORY_XML).getAbsolutePath());
      }
    }
    // The list holds only actions and inventory paths; nothing under the bundle's automation
    // directory is included.
    return metaList;
  }

  @Override
  protected String getHashFunction() {
    return "sha1";
  }

  @Override
  /**
   * Similar to HashComputeFunction.computeHash(List<String>) except that the current function filters away all the lines with string
   * "unique_patch_id" from the inventory.xml and actions.xml files .
   */
  protected String computeHash(List<String> metaList) throws PatchPackageException
  {
    String valueComp =null;

    try
    {
      MessageDigest md = MessageDigest.getInstance(getHashFunction());

      // Sorting in place, which also reorders the caller's list, makes the digest independent of
      // the order in which subpatches and listFiles produced the paths.
      Collections.sort(metaList);

      for (int j=0;j<metaList.size();j++)
      {
        // A fresh stream is opened for each read because getContent closes the one it is given;
        // this full read only decides whether the file ends with a newline.
        String tempContents = getContent(new FileInputStream(new File(metaList.get(j)))).toString();
        boolean newLine = tempContents.endsWith("\n");
        // Dropping unique_patch_id lines lets files that differ only in those lines produce the
        // same digest.
        String metaContents = getContentWithFilter(new FileInputStream(new File(metaList.get(j))), "unique_patch_id", newLine).toString(); //Donot consider line with unique_patch_id
        // Contents are encoded with the platform default charset and appended to one running
        // digest, with no separator between files.
        byte[] buffHash = metaContents.getBytes();
        md.update(buffHash);
      }

      // For sha1 the digest is 20 bytes, which gives 40 hex characters.
      byte[] b = md.digest();
      final String HEXES = "0123456789ABCDEF";
      final StringBuilder hex = new StringBuilder(2 * b.length);
      for (int j =0 ; j< b.length ; j++)
      {
        byte bit = b[j];
        // Masking with 0xF0 before the shift keeps the sign-extended bits of a negative byte out
        // of the index. For example, byte 0xA3 yields indices 10 and 3 and appends A3, which the
        // return lowercases to a3.
        hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(HEXES.charAt((bit & 0x0F)));
      }
      valueComp = hex.toString();

      return(valueComp.toLowerCase());
    }
    catch (NumberFormatException e)
    {
      // A NumberFormatException is reported as an invalid function value that names the algorithm.
      throw new PatchPackageException("The function value \"" + getHashFunction() + "\" of tag <fvalue> is invalid.");
    }
    catch (NoSuchAlgorithmException e)
    {
      PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
    }
    catch (Exception e)
    {
      // Any other failure, such as a listed file that does not exist, is rethrown as a
      // PatchPackageException carrying the original message and stack trace.
      PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
    }
  }

  @Override
  /**
   * Similar to HashComputeFunction.computeHash(HashMap <String, byte[]>) except that the current function filters away all the lines with string
   * "unique_patch_id" from the inventory.xml and action.xml files .
   */
  protected String computeHash(HashMap <String,byte[]> metaMap) throws PatchPackageException
  {
    String valueComp = null;

    try
    {
      MessageDigest md = MessageDigest.getInstance(getHashFunction());

      List<String> keyList = new ArrayList<String>();
      // The map keys are copied into a list and sorted, so the digest follows key order rather
      // than HashMap iteration order.
      Set keySet = metaMap.keySet();
      for (Iterator iterator = keySet.iterator(); iterator.hasNext();)
      {
        keyList.add((String)iterator.next());

      }
      Collections.sort(keyList);

      for (Iterator ite = keyList.iterator();ite.hasNext();)
      {
        String key =(String)ite.next();
        // Each value is wrapped in a new ByteArrayInputStream twice, because the first read
        // consumes and closes its stream.
        String tempContents = getContent(new ByteArrayInputStream((byte[])metaMap.get(key))).toString();
        boolean newLine = tempContents.endsWith("\n");
        String metaContents = getContentWithFilter(new ByteArrayInputStream((byte[])metaMap.get(key)), "unique_patch_id", newLine).toString();
        byte[] buffHash = metaContents.getBytes();
        md.update(buffHash);
      }

      byte[] b = md.digest();
      final String HEXES = "0123456789ABCDEF";
      final StringBuilder hex = new StringBuilder(2 * b.length);
      for (int j =0 ; j< b.length ; j++)
      {
        byte bit = b[j];
        hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(HEXES.charAt((bit & 0x0F)));
      }
      valueComp = hex.toString();

      return(valueComp.toLowerCase());
    }
    catch (NumberFormatException e)
    {
      throw new PatchPackageException("The function value \"" + getHashFunction() + "\" of tag <fvalue> is invalid.");
    }
    catch (NoSuchAlgorithmException e)
    {
      PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
    }
    catch (Exception e)
    {
      PatchPackageException ppe = new PatchPackageException(e.getMessage());
      ppe.setStackTrace(e.getStackTrace());
      throw ppe;
    }
}

  /**
   * Reads the given input stream as a StringBuffer with the lines
   * containing filterWord filtered away
   */
  public StringBuffer getContentWithFilter(InputStream is, String filterWord, boolean newLine) throws IOException {
    Scanner sc = new Scanner(is);
    // Splitting on newline alone leaves any carriage return attached to its line, and separators
    // are written back as plain newline characters.
    sc.useDelimiter("\n");

    StringWriter sw = new StringWriter();

    String line = null;
    String tempLine = null;

    // Each kept line is written one iteration late, followed by a newline, so the last kept line
    // can be emitted without one. For input a, unique_patch_id x, b with a trailing newline: a is
    // held and then written with a newline, and the filtered line clears tempLine. Then b is held
    // and written after the loop, followed by a newline because newLine is true.
    while (sc.hasNext()) {

      if (tempLine != null) {
        sw.write(line);
        sw.write('\n');
      }

      line = sc.next();

      if (!line.contains(filterWord)) {
        tempLine = line;
      }
      else {
        tempLine = null;
      }

    }

    // A filtered last line leaves tempLine null, so the output ends with the previous kept line's
    // newline. Empty input yields an empty buffer.
    if (tempLine != null) {
      sw.write(tempLine);

      if (newLine) {
        sw.write('\n');
      }
    }

    sw.close();
    // Closing the Scanner also closes the stream it reads.
    sc.close();

    return sw.getBuffer();
  }

  /**
   * Reads the given input stream and returns the contents in a StringBuffer.
   * The input stream will be closed at the end of this method.
   * 
   * @param is Input Stream to read the content from.
   * @return StringBuffer with the contents of the InputStream.
   * @throws IOException if any I/O error occurs.
   */
  public StringBuffer getContent(InputStream is) throws IOException {
    // Decodes with the platform default charset and reads in 1024-character chunks until end of
    // stream.
    InputStreamReader isr = new InputStreamReader(is);
    StringWriter sw = new StringWriter();
    char[] buff = new char[1024];

    int len = 0;
    try {
      while((len = isr.read(buff, 0, buff.length)) != -1) {
        sw.write(buff, 0, len);
      }
    }
    finally {
      // The reader, and with it the given stream, is closed even when a read fails.
      sw.close();
      isr.close();
    }

    return sw.getBuffer();
  }
}
