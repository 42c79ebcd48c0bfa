package oracle.osysmodel.engineeredsystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.bundle_xml.SystemPatchBundleXML;
import model.bundle_xml.fvalue;
import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.PatchPackage;
import model.util.BundleValidationException;
import model.util.BundleXmlException;
import model.util.BundleXmlHelper;

import oracle.osysmodel.patchsdk.PatchPackageException;
import oracle.osysmodel.patchsdk.PatchValidatorAndGenerator;
import oracle.osysmodel.patchsdk.ZipStringResource;

public class EngineeredSystemPatchValidatorAndGenerator implements PatchValidatorAndGenerator
{
	static Logger logger = Logger.getLogger(EngineeredSystemPatchValidatorAndGenerator.class.getName());
	public static final String BUNDLE_XML          = "bundle.xml";
	public static final String AUTOMATION_XML      = "automation";
	public static final String BUNDLE_XML_NAME     = "bundle.xml";
	public static final String RESOURCE_BUNDLE     = "messages.properties";
	public static final String ETC_CONFIG 		   = "etc" + File.separator + "config";
	public static final String ACTIONS_XML 		   = EngineeredSystemPatchValidatorAndGenerator.ETC_CONFIG + File.separator + "actions.xml";
	public static final String INVENTORY_XML 	   = EngineeredSystemPatchValidatorAndGenerator.ETC_CONFIG + File.separator + "inventory.xml";
	public static final String COMPOSITE_XML       = EngineeredSystemPatchValidatorAndGenerator.ETC_CONFIG + File.separator + "composite.xml";
	public static HashMap<Integer, HashComputeFunction> hashFunctions = new HashMap<Integer, HashComputeFunction>();
    static
	{
		hashFunctions.put(1, new InventoryAndActionOnly());
		hashFunctions.put(2, new IncludeAutomationXml());
		hashFunctions.put(3, new InventoryAndActionOnlyV2());
	}

	public boolean isPatchValid(String patchLocation) throws PatchPackageException
	{
		assert (patchLocation != null);
		SystemPatchBundleXML esysbundle = validateAndGenerateSystemBundleXml(patchLocation);
		if(esysbundle == null) return false;
		
		fvalue fv = esysbundle.getFvalue();
		String hv = fv.getValue();
		if( hv == null ){
			hv = new String();
		}
		
		String function = fv.getFunction();
		HashComputeFunction trueFunc = hashFunctions.get(new Integer(function));
		
		if( trueFunc != null ){
			List<String> metaList = trueFunc.fileList(patchLocation, esysbundle);
	
			String valueComp = trueFunc.computeHash(metaList);
			if(!valueComp.equals(hv))
			{
				throw new PatchPackageException("Engineered System Patch may be modified. Please try the same patch from MOS");
			}
			
			return true;
		}
		
		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(File.separator);
		bundleXMLLoc.append(BUNDLE_XML);
		File bxml = new File(bundleXMLLoc.toString());
		
		throw new PatchPackageException("Hash function of fvalue in \""+ bxml.getAbsolutePath() +"\" is not supported in current version.");
	}
	
	public SystemPatchBundleXML validateAndGenerateSystemBundleXml(String patchLocation) throws PatchPackageException
	{
		File patchDir = new File(patchLocation);
		if (!patchDir.exists())
		{
			throw new PatchPackageException("The given patchLocation " + patchLocation + " does not exist");
		}
		if (!patchDir.isDirectory())
		{
			throw new PatchPackageException("The patch specified by the given location " + patchLocation + " is not a directory");
		}

		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(File.separator);
		bundleXMLLoc.append(BUNDLE_XML);
		File bxml = new File(bundleXMLLoc.toString());
		if(!bxml.exists())
		{
			logger.log(Level.SEVERE, "Bundle.xml was not found at the given patch location " + bundleXMLLoc.toString());
			return null;
		}
		if(!bxml.isFile())
		{
			logger.log(Level.SEVERE, "Bundle.xml was found but it is not a file.");
			throw new PatchPackageException("Bundle.xml was found at location " + bxml.getAbsolutePath() +" but it is not a file");
		}

		SystemPatchBundleXML esysbundle;
		try
		{
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = bhxml.readBundle(bxml);
		}
		catch (BundleXmlException e)
		{
			throw new PatchPackageException("Exception was thrown while creating the bundleXml object from the bundleXml. ", e);
		}
		catch (BundleValidationException e)
		{
			logger.log(Level.SEVERE, "The given patch has bundle.xml but it could not be" 
              + "validated to be a Engineered System Patch bundleXml. ");
			return null;
		}
		
		return esysbundle;
	}
	
	public boolean isPatchValid(Map map) throws PatchPackageException
	{
		assert(!map.isEmpty());
		
		Object[] bundleXMLArray = (Object[])map.get(ZipStringResource.BUNDLE);
		if(bundleXMLArray.length == 0)
		{
			logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file ");
			return false;
		}
		
		Object[] applyAutoArray = (Object[])map.get(ZipStringResource.APPLYAUTO);
		Object[] rollbackAutoArray = (Object[])map.get(ZipStringResource.ROLLBACKAUTO);
		
		InputStream bundleXML = new ByteArrayInputStream((byte[])bundleXMLArray[1]);
		
		byte[] applyAutomation = null;
		byte[] rollbackAutomation = null;
		String applyAutoEntry = null;
		String rollbackAutoEntry = null;
		if( applyAutoArray != null && applyAutoArray.length != 0 ){
			applyAutomation = (byte[])applyAutoArray[1];
			applyAutoEntry = (String)applyAutoArray[0];
		}
		if( rollbackAutoArray != null && rollbackAutoArray.length != 0 ){
			rollbackAutomation = (byte[])rollbackAutoArray[1];
			rollbackAutoEntry = (String)rollbackAutoArray[0];
		}
		HashMap<String, byte[]> metaMap = new HashMap<String, byte[]>();
		
		if( map.containsKey(ZipStringResource.INVENTORY) ){
			Map inventoryAutoMap = (Map) map.get(ZipStringResource.INVENTORY);
			
			Iterator invIterator = inventoryAutoMap.entrySet().iterator();
			while(invIterator.hasNext()){
				Map.Entry invEntry = (Map.Entry)invIterator.next();
				metaMap.put((String)invEntry.getKey(), (byte[])invEntry.getValue());
			}
		}

		if( map.containsKey(ZipStringResource.ACTION) ){
			Map actionAutoMap = (Map) map.get(ZipStringResource.ACTION);
			Iterator actionIterator = actionAutoMap.entrySet().iterator();
			while(actionIterator.hasNext()){
				Map.Entry actionEntry = (Map.Entry)actionIterator.next();
				metaMap.put((String)actionEntry.getKey(), (byte[])actionEntry.getValue());
			}
		}
		
		SystemPatchBundleXML esysbundle;
		try
		{
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = bhxml.readBundle(bundleXML);
		}
		catch (BundleXmlException e)
		{
			throw new PatchPackageException("Exception was thrown while creating the bundleXml object from the bundleXml. ", e);
		}
		catch (BundleValidationException e)
		{
			logger.log(Level.SEVERE, "The given patch has bundle.xml but it could not be validated to be a Engineered System Patch bundleXml. ");
			return false;
		} 
		
		fvalue fv = esysbundle.getFvalue();
		String hv = fv.getValue();
		if( hv == null ){
			hv = new String();
		}
		
		String function = fv.getFunction();
		// function 2 also hashes the apply/rollback automation files
		if( function.equals("2") ){
			if( applyAutoEntry != null ){
				metaMap.put(applyAutoEntry, applyAutomation);
			}
			if( rollbackAutoEntry != null ){
				metaMap.put(rollbackAutoEntry, rollbackAutomation);
			}
		}
		
		HashComputeFunction trueFunc = hashFunctions.get(new Integer(function));
		
		if( trueFunc != null ){
			
			String valueComp = trueFunc.computeHash(metaMap);
			if(!valueComp.equals(hv))
			{
				throw new PatchPackageException("Engineered System Patch may be modified. Please try the same patch from MOS");
			}
			
			return true;
		}
		
		throw new PatchPackageException("Hash function of fvalue in the given patch zip file is not supported in current version.");
	     

	}
	
	public StringBuffer getContentWithFilter(InputStream is, String filterWord, boolean newLine) throws IOException
	{
		Scanner sc = new Scanner(is);
		sc.useDelimiter("\n");
		StringWriter sw = new StringWriter();
		
		String line = null;
		String tempLine = null;
		while(sc.hasNext())
		{
			if( tempLine != null ){
				sw.write(line);
				sw.write('\n');
			}
			line = sc.next();
			if( !line.contains(filterWord) ) {
				tempLine = line;
			}
			else{
				tempLine = null;
			}
		}

		if( tempLine != null ){
			sw.write(tempLine);
			if( newLine ){
				sw.write('\n');
			}
		}		
		
		sw.close();
		return sw.getBuffer();
	}


	public PatchPackage generate(String patchLocation) throws PatchPackageException
	{
		assert (patchLocation != null);

		File patchDir = new File(patchLocation);
		if (!patchDir.exists())
		{
			throw new PatchPackageException("The given patchLocation " + patchLocation + " does not exist");
		}
		if (!patchDir.isDirectory())
		{
			throw new PatchPackageException("The patch specified by the given location " + patchLocation
					+ " is not a directory");
		}

		StringBuffer bundleXMLLoc = new StringBuffer(patchLocation);
		bundleXMLLoc.append(File.separator);
		bundleXMLLoc.append(BUNDLE_XML);
		File bxml = new File(bundleXMLLoc.toString());
		if(!bxml.exists())
		{
			logger.log(Level.SEVERE, "Bundle.xml was not found at the given patch location " + patchLocation);
			throw new PatchPackageException("Bundle.xml was not found at the given patch location");
		}
		if(!bxml.isFile())
		{
			logger.log(Level.SEVERE, "Bundle.xml was found but it is not a file.");
			throw new PatchPackageException("Bundle.xml was found at location " + bxml.getAbsolutePath() +" but it is not a file");
		}

		SystemPatchBundleXML esysbundle;
		try
		{
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = bhxml.readBundle(bxml);
		}
		catch (BundleXmlException e)
		{
			throw new PatchPackageException("Exception was thrown while creating the bundleXml object from the bundleXml. ", e);
		}
		catch (BundleValidationException e)
		{
			logger.log(Level.INFO, "The given patch has bundle.xml but it could not be"
                                   + "validated to be a Engineered System Patch bundleXml. ");
			throw new PatchPackageException("The given patch has bundle.xml but it could not be" 
                                + "validated to be a Engineered System Patch bundleXml. ");
		}

		EngineeredSystemPatch patch = new EngineeredSystemPatch();
		patch.setPatchLocation(patchLocation);
		patch.setPatchID(esysbundle.getPatchID());
		patch.setBundleXmlLoc(bxml.getAbsolutePath());
		patch.setScripts(esysbundle.getScripts());
		try
		{
			patch.setBundleXml(getContent(new FileInputStream(bxml)).toString());
		}
		catch (IOException e)
		{
			throw new PatchPackageException("Couldn't get the string content of the bundle.xml");
		}
		patch.setPatchTool(this.getPatchTool());
		
		File automationXmlFolderLocation = new File(patchDir, AUTOMATION_XML);
		if (automationXmlFolderLocation.exists())
		{
			if (!automationXmlFolderLocation.isDirectory())
			{
				throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath()
						+ " exists but is not a folder");
			}
			if ((automationXmlFolderLocation.listFiles() == null)
					|| (automationXmlFolderLocation.listFiles().length == 0))
			{
				throw new PatchPackageException(automationXmlFolderLocation.getAbsolutePath()
						+ " exists but does not contain any automationXmls.");
			}

			patch.setAutomationXmlLocation(automationXmlFolderLocation.getAbsolutePath());

			List<String> automationXmls = new ArrayList<String>();

			for (File file : automationXmlFolderLocation.listFiles())
			{
				if (file.isFile())
				{
					try
					{
						if(RESOURCE_BUNDLE.equals(file.getName()))
							patch.setResourceBundle(getContent(new FileInputStream(file)).toString());
						else
							automationXmls.add(getContent(new FileInputStream(file)).toString());
					}
					catch (IOException e)
					{
						throw new PatchPackageException("Couldn't read the file from automation folder", e);
					}
				}
			}
			patch.setAutoXmls(automationXmls);
		}
		else
		{
			patch.setAutomationXmlLocation(null);
		}

		patch.setSubPatches(new ArrayList<PatchPackage>());

		return patch;
	}
	/*
	 * Builds the patch from a map holding the contents of the patch zip entries.
	 */
	public PatchPackage generate(Map map) throws PatchPackageException
	{
		assert(!map.isEmpty());
		
		Object[] bundleXMLArray = (Object[])map.get(ZipStringResource.BUNDLE);
		if(bundleXMLArray.length == 0)
		{
			logger.log(Level.FINE, "Bundle.xml was not found in the given patch zip file");
			throw new PatchPackageException("Bundle.xml was not found in the given patch zip file");
		}
		
		byte[] bundleXML = (byte[])bundleXMLArray[1];
		
		List<byte[]> automationList = new ArrayList<byte[]>();
		Map autoStreamMap = (Map) map.get(ZipStringResource.AUTOS);
		if(autoStreamMap != null)
		{
			Iterator autoStreamIterator = autoStreamMap.values().iterator();
			while(autoStreamIterator.hasNext())
			{
				automationList.add((byte[])autoStreamIterator.next());
			}
		}
		SystemPatchBundleXML esysbundle;
		try
		{
			BundleXmlHelper bhxml = new BundleXmlHelper();
			esysbundle = bhxml.readBundle(new ByteArrayInputStream(bundleXML));
		}
		catch (BundleXmlException e)
		{
			throw new PatchPackageException("Exception was thrown while creating the bundleXml object from the bundleXml. ", e);
		}
		catch (BundleValidationException e)
		{
			logger.log(Level.INFO, "The given patch has bundle.xml but it could not be" + "validated to be a Engineered System Patch bundleXml. ");
			throw new PatchPackageException("The given patch has bundle.xml but it could not be" + "validated to be a Engineered System Patch bundleXml. ");
		}

		EngineeredSystemPatch patch = new EngineeredSystemPatch();
		patch.setPatchLocation(null);
		patch.setPatchID(esysbundle.getPatchID());
		patch.setBundleXmlLoc((String)bundleXMLArray[0]);
		try
		{
			patch.setBundleXml(getContent(new ByteArrayInputStream(bundleXML)).toString());
		}
		catch (IOException e)
		{
			throw new PatchPackageException("Couldn't get the string content of the bundle.xml");
		}
		patch.setPatchTool(this.getPatchTool());
		patch.setScripts(esysbundle.getScripts());
		if(!automationList.isEmpty())
		{
			List<String> automationXmls = new ArrayList<String>();
			for (byte[] automationXml : automationList)
			{
				try
				{
					automationXmls.add(getContent(new ByteArrayInputStream(automationXml)).toString());
				}
				catch (IOException e)
				{
					throw new PatchPackageException("Couldn't read the automationXmls", e);
				}
			}
			patch.setAutoXmls(automationXmls);
		}
		patch.setAutomationXmlLocation(null);
		
		Object[] messageXMLArray = (Object[])map.get(ZipStringResource.MESSAGE_PROPERTIES);
		if(messageXMLArray.length == 2)
		{
			byte[] message = (byte[])messageXMLArray[1];
			try
			{
				patch.setResourceBundle(getContent(new ByteArrayInputStream(message)).toString());
				logger.fine("resource bundle in osys s:\t" + patch.getResourceBundle());
			}
			catch (IOException e)
			{
				throw new PatchPackageException("Couldn't read the message.properties", e);
			}
		}

		patch.setSubPatches(new ArrayList<PatchPackage>());
		return patch;
	}


	public String getPatchTool()
	{
		return "EsysPatch";
	}

	
	public StringBuffer getContent(InputStream is) throws IOException
	{
		InputStreamReader isr = new InputStreamReader(is);
		StringWriter sw = new StringWriter();
		char[] buff = new char[1024];
		int len = 0;
		try
		{
			while((len = isr.read(buff, 0, buff.length)) != -1)
			{
				sw.write(buff, 0, len);
			}
		}
		finally
		{
			sw.close();
			isr.close();
		}

		return sw.getBuffer();
	}

	/**
	 * This is a utility check to see if a subPatch location is
	 * a simple sub patch or if the subPatch only contains other
	 * patches that are potentially applied in the subPatch.
	 */
	public static boolean IsSubPatchCompositePatch(String subLocation)
	{
		File compositePatchDir = new File(subLocation);
		if(compositePatchDir.exists())
		{
			for(File subPatch: compositePatchDir.listFiles())
			{
				if(subPatch.isDirectory())
				{
					File subPatchinvxml = new File(subPatch,INVENTORY_XML);
					File compositeXml = new File(subPatch, COMPOSITE_XML);
					if(subPatchinvxml.isFile() && compositeXml.isFile())
					{
						logger.info("There is a composite patch in " + subLocation);
						return true;
					}
				}
			}
		}
		
		return false;
	}

}
