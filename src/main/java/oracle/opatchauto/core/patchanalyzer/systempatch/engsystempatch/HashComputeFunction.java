/*
 * Base for the hash strategies that check a system patch's fvalue: a subclass supplies the
 * MessageDigest algorithm name and the files to include, and computeHash turns their contents into
 * a lowercase hex digest. Inputs are fed to the digest in sorted order of path or key. Before
 * hashing, getContentWithFilter drops blank lines and lines mentioning unique_patch_id or fvalue
 * from each input. As a result, the digest does not change with those fields or with the order in
 * which inputs were listed.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.logging.Logger;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

public abstract class HashComputeFunction {
	static Logger logger = Logger.getLogger(HashComputeFunction.class.getName());
	public static final String UTF_ENCODING = "UTF-8";

	/**
	 * Returns the paths of the files to hash for the patch at patchLocation;
	 * EngSystemPatchGenerator passes this list straight to computeHash(List).
	 */
	protected abstract List<String> fileList(String patchLocation, SystemPatchBundleXML bundle);
	/**
	 * Algorithm name handed to MessageDigest.getInstance by both computeHash forms.
	 */
	protected abstract String getHashFunction();


	protected String computeHash(List<String> metaList) throws PatchPackageException{

		// An empty list returns an empty string without creating a digest.
		if( metaList.isEmpty() ){
			return "";
		}

		try
		{
		    MessageDigest md = MessageDigest.getInstance(getHashFunction());
		    // Sorts the caller's list in place, so the digest is the same whatever order fileList
		    // produced.
		    Collections.sort(metaList);
		    for(int j=0; j < metaList.size(); j++)
		    {
		    	String[] filterWords = {"unique_patch_id", "fvalue"};
				// The filtered text is hashed rather than the raw bytes, re-encoded as UTF-8, and
				// each file's text is fed to the same digest with no separator between files.
				String metaContents = getContentWithFilter(new FileInputStream(new File(metaList.get(j))), filterWords).toString();
				byte[] buffHash = metaContents.getBytes(UTF_ENCODING);
				md.update(buffHash);
			}
			byte[] b = md.digest();
		    final String HEXES = "0123456789ABCDEF";
		    StringBuilder hex = new StringBuilder(2 *b.length);
		    for(int j=0; j < b.length; j++)
		    {
		    	byte bit = b[j];
		    	// Masking before shifting keeps sign extension out. For example, byte 0xA5 is the
		    	// int -91; & 0xF0 gives 0xA0 and >> 4 gives 10, so 'A' then '5' are appended,
		    	// which become "a5" after lowercasing.
		    	hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(HEXES.charAt((bit & 0x0F)));
			}

		    String valueComp = hex.toString();
		    return valueComp.toLowerCase();

		} catch(NumberFormatException e){
		    throw new PatchPackageException("The function value \"" + this.getHashFunction() + "\" of tag <fvalue> is invalid.");
		} catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm name ends up here; the original stack trace is copied onto the
			// wrapper so the failing call stays visible.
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
	 * Same digest as the list form, but over in-memory contents, ordered by sorted map key; the
	 * map itself is left unchanged.
	 */
	protected String computeHash(HashMap<String, byte[]> metaMap) throws PatchPackageException{

		if( metaMap.isEmpty() ){
			return "";
		}

		try
		{
		    MessageDigest md = MessageDigest.getInstance(this.getHashFunction());

			List<String> keyList = new ArrayList<String>();
			Set<String> keySet = metaMap.keySet();
			Iterator<String> iterator = keySet.iterator();
			while( iterator.hasNext() ){
				keyList.add(iterator.next());
			}
			Collections.sort(keyList);
			Iterator<String> ite = keyList.iterator();
			while( ite.hasNext() ){
				String key = ite.next();
				String[] filterWords = {"unique_patch_id","fvalue"};
				String metaContents = getContentWithFilter(new ByteArrayInputStream(metaMap.get(key)), filterWords).toString();
				byte[] buffHash = metaContents.getBytes(UTF_ENCODING);
				md.update(buffHash);
			}
			byte[] b = md.digest();
		    final String HEXES = "0123456789ABCDEF";
		    StringBuilder hex = new StringBuilder(2 *b.length);
		    for(int j=0; j < b.length; j++)
		    {
		    	byte bit = b[j];
		    	hex.append(HEXES.charAt((bit & 0xF0) >> 4)).append(HEXES.charAt((bit & 0x0F)));
			}

		    String valueComp = hex.toString();
		    return valueComp.toLowerCase();

		} catch(NumberFormatException e){
		    throw new PatchPackageException("The function value \"" + this.getHashFunction() + "\" of tag <fvalue> is invalid.");
		} catch (NoSuchAlgorithmException e)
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
	 * Splits the stream on "\n", drops each line that is blank or contains any filter word, and
	 * joins the kept lines with "\n". For example, "a\nfvalue=x\nb" gives "a\nb", while
	 * "a\nfvalue=x" gives "a\n".
	 */
	public StringBuffer getContentWithFilter(InputStream is, String[] filterWords) throws IOException
	{
		Scanner sc = new Scanner(is, HashComputeFunction.UTF_ENCODING);
		sc.useDelimiter("\n");
		StringWriter sw = new StringWriter();

		String line = null;
		String tempLine = null;
		while(sc.hasNext())
		{
			if( tempLine != null ){
				// Here line still holds the previous token, which was kept, so it is written
				// untrimmed before the next token is read. A trailing '\r' on such a line
				// therefore stays in the output, and its newline is written even if every later
				// line is dropped.
				sw.write(line);
				sw.write('\n');
			}

			line = sc.next();
			boolean isFilter = false;
			for( int i = 0; i < filterWords.length; i++ ){
				// The blank check sits inside the word loop, so with an empty filterWords array
				// nothing is dropped, not even blank lines.
				if( line.trim().length() == 0 ||
						line.contains(filterWords[i]) ) {
					isFilter = true;
					break;
				}
			}

			if( !isFilter ) {
				tempLine = line;
			}
			else{
				tempLine = null;
			}
		}

		// Only the final token, if kept, is trimmed and written without a newline.
		if( tempLine != null ){
			sw.write(tempLine.trim());
		}

		sw.close();
		// Closing the Scanner also closes the input stream passed in.
		sc.close();
		return sw.getBuffer();
	}


}
