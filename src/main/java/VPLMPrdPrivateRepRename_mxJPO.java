/*
 * Finds LPPrivateRepReference objects whose PLM_ExternalID attribute equals their name and
 * produces MQL commands that rename each one to a new hex UUID. mxMain parses arguments, opens the
 * trace and MQL files through the base class, queries matching objects sorted by logical id, then
 * writes one "mod bus" command per object to the trace output and the MQL file. renamePrivateReps
 * only writes these commands and executes none of them. Objects sharing a logical id receive the
 * same new name.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

public class VPLMPrdPrivateRepRename_mxJPO extends VPLMPrdAbstractPrivateRepChecker  {

	/**
	 * Physical ids from -privateRepPid in the order given, duplicates kept; null when none were
	 * given.
	 */
	private List<String>   _listUserPrivateRepPID;
	/**
	 * When true, the query has no physical-id filter, even if ids were also listed.
	 */
	private boolean _bAllPrivateRep;

	public VPLMPrdPrivateRepRename_mxJPO(Context context, String[] args)
	{
	}

	/**
	 * Returns false when help is requested or neither selection option is present, and mxMain then
	 * does no work.
	 */
	private boolean scanArgs(String[] args) throws Exception, IOException
	{
		boolean bOK = true;
		
		scanDefaultArgs(args);
		
		_bAllPrivateRep 		= false;
		if ( _listUserPrivateRepPID != null )
			_listUserPrivateRepPID = null;
		
		for (int i=0; i<args.length; i++)
		{
			if ("-allPrivateRep".equals(args[i]))
				_bAllPrivateRep  				= true;
			else if ("-privateRepPid".equals(args[i]) && (i+1 < args.length) )
			{
				if ( _listUserPrivateRepPID == null)
					_listUserPrivateRepPID = new ArrayList<String>();
				// Pre-increment consumes the id so it is not scanned as an option.
				_listUserPrivateRepPID.add(args[++i]);
			}
			else if ("-help".equals(args[i]) || "-h".equals(args[i]) )
			{
				System.out.println("Syntax: VPLMPrdPrivateRepRename_mxJPO "+
						"[-verbose | -superverbose | -verboselvl] "+
						"[-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] "+ 
						"[-outputFile file] [-mqlFile file] [-h|-help]");
				bOK = false;
			}
		}
		
		if ( !_bAllPrivateRep  && _listUserPrivateRepPID == null)
		{
			bOK = false;
			System.out.println(" THE COMMAND FAILED ");
			System.out.println(" Please specify at least one option between : [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck]");			
			System.out.println("Syntax: VPLMPrdPrivateRepRename_mxJPO "+
					"[-verbose | -superverbose | -verboselvl] "+
					"[-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] "+ 
					"[-outputFile file] [-mqlFile file] [-h|-help]");
		}
		return bOK ;
	}

	
	/**
	 * MatrixException is printed and swallowed, so the caller gets whatever objects were read
	 * before the failure.
	 */
	protected List<PointingPrivateRep> queryPrivateRepsWithUniqueNaming (Context context) throws MatrixException, IOException
	{
		checkerMessage("*** Query PrivateReps with a unique naming...",1,true);
				
		List<PointingPrivateRep> listPrivateRep = new ArrayList<PointingPrivateRep>();
		
		// The transaction started here is committed in the finally block on every path out of the
		// try.
		context.start(false);
		QueryIterator queryIter = null;
		Query query = new Query();
		
			
		try  {

			query.open(context);
				
			query.setBusinessObjectType(BUS_TYPE_PREFIX + "LPPrivateRepReference");
			query.setVaultPattern("*");
			
			StringList busSelectionList = getSelectAttributesForPrivateReps(false);
			// Compares the attribute against the object's own name selectable, not a literal
			// value.
			String sWhere = "attribute[" + ATTR_PLM_EXTERNALID + "]==" + MATRIX_NAME;
			if ( !_bAllPrivateRep ) // via -privateRepPid <pid>
			{
				// Example: ids A and B give "physicalid matchlist 'A,B' " after the trailing comma
				// is cut below.
				sWhere += " && "+MATRIX_PID+" matchlist '";
				for (String sPID : _listUserPrivateRepPID)
					sWhere += sPID +",";
				sWhere = sWhere.substring(0, sWhere.length()-1);
				sWhere += "' ";
				sWhere += "','";				
			}
			query.setWhereExpression(sWhere);
				
		
			PointingPrivateRep pointPrivRep 	= null;
			
			int nRefNum = 0;
			
			StringList slSortSelect = new StringList();
			slSortSelect.add(MATRIX_LID);
			// Sorting by logical id puts equal ids next to each other, which the grouping in
			// renamePrivateReps depends on.
			queryIter = query.getIterator(context , busSelectionList, (short) _nPageSizeForIter, slSortSelect);
			
			if (!queryIter.hasNext())
				checkerMessage("No Private Rep found in the database with a PLM_ExternalID equals to the Name Matrix",1);
			
			while (queryIter.hasNext())
			{
				pointPrivRep = bowsToPointingPrivateRep(queryIter.next(),false);
				nRefNum++;
				checkerMessage(" > " + nRefNum + " Private Rep : " + pointPrivRep.toString(), 3);
				checkerMessage(" Name = " + pointPrivRep._name, 				4);
				checkerMessage(" PLM_ExternalID = " + pointPrivRep._PLM_ExternalID, 	4);
				checkerMessage(" Logical Id = "		+ pointPrivRep._lid, 				4);
				checkerMessage(" Physical Id = "	+ pointPrivRep._pid, 				4);
				checkerMessage(" ", 											4);
				listPrivateRep.add(pointPrivRep);
						
			}		
		} catch (MatrixException e) {
			e.printStackTrace();
		}		
		
		finally {
			if (null != queryIter)
				queryIter.close();
			queryIter = null;
			query.close(context);
			context.commit();
		}
		checkerMessage("*** ... Query Done !",1,true);

		return listPrivateRep;
	}
	
	/**
	 * One UUID is generated per run of consecutive equal logical ids: for logical ids [L1, L1,
	 * L2], the first two get the same name and the third gets a new one. An empty list writes no
	 * commands.
	 */
	protected void renamePrivateReps(Context context,List<PointingPrivateRep> listPrivateRep) throws IOException
	{
		checkerMessage("*** Rename Private Representations ... ",1,true);
		PointingPrivateRep privateRep = null;
		
		String sNewName = UUID.getNewUUIDHEXString();
		for (int nIdx = 0; nIdx < listPrivateRep.size(); nIdx++)
		{
			privateRep = listPrivateRep.get(nIdx);
			if ( nIdx > 0 && !privateRep._lid.equals(listPrivateRep.get(nIdx-1)._lid) )
				sNewName = UUID.getNewUUIDHEXString();
			
			// The command targets the object by its id selectable and sets its name to the
			// generated UUID.
			String sMQL = "mod bus " + privateRep._id + " " + MATRIX_NAME + " " + sNewName +";" ;
			checkerMessage(sMQL,2);
			if (_mqlWriter != null)
			{
				_mqlWriter.write(sMQL);
				_mqlWriter.write("\n");					
				_mqlWriter.flush();
			}
		}
		checkerMessage("*** ... Rename Done ! ",1,true);
	}
	/**
	 * main entry point.
	 * @param context 		the eMatrix <code>Context</code> object 
	 * @param args 			the command-line options
	 * @return 			0
	 * @throws 				Exception if operation fails.	
	 */
	public int 	mxMain(Context context, String[] args) throws Exception
	{
		// The trace file is not open yet, so this goes to standard output, gated by the verbosity
		// left from any earlier run.
		checkerMessage("### Version 1.5 ###",1);
		
		scanDefaultArgs(args);
		if ( scanArgs(args) )
		{
		
			try
			{
				// The exception is printed and rethrown, and finalize runs only on success.
				init();
				List<PointingPrivateRep> listPrivRep = queryPrivateRepsWithUniqueNaming(context);
				
				renamePrivateReps(context, listPrivRep);
				finalize();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;				
			}
		}
		
		// Returns 0 even when the arguments were rejected.
		return 0;
	}

}
