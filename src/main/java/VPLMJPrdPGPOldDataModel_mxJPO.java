/*
 * Batch program with the same flow: mxMain runs init, which parses options and logs in, then runs
 * run unless help or an error stopped it, and returns 1 when returnStr holds an error. initContext
 * also starts a transaction on _ctx, which run's finally block commits. run queries VPMReference
 * objects whose own hasPGPRep is TRUE or that have an outgoing VPMInstance with hasPGPRep TRUE,
 * optionally narrowed by a free argument matched against name, V_Name or PLM_ExternalID. Matching
 * references and instances are buffered in page and printed in blocks, and the counters are
 * totalled at the end.
 */
import com.dassault_systemes.platform.model.CommonWebException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMJPrdPGPOldDataModel_mxJPO {
	public Context _ctx = null;
	MQLCommand _mql;
	String returnStr = "";
	String _outputFile = "busToDelete.mql";
	String _outputDir = System.getProperty("file.separator") + "tmp";
	boolean _helpAsked = false;
	boolean _verbose = false;
	/**
	 * Last argument that is not a recognised option; when it is empty, run adds no name filter.
	 * With several such arguments only the last is kept.
	 */
	String _argument = "";

	/**
	 * Lines printed so far, across all pages; also used to number each page's range.
	 */
	private long nb_checked = 0;
	private long nb_ref_checked = 0;
	/**
	 * One count per outgoing VPMInstance with hasPGPRep TRUE, so one reference can add several.
	 */
	private long nb_ins_checked = 0;

	/**
	 * Can grow past pageSize, because one reference may add many instance lines and the size is
	 * checked only after each object.
	 */
	private final List<String> page = new ArrayList<>();
    private final int pageSize = 1000;

	/**
	 * Constructor.
	 * @param context
	 * @param args
	 */
	public VPLMJPrdPGPOldDataModel_mxJPO(Context context, String[] args){
	}

	/**
	 * Init method. Check args
	 * @param context
	 * @param args
	 * @throws MatrixException
	 */
	public void init(Context context, String[] args) throws MatrixException {
		try {
			String usage = "	Default call (without arg): " +
					"execute program VPLMJPrdOdtPMR -d " + _outputDir + " -f " + _outputFile;
			_mql = new MQLCommand();
			// -f and -d consume the following argument by advancing i, so their value is never
			// taken as _argument.
			for(int i=0;i<args.length;i++){
				if("-f".equals(args[i])){
					printVerbose("Output file = [" + args[i+1] + "]");
					_outputFile = args[++i];
				}
				else if("-d".equals(args[i])){
					printVerbose("Output directory = [" + args[i+1] + "]");
					_outputDir = args[++i];
				}else if("-help".equals(args[i]) || "-h".equals(args[i])){
					print("	Syntax: execute program VPLMJPrdOdtPMR [-d outputDir] [-f outputFile] [-h|-help] [-v|-verbose]");
					print("	Example of use: execute program VPLMJPrdOdtPMR -d \\drive\\dir -f outputfile.mql -v");
					print(usage);
					_helpAsked = true;
					// Arguments after -h are not parsed and initContext is skipped.
					return;
				}else if("-verbose".equals(args[i]) || "-v".equals(args[i])){
					_verbose = true;
				}else{
					// E.g. args {"-v", "bolt"} set _verbose and _argument = bolt, so run adds a
					// name filter.
					_argument = args[i];
				}
			}

			initContext(context);

		} catch (Exception e) {
			print("Error in init method");
			print(e.getMessage());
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
			// Begins a transaction that run's finally block commits, so run must only follow a
			// successful initContext.
			_ctx.start(true);
			return 0;
		} catch(Exception e) {
			print("Error: initContext ");
			print(e.getMessage());
			e.printStackTrace();
			throw new CommonWebException("Failed to initialize context.");
		}
	}

	/**
	 * finishConnect
	 */
	protected int finishConnect(Context context) throws MatrixException {
		try {
			context.resetContext("svc_user","<PASSWORD>","vplm","VPLM");
			context.resetRole("ctx::VPLMProjectLeader.MyCompany.3DS Collab Space");
			context.setApplication("VPLM");
			print("[INFO] Context user: " + context.getUser() + ". Role: " + context.getRole());
			return 0;
		} catch(Exception e) {
			print("Error: finishConnect");
			print(e.getMessage());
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
	 * Lists the references and instances flagged with a PGP rep, printed page by page.
	 */
	private int run(Context context, String[]args) throws Exception {
		try {
			Query query = new Query();
			query.open(_ctx);
			query.setBusinessObjectType("VPMReference");
			query.setVaultPattern("*");
			StringList laAttrSelect = new StringList("physicalid");
			StringList laBusIdSelect = new StringList();
			laBusIdSelect.add("physicalid");
			// The outer parenthesis opened here is closed after the optional filter, so the name
			// clause is ANDed with the whole PGP OR.
			String expression = "((attribute[LPAbstractReference.V_hasPGPRep]==TRUE || from[VPMInstance].attribute[LPAbstractInstance.V_hasPGPRep]==TRUE) ";
			if(!_argument.equals("")){
				// E.g. the argument ab'c becomes ab?c, giving name ~~ '*ab?c*'.
				String pattern = toMatchPattern(_argument);
				expression += "&& (name ~~ '*" + pattern + "*' ";
				expression += "|| attribute[PLMEntity.V_Name]~~ '*" + pattern + "*' ";
				expression += "|| attribute[PLMEntity.PLM_ExternalID] ~~ '*" + pattern + "*')";
			}
			expression += ")";
			// Printed even when verbose mode is off.
			print(expression);
			query.setWhereExpression(expression);
			laBusIdSelect.add("attribute[LPAbstractReference.V_hasPGPRep]");
			// These multi-valued selects give one value per outgoing VPMInstance; the loop below
			// pairs them by index i, relying on equal length and order.
			laBusIdSelect.add("from[VPMInstance].attribute[LPAbstractInstance.V_hasPGPRep]");
			laBusIdSelect.add("from[VPMInstance].physicalid");
			laBusIdSelect.add("from[VPMInstance].type");
			laBusIdSelect.add("type");

			printVerbose("*** Fetching PrivateReps ***");
			QueryIterator itQuery = query.getIterator(_ctx, laBusIdSelect, (short) 300, laAttrSelect);
			if(!itQuery.hasNext())
				print("No object found in the database ");
			else{
				Iterator<BusinessObjectWithSelect> iterator = new BoIterable(itQuery).iterator();

				while(iterator.hasNext()){
					BusinessObjectWithSelect businessObjectItem = iterator.next();
					if(businessObjectItem != null){
						// A reference matched only through one of its instances passes the query,
						// but its own flag is not TRUE, so only its instance lines are added.
						if(businessObjectItem.getSelectData("attribute[LPAbstractReference.V_hasPGPRep]").equals("TRUE")){
							page.add(businessObjectItem.getSelectData("type") + " FOUND: "
								+ "PID=" + businessObjectItem.getSelectData("physicalid")
								+ " HASPGP=" + businessObjectItem.getSelectData("attribute[LPAbstractReference.V_hasPGPRep]"));
							nb_ref_checked++;
						}
						List<String> inst_haspgp_infos = businessObjectItem.getSelectDataList("from[VPMInstance].attribute[LPAbstractInstance.V_hasPGPRep]");
						List<String> inst_pid_infos = businessObjectItem.getSelectDataList("from[VPMInstance].physicalid");
						List<String> typeList = businessObjectItem.getSelectDataList("from[VPMInstance].type");
						// A null list skips the loop.
						for(int i=0;inst_haspgp_infos != null && i<inst_haspgp_infos.size();++i){
							if(inst_haspgp_infos.get(i).equals("TRUE")){
								page.add(typeList.get(i) + " FOUND: " + "PID=" + inst_pid_infos.get(i) + " HASPGP=" + inst_haspgp_infos.get(i));
								nb_ins_checked++;
							}
						}
					}
					// Flush the page once it is full or after the last object
					if (page.size() >= pageSize || !iterator.hasNext()) {
						// E.g. with nb_checked at 1000 and 1000 buffered lines this prints Objects
						// 1001 to 2000, and the loop below raises nb_checked to 2000.
						print("Objects " + (nb_checked+1) + " to " + (nb_checked + page.size()));
						for (String lineinpage : page) {
							print(lineinpage);
							nb_checked++;
						}
						page.clear();
					}
				}
			}
			printVerbose("****************************");
			// When the loop finishes, every buffered line has been flushed, so this equals
			// REFERENCES plus INSTANCES.
			print("OBJECTS ANALYZED: " + nb_checked);
			print("REFERENCES: " + nb_ref_checked);
			print("INSTANCES: " + nb_ins_checked);
			itQuery.close();
			query.close(context);
		} catch (Exception e) {
			print("Error in run ");
			print(e.getMessage());
			returnStr = e.toString().trim();
			e.printStackTrace();
		} finally {
			// Ends the transaction that initContext started.
			_ctx.commit();
		}

		// Always 0; errors reach mxMain through returnStr.
		return 0;
	}

	/**
	 * Turns a search term into a match pattern that stays inside its quoted literal:
	 * quote and backslash characters are matched by the single-character wildcard.
	 */
	private static String toMatchPattern(String value){
		return value.replace("\\", "?").replace("'", "?");
	}

	void print(String message){
		System.out.println(message);
	}

	void printVerbose(String message){
		if(_verbose)
			print(message);
	}

    /**
     * Adapts a QueryIterator to a standard Iterator; run calls the iterator directly so that it
     * can ask hasNext to detect the last object.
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
