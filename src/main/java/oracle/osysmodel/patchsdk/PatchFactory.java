/*
 * Builds a PatchPackage from a patch given either as a filesystem location or as a zip or tar
 * stream that a pluggable constructor first parses into a map. Validators are registered per
 * patching-tool string; getInstance tries the built-in engineered-system validator first (unless
 * the constructor flag turns it off), then every validator registered under OPATCH. When the
 * result is an EngineeredSystemPatch, its bundle XML is read and the patch is enriched from it.
 * The location path also builds each subpatch with validators looked up by the subpatch's tool,
 * falling back to NONOPATCH. The stream path only updates the subpatches the generator already
 * produced, and it needs the matching map constructor set beforehand.
 */
package oracle.osysmodel.patchsdk;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import model.bundle_xml.Subpatch;
import model.bundle_xml.SystemPatchBundleXML;
import model.bundle_xml.TargetType;
import model.patchmodel.CompositePatch;
import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.GenericPatch;
import model.patchmodel.OPatchSingleton;
import model.patchmodel.PatchPackage;
import model.patchmodel.PatchingTool;
import model.util.BundleValidationException;
import model.util.BundleXmlException;
import model.util.BundleXmlHelper;
import model.util.BundleXmlUtil;

import oracle.osysmodel.engineeredsystem.EngineeredSystemPatchValidatorAndGenerator;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class PatchFactory

{
    /**
     * Shared by all instances; the entering and exiting calls below log at FINER, so they appear
     * only when that level is enabled.
     */
    static Logger logger = Logger.getLogger(PatchFactory.class.getName());

    /**
     * Registry keyed by the string each validator returns from getPatchTool(). Each list keeps
     * registration order, which is the order validators are tried in. Duplicates are kept, so one
     * OPATCH validator registered twice matches twice and makes getInstance throw the two-pattern
     * exception.
     */
    private Map<String, List<PatchValidatorAndGenerator>> constructables =
        new HashMap<String, List<PatchValidatorAndGenerator>>();
    /**
     * Stays null until addZipStreamMapConstructor is called; until then a ZipInputStream passed to
     * getInstance is rejected.
     */
    private ZipStreamMapConstructor constructor = null;
    private TarArchiveStreamMapConstructor tarArchiveConstructor = null;
    /**
     * When true, both getInstance variants try a fresh EngineeredSystemPatchValidatorAndGenerator
     * before any registered validator, and its match stops the OPATCH search.
     */
    private boolean defaultESysPatchValidatorAndGeneratorAdded = true;

    public PatchFactory()
    {
        this(true);
    }

    public PatchFactory(boolean addDefault)
    {
        // With false, only validators registered under OPATCH can produce the top-level patch.
        defaultESysPatchValidatorAndGeneratorAdded = addDefault;

    }

    /**
     * Add Patch Validator and Generator
     *
     * @param vg the patch validator and generator
     */
    public void addPatchValidatorAndGenerator(PatchValidatorAndGenerator vg)
    {
        logger.entering(PatchFactory.class.getName(), "getInstance()");
        // The tool string becomes the key: a validator whose tool already has a list is appended
        // to it, otherwise a one-element list is created.
        String ptool = vg.getPatchTool();
        if (constructables.containsKey(ptool))
            constructables.get(ptool).add(vg);
        else
        {
            List<PatchValidatorAndGenerator> vgList =
                new ArrayList<PatchValidatorAndGenerator>();
            vgList.add(vg);
            constructables.put(ptool, vgList);
        }
    }

    /**
     * For now this method only works for ESYS Patch
     *
     * @param patchLocation patch location
     * @param filters null or empty for no filtering
     * @return a map of target type to list of patchIDs
     * @throws oracle.osysmodel.patchsdk.PatchPackageException Thrown patchsdk exceptions
     */
    public Map<String, List<String>> getPatchIDSFromBundleXML(String patchLocation,
                                                              List<String> filters) throws PatchPackageException
    {
        // Uses its own validator, independent of the registry and of the default flag.
        EngineeredSystemPatchValidatorAndGenerator esysvg =
            new EngineeredSystemPatchValidatorAndGenerator();
        SystemPatchBundleXML esysBundle =
            esysvg.validateAndGenerateSystemBundleXml(patchLocation);
        Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
        // A location that yields no bundle gives an empty map rather than null.
        if (null == esysBundle)
            return resultMap;

        for (Subpatch subPatchXml : esysBundle.getSubpatches())
        {
            // Throws if any subpatch lists no target types, which aborts the whole call with no
            // partial result.
            List<String> targetTypeList =
                makeApplicableTargetsList(subPatchXml.getTargetTypes());
            // Example: subpatch A targets [DB, GRID], B targets [DB], filters [DB] gives {DB=[A,
            // B]}; with null or empty filters it gives {DB=[A, B], GRID=[A]}.
            for (String targetType : targetTypeList)
            {
                // skip when filter is not null and targetType not in filter
                if (filters != null && !filters.isEmpty() &&
                    !filters.contains(targetType))
                    continue;
                // not filtered out
                if (!resultMap.containsKey(targetType))
                    resultMap.put(targetType, new ArrayList<String>());
                List<String> patchIds = resultMap.get(targetType);
                patchIds.add(subPatchXml.getPatchID());
            }
        }

        return resultMap;
    }

    /**
     * For now this method only works for ESYS Patch
     *
     * @param patchLocation   patch location
     * @return  SystemPatch ID
     * @throws oracle.osysmodel.patchsdk.PatchPackageException Thrown patchsdk exceptions
     */
    public String getSystemPatchID(String patchLocation) throws PatchPackageException
    {
        EngineeredSystemPatchValidatorAndGenerator esysvg =
            new EngineeredSystemPatchValidatorAndGenerator();
        SystemPatchBundleXML esysBundle =
            esysvg.validateAndGenerateSystemBundleXml(patchLocation);
        // Null when the location does not validate into a bundle.
        return null == esysBundle ? null : esysBundle.getPatchID();
    }

    /**
     * It orchestrates the different flows that create different patch
     * packages. The flows depend on the outcomes from validation
     * routines. This is a primary factory class,
     * from which ultimately the sdk clients get patches.
     */
    public PatchPackage getInstance(String patchLocation) throws PatchPackageException
    {

        logger.entering(PatchFactory.class.getName(), "getInstance()");
        logger.entering(PatchFactory.class.getName(), "patchLocation " + patchLocation);
        // Checked only when assertions are enabled; otherwise a null location goes straight to the
        // validators.
        assert patchLocation != null;
        PatchPackage patch = null;
        // This flag both skips the OPATCH search once the engineered-system validator matched and
        // detects a second match inside that search.
        boolean patchAlreadyValidated = false;

        if (defaultESysPatchValidatorAndGeneratorAdded)
        {
            PatchValidatorAndGenerator esysvg =
                new EngineeredSystemPatchValidatorAndGenerator();

            if (esysvg.isPatchValid(patchLocation))
            {
                patch = esysvg.generate(patchLocation);
                patchAlreadyValidated = true;
            }
        }


        // Only OPATCH-registered validators are tried here. If nothing was registered under
        // OPATCH, no validator matches and null is returned.
        if (!patchAlreadyValidated && constructables.containsKey(PatchingTool.OPATCH.toString()))
        {
            // The loop keeps going after a match, so every OPATCH validator is asked. Example: if
            // validators V1 and V2 both accept, V1's generate runs, then V2's match throws before
            // V2 generates anything.
            for (PatchValidatorAndGenerator vg :
                 constructables.get(PatchingTool.OPATCH.toString()))
                if (vg.isPatchValid(patchLocation))
                {
                    logger.log(Level.INFO, "Given patch location was validated by " +
                               vg.getClass().getName());

                    if (patchAlreadyValidated)
                        throw new PatchPackageException("This patch is invalid as it can be matched with two patch                             patterns.");

                    patch = vg.generate(patchLocation);
                    patchAlreadyValidated = true;
                }
        }

        // False for null, so a location that no validator accepted returns null. A patch produced
        // by a registered OPATCH validator is enriched here too if it is an EngineeredSystemPatch.
        if (patch instanceof EngineeredSystemPatch)
        {
            logger.log(Level.FINE,
                       "Patch represented by the given patch location " +
                       patchLocation + " is an Engineered System Patch.");
            EngineeredSystemPatch esysPatch = (EngineeredSystemPatch)patch;
            try
            {
                BundleXmlHelper bxh = new BundleXmlHelper();
                SystemPatchBundleXML esysBundle =
                    bxh.readBundle(esysPatch.getBundleXml());
                esysPatch.setSystemPatchBundleXML(esysBundle);
                esysPatch.setMinOPlanVersion(esysBundle.getAutomation().getOplanVersion());

                // populate applicable environments order
                BundleXmlUtil.populateDelpoyOrder(esysBundle, esysPatch);
                // Scripts, the minimum OPlan version and the parsed bundle all come from the
                // bundle XML, not from the generator.
                esysPatch.setScripts(esysBundle.getScripts());

                // Starts true and turns false on any generated subpatch that is not rolling. If
                // every subpatch is skipped for lack of validators, the patch is still marked
                // rolling.
                boolean areAllSubPatchesRolling = true;
                for (Subpatch subPatchXml : esysBundle.getSubpatches())
                {
                    // Validators are chosen by the subpatch's own patching tool as declared in the
                    // bundle XML.
                    String patchingTool =
                        subPatchXml.getPatchingTool().toString();
                    List<PatchValidatorAndGenerator> patchValidatorAndGenerators =
                        constructables.get(patchingTool);
                    // Falls back to NONOPATCH validators. If neither list has entries, this
                    // subpatch is silently left out of the result.
                    if (patchValidatorAndGenerators == null ||
                        patchValidatorAndGenerators.isEmpty())
                    {
                        // fall back to the non-OPatch validators and generators
                        patchingTool = PatchingTool.NONOPATCH.toString();
                        patchValidatorAndGenerators =
                                constructables.get(patchingTool);
                        if (patchValidatorAndGenerators == null ||
                            patchValidatorAndGenerators.isEmpty())
                            continue;

                    }

                    // Every validator in the list is tried, so two that accept the same directory
                    // add two subpatch entries for one bundle entry.
                    for (PatchValidatorAndGenerator vg : patchValidatorAndGenerators)
                    {
                        logger.log(Level.INFO,
                                   "Trying to create sub patch with the PatchValidatorAndGenerator " +
                                   vg.getClass().getName());
                        // Example: esys location "/p/123" and subpatch location "sub1" give
                        // "/p/123" + File.separator + "sub1", i.e. "/p/123/sub1" on Unix.
                        StringBuffer esysSubPatchLocation =
                            new StringBuffer(esysPatch.getPatchLocation());
                        esysSubPatchLocation.append(File.separator);
                        esysSubPatchLocation.append(subPatchXml.getLocation());

                        if (vg.isPatchValid(esysSubPatchLocation.toString()))
                        {
                            PatchPackage subPatch =
                                vg.generate(esysSubPatchLocation.toString());

                            // A generated subpatch that is not a GenericPatch fails the whole
                            // call, even if earlier subpatches were already added.
                            if (!(subPatch instanceof GenericPatch))
                                throw new PatchPackageException("The given esys patch contains a patch that" +
                                                                "is not a singleton. ");
                            GenericPatch subPatch_ = (GenericPatch)subPatch;

                            // Targets, version and patch ID from the bundle entry overwrite
                            // whatever the generator set. Both helper calls throw if the entry
                            // lists no target types.
                            subPatch_.setApplicableTargets(makeApplicableTargetsList(subPatchXml.getTargetTypes()));
                            subPatch_.setVersion(getTargetVersion(subPatchXml.getTargetTypes()));
                            subPatch_.setPatchID(subPatchXml.getPatchID());
                            BundleXmlUtil.setMetadata(subPatchXml, subPatch_);

                            if (subPatch_ instanceof OPatchSingleton)
                            {
                                OPatchSingleton opatchSubPatch =
                                    (OPatchSingleton)subPatch_;
                                subPatch_ = opatchSubPatch;
                            }

                            if (subPatch_ instanceof CompositePatch)
                            {
                                CompositePatch compositePatch =
                                    (CompositePatch)subPatch_;
                                subPatch_ = compositePatch;
                            }

                            esysPatch.getSubPatches().add(subPatch_);
                            // A null rolling flag counts as not rolling.
                            if (subPatch.getRollingPatch() == null || !subPatch.getRollingPatch())
                                areAllSubPatchesRolling = false;
                        }
                    }

                }

                esysPatch.setRollingPatch(new Boolean(areAllSubPatchesRolling));
                return esysPatch;
            }
            catch (BundleXmlException e)
            {
                // Keeps the parser failure as the cause and in the message.
                throw new PatchPackageException("Couldn't instantiate the " +
                                                "Bundle helper because of " +
                                                e.getMessage(), e);
            }
            catch (BundleValidationException e)
            {
                // Maps to a fixed message; the validation exception is not attached as the cause.
                throw new PatchPackageException("The patch is of type EngineeredSystemPatch" +
                                                " however, bundleXml" +
                                                "cannot be validated by Esys Patch BundleXSD.");
            }
        }
        // Reached only for null or non-engineered-system patches, because the engineered-system
        // branch returns or throws earlier.
        logger.exiting(PatchFactory.class.getName(), "getInstance()");
        return patch;
    }

    /**
     * Use this method if a custom map constructor is to be added.
     *
     * @param constructor This indicates a custom constructor from zip to map
     */
    public void addZipStreamMapConstructor(ZipStreamMapConstructor constructor)
    {
        // Replaces any earlier constructor; passing null makes zip streams rejected again.
        this.constructor = constructor;
    }

    /**
     * Use this method if a custom map constructor is to be added.
     *
     * @param constructor This indicates a custom constructor from tar archive to map
     */
    public void addTarArchiveStreamMapConstructor(TarArchiveStreamMapConstructor constructor)
    {
        // Same rules as the zip setter, for TarArchiveInputStream input.
        this.tarArchiveConstructor = constructor;
    }

    /**
     * The map constructor is expected to provide all the parsed in
     * memory byte streams from the archive.
     */
    public PatchPackage getInstance(InputStream iStream) throws PatchPackageException
    {

        logger.entering(PatchFactory.class.getName(), "getInstance()");
        // Checked only with assertions enabled.
        assert iStream != null;

        // The constructor for the stream's kind must be set, and at least one for any other
        // stream.
        if ((constructor == null && tarArchiveConstructor ==null)
            || (iStream instanceof ZipInputStream && constructor == null)
            || (iStream instanceof TarArchiveInputStream && tarArchiveConstructor == null))
            throw new PatchPackageException("Before the method getInstance is invokded, "+
                                            "the map constructor that parses the patch zip " +
                                            "stream must be initialized.");
        // Stays empty when the stream is neither a ZipInputStream nor a TarArchiveInputStream but
        // one constructor is set; validators then see an empty map.
        HashMap<String, Object> map = new HashMap<String, Object>();

        // ZipInputStream and TarArchiveInputStream are unrelated classes, so at most one of these
        // two branches replaces the map.
        if (iStream instanceof ZipInputStream)
            map = constructor.ConstructMap((ZipInputStream)iStream);

        if (iStream instanceof TarArchiveInputStream)
            map = tarArchiveConstructor.ConstructMap((TarArchiveInputStream)iStream);

        PatchPackage patch = null;
        boolean patchAlreadyValidated = false;

        // Same validator order and double-match rule as the location variant, but validators
        // receive the parsed map instead of a path.
        if (defaultESysPatchValidatorAndGeneratorAdded)
        {
            PatchValidatorAndGenerator esysvg =
                new EngineeredSystemPatchValidatorAndGenerator();

            if (esysvg.isPatchValid(map))
            {
                patch = esysvg.generate(map);
                patchAlreadyValidated = true;
            }
        }


        if (!patchAlreadyValidated && constructables.containsKey(PatchingTool.OPATCH.toString()))
        {
            for (PatchValidatorAndGenerator vg :
                 constructables.get(PatchingTool.OPATCH.toString()))
                if (vg.isPatchValid(map))
                {
                    logger.log(Level.INFO, "Given patch was validated by " +
                               vg.getClass().getName());

                    if (patchAlreadyValidated)
                        throw new PatchPackageException("This patch is invalid as it can be matched with two patch                             patterns.");

                    patch = vg.generate(map);
                    patchAlreadyValidated = true;
                }
        }

        // Unlike the location variant, subpatches are not generated here, and no rolling flag,
        // scripts or patch IDs are set. Only the subpatches already placed by the generator are
        // updated.
        if (patch instanceof EngineeredSystemPatch)
        {
            logger.log(Level.FINE,
                       "The patch zip file is an Engineered System Patch.");
            EngineeredSystemPatch esysPatch = (EngineeredSystemPatch)patch;
            try
            {
                BundleXmlHelper bxh = new BundleXmlHelper();
                SystemPatchBundleXML esysBundle =
                    bxh.readBundle(esysPatch.getBundleXml());
                esysPatch.setSystemPatchBundleXML(esysBundle);
                esysPatch.setMinOPlanVersion(esysBundle.getAutomation().getOplanVersion());
                List<GenericPatch> subPatchList =
                    esysPatch.getSubPatches();
                // Every bundle entry is paired with every generated subpatch, and reboot-required
                // data is applied for each pair before the location check.
                for (Subpatch subPatch : esysBundle.getSubpatches())
                {
                    for (GenericPatch genericSubPatch : subPatchList)
                    {
                        BundleXmlUtil.setRebootRequired(subPatch, genericSubPatch);
                        // Matching is by path suffix. Example: a generated subpatch at "a/b/sub1"
                        // matches the entry located at "sub1".
                        if (genericSubPatch.getPatchLocation().endsWith(subPatch.getLocation()))
                        {
                            genericSubPatch.setApplicableTargets(makeApplicableTargetsList(subPatch.getTargetTypes()));
                            genericSubPatch.setVersion(getTargetVersion(subPatch.getTargetTypes()));
                            if (genericSubPatch instanceof OPatchSingleton)
                            {
                                OPatchSingleton opatchSubPatch =
                                    (OPatchSingleton)genericSubPatch;
                                opatchSubPatch = opatchSubPatch;
                            }
                        }
                    }

                }
                // populate applicable environments order
                BundleXmlUtil.populateDelpoyOrder(esysBundle, esysPatch);
                return esysPatch;
            }
            catch (BundleXmlException e)
            {
                throw new PatchPackageException("Couldn't instantiate the " +
                                                "Bundle helper because of " +
                                                e.getMessage(), e);
            }
            catch (BundleValidationException e)
            {
                throw new PatchPackageException("The patch is of type EngineeredSystemPatch" +
                                                " however, bundleXml" +
                                                "cannot be validated by Esys Patch BundleXSD.");
            }
        }
        logger.exiting(PatchFactory.class.getName(), "getInstance()");
        return patch;
    }

    public Map<String,
               List<PatchValidatorAndGenerator>> getAllPatchValidatorsAndGenerators()
    {
        // Returns the factory's own map, not a copy, so changes made by the caller change later
        // lookups.
        return constructables;
    }

    /**
     * Keeps the order of the target types and converts each getType() with toString. A null or
     * empty list throws instead of returning an empty list.
     */
    public List<String> makeApplicableTargetsList(List<TargetType> subPatchTargetTypes) throws PatchPackageException
    {
        List<String> applicableTargets = new ArrayList<String>();

        if (subPatchTargetTypes != null && !subPatchTargetTypes.isEmpty())
        {
            for (TargetType subPatchTarget : subPatchTargetTypes)
            {
                applicableTargets.add(subPatchTarget.getType().toString());
            }
        }
        else
            throw new PatchPackageException("The given patch has no " +
                                            "target types.");

        return applicableTargets;
    }

    /**
     * Throws for a null or empty list. Otherwise it returns the first target type's version, which
     * can itself be null.
     */
    private String getTargetVersion(List<TargetType> subPatchTargetTypes) throws PatchPackageException
    {
        String version = null;

        if (subPatchTargetTypes != null && !subPatchTargetTypes.isEmpty())
        {
            // only the first target type's version is used
            for (TargetType subPatchTarget : subPatchTargetTypes)
            {
                version = subPatchTarget.getVersion();
                break;
            }
        }
        else
            throw new PatchPackageException("The given patch has no " +
                                            "target types.");

        return version;
    }

}
