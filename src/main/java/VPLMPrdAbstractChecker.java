/*
 * Shared base for command-line checkers that parses common options, opens an optional trace file
 * and an optional MQL script file, and routes leveled messages to the trace file or standard
 * output. A subclass calls scanDefaultArgs so file names and verbosity are set, then init, which
 * stamps the start time and opens both writers, then writes its output, and finally finalize,
 * which appends the commit footer to the MQL script and closes both writers. Verbosity and page
 * size are static, so every instance in the JVM shares them.
 */
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public abstract class VPLMPrdAbstractChecker 
{
	protected static final String REL_TYPE_PREFIX  	= "";
	protected static final String BUS_TYPE_PREFIX 	= "";
	protected static final String ATTR_PREFIX_PLMENTITY = "PLMEntity.";

	/**
	 * Escaped pipe, usable as a regular expression with String.split to break a string on literal
	 * '|' characters.
	 */
	protected static final String _ELEMENT_FIELD_SEPARATOR_ = "\\|";

	protected static final String MATRIX_TYPE 		= "type";
	protected static final String MATRIX_ID 		= "id";
	protected static final String MATRIX_PID 		= "physicalid";
	protected static final String MATRIX_LID 		= "logicalid";
	protected static final String MATRIX_MID 		= "majorid";
	protected static final String MATRIX_NAME 		= "name";
	protected static final String MATRIX_REVISION 	= "revision";
	protected static final String MATRIX_MAJOR_REVISION = "majorrevision";
	protected static final String MATRIX_MINOR_REVISION = "minorrevision";
	protected static final String MATRIX_MAJOR_ORDER = "majororder";
	protected static final String MATRIX_MINOR_ORDER = "minororder";
	
	protected static final String ATTR_PLM_EXTERNALID = ATTR_PREFIX_PLMENTITY + "PLM_ExternalID";
	protected static final String ATTR_V_NAME 		= ATTR_PREFIX_PLMENTITY + "V_Name";
	protected static final String ATTR_V_DISCIPLINE 	= ATTR_PREFIX_PLMENTITY + "V_discipline";

	protected static final String PATH_ROLE_ATTR = "Role";

	protected static final String ROLE_SEMANTICS_PMRToScopingObject = "PMRToScopingObject";
	protected static final String ROLE_PMRToScopingObject 		= "210";
	protected static final String PATH_TYPE_PMRToScopingOject	= "SemanticRelation";

	protected static final String INST_OWNER_ID_SEL  		= "from.id";
	protected static final String INST_OWNER_PID_SEL  		= "from.physicalid";
	protected static final String INST_OWNER_LID_SEL  		= "from.logicalid";
	protected static final String INST_OWNER_MID_SEL  		= "from.majorid";
	protected static final String INST_OWNER_NAME_SEL 		= "from.name";
	protected static final String INST_OWNER_REVISION_SEL 	= "from.revision";

	protected static final String PATH_TO_OWNER 			= "owner";
	protected static final String PATH_ROLE_ATTR_SEL 		= "attribute[" + PATH_ROLE_ATTR + "]";
	protected static final String PATH_FIRST_ELEMENT_PID_SEL 	= "element[0].physicalid";
	protected static final String PATH_FIRST_ELEMENT_KIND_SEL = "element[0].kind";
	protected static final String PATH_FIRST_ELEMENT_TYPE_SEL = "element[0].type";
	protected static final String PATH_OWNER_ID_SEL  		= "owner.id";
	protected static final String PATH_OWNER_PID_SEL  		= "owner.physicalid";
	protected static final String PATH_OWNER_LID_SEL  		= "owner.logicalid";
	protected static final String PATH_OWNER_MID_SEL  		= "owner.majorid";
	protected static final String PATH_OWNER_REVISION_SEL 	= "owner.revision";
	
	/**
	 * Page size handed to query iterators; scanDefaultArgs does not reset it, so a value set by
	 * one run stays for later instances in the same JVM.
	 */
	protected static int _nPageSizeForIter = 300;
	protected static final int _nMaxPageSize = 300;

	protected Date _dateStart 				= null;
	protected BufferedWriter	_writer 		= null;
	protected BufferedWriter	_mqlWriter 		= null;
	protected String			_sOutFileName 	= null;
	protected String			_sMqlFileName 	= null;
	/**
	 * A message is emitted only when this level is at least the message's level, so at 0 only
	 * level-0 (or lower) messages appear.
	 */
	protected static int		_nVerboseLvl	= 0;


	/**
	 * Later occurrences of an option override earlier ones, and an option that needs a value is
	 * ignored when it is the last argument. Unknown arguments are skipped so a subclass can scan
	 * the same array for its own options. A non-numeric verbosity or page-size value throws
	 * NumberFormatException to the caller.
	 */
	protected void scanDefaultArgs(String[] args) throws Exception, IOException
	{
		_sOutFileName = null;
		_sMqlFileName = null;
		_nVerboseLvl = 0;
		for (int i=0; i<args.length; i++)
		{
			if ("-verbose".equals(args[i]))
				_nVerboseLvl = 1;
			else if ("-superverbose".equals(args[i]))
				_nVerboseLvl = 2;
			else if ("-verboselvl".equals(args[i]) && (i+1 < args.length) )
			{
				// Advancing here consumes the value so the loop does not test it as an option.
				i++;
				_nVerboseLvl = Integer.parseInt(args[i]);
			}
			else if ("-outputFile".equals(args[i]) && (i+1 < args.length) )
			{
				i++;
				_sOutFileName = args[i];
			}
			else if ("-mqlFile".equals(args[i]) && (i+1 < args.length) )
			{
				i++;
				_sMqlFileName = args[i];
			}
			else if ("-pagesize".equals(args[i]) && (i+1 < args.length) )
			{
				i++;
				// Only the upper bound is applied: 500 becomes 300, while 120 is kept as given.
				_nPageSizeForIter = Integer.valueOf(args[i]);
				if ( _nPageSizeForIter > _nMaxPageSize)
					_nPageSizeForIter = _nMaxPageSize;
			}
		}
	}
	/**
	 * Order matters: the trace banner prints _dateStart, and the trace file must exist before
	 * initMqlFile so its level-2 message reaches the file.
	 */
	protected void init() throws IOException
	{
		initDate();
		initTraceFile();
		initMqlFile();
	}
	/**
	 * The footer is written before closing because closeWriters nulls _mqlWriter; a second call
	 * finds both writers null and does nothing.
	 */
	@Override
	protected void finalize() throws IOException
	{
		finalizeMqlFile();
		closeWriters();	
	}
	

	// Private
	private void initDate()
	{
		_dateStart = new Date();		
	}
	/**
	 * Opened in append mode, so successive runs add to one trace file; the banner is level 0, so
	 * it is written whenever verbosity is zero or more.
	 */
	private void initTraceFile() throws IOException
	{
		if ( _writer != null )
			System.out.println("writer not null");
		if (_sOutFileName != null)
		{
			_writer = initFile(_sOutFileName, true); 
			if (_writer != null)
				checkerMessage("\n************************\nVPLMPrdPrivateRepChecker - Started " + _dateStart.toString(),0);
		}
	}
	/**
	 * The file is truncated and opens with a comment header and "start transaction", so every
	 * command written later falls inside the transaction that finalizeMqlFile commits. The else
	 * branch is reached only for an empty name, since initFile returns null then.
	 */
	private void initMqlFile() throws IOException
	{
		if (_sMqlFileName != null)
		{
			_mqlWriter = initFile(_sMqlFileName, false);
			if (_mqlWriter != null)
			{
				Date date = new Date();
				checkerMessage("MQL file initialized:"+_sMqlFileName,2);
				_mqlWriter.write("#\n");
				_mqlWriter.write("# MQL file generated by VPLMPrdChecker - " + date.toString() +"\n");
				_mqlWriter.write("#\n");
				_mqlWriter.write("\n");
				_mqlWriter.write("start transaction\n");
				_mqlWriter.write("\n");
				_mqlWriter.flush();
			}
			else
				checkerMessage("MQL file could not be initialized",0);
		}
	}
	/**
	 * Leaves the writer open; closeWriters flushes and closes it.
	 */
	private void finalizeMqlFile() throws IOException
	{
		if (_mqlWriter != null)
		{
			Date date = new Date();
			_mqlWriter.write("\n" + "commit transaction\n" );
			_mqlWriter.write("\n");					
			_mqlWriter.write("#\n");
			_mqlWriter.write("# Generation complete - " + date.toString() + "\n");
			_mqlWriter.write("#\n");					
			_mqlWriter.flush();

		}
	}
	/**
	 * Returns null for a null or empty name rather than throwing; a path that cannot be opened
	 * throws FileNotFoundException. Text is encoded with the platform default charset.
	 */
	private BufferedWriter initFile(String fileName, boolean bAppend) throws IOException
	{
		BufferedWriter writer = null;
		if (fileName != null && fileName.length() != 0)
			writer = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(fileName, bAppend)));
		
		return writer;
	}
	/**
	 * Each writer is nulled after closing, so calling this again is a no-op.
	 */
	private void closeWriters() throws IOException
	{
		if (_writer != null)
		{
			_writer.flush();
			_writer.close();
			_writer = null;
		}
		if (_mqlWriter != null)
		{
			_mqlWriter.flush();
			_mqlWriter.close();
			_mqlWriter = null;
		}
	}

	protected void checkerMessage(String sMessage, int nLvl)
	{
		checkerMessage(sMessage,nLvl,false);
	}
	/**
	 * Example: with -verbose (level 1), level-2 messages are dropped. Trace-file lines are flushed
	 * one by one; without a trace file the message goes to standard output. If writing fails, the
	 * message is printed to standard output instead.
	 */
	protected void checkerMessage(String sMessage, int nLvl, boolean bWithDate)
	{
		try
		{
			if ( _nVerboseLvl >= nLvl )
			{
				if (_writer != null)
				{
					_writer.write(sMessage);
					if (bWithDate)
					{
						Date date = new Date();
						_writer.write(" [" + date.toString() + "]");
					}
					_writer.write("\n");
					_writer.flush();
				}
				else
				{
					if (bWithDate)
					{
						Date date = new Date();
						sMessage += " [" + date.toString() + "]";
				        System.out.println(sMessage);  
					}						
					else
				        System.out.println(sMessage);  
				}
			}
		}
		catch (IOException e)
		{	 
		    // The fallback prints the text without the date suffix, because the writer branch
		    // never appends it to sMessage.
		    System.out.println(sMessage);   
		}
	}
	/**
	 * Emits a date marker line at the given verbosity level.
	 */
	protected void traceDate(int nVerbose) throws IOException
	{
		Date date = new Date();
		checkerMessage("* " + date.toString(), nVerbose);
	}



}
