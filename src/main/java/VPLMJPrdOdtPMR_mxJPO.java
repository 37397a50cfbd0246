/*
 * Command-line batch program for the matrix database. mxMain calls init, which parses the -f, -d,
 * -h and -v options and logs in through initContext and finishConnect. Unless help was shown or
 * init recorded an error in returnStr, mxMain then calls run. run queries every VPMReference whose
 * own hasPGPRep attribute is TRUE, in all vaults, and prints each one's physical id with the
 * hasPGPRep values read through its LPPrivateRepInstance relationships. checkReps takes a
 * RepInfosList of reps with their fathers and scoping instances and writes a "del bus" line to the
 * output file for each rep whose two fathers disagree.
 */
import com.dassault_systemes.platform.model.CommonWebException;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMJPrdOdtPMR_mxJPO {
	/**
	 * Set by getFrameContext in initContext; run opens its query and iterator on it, so it stays
	 * null and run must not be reached until init has succeeded.
	 */
	public Context _ctx = null;
	MQLCommand _mql;
	/**
	 * Empty means no error; a caught exception in init, run or mxMain stores its trimmed toString
	 * here, and mxMain returns 1 when it is non-empty.
	 */
	String returnStr = "";
	/**
	 * checkReps writes to _outputDir + file separator + _outputFile, e.g. /tmp/busToDelete.mql on
	 * a system whose separator is /.
	 */
	String _outputFile = "busToDelete.mql";
	String _outputDir = System.getProperty("file.separator") + "tmp";
	/**
	 * Set by -h or -help; init then returns before connecting and mxMain skips run.
	 */
	boolean _helpAsked = false;
	/**
	 * Set by -v or -verbose, but only messages printed after it is set are shown, so an -f or -d
	 * given before -v is not echoed.
	 */
	boolean _verbose = false;
	
	/**
	 * Constructor.
	 * @param context
	 * @param args
	 */
	public VPLMJPrdOdtPMR_mxJPO(Context context, String[] args){
	}
	
	/**
	 * Init method. Check args
	 * @param context
	 * @param args
	 * @throws MatrixException
	 */
	public void init(Context context, String[] args) throws MatrixException {
		try {
			// Built before the loop, so it always shows the default directory and file, even when
			// -d or -f came before -h.
			String usage = "	Default call (without arg): " +
					"execute program VPLMJPrdOdtPMR -d " + _outputDir + " -f " + _outputFile;
			_mql = new MQLCommand();
			// Each -f or -d reads its value from the next argument, and that value is then visited
			// as an argument itself. Options apply in order, so a later -f or -d overrides an
			// earlier one. An -f or -d with no value after it is ignored.
			for(int i=0;i<args.length;i++){
				if("-f".equals(args[i]) && (i+1) < args.length){
					printVerbose("Output file = [" + args[i+1] + "]");
					_outputFile = args[i+1];
				}
				else if("-d".equals(args[i]) && (i+1) < args.length){
					printVerbose("Output directory = [" + args[i+1] + "]");
					_outputDir = args[i+1];
				}else if("-help".equals(args[i]) || "-h".equals(args[i])){
					print("	Syntax: execute program VPLMJPrdOdtPMR [-d outputDir] [-f outputFile] [-h|-help] [-v|-verbose]");
					print("	Example of use: execute program VPLMJPrdOdtPMR -d \\drive\\dir -f outputfile.mql -v");
					print(usage);
					_helpAsked = true;
					// Returning here skips initContext, so no login happens when help is
					// requested, and arguments after -h are never read.
					return;
				}else if("-verbose".equals(args[i]) || "-v".equals(args[i])){
					_verbose = true;
				}
			}
			
			// Runs only after all arguments are read; a failure arrives as CommonWebException, is
			// caught below and recorded in returnStr.
			initContext(context);
			
		} catch (Exception e) {
			print("Error in init method");
			print(e.getMessage());
			// Recording the error here is what makes mxMain skip run.
			returnStr = e.toString().trim();
			e.printStackTrace();
		}
	}

	/**
	 * Initialization of context.
	 * @throws CommonWebException
	 */
	protected int initContext(Context context) throws CommonWebException {
		try {
			// Initialize context
			finishConnect(context);
			// Create a 3DSpace context from matrix Context
			_ctx = context.getFrameContext("test");
			return 0;
		} catch(Exception e) {
			print("Error: initContext ");
			print(e.getMessage());
			e.printStackTrace();
			// The caught exception is printed but not attached as a cause, so callers see only
			// this message.
			throw new CommonWebException("Failed to initialize context.");
		}
	}

	/**
	 * finishConnect
	 */
	protected int finishConnect(Context context) throws MatrixException {
		try {
			// Replaces the caller's session user and vault with a fixed login before any query, so
			// run's results depend on that login's access.
			context.resetContext("svc_user","<PASSWORD>","vplm","VPLM");
			context.resetRole("ctx::VPLMProjectLeader.MyCompany.3DS Collab Space");
			context.setApplication("VPLM");
			print("[INFO] Context user: " + context.getUser() + ". Role: " + context.getRole());
			return 0;
		} catch(Exception e) {
			print("Error: finishConnect");
			print(e.getMessage());
			// Wraps any failure so that initContext's catch turns it into a CommonWebException.
			throw new MatrixException(e);
		}
	}

	/**
	 * mxMain
	 * @param context
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public int mxMain(Context context, String[] args) throws Exception {
		// Returns 1 when an error was recorded in returnStr, else 0. run is skipped when init
		// recorded one.
		print("=== Start of execution");
		try {
			init(context,args);
			if(!_helpAsked && returnStr.isEmpty())
				run(context,args);
		} catch (Exception e) {
			print("Error in mxMain ");
			returnStr = e.toString().trim();
			e.printStackTrace();
		}
		print("=== End of execution");
		return returnStr.isEmpty() ? 0 : 1;
	}

	/**
	 * Lists the references flagged with a PGP rep.
	 */
	private int run(Context context, String[]args) throws Exception { 
		try {
			Query query = new Query();
			query.open(_ctx);
			// Searches VPMReference objects in every vault, as the vault pattern is *.
			query.setBusinessObjectType("VPMReference");
			query.setVaultPattern("*");
			StringList laAttrSelect = new StringList("physicalid");
			StringList laBusIdSelect = new StringList();
			laBusIdSelect.add("physicalid");
			query.setWhereExpression("attribute[LPAbstractReference.V_hasPGPRep]==TRUE");
			laBusIdSelect.add("attribute[LPAbstractReference.V_hasPGPRep]");
			// Follows LPPrivateRepInstance relationships into this reference and reads the
			// hasPGPRep attribute on each one.
			laBusIdSelect.add("to[LPPrivateRepInstance].attribute[LPAbstractInstance.V_hasPGPRep]");
			RepInfosList repsList = new RepInfosList();
			printVerbose("*** Fetching PrivateReps ***");
			// Results are fetched in batches of 300 objects.
			QueryIterator itQuery = query.getIterator(_ctx, laBusIdSelect, (short) 300, laAttrSelect);
			// hasNext is asked once up front only to print the empty-result message; the loop
			// below goes on with the same iterator.
			if(!itQuery.hasNext())
				print("No object found in the database ");
			else{
				// A MatrixException from the iterator's next surfaces here as a RuntimeException
				// and lands in the catch below.
				for(BusinessObjectWithSelect businessObjectItem : new BoIterable(itQuery)){
					if(businessObjectItem != null){
						
						String objPid = businessObjectItem.getSelectData("physicalid");
						String reprefs_infos = businessObjectItem.getSelectData("to[LPPrivateRepInstance].attribute[LPAbstractInstance.V_hasPGPRep]");
						
						print("OBJECT FOUND: PHYSICAL ID: " + objPid + " REPREFS: " + reprefs_infos);
					}
				}
			}
			printVerbose("****************************");
			itQuery.close();
			query.close(context);
		} catch (Exception e) {
			print("Error in run ");
			print(e.getMessage());
			returnStr = e.toString().trim();
			e.printStackTrace();
		}
		
		// Always 0; errors reach mxMain through returnStr instead.
		return 0; 
	}
	
	void checkReps(RepInfosList repsList) throws FileNotFoundException, UnsupportedEncodingException{
		// Creates or truncates the output file; a missing directory raises FileNotFoundException,
		// which checkReps passes to its caller.
		PrintWriter writer = new PrintWriter(_outputDir + System.getProperty("file.separator") + _outputFile, "UTF-8");
		int nb_errors = 0;
		print("***** Check summary *****");
		
		for(RepInformations infosItem : repsList){
			//Get father
			String repPid = infosItem.pid;
			String linkedFatherPid = infosItem.father.pid;
			String linkedFatherMajorid = infosItem.father.majorid;
			String instFatherPid =  infosItem.scopingObject.father.pid;
			String instFatherMajorid = infosItem.scopingObject.father.majorid;
			
			// A rep counts as an error only when its father differs from the scoping instance's
			// father in both pid and majorid; e.g. pids A and B with majorid M on both sides is
			// not reported.
			if(!linkedFatherPid.equals(instFatherPid) && !linkedFatherMajorid.equals(instFatherMajorid)){
				printVerbose("ERROR : For rep " + repPid + " , father = " + linkedFatherPid + " while inst father is " + instFatherPid);
				//Generate delete
				writer.println("del bus " + repPid + ";");
				nb_errors++;
			}
		}
		
		print("Total: found " + nb_errors + " errors");
		print("*************************");
		// Closing flushes the buffered lines; the file is still created when nb_errors is 0, and
		// it is then empty.
		writer.close();
        print("File created: " + _outputDir + System.getProperty("file.separator") + _outputFile);
	}
	
	/**
	 * Physical id and majorid of a reference; checkReps compares fathers through both fields.
	 */
	private class RefInformations{
		String pid;
		String majorid;
		
		public RefInformations(String _pid, String _majorid){
			pid = _pid;
			majorid = _majorid;
		}
	}
	
	/**
	 * Instance with the reference it belongs to; checkReps and printSummary read
	 * scopingObject.father from it.
	 */
	private class InstInformations{
		String pid;
		RefInformations father;

		public InstInformations(String _pid, RefInformations _father){
			pid = _pid;
			father = _father;
		}
		
		void setFather(RefInformations _father){
			father = _father;
		}
	}
	
	/**
	 * Rep with two routes to a parent reference: father directly, and through
	 * scopingObject.father. checkReps and printSummary dereference father, scopingObject and
	 * scopingObject.father, so all must be non-null before those calls.
	 */
	private class RepInformations{
		String pid;
		RefInformations father;
		InstInformations scopingObject;
		
		public RepInformations(String _pid, RefInformations _father, InstInformations _scopingobject){
			pid = _pid;
			father = _father;
			scopingObject = _scopingobject;
		}
		
		void setFather(RefInformations _father){
			father = _father;
		}
		
		void setScopingObject(InstInformations _scopingObject){
			scopingObject = _scopingObject;
		}
	}
	
	
	/**
	 * Reps are found by pid only through a linear scan, and nothing prevents two entries with the
	 * same pid.
	 */
	private class RepInfosList extends ArrayList<RepInformations>{
		private static final long serialVersionUID = 1L;

		/**
		 * The replacement is appended, so it moves to the end of the list; when no rep has repPid,
		 * remove is given null and the call acts as a plain add.
		 */
		public void replaceRep(String repPid, RepInformations newInfo){
			remove(getRepInformationsFromPid(repPid));
			add(newInfo);
		}
		
		public List<String> getInstPids(){
			List<String> retPids = new ArrayList<String>();
			// One entry per rep, in list order; duplicates are kept when reps share an instance.
			forEach(rep -> retPids.add(rep.scopingObject.pid));
			return retPids;
		}
		
		public List<String> getInstFatherPids(){
			List<String> retPids = new ArrayList<String>();
			forEach(rep -> retPids.add(rep.scopingObject.father.pid));
			return retPids;
		}
		
		/**
		 * Scans the whole list without stopping, so with duplicate pids the last match wins;
		 * returns null when none matches, and a null pid matches a rep whose pid is null.
		 */
		public RepInformations getRepInformationsFromPid(String pid){
			RepInformations knownRep = null;
			for(RepInformations repItem : this){
				if(Objects.equals(repItem.pid, pid))
					knownRep = repItem;
			}
			
			return knownRep;
		}
		
		/**
		 * Prints nothing unless verbose mode is on, since every line goes through printVerbose.
		 */
		public void printSummary(){
			printVerbose("");
			printVerbose("***** Navigation summary *****");
			for(RepInformations infoItem : this){
				//Verbose	
				printVerbose("	For Rep [" + infoItem.pid + "]:");
				printVerbose("		Rep father is [" + infoItem.father.pid + "] and majorid is [" + infoItem.father.majorid +"]");
				printVerbose("		Inst father is [" + infoItem.scopingObject.father.pid + "] and majorid is [" + infoItem.scopingObject.father.majorid +"]");
			}
			printVerbose("******************************");			
			printVerbose("");
		}
	}
	
	void print(String message){
		System.out.println(message); 
	}
	
	void printVerbose(String message){
		if(_verbose)
			print(message);
	}
	
    /**
     * Lets a QueryIterator drive a for-each loop; every iterator() call shares the same underlying
     * cursor, so the results can be walked only once.
     */
    public class BoIterable implements Iterable<BusinessObjectWithSelect>{
        QueryIterator _it;
        public BoIterable(QueryIterator It){ 
            _it=It; 
        }

        public Iterator<BusinessObjectWithSelect> iterator(){
            return new Iterator<BusinessObjectWithSelect>(){
                public boolean hasNext(){
                    return _it.hasNext();
                }

                // Iterator.next cannot throw the checked MatrixException, so it is wrapped in an
                // unchecked one.
                public BusinessObjectWithSelect next(){
                    try {
                        return _it.next();
                    } catch (MatrixException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }
    }
}
