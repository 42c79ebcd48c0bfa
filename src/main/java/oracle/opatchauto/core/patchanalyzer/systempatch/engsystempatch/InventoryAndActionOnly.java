/*
 * Computes a SHA-1 fingerprint of a system patch from only the actions and inventory XML files of
 * its OPATCH sub-patches. fileList gathers those paths, and both computeHash overloads digest
 * content in sorted key order so that input order does not change the result. Before hashing, each
 * file is read twice: once in full to learn whether it ends with a newline, then through
 * getContentWithFilter, which drops every line containing "unique_patch_id". The digest bytes are
 * returned as a lowercase hex string.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch;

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

import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.PatchingConstants;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Only include action.xml and inventory.xml into fvalue 
 *
 */
public  class InventoryAndActionOnly extends HashComputeFunction
{

    /**
     * Same path collection as the other hash functions in this package, but with no automation XML
     * entries; an empty list results when no sub-patch uses OPATCH.
     */
    @Override
    protected List<String> fileList(String patchLocation, SystemPatchBundleXML bundleXml) {
        //get the file list for compute hash
        List<String> metaList = new ArrayList<String>();
        for (SubpatchModel subPatch : bundleXml.getSubpatchList()) {

            // Ignore if the subPatch is not a opatch
            if (subPatch.getPatchingTool() != ISystemPatchGenerator.PatchingTool.OPATCH)
                continue;

            String subPatchLoc = subPatch.getLocation();
            String subPatchAbsLoc = patchLocation + File.separator + subPatchLoc;

            // Check if the subPatch is CompositePatch or not.
            if (OPatchAutoBinaryUtil.IsSubPatchCompositePatch(subPatchAbsLoc)) {

                File compositePatchDir = new File(subPatchAbsLoc);
                if (compositePatchDir.exists())
                {
                    // For a composite sub-patch, every child directory gets an actions and an
                    // inventory path, e.g. "/p/s1/a" yields "/p/s1/a/<ACTIONS_XML>" and
                    // "/p/s1/a/<INVENTORY_XML>".
                    for(File sp: compositePatchDir.listFiles())
                    {
                        if(sp.isDirectory())
                        {
                            metaList.add(new File(sp.getAbsolutePath()
                                    + File.separator + PatchingConstants.ACTIONS_XML)
                                    .getAbsolutePath());

                            metaList.add(new File(sp.getAbsolutePath()
                                    + File.separator + PatchingConstants.INVENTORY_XML)
                                    .getAbsolutePath());
                        }
                    }                 
                }
            }
            else{
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.ACTIONS_XML).getAbsolutePath());
                metaList.add(new File(patchLocation, subPatchLoc
                        + File.separator
                        + PatchingConstants.INVENTORY_XML).getAbsolutePath());
            }

        }   

        return metaList;
    }

    @Override
    protected String getHashFunction() {
        return "sha1";
    }    

    /**
     * Hashes the files named in metaList and returns the digest as 40 lowercase hex characters,
     * since getHashFunction gives "sha1"; any failure is rethrown as a PatchPackageException.
     */
    @Override
    protected String computeHash(List<String> metaList)
            throws PatchPackageException
            {
        try {
            // get digest instance
            MessageDigest md = MessageDigest.getInstance(getHashFunction());

            // Sorting makes the digest independent of directory listing order; it reorders the
            // caller's list in place.
            Collections.sort(metaList);

            // read each file without its unique_patch_id lines and update the digest
            for (int j = 0; j < metaList.size(); j++) {
                // The full read only tells whether the file ends with "\n"; the filtered read
                // loses that trailing newline, and the flag lets getContentWithFilter restore it.
                String tempContents = getContent(new FileInputStream(
                        new File(metaList.get(j)))).toString();
                boolean newLine = tempContents.endsWith("\n");
                String metaContents = getContentWithFilter(new FileInputStream(
                        new File(metaList.get(j))), "unique_patch_id", newLine)
                        .toString();

                // String to bytes uses the platform default charset, as do the readers, so the
                // digest of non-ASCII content depends on that default.
                byte[] buffHash = metaContents.getBytes();
                md.update(buffHash);
            }
            // get the hashed content
            byte[] b = md.digest();

            // encode the a binary data to ASCII form in a hex string
            String HEXES = "0123456789ABCDEF";
            final StringBuilder hex = new StringBuilder(2 * b.length);
            for (int j = 0; j < b.length; j++) {
                byte bit = b[j];
                // Each byte becomes two hex digits from its high and low nibble; the masks work on
                // the int-promoted value, so a negative byte such as 0xAB gives indexes 10 and 11,
                // i.e. "AB", later lowercased to "ab".
                hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(
                        HEXES.charAt((bit & 0x0F)));
            }

            String valueComp = hex.toString();
            // covert into lower case and return
            return valueComp.toLowerCase();

        } catch (NumberFormatException e) {
            // The message reports the algorithm name from getHashFunction as an invalid fvalue.
            throw new PatchPackageException(
                    "The function value \""
                            + getHashFunction()
                            + "\" of tag <fvalue> is invalid.");
        } catch (NoSuchAlgorithmException e) {
            // keep the stack trace of the original exception
            PatchPackageException ppe = new PatchPackageException(
                    e.getMessage());
            // Copying the stack trace makes the wrapper point at where the original exception was
            // thrown rather than at this catch block.
            ppe.setStackTrace(e.getStackTrace());
            throw ppe;
        } catch (Exception e) {
            // keep the stack trace of the original exception
            PatchPackageException ppe = new PatchPackageException(
                    e.getMessage());
            ppe.setStackTrace(e.getStackTrace());
            throw ppe;
        }

            }

    /**
     * Same digest as the list overload, but over in-memory contents keyed by name; the key names
     * themselves are not hashed, only used for ordering.
     */
    @Override
    protected String computeHash(HashMap<String, byte[]> metaMap)
            throws PatchPackageException
            {
        try {
            // get digest instance
            MessageDigest md = MessageDigest.getInstance(getHashFunction());

            // HashMap iteration order is unspecified, so the keys are copied and sorted to keep
            // the digest stable for the same contents.
            List<String> keyList = new ArrayList<String>(); 
            Set<String> keySet = metaMap.keySet();

            for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) { 
                keyList.add(iterator.next()); 
            } 
            Collections.sort(keyList);

            // read each content without its unique_patch_id lines and update the digest
            for (Iterator<String> ite = keyList.iterator(); ite.hasNext();) {
                String key =  ite.next();
                // Each byte array is wrapped twice because the first stream is consumed and closed
                // by getContent.
                String tempContents = getContent(new ByteArrayInputStream(metaMap.get(key)))
                        .toString();
                boolean newLine = tempContents.endsWith("\n");
                String metaContents = getContentWithFilter(new ByteArrayInputStream(metaMap.get(key)), 
                        "unique_patch_id", newLine).toString();

                byte[] buffHash = metaContents.getBytes();
                md.update(buffHash);
            }
            // get the hashed content
            byte[] b = md.digest();

            // encode the a binary data to ASCII form in a hex string
            String HEXES = "0123456789ABCDEF";
            final StringBuilder hex = new StringBuilder(2 * b.length);
            for (int j = 0; j < b.length; j++) {
                byte bit = b[j];
                hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(
                        HEXES.charAt((bit & 0x0F)));
            }

            String valueComp = hex.toString();
            // covert into lower case and return
            return valueComp.toLowerCase();

        } catch (NumberFormatException e) {
            throw new PatchPackageException(
                    "The function value \""
                            + getHashFunction()
                            + "\" of tag <fvalue> is invalid.");
        } catch (NoSuchAlgorithmException e) {
            // keep the stack trace of the original exception
            PatchPackageException ppe = new PatchPackageException(
                    e.getMessage());
            ppe.setStackTrace(e.getStackTrace());
            throw ppe;
        } catch (Exception e) {
            // keep the stack trace of the original exception
            PatchPackageException ppe = new PatchPackageException(
                    e.getMessage());
            ppe.setStackTrace(e.getStackTrace());
            throw ppe;
        }

            }

    /**
     * Function used to extract the content from a stream, leaving out the
     * lines that contain the filter word
     * 
     * @param is
     * @param filterWord
     * @param newLine
     * @return
     * @throws IOException 
     */
    public  StringBuffer getContentWithFilter(InputStream is, String filterWord, boolean newLine) throws IOException {
        // Splits on "\n" only, so a "\r" before it stays part of the line and is still hashed.
        Scanner sc = new Scanner(is);
        sc.useDelimiter("\n");
        StringWriter sw = new StringWriter();
        String line = null, tempLine = null;
        while (sc.hasNext()) {
            // Keeps the previous kept line pending and writes it with "\n" only once another token
            // arrives, so the last kept line gets no newline here; line equals tempLine whenever
            // tempLine is non-null.
            if (tempLine != null) {
                sw.write(line);
                sw.write('\n');
            }
            line = sc.next();
            // A match anywhere in the line drops the whole line and clears the pending line, which
            // was already written at the top of this pass. Trace with "a\nunique_patch_id x\nb\n"
            // and newLine true: "a" becomes pending, is written as "a\n" when the filtered line is
            // read, that line is dropped, then "b" is pending and written at the end as "b\n",
            // giving "a\nb\n".
            if (line.contains(filterWord)) {
                tempLine = null;
                continue;
            }
            tempLine = line;
        }
        // When the last token contained the filter word, nothing is pending and no trailing
        // newline is written, even if newLine is true.
        if (tempLine != null) {
            sw.write(tempLine);
            if (newLine) {
                sw.write('\n');
            }
        }
        sw.close();
        // Closing the Scanner also closes the stream passed in, so callers do not close it
        // themselves.
        sc.close();
        return sw.getBuffer();
    }

    /**
     * Function used to extract the content from a stream
     * 
     * @param is
     * @return
     * @throws IOException 
     */
    public  StringBuffer getContent(InputStream is)
            throws IOException {
        // Reads the whole stream into memory in 1024-character chunks; the finally block closes
        // the reader, and with it the caller's stream, even when a read fails.
        InputStreamReader isr = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char[] buff = new char[1024];
        int len = 0;
        try {
            while ((len = isr.read(buff, 0, buff.length)) != -1) {
                sw.write(buff, 0, len);
            }
        } finally {
            sw.close();
            isr.close();
        }
        return sw.getBuffer();
    }

}
