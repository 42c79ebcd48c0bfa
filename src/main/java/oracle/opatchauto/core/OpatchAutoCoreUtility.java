/*
 * Command-line helper that runs one query about patches or an Oracle home and serializes its
 * result to a file. parseArgs fills the fields, getOperation maps the second argument to a
 * patch-metadata or home patch-level query, and getParam packs the home and patch locations for
 * that query's execute call. persistResult then writes the returned OPatchBinarySessionResult to
 * the result path. Only OPatchAutoException is caught; it is printed and turned into exit status
 * -1.
 */
package oracle.opatchauto.core;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoException;
import oracle.opatchauto.core.binary.OPatchBinarySessionResult;
import oracle.opatchauto.core.utility.OPatchAutoUtilOptions;
import oracle.opatchauto.core.utility.OPatchCoreUtilParam;
import oracle.opatchauto.core.utility.QueryOperation;
import oracle.opatchauto.core.utility.operation.HomePatchLevelQueryOperation;
import oracle.opatchauto.core.utility.operation.OPatchAutoCoreUtilOperation;
import oracle.opatchauto.core.utility.operation.PatchMetadataQueryOperation;

public class OpatchAutoCoreUtility 
{
    public static final String QUERY = "query";
    private String command;
    private String operation;
    /**
     * Filled from every patch-location option, comma-split and appended, so duplicates are kept.
     */
    private List<String> patchLocationList = new ArrayList<String>();
    private String resultLoc;
    private String oracleHome;
    
    
    public static void main(String[] args) 
    {
        OpatchAutoCoreUtility coreUtility = new OpatchAutoCoreUtility();
        
        try 
        {
            // Fewer than two arguments make parseArgs throw ArrayIndexOutOfBoundsException, which
            // main does not catch.
            coreUtility.parseArgs(args);
            OPatchAutoCoreUtilOperation utilOperation = coreUtility.getOperation();
            OPatchBinarySessionResult result = utilOperation.execute(coreUtility.getParam());
            
            coreUtility.persistResult(result);
        }  
        catch (OPatchAutoException e)         
        {
            coreUtility.printMessage(e.getLocalizedMessage());
            System.exit(-1);
        }
    }
    
    private void parseArgs(String[] args) 
    {
        command = args[0];
        
        operation = args[1];
        
        // Options are read only when the command is query, compared case-sensitively; other
        // commands leave the home, patch list and result path unset. Unrecognized arguments are
        // skipped without an error.
        if(command.equals(QUERY))
        {
            for(int i=2;i<args.length; i++)
            {
                if(args[i].equalsIgnoreCase(OPatchAutoUtilOptions.PATCH_LOCATION.getValue()))                
                {
                    // The value is the next argument, so an option given last makes args[i] throw
                    // ArrayIndexOutOfBoundsException.
                    i++;
                    String patchLoc = args[i];
                    patchLocationList.addAll(Arrays.asList(patchLoc.split(",")));
                }
                else if(args[i].equalsIgnoreCase(OPatchAutoUtilOptions.ORACLE_HOME.getValue()))
                {
                    i++;
                    oracleHome = args[i];   
                }
                else if(args[i].equalsIgnoreCase(OPatchAutoUtilOptions.RESULT.getValue()))
                {
                   i++;
                   resultLoc = args[i];   
                }
            }
        }
        
    }
    
    /**
     * Throws for an unknown operation, so main prints the error.
     */
    private OPatchAutoCoreUtilOperation getOperation() throws OPatchAutoException
    {
        OPatchAutoCoreUtilOperation coreUtilOperation = null;
        
        // Operation names are compared case-sensitively against the QueryOperation values.
        if(QueryOperation.PATCH_METADATA.getValue().equals(operation))
        {
            coreUtilOperation = new PatchMetadataQueryOperation();
        }
        else if(QueryOperation.PATCH_LEVEL.getValue().equals(operation))
        {
            coreUtilOperation = new HomePatchLevelQueryOperation();
        }
        else
        {
            throw new OPatchAutoException("Unknown operation: " + operation);
        }
        
        return coreUtilOperation;
    }
    
    
    /**
     * The result path is not part of the parameters; only persistResult uses it.
     */
    private OPatchCoreUtilParam getParam() 
    {
        OPatchCoreUtilParam param = new OPatchCoreUtilParam ();
        
        param.setOracleHome(oracleHome);
        param.setPatchLocation(patchLocationList);
        
        return param ;
    }

    private void  printMessage (String msg) 
    {
        System.out.println(msg);
    }
    
    /**
     * With no result option, resultLoc is null and the FileOutputStream constructor throws
     * NullPointerException, which is not caught here. A write failure is thrown on, so main exits
     * with an error.
     */
    private void persistResult(OPatchBinarySessionResult result) throws OPatchAutoException
    {
        try (FileOutputStream outputStream = new FileOutputStream(resultLoc))
        {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            result.writeExternal(objectOutputStream);
            objectOutputStream.flush();
        }
        catch (IOException e)
        {
            OACLogger.severe("Failed while persisting result " + e.toString());
            throw new OPatchAutoException("Failed while persisting result " + e.toString(), e);
        }
    }
    
}
