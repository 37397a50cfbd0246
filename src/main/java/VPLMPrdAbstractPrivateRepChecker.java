/*
 * Gathers, through database queries with select lists, the data a private-rep checker needs:
 * scoping objects, which are reference business objects or instance relationships, and the
 * private-rep business objects that point at them through semantic paths. Where clauses are built
 * from physical-ID matchlists and optional name and major-ID filters. Each select list is paired
 * with a converter that reads the same keys back into a PointedScopingObject or
 * PointingPrivateRep. Links are resolved both ways: queryPointedScopingPIDs follows the paths of
 * reps already fetched with paths to their targets, while queryPointingPrivateRepsFromScopingPID
 * starts from scoping PIDs, collects the path owners, then fetches those reps without paths.
 * PrivateRepCheckerMinorCheckableFamily groups the checkable items of one major ID by minor order.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Abstract PrivateRep Checker factoring common elements
 * 
 */
public abstract class VPLMPrdAbstractPrivateRepChecker extends
        VPLMPrdAbstractChecker {

    // Constants
    protected static final String LPABSTRACTREF_ATTR_PREFIX   = "LPAbstractReference.";
    /**
     * Together with the reference prefix above, this prefixes the owning type's attribute names,
     * so INST_HASPGP_ATTR becomes LPAbstractInstance.V_hasPGPRep.
     */
    protected static final String LPABSTRACTINST_ATTR_PREFIX  = "LPAbstractInstance.";

		/**
		 * REF_TYPE is queried as a business object type while INST_TYPE is queried as a
		 * relationship type; PRIVATEREPINST_TYPE is the relationship whose to-end is the private
		 * rep, and the owner selects below cross it.
		 */
		protected static final String REF_TYPE           = "LPAbstractReference";
    protected static final String PRIVATEREP_TYPE    = "LPPrivateRepReference";
    protected static final String INST_TYPE           = "LPAbstractInstance";
    protected static final String PRIVATEREPINST_TYPE = "LPPrivateRepInstance";
        
    // PLM types
    protected static final String REF_PLM_TYPE = "LPABSTRACT/LPAbstractReference";
    protected static final String INST_PLM_TYPE = "LPABSTRACT/LPAbstractInstance";
    protected static final String PRIVATEREP_PLM_TYPE = "LPPRIVATEREP/LPPrivateRepReference";

    // Attribute constants
    protected static final String REF_HASPGP_ATTR = LPABSTRACTREF_ATTR_PREFIX
            + "V_hasPGPRep";
    protected static final String REF_HASPMR_ATTR = LPABSTRACTREF_ATTR_PREFIX
            + "V_hasInstanciationDefinition";
    protected static final String REF_DESC_ATTR = "PLMEntity.V_description";

    protected static final String INST_HASPGP_ATTR = LPABSTRACTINST_ATTR_PREFIX
            + "V_hasPGPRep";
    /**
     * Instances carry V_hasInstanciationValue while references carry V_hasInstanciationDefinition;
     * both are read as the PMR flag of a scoping object.
     */
    protected static final String INST_HASPMR_ATTR = LPABSTRACTINST_ATTR_PREFIX
            + "V_hasInstanciationValue";
    protected static final String INST_DESC_ATTR = "PLMEntity.V_description";

    protected static final String PRIVATEREP_DISC_ATTR = "PLMEntity.V_discipline";
    protected static final String PRIVATEREP_EXTERNALID_ATTR = "PLMEntity.PLM_ExternalID";

    /**
     * getUnicityForDiscipline maps the PGPRep discipline to the PGP flag and both instanciation
     * disciplines to the PMR flag.
     */
    protected static final String DISCIPLINE_PMRDEFINITION = "InstanciationDefinition";
    protected static final String DISCIPLINE_PMRVALUE      = "InstanciationValue";
    protected static final String DISCIPLINE_PGP           = "PGPRep";

    /**
     * Activity names accepted by getUnicityForActivity; any other value yields false.
     */
    protected static final String ACTIVITY_PGP = "PGP";
    protected static final String ACTIVITY_PMR = "PMR";

    // =========================================
    // Select statements to collect info
    // =========================================
    protected static final String REF_HASPGP_ATTR_SEL  = "attribute[" + REF_HASPGP_ATTR + "]";
    protected static final String INST_HASPGP_ATTR_SEL = "attribute[" + INST_HASPGP_ATTR + "]";
    
    protected static final String REF_HASPMR_ATTR_SEL  = "attribute[" + REF_HASPMR_ATTR + "]";
    protected static final String INST_HASPMR_ATTR_SEL = "attribute[" + INST_HASPMR_ATTR + "]";

    protected static final String REF_DESC_ATTR_SEL  = "attribute["
            + REF_DESC_ATTR + "]";
    protected static final String INST_DESC_ATTR_SEL = "attribute["
            + INST_DESC_ATTR + "]";
    /**
     * The name filter matches either the object name or this attribute.
     */
    protected static final String SEL_ATTR_V_NAME = "attribute[PLMEntity.V_Name]";

    // Selects on the PrivateRep and its owner
    protected static final String PRIVATEREP_REPINSTANCE = "to[" + PRIVATEREPINST_TYPE + "]";
    /**
     * Goes from the private rep across its incoming LPPrivateRepInstance relationship to the
     * object on the from-end, which is treated as the rep's owner; the owner selects below append
     * a basic field, e.g. to[LPPrivateRepInstance].from.id.
     */
    protected static final String PRIVATEREP_OWNER = PRIVATEREP_REPINSTANCE + ".from";
    protected static final String PRIVATEREP_DISC_ATTR_SEL = "attribute[" + PRIVATEREP_DISC_ATTR + "]";
    protected static final String PRIVATEREP_EXTERNALID_ATTR_SEL = "attribute[" + PRIVATEREP_EXTERNALID_ATTR + "]";
    protected static final String PRIVATEREP_OWNER_ID_SEL = PRIVATEREP_OWNER + ".id";
    protected static final String PRIVATEREP_OWNER_PID_SEL = PRIVATEREP_OWNER + ".physicalid";
    protected static final String PRIVATEREP_OWNER_LID_SEL = PRIVATEREP_OWNER + ".logicalid";
    protected static final String PRIVATEREP_OWNER_MID_SEL = PRIVATEREP_OWNER + ".majorid";
    protected static final String PRIVATEREP_OWNER_NAME_SEL = PRIVATEREP_OWNER + ".name";
    protected static final String PRIVATEREP_OWNER_REVISION_SEL = PRIVATEREP_OWNER + ".revision";
    /**
     * Multi-valued select giving the ids of the SemanticRelation paths of the rep; requested only
     * when paths are wanted and read with getSelectDataList.
     */
    protected static final String PRIVATEREP_PATHS_ID_SEL = "paths[SemanticRelation].path.id";

    
    /** Builds a matchlist whereClause on the given selectable with the values of listToProcess */
    protected String buildMatchlistWhereClause(String group, List<String> listToProcess) {
        // Values are comma-joined inside one quoted list, followed by the quoted separator ',', so
        // group majorid with [m1, m2] yields majorid matchlist 'm1,m2'','. Values are used exactly
        // as given, with no trimming.
        StringBuffer groupClause = new StringBuffer(group);

        groupClause.append(" matchlist '");

        boolean bFirst = true;
        for (Iterator<String> iter = listToProcess.iterator(); iter.hasNext();) {
            if (!bFirst) {
                groupClause.append(",");
            }
            groupClause.append(iter.next());

            bFirst = false;
        }
        groupClause.append("'','");

        return groupClause.toString();
    }
    
    /** Adds whereClause specifications for name filter to current whereClause
     * if strNameFilter is provided (non empty), appends whereClause specifications for name filter */
    protected String appendNameFilterWhereClause(String currentWhereClause, String strNameFilter){
      // A null current clause is treated as empty, so the result is never null; the new filter is
      // joined with && only when a clause is already present.
      String sRet = currentWhereClause;
      if (null == sRet) sRet = "";
      
      if (null != strNameFilter && !strNameFilter.isEmpty()) {
        if (!sRet.isEmpty()) sRet += " && ";
        
        // Wildcards on both sides make this a contains-match: filter abc gives (name ~~ '*abc*' ||
        // attribute[PLMEntity.V_Name] ~~ '*abc*').
        String clause  = "(name ~~ '*" + strNameFilter + "*' || " + SEL_ATTR_V_NAME + " ~~ '*" + strNameFilter + "*')";
      
        sRet += clause;
      
        checkerMessage("  Querying only the object names matching [" + strNameFilter + "]",2);
      }
      
      return sRet;      
    }
    
    /** Adds whereClause specifications for strMIDFilter to current whereClause
     * strMIDFilter must be a comma separated list of Major IDs to filter 
     * if strMIDFilter is provided (non empty), appends whereClause specifications for major id filter */
    protected String appendMIDFilterWhereClause(String currentWhereClause, String strMIDFilter){
      String sRet = currentWhereClause;
      if (null == sRet) sRet = "";
      
      if (null != strMIDFilter && !strMIDFilter.isEmpty()) {
        if (!sRet.isEmpty()) sRet += " && ";
        
        // The filter is split on commas without trimming, so "m1,m2" yields majorid matchlist
        // 'm1,m2'',' while "m1, m2" keeps the leading space in the second ID.
        List<String> mids = Arrays.asList(strMIDFilter.split(","));
        sRet += buildMatchlistWhereClause("majorid", mids);
      
        checkerMessage("  Querying only the following major families [" + mids + "]",2);
      }
      
      return sRet;      
    }
    
    
    /**
     * Retrieves Reference (LPAbstractReference) and Instance (LPAbstractInstance) objects, based on a query 
     * on the BusinessObject and RelationshipType respectively
     * 
     * @param context Context object
     * @param listScopingPIDs collection of scoping object PID to fetch as a List
     * @param bReportIfNotFound       report or not error on unknown physicalids
     * @return Map of PointedScopingObject, keyed by Physical ID
     * @throws MatrixException
     * @throws IOException
     */
    public Map<String,PointedScopingObject> fetchPointedScopingObjectsFromPIDs(Context context, List<String> listScopingPIDs, boolean bReportIfNotFound)
            throws MatrixException, IOException {
        checkerMessage(">> fetchPointedScopingObjectsFromPIDs",4);

        // Map containing all basic abstract references & instance pre-queried from specified PIDs
        // absent if PID not found
        Map<String,PointedScopingObject> mapScopingObjects = new HashMap<String,PointedScopingObject>();
        // Copying into a set drops duplicate input PIDs. The set also tracks the PIDs still
        // unresolved and shrinks as each query finds objects, so whatever remains at the end was
        // found by neither query.
        Set<String> collectionPIDs = new HashSet<String>(listScopingPIDs);

        QueryIterator bwsIter   = null;
        try{
          {
              // Querying all LPAbstractReference objects
              Query refQuery = new Query();
              refQuery.open(context);
              // References are business objects of this type in every vault; the same PID
              // matchlist is applied to instances as relationships further down.
              refQuery.setBusinessObjectType(REF_TYPE);
              refQuery.setVaultPattern("*");
              StringList busSels = getSelectAttributesForReferenceScopingObject();
              
              // Same matchlist form as buildMatchlistWhereClause, on physicalid; the PID order
              // follows set iteration and carries no meaning.
              StringBuffer whereClause = new StringBuffer("physicalid matchlist '");
              boolean bFirst = true;
              for (Iterator<String> iter = collectionPIDs.iterator(); iter.hasNext();) {
                  if (!bFirst) whereClause.append(",");
                  whereClause.append( iter.next() );
                  bFirst = false;
              }
              whereClause.append("'','");

              refQuery.setWhereExpression(whereClause.toString());
              traceDate(3);
              checkerMessage("Executing query on BO - whereClause[" + whereClause.toString() + "]",3);
              // Execute query
              bwsIter = refQuery.getIterator(context, busSels, (short) _nPageSizeForIter);
          
              int nCountRef = 0;
              while(bwsIter.hasNext()){
                nCountRef++;
                PointedScopingObject pso = bowsToPointedScopingObject(bwsIter.next());
                mapScopingObjects.put(pso.getPid(), pso);
                // Removing the found PID makes the relationship query search only the rest, so a
                // PID found as a reference is never looked up as an instance.
                collectionPIDs.remove(pso.getPid());
              }
              checkerMessage("Found " + nCountRef + " BO",3);
              refQuery.close(context);
            }
        }
        catch (MatrixException me) {
            throw me;
        }         
        finally{
            // The iterator is closed whether the loop completed or threw.
            if(null!=bwsIter){
                bwsIter.close();
            }
            bwsIter = null;
        }
          
        RelationshipQueryIterator rwsIter = null;
        // Go on with Instances if there are PIDs left that may be Instances
        try
          {
            // Skipped when every input PID resolved to a reference, saving a second query.
            if (collectionPIDs.size()>0) {
              // Querying all LPAbstractInstance objects
              RelationshipQuery rq = new RelationshipQuery();
              rq.open(context);
              rq.setRelationshipType(INST_TYPE);
              rq.setVaultPattern("*");
              StringList relSels = getSelectAttributesForInstanceScopingObject();

              StringBuffer whereClause = new StringBuffer("physicalid matchlist '");
              boolean bFirst = true;
              for (Iterator<String> iter = collectionPIDs.iterator(); iter.hasNext();) {
                  if (!bFirst) whereClause.append(",");
                  whereClause.append( iter.next() );
                  bFirst = false;
              }
              whereClause.append("'','");

              rq.setWhereExpression(whereClause.toString());
              checkerMessage("Executing query on Rel - whereClause[" + whereClause.toString() + "]",3);
              // Execute query
              rwsIter = rq.getIterator(context, relSels, (short) _nPageSizeForIter);
          
              int nCountRef = 0;
              while(rwsIter.hasNext()) {
                nCountRef++;
                PointedScopingObject pso = rwsToPointedScopingObject(rwsIter.next());
                mapScopingObjects.put(pso.getPid(), pso);
                collectionPIDs.remove(pso.getPid());
              }
              checkerMessage("Found " + nCountRef + " Rel",3);
              rq.close(context);
            }
            else {
              checkerMessage("No Rel to search for",3);
            }
          }
          catch (MatrixException me) {
            throw me;
          }         
          finally{
              if(null!=rwsIter){
                  rwsIter.close();
              }
              rwsIter = null;
              
              // Runs in finally, so leftover PIDs are reported even when the instance query
              // throws. With bReportIfNotFound false, unresolved PIDs are simply absent from the
              // returned map.
              if (bReportIfNotFound && 0 != collectionPIDs.size()) {
                // Report invalid PIDs associated to no objects
                for (Iterator<String> iter = collectionPIDs.iterator(); iter.hasNext();) {
                  String sPID = iter.next();
                  checkerMessage("ERR_INPUT Scoping PID not found [" + sPID + "]",0);
                }
              }
          }

        // Keys are physical IDs; an input PID that matched nothing has no entry, so lookups on the
        // result can return null.
        return mapScopingObjects;
    }

    /**
     * Retrieve PrivateRep BOs from the provided PIDs
     * @param context Context object
     * @param listPIDs collection of pointing object PID to fetch as a List
     * @param bWithPaths  compute path IDs or not of paths half attached to scoping objects
     * @return PointingPrivateRep List for non null Bos
     * @throws MatrixException
     * @throws IOException
     */
    public List<PointingPrivateRep> fetchPointingPrivateRepsFromPIDs(Context context, List<String> listPIDs, boolean bWithPaths )
    throws MatrixException, IOException {
      checkerMessage(">> fetchPointingPrivateRepsFromPIDs",4);
      checkerMessage("** Fetching PrivateReps...",2, true);

      List<PointingPrivateRep> listPointingPrivateRep = new ArrayList<PointingPrivateRep>();
          
          // All PIDs are passed as one array so every rep is read in a single batch call.
          String [] arrayPIDs = new String[listPIDs.size()];
          arrayPIDs = listPIDs.toArray(arrayPIDs);

          // Select fields of Private Reps
          StringList privateRepsSels = getSelectAttributesForPrivateReps(bWithPaths);
        
          BusinessObjectWithSelectList repList = null;
        
          try {
            repList = BusinessObject.getSelectBusinessObjectData(context, arrayPIDs, privateRepsSels);

            for (Iterator<BusinessObjectWithSelect> iter = repList.iterator(); iter.hasNext();){
                BusinessObjectWithSelect bws = iter.next();
                PointingPrivateRep prep = bowsToPointingPrivateRep(bws, bWithPaths);
                // The base converter always returns a new object; the null branch serves overrides
                // of bowsToPointingPrivateRep that return null.
                if (null != prep) {
                    listPointingPrivateRep.add(prep);
                }
                else {
                  checkerMessage("PrivateRep not found",1);
                }
            }
          }
          catch (MatrixException e) {
            // No abort: invalid PIDs are only reported
            checkerMessage("ERR_INPUT Invalid PrivateRep PID provided !! [" + e.getMessage() + "]",0);
          }
          // On a MatrixException from the batch read or a conversion, the error is logged and the
          // reps built so far, possibly none, are returned instead of the exception.
          return listPointingPrivateRep;
    }
    
  /**
   * Query paths of the pointing PrivateReps to find the PIDs of their pointed scoping objects
   * @param context Context object
   * @param listPointingPrivateRep List<PointingPrivateRep> of pointing PrivateRep to check
   * 
   * @return List<String> containing scoping object pid for each input objects of listPointingPrivateRep
   * 
   * @throws MatrixException
   * @throws IOException
   */

  public List<String> queryPointedScopingPIDs(Context context, List<PointingPrivateRep> listPointingPrivateRep)
  throws MatrixException, IOException {
    checkerMessage(">> queryPointedScopingPIDs",4);
    // Slot i holds the scoping PID found for the rep at index i of the input list; a rep with no
    // matching path leaves null in its slot, so the result size always equals the input size.
    String [] scopingPIDs = new String[listPointingPrivateRep.size()];
    
    // Parallel to the input list, holding each rep's object id rather than its physical id,
    // because it is matched against the path's owner.id.
    List<String> listIDs = new ArrayList<String>();
    StringList listPaths = new StringList(2*listPointingPrivateRep.size());
        
    for (Iterator<PointingPrivateRep> iter = listPointingPrivateRep.iterator(); iter.hasNext();) {
      PointingPrivateRep pprep = iter.next();
      
      listIDs.add(pprep._id);
      
      // Requires _pathIDs to be set, that is reps fetched with bWithPaths true. The paths of every
      // rep are merged so they can be read in one batch.
      listPaths.addAll(pprep._pathIDs);
    }

    // Querying paths of the PrivateReps
    String[] arrayPathIDs = new String[listPaths.size()]; 
    listPaths.toArray(arrayPathIDs);
    StringList ownersAndpaths = getSelectAttributesForPathAndPointedScopingObject();
    
    // The select list is that of getSelectAttributesForPathAndPointedScopingObject, whose keys are
    // the ones read in this loop.
    PathWithSelectList listPathData = Path.getSelectPathData(context, arrayPathIDs, ownersAndpaths, false /* getFrom */);
    for (Iterator<PathWithSelect> iter = listPathData.iterator(); iter.hasNext();) {
      PathWithSelect pws = iter.next();
      
      String sPathID = pws.getSelectData("id");
      String sPathRole = pws.getSelectData("attribute[Role]");
      
      // Only paths whose Role equals ROLE_PMRToScopingObject link a rep to its scoping object;
      // others are logged and skipped.
      if (sPathRole.equals(ROLE_PMRToScopingObject) ) {
        checkerMessage("\tPATH[" + sPathID + "] Role[" + sPathRole + "] found !",4);
        
        String sOwnerID = pws.getSelectData("owner.id"); 
        // indexOf returns the first match, so if the same rep appears twice in the input only its
        // first slot is filled.
        int ind = listIDs.indexOf(sOwnerID);
        
        // ind should be >= 0
        if (ind >= 0) {
          // Element 0 of the path is taken as the pointed scoping object; its kind and type are
          // also stored on the rep.
          String sOtherID = pws.getSelectData("element[0].physicalid");

          PointingPrivateRep pprep = listPointingPrivateRep.get(ind);
          
          
          
          if (null != pprep) {
            pprep._targetKind = pws.getSelectData("element[0].kind"); 
            pprep._targetType = pws.getSelectData("element[0].type");
            checkerMessage("\tPrivateRep[" + pprep + "] ScopingObject[" + sOtherID + "] idx[" + ind + "]",3);
          }
          else {
            checkerMessage("ERR PrivateRep object not found",0);
          }
          
          // A later PMR path of the same rep overwrites an earlier one. Example: reps [A, B], path
          // P1 owned by A with the PMR role and element 0 X, path P2 owned by B with another role,
          // gives [X, null].
          scopingPIDs[ind] = sOtherID;
        }
        else {
          checkerMessage("ERR_PATH Path should not have been retrieved, unknown owner[" + sOwnerID + "]",0);
        }
      }
      else {
        checkerMessage("\tPath[" + sPathID + "] Role[" + sPathRole + "] ignored...",4);
      }
    }

    // Arrays.asList wraps the array, so the returned list has a fixed size.
    return Arrays.asList(scopingPIDs);
  }
  
  
  /**
   * for each pointed scoping object, get the pointing Private Reps 
   * using a query on all pointing semantic paths
   * @param context Context object
   * @param listScopingPIDs List of pointed scoping objects PID for which we want to find their pointing PrivateReps
   * @return Map<String,List<PointingPrivateRep>> (scoping PID -> list of its pointing PrivateRep)
   * 
   * @throws MatrixException
   * @throws IOException
   */
  public Map<String,List<PointingPrivateRep>> queryPointingPrivateRepsFromScopingPID(Context context, List<String> listScopingPIDs)
    throws MatrixException, IOException {
      checkerMessage(">> queryPointingPrivateRepsFromScopingPID",4);
      // Maps each scoping PID to the reps pointing at it; a scoping PID with no pointing rep gets
      // no entry rather than an empty list.
      Map<String,List<PointingPrivateRep>> mapScopingPIDToPointingPrivateRep = new HashMap<String,List<PointingPrivateRep>>();
      
      // To avoid multiple requests for the same Private Rep
      // PID of the scoping object pointing to (possibly multiple times) the Private Rep
      Map<String,String> mapPrepPidToScopingPidPointingTo = new HashMap<String,String>();

      // 1st pass to build mapPrepPidToScopingPidPointingTo
      StringList owner_paths_selectable = getSelectAttributesForPathAndOwner();
      // Selects SemanticRelation paths in every vault whose end is any of the scoping PIDs; each
      // path gives its owner, a rep, and its first element.
      PathQuery pq = new PathQuery();
      pq.setVaultPattern("*");
      pq.setPathType("SemanticRelation");
      pq.setCriterion(PathQuery.ENDS_WITH_ANY, listScopingPIDs);
      
      checkerMessage("** Querying pointing paths...",2, true);
      // Fetched in pages of 60 with the selects of getSelectAttributesForPathAndOwner.
      PathQueryIterator pathIterator = pq.getIterator(context, owner_paths_selectable, (short) 60, null, false);

      try {
        // First pass : get the OIDs of the different PrivateReps
        while (pathIterator.hasNext()) {
          PathWithSelect pws = pathIterator.next();
        
          String sPathID = pws.getSelectData("id");
          String sPathRole = pws.getSelectData("attribute[Role]");
        
          if (sPathRole.equals(ROLE_PMRToScopingObject) ) {
            checkerMessage("\tPATH[" + sPathID + "] Role[" + sPathRole + "] found !",4);
            // The owner is keyed by physical ID, the same ID form that
            // fetchPointingPrivateRepsFromPIDs receives and PointingPrivateRep._pid holds, so the
            // lookup after the fetch matches.
            String ownerPID = pws.getSelectData("owner.physicalid");
            String scopingPID = pws.getSelectData("element[0].physicalid");
         
            // Simple map first to avoid multiple requests for the same PrivateRep
            if ( ! mapPrepPidToScopingPidPointingTo.containsKey(ownerPID)) {            
              // First path wins: an owner with several PMR paths keeps the scoping PID of the
              // first one returned, and later ones are only logged.
              mapPrepPidToScopingPidPointingTo.put(ownerPID, scopingPID);
            }
            else {
              // TODO : check consistency
              checkerMessage("  PrivateRep[" + ownerPID + "] ScopingObject[" + scopingPID + "] PrivateRep already in the map !",3);
            }
          }
          else {
            checkerMessage("\tPath[" + sPathID + "] Role[" + sPathRole + "] ignored...",4);
          }
        }
      }
      finally {
        // Free path iterator resources
        pathIterator.close();
      }
      
      // List of PrivateRep PID
      List<String> listPrepPIDs = new ArrayList<String>(mapPrepPidToScopingPidPointingTo.keySet());
      
      // Retrieve the PrivateRep and their pointed scoping objects
      if (null != listPrepPIDs && listPrepPIDs.size() > 0) {        
        // Paths are not requested since the scoping PID is already known from the first pass; reps
        // the fetch cannot read are left out and so never reach the result.
        List<PointingPrivateRep> listPointingPrivateRep = fetchPointingPrivateRepsFromPIDs(context, listPrepPIDs, false);
        Iterator<PointingPrivateRep> iterator = listPointingPrivateRep.iterator();
        
        while(iterator.hasNext()){
          PointingPrivateRep pprep = iterator.next();
          // Lookup by physical ID matches the keys stored in the first pass.
          String scopingPID = mapPrepPidToScopingPidPointingTo.get(pprep._pid);
          
          if (null != scopingPID) {
            // Element 0 may differ from the end the query matched, so a scoping PID outside the
            // input list is dropped instead of becoming a new key.
            if (listScopingPIDs.indexOf(scopingPID) >= 0) {
              List<PointingPrivateRep> lp = mapScopingPIDToPointingPrivateRep.get(scopingPID);
              if (null == lp) {
                // Lists are created lazily, which is why only scoping PIDs with at least one rep
                // appear in the map.
                lp = new ArrayList<PointingPrivateRep>(1);
                mapScopingPIDToPointingPrivateRep.put(scopingPID, lp);
              }
              lp.add(pprep);              
            }
          }
          else {
            checkerMessage("ERR_UNEXP PrivateRep null",0);
          }
          
        }
      }
      else {
        // This is possible
        checkerMessage("No PrivateRep to retrieve",4);
      }
      return mapScopingPIDToPointingPrivateRep;
  }

    /**
   * Utility method to convert a BusinessObjectWithSelect to a Pointed Scoping Object 

   */
  protected PointedScopingObject bowsToPointedScopingObject(BusinessObjectWithSelect bws) throws IOException {
    // The reference is built directly from its own selects; the constructor parses its flags.
    return new PointedScopingObject(bws);
    }

  /**
   * Utility method to convert a RelationshipWithSelect to a Pointed Scoping Object 

   */
  protected PointedScopingObject rwsToPointedScopingObject(RelationshipWithSelect rws) throws IOException {
        // Every key read here is listed in getSelectAttributesForInstanceScopingObject; the from.*
        // values describe the reference owning the instance.
        String pid = rws.getSelectData("physicalid");
        String id = rws.getSelectData("id");
        String lid = rws.getSelectData("logicalid");
        String mid = rws.getSelectData("majorid");
        String m1type = rws.getSelectData("type");
        
        String ownerPid = rws.getSelectData("from.physicalid");
        String ownerId = rws.getSelectData("from.id");
        String ownerLid = rws.getSelectData("from.logicalid");
        String ownerMid = rws.getSelectData("from.majorid");
        
        String name = rws.getSelectData("from.name");
        String repVers = rws.getSelectData("from.revision");

        String sHasPGPAttr = rws.getSelectData(INST_HASPGP_ATTR_SEL);
        String sHasPMRAttr = rws.getSelectData(INST_HASPMR_ATTR_SEL);
        
        // Any value other than exactly FALSE, including an empty string, sets the flag, whereas
        // the reference constructor sets a flag only for exactly TRUE.
        boolean bHasPGP = !sHasPGPAttr.equals("FALSE");
        boolean bHasPMR = !sHasPMRAttr.equals("FALSE");

        // from.name and from.revision become the owner name and revision; the instance itself gets
        // no name or revision.
        return new PointedScopingObject(id, pid, lid, mid, m1type, ownerId, ownerPid, ownerLid, ownerMid, name, repVers, bHasPGP, bHasPMR);
  }
  
  /**
   * Utility method to convert a BusinessObjectWithSelect to a PointingPrivateRep
   */
  protected PointingPrivateRep bowsToPointingPrivateRep(BusinessObjectWithSelect bws, boolean bWithPaths) throws IOException {
    return new PointingPrivateRep(bws, bWithPaths);
  }
  
  /** select statements associated to scoping objects to collect minimal info for checking private reps */
  protected StringList getSelectAttributesForReferenceScopingObject() {
    // Each key that the BusinessObjectWithSelect constructor of PointedScopingObject reads must be
    // listed here, or it is not fetched with the query.
    StringList sl = new StringList();
    sl.add("id");
    sl.add("physicalid");
    sl.add("logicalid");
    sl.add("majorid");
    sl.add("type");
    sl.add("name");
    sl.add("revision");
    sl.add("majorrevision");
    sl.add("minororder");
    
    sl.add(REF_HASPGP_ATTR_SEL);
    sl.add(REF_HASPMR_ATTR_SEL);
    return sl;
  }

  protected StringList getSelectAttributesForInstanceScopingObject() {
    // Keys must stay in step with those read by rwsToPointedScopingObject; the from.* entries
    // reach the owning reference across the relationship.
    StringList sl = new StringList();
    sl.add("id");
    sl.add("type");
    sl.add("physicalid");
    sl.add("logicalid");
    sl.add("majorid");
    sl.add(INST_HASPGP_ATTR_SEL);
    sl.add(INST_HASPMR_ATTR_SEL);
    sl.add("from.id");
    sl.add("from.physicalid");
    sl.add("from.logicalid");
    sl.add("from.majorid");
    sl.add("from.name");
    sl.add("from.revision");

    return sl;
  }
  
  /** Select statements to collect info for checking private reps */
  protected StringList getSelectAttributesForPathAndOwner() {
    // Used by the path query in queryPointingPrivateRepsFromScopingPID, which reads id,
    // attribute[Role], owner.physicalid and element[0].physicalid.
    StringList paths_owner_selectable = new StringList();

    paths_owner_selectable.add("id");
    paths_owner_selectable.add("type");
    paths_owner_selectable.add("physicalid");
    paths_owner_selectable.add("attribute[Role]");    
    paths_owner_selectable.add("owner.id");
    paths_owner_selectable.add("owner.physicalid");
    paths_owner_selectable.add("owner.logicalid");
    paths_owner_selectable.add("owner.majorid");

    paths_owner_selectable.add("element[0].physicalid");

    return paths_owner_selectable;
  }
  
  /** Select statements to collect info for checking private reps */
  protected StringList getSelectAttributesForPathAndPointedScopingObject() {
    // Used by queryPointedScopingPIDs, which reads id, attribute[Role], owner.id and the
    // physicalid, kind and type of element 0.
    StringList paths_owner_selectable = new StringList();

    paths_owner_selectable.add("id");
    paths_owner_selectable.add("attribute[Role]");    
    paths_owner_selectable.add("element[0].physicalid");
    paths_owner_selectable.add("element[0].kind");
    paths_owner_selectable.add("element[0].type");
    paths_owner_selectable.add("owner.id");
    paths_owner_selectable.add("owner.physicalid");
    paths_owner_selectable.add("owner.logicalid");
    paths_owner_selectable.add("owner.majorid");

    return paths_owner_selectable;
  }
  
  protected StringList getSelectAttributesForPrivateReps(boolean bQueryPaths) {
    // Keys are read back by the PointingPrivateRep constructor; the path select is added only when
    // bQueryPaths is set, matching that constructor's bWithPaths check.
    StringList sl = new StringList();
    sl.add("id");
    sl.add("type");
    sl.add("physicalid");
    sl.add("logicalid");
    sl.add("majorid");
    sl.add("name");
    sl.add("revision");
    sl.add("majorrevision");
    sl.add("minororder");
    sl.add(PRIVATEREP_DISC_ATTR_SEL);
    sl.add(PRIVATEREP_EXTERNALID_ATTR_SEL);
    sl.add(PRIVATEREP_OWNER_ID_SEL);
    sl.add(PRIVATEREP_OWNER_PID_SEL);
    sl.add(PRIVATEREP_OWNER_LID_SEL);
    sl.add(PRIVATEREP_OWNER_MID_SEL);
    sl.add(PRIVATEREP_OWNER_NAME_SEL);
    sl.add(PRIVATEREP_OWNER_REVISION_SEL);
    
    if (bQueryPaths) {
      sl.add(PRIVATEREP_PATHS_ID_SEL);
    }
    
    return sl;
  }
  
  // =====================================
  // STRUCTURES FOR PointedScopingObject
  // =====================================  
  public class PointedScopingObject implements PrivateRepCheckerMinorCheckable {
    /**
     * _id to _mid are the object's own ids; the _owner* fields identify the reference that owns
     * it, which for a reference is the object itself.
     */
    String _id;
    String _pid;
    String _lid;
    String _mid;
    String _m1type;
    String _name;
    String _revision;
    String _majorRevision;
    String _minorOrder;
    String _ownerID;
    String _ownerPid;
    String _ownerLid;
    String _ownerMid;
    String _ownerName;
    String _ownerRevision;

    /**
     * True for a business-object reference, false for an instance relationship; it selects the
     * toString form and the Ref or Inst label.
     */
    boolean _bIsReference;
    /**
     * The PGP and PMR flags drive isRelevant and both unicity lookups.
     */
    boolean _bHasPGP;
    boolean _bHasPMR;
    
    // -------- Constructors
     
    // to build Reference pointed scoping objects
    public PointedScopingObject(BusinessObjectWithSelect bws) throws IOException{
      // Flags are set only for an attribute value of exactly TRUE.
      _bIsReference = true;
      
      _id = bws.getSelectData("id");
      _pid = bws.getSelectData("physicalid");
      _lid = bws.getSelectData("logicalid");
      _mid = bws.getSelectData("majorid");
      _m1type = bws.getSelectData("type");
      _name = bws.getSelectData("name");
      _revision = bws.getSelectData("revision");
      _majorRevision = bws.getSelectData("majorrevision");
      _minorOrder = bws.getSelectData("minororder");
      String sHasPGPAttr = bws.getSelectData(REF_HASPGP_ATTR_SEL);
      _bHasPGP = sHasPGPAttr.equals("TRUE");
      String sHasPMRAttr = bws.getSelectData(REF_HASPMR_ATTR_SEL);
      _bHasPMR = sHasPMRAttr.equals("TRUE");
      
      // A reference is its own owner, so the owner fields copy its own identity, letting callers
      // treat references and instances alike through those fields.
      _ownerID = _id;
      _ownerPid = _pid;
      _ownerLid = _lid;
      _ownerMid = _mid;
      _ownerName = _name;
      _ownerRevision = _revision;

      checkerMessage("New PointedScopingObject [" + toString() + "] _bHasPGP[" + _bHasPGP + "] _bHasPMR[" + _bHasPMR + "]", 5);
    }            
    
    // to build Instance pointed scoping objects
    public PointedScopingObject(String id, String pid, String lid, String mid, String m1type,
        String ownerID, String ownerPid, String ownerLid, String ownerMid, String ownerName, String ownerRevision, 
        boolean bHasPGP, boolean bHasPMR) throws IOException{
      // Instances have no name or revision of their own; _majorRevision and _minorOrder are left
      // null, so getMinorOrder and getMajorRevision return null for them.
      _bIsReference = false;
      _name = null;
      _revision = null;
      
      _id = id;
      _pid = pid;
      _lid = lid;
      _mid = mid;
      _m1type = m1type;
      _ownerID = ownerID;
      _ownerPid = ownerPid;
      _ownerLid = ownerLid;
      _ownerMid = ownerMid;
      _ownerName = ownerName;
      _ownerRevision = ownerRevision;
      _bHasPGP = bHasPGP;
      _bHasPMR = bHasPMR;
      
      checkerMessage("New PointedScopingObject [" + toString() + "] _ownerPid[" + _ownerPid + "] _ownerName[" + _ownerName + "] _ownerRevision[" + _ownerRevision + "] _bHasPGP[" + _bHasPGP + "] _bHasPMR[" + _bHasPMR + "]", 4);
    }
    
    public String toString () {
      String sRet = "";
      // Example for a reference of type T, name N, revision A: "T N A / pid,lid,mid"; an instance
      // leaves out name and revision.
      if(_bIsReference){
        sRet = _m1type + " " + _name + " " + _revision + " / " + _pid + "," + _lid + "," + _mid;        
      }
      else{
        sRet = _m1type + " / " + _pid + "," + _lid + "," + _mid;
      }
      return sRet;
    }
    
    String getPid() {
      return _pid;
    }
    
    @Override
    public String getPID() {
        return getPid();
    }
    
    @Override
    public String getMID() {
      return _mid;
    }

    @Override
    public String getType() {
      return _m1type;
    }
      
    @Override
    public String getName() {
      return _name;
    }

    @Override
    public String getMajorRevision() {
      return _majorRevision;
    }
    
    /**
     * Label used in messages: Ref for references, Inst for instances.
     */
    String getRefOrInstString() {
      String sRefOrInst = "";
      if(_bIsReference){
        sRefOrInst = "Ref";
      }
      else{
        sRefOrInst = "Inst";
      }							
      return sRefOrInst;
    }

    @Override
    public String getMinorOrder() {
      return _minorOrder;
    }
    
    /**
     * Not relevant only when both PGP and PMR flags are false; either flag alone makes the object
     * relevant.
     */
    @Override
    public boolean isRelevant() {
      // Scoping objects without PGP & PMR flags are not relevant to the checker
      if (false == _bHasPGP && false == _bHasPMR)
        return false;
      else
        return true;
    }

    // ====== About PrivateReps
    boolean getUnicityForActivity(String sActivity) {
      // equals is called on the constant, so a null activity is accepted and, like any unknown
      // name, returns false.
      boolean bRet = false;

      if (ACTIVITY_PGP.equals(sActivity)) {
        bRet = _bHasPGP;
      }
      else if (ACTIVITY_PMR.equals(sActivity)) {
        bRet = _bHasPMR;
      }
      return bRet;
    }

    boolean getUnicityForDiscipline(String sDiscipline) throws IOException {
      // sDiscipline must be non-null since equals is called on it; an unrecognised discipline logs
      // ??? and returns false.
      checkerMessage("getUnicityForDiscipline for " + sDiscipline,4);
      
      boolean bRet = false;
      
      if (sDiscipline.equals(DISCIPLINE_PGP)) {
        bRet = _bHasPGP;
        checkerMessage("DISCIPLINE_PGP " + bRet,4);
      }
      else if (sDiscipline.equals(DISCIPLINE_PMRDEFINITION) || sDiscipline.equals(DISCIPLINE_PMRVALUE)) {
        bRet = _bHasPMR;
        checkerMessage("DISCIPLINE_PMRDEFINITION / DISCIPLINE_PMRVALUE " + bRet,4);
      }
      else {
        checkerMessage("???",4);
      }
      
      return bRet;
    }    
  }
 
  /**
   * Holds one private rep read with the selects of getSelectAttributesForPrivateReps, its owner
   * across the incoming instance relationship and, optionally, its semantic path IDs.
   */
  public class PointingPrivateRep implements PrivateRepCheckerMinorCheckable {
    String _id;
    String _pid;
    String _lid;
    String _mid;
    String _m1type;
    String _name;
    String _revision;
    String _majorRevision;
    String _minorOrder;
    /**
     * Value of PLMEntity.V_discipline; it leads the toString output.
     */
    String _discipline;
    String _PLM_ExternalID;
    
    String _ownerID;
    String _ownerPid;
    String _ownerLid;
    String _ownerMid;
    String _ownerName;
    String _ownerRevision;
    /**
     * Null unless the rep was built with bWithPaths; queryPointedScopingPIDs needs it set.
     */
    List<String> _pathIDs;

    /**
     * Filled only by queryPointedScopingPIDs from element 0 of the rep's PMR path; null until
     * then.
     */
    String _targetKind;
    String _targetType;
    
    // -------- Constructors
     
    public PointingPrivateRep(BusinessObjectWithSelect bws, boolean bWithPaths) throws IOException{
        _id = bws.getSelectData("id");
        _pid = bws.getSelectData("physicalid");
        _lid = bws.getSelectData("logicalid");
        _mid = bws.getSelectData("majorid");
        _m1type = bws.getSelectData("type");
        _name = bws.getSelectData("name");
        _revision = bws.getSelectData("revision");
        _majorRevision = bws.getSelectData("majorrevision");
        _minorOrder = bws.getSelectData("minororder");
        _discipline = bws.getSelectData(PRIVATEREP_DISC_ATTR_SEL);
        _PLM_ExternalID = bws.getSelectData(PRIVATEREP_EXTERNALID_ATTR_SEL);
        _ownerID = bws.getSelectData(PRIVATEREP_OWNER_ID_SEL);
        _ownerPid = bws.getSelectData(PRIVATEREP_OWNER_PID_SEL);
        _ownerLid = bws.getSelectData(PRIVATEREP_OWNER_LID_SEL);        
        _ownerMid = bws.getSelectData(PRIVATEREP_OWNER_MID_SEL);
        _ownerName = bws.getSelectData(PRIVATEREP_OWNER_NAME_SEL);
        _ownerRevision = bws.getSelectData(PRIVATEREP_OWNER_REVISION_SEL);
        
        // Null or empty path IDs from the multi-valued select are skipped, so the list holds only
        // non-empty IDs and may be empty.
        if (bWithPaths) {
            _pathIDs = new ArrayList<String>();
            StringList listPathsId = bws.getSelectDataList(PRIVATEREP_PATHS_ID_SEL);
            for (int i = 0; i < listPathsId.size(); i++) {
                String pathID = listPathsId.get(i);
                if (null != pathID && !pathID.equals("")) { // skip empty path IDs
                    _pathIDs.add(pathID);
                }                
            }
        }

        checkerMessage("New PointingPrivateRep [" + toString() + "] _ownerPid[" + _ownerPid + "] _ownerLid[" + _ownerLid + "] _ownerMid[" + _ownerMid + "] _ownerName[" + _ownerName + "] _ownerRevision[" + _ownerRevision + "]", 5);
        
        if(null!=_pathIDs){
            for(int i=0; i<_pathIDs.size(); i++){
                checkerMessage("\tpathID[" + _pathIDs.get(i) + "]",4);
            }
        }
    }

    public String toString () {
      // Example: discipline PGPRep, name N, revision A gives "PGPRep N A / pid,lid,mid".
      return _discipline + " " + _name + " " + _revision + " / " + _pid + "," + _lid + "," + _mid;
    }
    
    /**
     * Every private rep takes part in checks, unlike scoping objects, whose relevance depends on
     * their flags.
     */
    @Override
    public boolean isRelevant() {
      // Always relevant
      return true;
    }    
    @Override 
    public String getPID() {
      return _pid;
    }    
    @Override 
    public String getMID() {
      return _mid;
    }    
    @Override 
    public String getType() {
      return _m1type;
    }    
    @Override 
    public String getName() {
      return _name;
    }    
    @Override 
    public String getMajorRevision() {
      return _majorRevision;
    }    
    @Override 
    public String getMinorOrder() {
      return _minorOrder;
    }
  }
  
  /**
   * Collects the items of one major family keyed by minor order, and takes the family's type, name
   * and major revision from the first items that supply non-null values.
   */
  public class PrivateRepCheckerMinorCheckableFamily {
    String _familyMID = null;
    
    String _sType = null;
    String _sName = null;
    String _sMajorRevision = null;
    /**
     * Created lazily on the first addMinorItems call, so it stays null for a family never given
     * items.
     */
    Map<String,PrivateRepCheckerMinorCheckable> _mapItemByMinorOrder = null;
    
    PrivateRepCheckerMinorCheckableFamily(String sMID) {
      _familyMID = sMID;
    }
    
    public String toString () {
      return "MID[" + getMID() + "] TN[" + getType() + " " + getName() + "]";
    }
    
    public String getMID() {
      return _familyMID;
    }    
    public String getType() {
      return _sType;
    }    
    public String getName() {
      return _sName;
    }    
    public String getMajorRevision() {
      return _sMajorRevision;
    }
    
    /**
     * May be called repeatedly; items accumulate across calls.
     */
    public void addMinorItems (List<PrivateRepCheckerMinorCheckable> listItems) {

      if (null == _mapItemByMinorOrder) 
        _mapItemByMinorOrder = new HashMap<String,PrivateRepCheckerMinorCheckable>();
      
      for (Iterator<PrivateRepCheckerMinorCheckable> iter = listItems.iterator(); iter.hasNext();) {
        PrivateRepCheckerMinorCheckable minchecker = iter.next();
        
        // Each descriptor is set once, from the first item providing a non-null value, and never
        // overwritten by later items.
        if (null == _sType) _sType = minchecker.getType();
        if (null == _sName)  _sName = minchecker.getName();
        if (null == _sMajorRevision) _sMajorRevision = minchecker.getMajorRevision();
        
        // Items with the same minor order replace one another, the last added winning. Example:
        // adding [a(order 1), b(order 2)] then [c(order 1)] leaves c under 1 and b under 2.
        _mapItemByMinorOrder.put(minchecker.getMinorOrder(), minchecker);
      }
    }
  }
    
}
