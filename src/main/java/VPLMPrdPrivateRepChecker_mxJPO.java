import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

// ! Checker for PrivateRep corruptions

public class VPLMPrdPrivateRepChecker_mxJPO extends VPLMPrdAbstractPrivateRepChecker
{

	// BO counters
	private int _nbCheckedRef;
	private int _nbCheckedInst;
	private int _nbCheckedPrivateReps;
	private int _nbCorruptions;

	// env
	private static String _sCleanMultiAggCorruption = System.getenv("PS_MULTIAGG_CORRUPTION");

	// Large data
	private Set<String> _setOfCheckedPrivateRepPid;

	// CLI variables
	private String _sListUserMIDRef = null;
	private String _sListUserMIDInst = null;
	private String _sListUserMIDPrivateRep = null;
	private String _sNameFilter = null;
	private boolean _bCheckRef = false;
	private boolean _bCheckInst = false;
	private boolean _bCheckPrivateRep = false;
	public boolean _bProcessMinorData = false;

	/*****************************************************
	 * Corruption structure Description
	 * 
	 *****************************************************/
	public abstract class PrivateRepCorruption
	{
		// Corruption 'object' Description
		public boolean _bIsWarning = false;
		public boolean _bIgnoreAggregationIssue = false;
		PointingPrivateRep _ppr;
		PointedScopingObject _pso;
		String _scopingPid = null;
		String _scopingType = null;
		boolean _scopingIsReference;

		PrivateRepCorruption()
		{
		}

		PrivateRepCorruption(PointingPrivateRep i_ppr, PointedScopingObject i_pso) throws IOException
		{
			setPso(i_pso);
			setPpr(i_ppr);
		}

		public void setPpr(PointingPrivateRep i_ppr)
		{
			if (i_ppr != null)
			{
				checkerMessage("setPpr[" + i_ppr + "]", 5);
				_ppr = i_ppr;
				if (_scopingType == null)
				{
					_scopingType = i_ppr._targetType;
				}
				if (i_ppr._targetKind != null)
				{
					if (i_ppr._targetKind.equals("connection"))
					{
						_scopingIsReference = false;
					} else if (i_ppr._targetKind.equals("businessobject"))
					{
						_scopingIsReference = true;
					}
				}
			} else
			{
				checkerMessage("setPpr[null]", 5);
			}
		}

		public void setPso(PointedScopingObject i_pso)
		{
			if (i_pso != null)
			{
				_pso = i_pso;
				_scopingPid = _pso._pid;
				_scopingIsReference = _pso._bIsReference;

				if (i_pso._m1type != null)
					_scopingType = _pso._m1type;
			}
		}

		public String getScopingString()
		{
			String scopingMsg = null;
			if (_pso != null)
				scopingMsg = "ScopingObject[" + _pso + "]";
			else
				scopingMsg = "ScopingObject[" + _scopingType + " / " + _scopingPid + "]";
			return scopingMsg;
		}

		public String getPrivateRepString()
		{
			String pprMsg = null;
			if (_ppr != null)
				pprMsg = "PrivateRep[" + _ppr + "]";
			else
				pprMsg = "PrivateRep[unset]";
			return pprMsg;
		}

		// Corruption String to display in report and log

		public abstract String getMQLComment();

		// MQL script

		public String getMQLCommand()
		{
			if (canBeFixed())
			{
				return "# MQL fix command not defined.";
			} else
			{
				return "# Cannot be fixed.";
			}
		}

		public abstract boolean canBeFixed();

	} // end public abstract class PrivateRepCorruption


		
	// PrivateRep Corruptions attached to a pointed scoping object

	// Class ScopingObjectAttributeToUpdate
	// ///////////////////////////////////////////////////////////
	// Correction is update scoping object PGP/PMR attribut
	abstract class ScopingObjectAttributeToUpdate extends PrivateRepCorruption
	{
		String _activity;
		String _sNewValue;

		ScopingObjectAttributeToUpdate(PointedScopingObject i_pso, String i_sAct, String sNewAttrValue) throws IOException
		{
			super();
			setPso(i_pso);
			_activity = i_sAct;
			_sNewValue = sNewAttrValue;
			checkerMessage("New ScopingObjectAttributeToUpdate " + getScopingString() + " " + _activity + " " + _sNewValue, 4);
		}

		public boolean canBeFixed()
		{
			return true;
		}

		public String getMQLCommand()
		{
			String sNewMQL = "";
			String sPhysType = "";
			String sAttr = "";
			if (_scopingIsReference)
			{
				sPhysType = "bus";
				if (_activity == "PGP")
					sAttr = "LPAbstractReference.V_hasPGPRep";
				else if (_activity == "PMR")
					sAttr = "LPAbstractReference.V_hasInstanciationDefinition";
			} else
			{
				sPhysType = "connection";
				if (_activity == "PGP")
					sAttr = "LPAbstractInstance.V_hasPGPRep";
				else if (_activity == "PMR")
					sAttr = "LPAbstractInstance.V_hasInstanciationValue";
			}
			sNewMQL = "mod " + sPhysType + " " + _scopingPid + " " + sAttr + " " + _sNewValue + ";";

			return sNewMQL;
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class ScopingObjectAttributeToUpdate[FALSE]
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_Uni10 extends ScopingObjectAttributeToUpdate
	{
		PrivateRepCorruption_Uni10(PointedScopingObject i_pso, String i_sAct) throws IOException
		{
			super(i_pso, i_sAct, "FALSE");
		}

		public String getMQLComment()
		{
			return "COR_UNI_10 " + getScopingString() + " Activity[" + _activity + "] - No valid PrivateRep";
		}
	}

	// ///////////////////////////////////////////////////////////
	// Class ScopingObjectAttributeToUpdate[TRUE]
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_Uni01 extends ScopingObjectAttributeToUpdate
	{

		boolean _bCompleteList;

		PrivateRepCorruption_Uni01(PointedScopingObject i_pso, PointingPrivateRep i_ppr, String i_sAct, boolean i_bCompleteList) throws IOException
		{
			super(i_pso, i_sAct, "TRUE");
			setPpr(i_ppr);
			_bCompleteList = i_bCompleteList;
		}

		public String getMQLComment()
		{
			String sMsg = null;
			if (_bCompleteList)
				sMsg = "COR_UNI_01 " + getScopingString() + " Activity[" + _activity + "] " + getPrivateRepString() + " - PrivateRep not expected";
			else
				sMsg = "COR_UNI_01 " + getScopingString() + " Activity[" + _activity + "] " + getPrivateRepString()
						+ " - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked !";

			return sMsg;
		}

		public boolean canBeFixed()
		{
			if (_bCompleteList)
				return true;
			else
				return false;
		}

		public String getMQLCommand()
		{
			String sNewMQL = "";
			if (_bCompleteList)
			{
				sNewMQL = "disconnect bus " + _ppr._ownerPid + " relationship " + "LPPrivateRepInstance" + " to " + _ppr._pid
						+ " preserve;";
			} else
			{
				sNewMQL = "# This error cannot be fixed and this emssage should not be discplayed :) The ScopingObject " + getScopingString() + " must be rechecked !";
			}

			return sNewMQL;
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_UnixN
	// ///////////////////////////////////////////////////////////
	abstract class PrivateRepCorruption_UnixN extends PrivateRepCorruption
	{

		List<PointingPrivateRep> _listValidPrivateReps;
		String _activity;

		PrivateRepCorruption_UnixN(PointedScopingObject i_pso, List<PointingPrivateRep> i_validPrivateRepsList, String i_activity) throws IOException
		{
			super();
			setPso(i_pso);
			_listValidPrivateReps = new ArrayList<PointingPrivateRep>(i_validPrivateRepsList.size());
			_listValidPrivateReps.addAll(i_validPrivateRepsList);
			_activity = i_activity;
		}

		public boolean canBeFixed()
		{
			return false;
		}

		public String getDisconnectMQL(List<PointingPrivateRep> i_listPrivateReps)
		{
			String sMQLCommandExec = "";
			{
				boolean bFirst = true;
				for (PointingPrivateRep iterPrivateRep : i_listPrivateReps)
				{
					if (bFirst == false)
					{
						sMQLCommandExec = sMQLCommandExec + "\n";
					}
					sMQLCommandExec = sMQLCommandExec + "disconnect bus " + iterPrivateRep._ownerPid + " relationship " + "LPPrivateRepInstance"
							+ " to " + iterPrivateRep._pid + " preserve;";
					bFirst = false;
				}
			}
			return sMQLCommandExec;
		}

		public String buildPrivateRepIDs(List<PointingPrivateRep> i_listValidPrivateReps)
		{
			String sPrivateRepIDs = "";
			{
				boolean bFirst = true;
				for (PointingPrivateRep iterPrivateRep : i_listValidPrivateReps)
				{
					if (bFirst == false)
					{
						sPrivateRepIDs = sPrivateRepIDs + ";";
					}
					sPrivateRepIDs = sPrivateRepIDs + iterPrivateRep._pid;
					bFirst = false;
				}
			}
			return sPrivateRepIDs;
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_Uni0N
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_Uni0N extends PrivateRepCorruption_UnixN
	{
		PrivateRepCorruption_Uni0N(PointedScopingObject i_pso, List<PointingPrivateRep> i_validPrivateRepsList, String i_activity) throws IOException
		{
			super(i_pso, i_validPrivateRepsList, i_activity);
		}

		public String getMQLComment()
		{
			String sPrivateRepIDs = buildPrivateRepIDs(_listValidPrivateReps);

			return "COR_UNI_0N " + getScopingString() + " Activity[" + _activity + "] PrivateReps[" + sPrivateRepIDs + "] - Too many (" + _listValidPrivateReps.size() + ")";
		}

		public boolean canBeFixed()
		{
			return true;
		}

		public String getMQLCommand()
		{
			return getDisconnectMQL(_listValidPrivateReps);
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_Uni1N
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_Uni1N extends PrivateRepCorruption_UnixN
	{
		PrivateRepCorruption_Uni1N(PointedScopingObject i_pso, List<PointingPrivateRep> i_validPrivateRepsList, String i_activity) throws IOException
		{
			super(i_pso, i_validPrivateRepsList, i_activity);
		}

		public String getMQLComment()
		{
			String sPrivateRepIDs = buildPrivateRepIDs(_listValidPrivateReps);

			return "COR_UNI_1N " + getScopingString() + " Activity[" + _activity + "] PrivateReps[" + sPrivateRepIDs + "] - Too many PrivateReps (" + _listValidPrivateReps.size() + ")";
		}

		public boolean canBeFixed()
		{
			return false;
		}

	}

	// PrivateRep corruptions

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_NotAgg
	// ///////////////////////////////////////////////////////////
	// Correction is the orphan cleaning rule
	class PrivateRepCorruption_NotAgg extends PrivateRepCorruption
	{
		PrivateRepCorruption_NotAgg(PointingPrivateRep i_ppr, PointedScopingObject i_pso, String i_sScopingPid) throws IOException
		{
			super(i_ppr, i_pso);
			if (i_pso == null)
				_scopingPid = i_sScopingPid;
			_bIsWarning = true;
		}

		public String getMQLComment()
		{
			return "COR_AGG_NO (warning) " + getPrivateRepString() + " " + getScopingString() + " - PrivateRep not aggregated";
		}

		public boolean canBeFixed()
		{
			return true;
		}

		public String getMQLCommand()
		{
			return "# Please execute the rule to clean orphan aggregated representations";
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_NoScoping
	// ///////////////////////////////////////////////////////////
	// Correction delete PrivateRep
	class PrivateRepCorruption_NoScoping extends PrivateRepCorruption
	{
		PrivateRepCorruption_NoScoping(PointingPrivateRep i_ppr, String i_sScopingPid) throws IOException
		{
			super();
			setPpr(i_ppr);
			_scopingPid = i_sScopingPid;
		}

		public String getMQLComment()
		{
			return "COR_NOSO " + getPrivateRepString() + " " + getScopingString() + " - Scoping object not found";
		}

		public boolean canBeFixed()
		{
			return true;
		}

		public String getMQLCommand()
		{
			return "delete bus " + _ppr._pid + ";";
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_MultiAgg
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_MultiAgg extends PrivateRepCorruption
	{
		List<String> _listOwnerPIDs;
		String _sActualOwnerPid;
		boolean _bScopingUnicity = false;

		PrivateRepCorruption_MultiAgg(PointingPrivateRep i_ppr, PointedScopingObject i_pso, List<String> i_listOwnerPIDs) throws IOException
		{
			super(i_ppr, i_pso);

			_listOwnerPIDs = new ArrayList<String>(i_listOwnerPIDs);
			_sActualOwnerPid = null;

			_bScopingUnicity = i_pso.getUnicityForDiscipline(_ppr._discipline);

			// Find correct owner
			for (String iterPid : _listOwnerPIDs)
			{
				if (iterPid.equals(_pso._ownerPid))
				{
					if (_sActualOwnerPid == null)
					{
						checkerMessage("Actual owner found : " + iterPid, 4);
						_sActualOwnerPid = iterPid;
					} else
					{
						checkerMessage("Same actual owner !!", 4);
					}
				} else
				{
					checkerMessage("Invalid owner : " + iterPid, 4);
				}
			}

			// In case of scoping unicity false -> do not keep any repinst
			if (!_bScopingUnicity)
			{
				checkerMessage("Scoping unicity false -> do not keep any repinst", 3);
			}

			// just a warning if env is not set to "clean"
			if ((_sCleanMultiAggCorruption == null) || !_sCleanMultiAggCorruption.equals("clean"))
			{
				_bIgnoreAggregationIssue = true;
			}
		}

		public String getMQLComment()
		{
			if (_sCleanMultiAggCorruption == null)
				return "";

			String sOwnerList = "";
			{
				boolean bFirst = true;
				for (String iterOwnerPID : _listOwnerPIDs)
				{
					if (bFirst == false)
					{
						sOwnerList = sOwnerList + ";";
					}
					sOwnerList = sOwnerList + iterOwnerPID;
					bFirst = false;
				}
			}
			return "COR_AGG_MU (warning) " + getPrivateRepString() + " " + getScopingString() + " - PrivateRep multi aggregated under [" + sOwnerList + "], but owner should be ["
					+ _pso + "]" + " - Scoping unicity attribute is " + _bScopingUnicity;
		}

		public boolean canBeFixed()
		{
			if ((_sCleanMultiAggCorruption != null) && _sCleanMultiAggCorruption.equals("clean"))
			{
				return true;
			} else
			{
				return false;
			}

		}

		public String getMQLCommand()
		{
			if ((_sCleanMultiAggCorruption != null) && _sCleanMultiAggCorruption.equals("clean"))
			{
				String sMQLCommandExec = "";
				{
					boolean bFirst = true;
					for (String iterOwnerPID : _listOwnerPIDs)
					{
						if (bFirst == false)
						{
							sMQLCommandExec = sMQLCommandExec + "\n";
						}

						if ((iterOwnerPID.equals(_sActualOwnerPid)) && _bScopingUnicity)
						{
							// Actual owner with scoping unicity -> keep it
						} else
						{
							if (iterOwnerPID.equals(_sActualOwnerPid))
							{
								// multiAgg exists but scoping flag is false - actual owner needs to be
								// disconnected
								sMQLCommandExec = sMQLCommandExec + "# This owner [" + iterOwnerPID + "] is ok but the scoping unicity attribut is false -> disconnect\n";
							}

							sMQLCommandExec = sMQLCommandExec + "# disconnect bus " + iterOwnerPID + " relationship " + "LPPrivateRepInstance"
									+ " to " + _ppr._pid + " preserve; " + "# Uncomment this line only if you know what you are doing...";
						}

						bFirst = false;
					}
				}
				return sMQLCommandExec;
			} else
			{
				return "";
			}

		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_BadAgg
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_BadAgg extends PrivateRepCorruption
	{
		PrivateRepCorruption_BadAgg(PointingPrivateRep i_ppr, PointedScopingObject i_pso) throws IOException
		{
			super(i_ppr, i_pso);
		}

		public String getMQLComment()
		{
			return "COR_AGG_BAD " + getPrivateRepString() + " " + getScopingString() + " - PrivateRep aggregated under [" + _ppr._ownerPid + "] Owner should be [" + _pso._ownerPid
					+ "]";
		}

		public boolean canBeFixed()
		{
			return false;
		}

	}

	// ///////////////////////////////////////////////////////////
	// Class PrivateRepCorruption_BadDiscipline
	// ///////////////////////////////////////////////////////////
	class PrivateRepCorruption_BadDiscipline extends PrivateRepCorruption
	{
		PrivateRepCorruption_BadDiscipline(PointingPrivateRep i_ppr, PointedScopingObject i_pso) throws IOException
		{
			super(i_ppr, i_pso);
		}

		public String getMQLComment()
		{
			return "COR_DIS " + getPrivateRepString() + " " + getScopingString() + " - Invalid discipline";
		}

		public boolean canBeFixed()
		{
			return false;
		}

	}

	// ///////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////
	public VPLMPrdPrivateRepChecker_mxJPO(Context context, String[] args)
	{
	}

	// ///////////////////////////////////////////////////////////
	// Init
	// ///////////////////////////////////////////////////////////

	public void initForNewCommand() throws IOException
	{
		super.init();

		// Reset all counters
		_nbCheckedRef = 0;
		_nbCheckedInst = 0;
		_nbCheckedPrivateReps = 0;
		_nbCorruptions = 0;

		_setOfCheckedPrivateRepPid = new HashSet<String>();

		checkerMessage("Verbose Level:" + _nVerboseLvl, 1);

	}
	// ///////////////////////////////////////////////////////////
	// Dump Msg
	// ///////////////////////////////////////////////////////////

	public void DumpCorruption(PrivateRepCorruption i_cor) throws IOException
	{
		// get corruption as a msg
		if (i_cor != null)
		{
			String sMsg = "	" + i_cor.getMQLComment();
			// if not fixable add it to the msg
			if (!i_cor.canBeFixed())
				sMsg += " [NOT FIXABLE]";
			checkerMessage(sMsg, 0);
		}
	}

	// ///////////////////////////////////////////////////////////
	// Dump MQL
	// ///////////////////////////////////////////////////////////

	public void DumpMQL(PrivateRepCorruption i_cor) throws IOException
	{
		if (_mqlWriter != null)
		{
			if (i_cor != null)
			{
				_mqlWriter.write("# " + i_cor.getMQLComment());
				_mqlWriter.write("\n");
				_mqlWriter.write(i_cor.getMQLCommand());
				_mqlWriter.write("\n");
				_mqlWriter.write("\n");
				_mqlWriter.flush();
			}
		}
	}

	// ///////////////////////////////////////////////////////////
	// Private methods
	// ///////////////////////////////////////////////////////////

	/*******************************************************************************
	 * validatePrivateRepAggregation()
	 * 
	 * Build corruption if PrivateRep is not under the correct owner
	 * 
	 * @return A PrivateRepCorruption, null otherwise
	 *******************************************************************************/
	private PrivateRepCorruption validatePrivateRepAggregation(PointingPrivateRep i_ppr, PointedScopingObject i_pso, String i_sScopingPid, List<PrivateRepCorruption> corruptions)
			throws IOException, Exception
	{
		checkerMessage(">> validatePrivateRepAggregation", 4);

		PrivateRepCorruption cor = null;

		if (i_ppr == null)
		{
			checkerMessage("ERR_NULL PrivateRep is null", 0);
			throw new Exception("ERR_NULL PrivateRep is null");
		}

		if ((i_ppr._ownerPid == null) || (i_ppr._ownerPid.equals("")))
		{
			// corruption, private rep not aggregated
			checkerMessage("PrivateRepCorruption_NotAgg", 3);
			cor = new PrivateRepCorruption_NotAgg(i_ppr, i_pso, i_sScopingPid);
		}
		// check owner == scoping
		else if (i_pso == null)
		{
			// corruption, scoping not found
			checkerMessage("PrivateRepCorruption_NoScoping", 3);
			cor = new PrivateRepCorruption_NoScoping(i_ppr, i_sScopingPid);
		}

		else if (!i_ppr._ownerPid.equals(i_pso._ownerPid))
		{
			String sOwners[] = i_ppr._ownerPid.split("\u0007");
			if (sOwners.length > 1)
			{
				checkerMessage("PrivateRepCorruption_MultiAgg", 3);
				List<String> listOwnerPIDs = new ArrayList<String>();
				for (String iterOwnerPID : sOwners)
				{
					listOwnerPIDs.add(iterOwnerPID);
				}
				cor = new PrivateRepCorruption_MultiAgg(i_ppr, i_pso, listOwnerPIDs);
			} else
			{
				// corruption, within another owner
				checkerMessage("PrivateRepCorruption_BadAgg", 3);
				cor = new PrivateRepCorruption_BadAgg(i_ppr, i_pso);
			}
		}

		if (cor == null)
		{
			checkerMessage("	Aggregation OK - Owner[" + i_ppr._ownerPid + "]", 3);
		} else
		{
			checkerMessage("	PrivateRep aggregation KO !", 4);
		}

		return cor;
	}

	/*******************************************************************************
	 * validatePrivateRepDiscipline()
	 * 
	 * @return A PrivateRepCorruption, null otherwise
	 *******************************************************************************/
	protected PrivateRepCorruption validatePrivateRepDiscipline(PointingPrivateRep i_ppr, PointedScopingObject i_pso, List<PrivateRepCorruption> corruptions) throws IOException
	{
		checkerMessage(">> validatePrivateRepDiscipline", 4);

		PrivateRepCorruption cor = null;
		if (!(i_ppr._discipline.equals("PGPRep")) && !(i_ppr._discipline.equals("InstanciationDefinition")) && !(i_ppr._discipline.equals("InstanciationValue")))
		{
			// corruption, bad discipline
			cor = new PrivateRepCorruption_BadDiscipline(i_ppr, i_pso);
		}

		else
			checkerMessage("	Discipline OK [" + i_ppr._discipline + "]", 3);

		return cor;
	}

	/*******************************************************************************
	 * validateUnicityAttribute()
	 * 
	 * @return A PrivateRepCorruption, null otherwise
	 *******************************************************************************/
	protected PrivateRepCorruption validateUnicityAttribute(PointedScopingObject i_pso, List<PointingPrivateRep> i_validPrivateRepsList, boolean i_bCompleteList, String i_activity,
			List<PrivateRepCorruption> corruptions) throws IOException, Exception
	{
		checkerMessage(">> validateUnicityAttribute", 4);

		int nValidPrivateRepsCount = 0;
		if (i_validPrivateRepsList != null)
		{
			nValidPrivateRepsCount = i_validPrivateRepsList.size();
		}

		boolean bUnicityAttributeValue = false;

		// We have an unicity attribute with the scoping object
		if (i_activity.equals("PGP"))
			bUnicityAttributeValue = i_pso._bHasPGP;
		else if (i_activity.equals("PMR"))
			bUnicityAttributeValue = i_pso._bHasPMR;
		else
		{
			throw new Exception("ERR_ Unknown activity[" + i_activity + "]");
		}

		checkerMessage("	nValidPrivateReps=" + nValidPrivateRepsCount + "-bUnicityAttributeValue=" + bUnicityAttributeValue + "-iActivity=" + i_activity, 4);

		PrivateRepCorruption cor = null;
		if (nValidPrivateRepsCount == 0)
		{
			if (bUnicityAttributeValue)
			{
				cor = new PrivateRepCorruption_Uni10(i_pso, i_activity);
			}

		} else if (nValidPrivateRepsCount == 1)
		{
			// 1 PRIVATE_REP
			if (!bUnicityAttributeValue)
			{
				cor = new PrivateRepCorruption_Uni01(i_pso, i_validPrivateRepsList.get(0), i_activity, i_bCompleteList);
			}
		} else
		{
			// N private reps
			if (!i_bCompleteList)
			{
				throw new Exception("ERR_COMPL How did we get here ?");
			} else if (!bUnicityAttributeValue)
			{
				cor = new PrivateRepCorruption_Uni0N(i_pso, i_validPrivateRepsList, i_activity);
			} else
			{
				cor = new PrivateRepCorruption_Uni1N(i_pso, i_validPrivateRepsList, i_activity);
			}

		}

		// nothing - good
		if (cor == null)
		{
			checkerMessage("	Unicity attribute OK - Activity[" + i_activity + "]", 3);
		} else
		{
			checkerMessage("	Unicity attribute KO ! Activity[" + i_activity + "]", 4);
		}

		return cor;

	}

	/*******************************************************************
	 * Check each pointed scoping object against its pointing private reps
	 * 
	 * @param psoBOs
	 *            the list of scoping objects to be checked
	 * @throws MatrixException
	 * @throws IOException
	 *******************************************************************/

	private void checkPointedScopingObjects(Context context, List<PointedScopingObject> psoBOs, List<PrivateRepCorruption> corruptions) throws MatrixException, IOException, Exception
	{
		checkerMessage(">> checkPointedScopingObjects", 4);

		if ((null == psoBOs) || psoBOs.isEmpty())
		{
			checkerMessage("No ScopingObject to check...", 1);
			return;
		}

		// Get the list of bos pid to be checked
		ArrayList<String> scopingObjectPIDs = new ArrayList<String>();
		for (PointedScopingObject pso : psoBOs)
		{
			scopingObjectPIDs.add(pso.getPid());
			checkerMessage("ScopingObject[" + pso + "]", 4);
		}

		checkerMessage("** Retrieving pointing PrivateReps...", 2, true);

		// For all scoping objects, get the list of pointing PrivateReps
		// Map of pid -> pointingRep
		Map<String, List<PointingPrivateRep>> pointingPrivateRepsMap = queryPointingPrivateRepsFromScopingPID(context, scopingObjectPIDs);

		for (PointedScopingObject pso : psoBOs)
		{
			if (pso._bIsReference)
			{
				_nbCheckedRef++;
			} else
			{
				_nbCheckedInst++;
			}

			// now run through bos check pointing pprs
			checkerMessage("Checking ScopingObject[" + pso + "] PGP[" + pso._bHasPGP + "] PMR[" + pso._bHasPMR + "]", 1);
			List<PointingPrivateRep> PMRReps = null;
			List<PointingPrivateRep> PGPReps = null;
			List<PointingPrivateRep> pointingPrivateReps = pointingPrivateRepsMap.get(pso.getPid());

			if ((null == pointingPrivateReps) || pointingPrivateReps.isEmpty())
			{
				checkerMessage("	No PrivateRep to check", 3);
			} else
			{
				checkerMessage("	" + pointingPrivateReps.size() + " pointing private reps", 3);
				for (PointingPrivateRep pPR : pointingPrivateReps)
				{
					checkerMessage("	Checking associated PrivateRep[" + pPR + "]", 2);

					// Check we are not processing twice the same PrivateRep
					if (!_setOfCheckedPrivateRepPid.add(pPR._pid))
					{
						checkerMessage("	PrivateRep[" + pPR + "] has already been checked - should not happen here ! Double PMRToScoping SR ? SO checked twice ?", 0);
					}

					// validate PGPRep aggregation
					PrivateRepCorruption cor = validatePrivateRepAggregation(pPR, pso, pso.getPid(), corruptions);

					if ((cor == null) || cor._bIgnoreAggregationIssue)
					{
						if (cor != null)
						{
							// only dump corruption if ENV is defined
							checkerMessage("_bIgnoreAggregationIssue - dumping cor", 4);
							if (_sCleanMultiAggCorruption != null)
							{
								DumpCorruption(cor);
							}
							cor = null;
						}

						cor = validatePrivateRepDiscipline(pPR, pso, corruptions);
						if (cor == null)
						{
							// validate discipline - PGP XOR PR
							if (pPR._discipline.equals("PGPRep"))
							{
								// PGPRep

								if (PGPReps == null)
									PGPReps = new ArrayList<PointingPrivateRep>(1);
								PGPReps.add(pPR);

							} else
							{
								// PMR rep
								if (PMRReps == null)
									PMRReps = new ArrayList<PointingPrivateRep>(1);
								PMRReps.add(pPR);
							}
						}
					}

					if (cor != null)
					{
						DumpCorruption(cor);
						DumpMQL(cor);
						if ((corruptions != null) && (cor.canBeFixed()))
							corruptions.add(cor);
						if (cor._bIsWarning)
						{
							checkerMessage("	Warning, ignored in counter", 3);
							continue;
						}

						_nbCorruptions++;
					} // end if cor!=null
				} // end PPRepBO
			} // end pointingPPRepMap.get
			// Check expected PGP and PMR unicity attributes
			PrivateRepCorruption cor = validateUnicityAttribute(pso, PGPReps, true, "PGP", corruptions);
			if (cor != null)
			{
				DumpCorruption(cor);
				DumpMQL(cor);
				if ((corruptions != null) && (cor.canBeFixed()))
					corruptions.add(cor);
			}
			PrivateRepCorruption cor2 = validateUnicityAttribute(pso, PMRReps, true, "PMR", corruptions);
			if (cor2 != null)
			{
				DumpCorruption(cor2);
				DumpMQL(cor2);
				if ((corruptions != null) && (cor2.canBeFixed()))
					corruptions.add(cor2);
			}

			if ((cor == null) && (cor2 == null))
			{
				// Scoping OK
				checkerMessage("	ScopingObject OK", 3);
			} else
			{
				_nbCorruptions++;
			}

		} // end for(BusinessObject po)
	}

	// ! Check the pointingPrivateReps
	// @param pprs
	// a list containing objects having to be checked
	private void checkPointingPrivateReps(Context context, List<PointingPrivateRep> pprs, List<PrivateRepCorruption> corruptions) throws MatrixException, IOException, Exception
	{
		checkerMessage(">> checkPointingPrivateReps", 4);

		if ((null == pprs) || pprs.isEmpty())
		{
			checkerMessage("No PrivateRep to check !", 2);
			return;
		}

		checkerMessage("* Retrieving pointed scoping objects PIDs...", 2, true);

		// Get the PIDs of the scoping objects pointed by each PrivateRep
		List<String> PSOPIDs = queryPointedScopingPIDs(context, pprs);
		if (PSOPIDs.size() != pprs.size())
		{
			// Should never happen
			checkerMessage("ERR_UNEXP Not every scoping object PID could be retrieved !", 0);
		}

		checkerMessage("* Retrieving required pointed scoping objects info...", 2, true);

		// now retrieve the necessary infos about ScopingObject
		Map<String, PointedScopingObject> PSOMap = fetchPointedScopingObjectsFromPIDs(context, PSOPIDs, false);

		int j = 0;
		for (PointingPrivateRep pPR : pprs)
		{
			_nbCheckedPrivateReps++;
			String pidIter = PSOPIDs.get(j);
			PointedScopingObject pso = PSOMap.get(pidIter);

			// Check we are not processing twice the same PrivateRep
			if (!_setOfCheckedPrivateRepPid.add(pPR._pid))
			{
				checkerMessage("Checking PrivateRep[" + pPR + "] - already checked", 1);
				j++;
				continue;
			}

			checkerMessage("Checking PrivateRep[" + pPR + "]", 1);

			if (pso != null)
			{
				checkerMessage("  Checking pointed ScopingObject[" + pso + "]", 2);
			} else
			{
				checkerMessage("  Checking pointed ScopingObject[" + pPR._targetType + " / " + pidIter + "]", 2);
			}

			PrivateRepCorruption cor = validatePrivateRepAggregation(pPR, pso, pidIter, corruptions);
			if ((cor == null) || cor._bIgnoreAggregationIssue)
			{
				if (cor != null)
				{
					// only dump corruption if ENV is defined
					checkerMessage("_bIgnoreAggregationIssue - dumping corruption", 4);
					if (_sCleanMultiAggCorruption != null)
					{
						DumpCorruption(cor);
					}
					cor = null;
				}
				// Check discipline
				cor = validatePrivateRepDiscipline(pPR, pso, corruptions);
				if (cor == null)
				{
					String sActivity = "";
					if (pPR._discipline.equals("PGPRep"))
						sActivity = "PGP";
					else
						sActivity = "PMR";
					List<PointingPrivateRep> tempPR = new ArrayList<PointingPrivateRep>(1);
					tempPR.add(pPR);
					cor = validateUnicityAttribute(pso, tempPR, false, sActivity, corruptions);
				}
			}
			if (cor != null)
			{
				DumpCorruption(cor);
				DumpMQL(cor);
				if ((corruptions != null) && (cor.canBeFixed()))
					corruptions.add(cor);
				if (cor._bIsWarning)
				{
					checkerMessage("	Warning, ignored in counter", 3);
				} else
				{
					_nbCorruptions++;
				}
			} else
			{
				checkerMessage("	PrivateRep OK", 3);
			}
			j++;
		}
	}

	// ! Check complete objects
	// @param i_singleBORs
	// a list containing objects having to be checked
	private void checkSingleCheckableObjects(Context context, List<PrivateRepCheckerMinorCheckable> i_singleBORs, List<PrivateRepCorruption> corruptions) throws MatrixException, IOException,
			Exception
	{
		if ((null == i_singleBORs) || i_singleBORs.isEmpty())
			return;

		PrivateRepCheckerMinorCheckable bor = i_singleBORs.get(0); // all element of the list are of the same type. So
																	// we take the first one to now what we receive
		if (bor instanceof PointedScopingObject)
		{

			List<PointedScopingObject> psoBOs = new ArrayList<PointedScopingObject>(i_singleBORs.size());
			for (PrivateRepCheckerMinorCheckable iterBOR : i_singleBORs)
			{
				psoBOs.add((PointedScopingObject) iterBOR);
			}
			checkPointedScopingObjects(context, psoBOs, corruptions);
		}

		else if (bor instanceof PointingPrivateRep)
		{
			List<PointingPrivateRep> pprs = new ArrayList<PointingPrivateRep>(i_singleBORs.size());
			for (PrivateRepCheckerMinorCheckable iterBOR : i_singleBORs)
			{
				pprs.add((PointingPrivateRep) iterBOR);
			}
			checkPointingPrivateReps(context, pprs, corruptions);
		}

	}

	// ! Iterate over the predefined type and check privateReps
	private void iterateAndCheckDatabaseObjects(Context context, Iterator iter, List<PrivateRepCorruption> corruptions, boolean bProcessingPointedScopingObjects) throws IOException,
			MatrixException, Exception
	{
		checkerMessage(">> iterateAndCheckDatabaseObjects", 4);

		if (!iter.hasNext())
			return;

		ArrayList<PrivateRepCheckerMinorCheckable> checkableSingleObjectsList = new ArrayList<PrivateRepCheckerMinorCheckable>();
		ArrayList<PrivateRepCheckerMinorCheckableFamily> checkableFamilyObjectsList = new ArrayList<PrivateRepCheckerMinorCheckableFamily>();

		ArrayList<PrivateRepCheckerMinorCheckable> currentMinorCheckableFamily = new ArrayList<PrivateRepCheckerMinorCheckable>();

		int nUnitCount = 1;
		int nFamilyCount = 0;

		int nFamilyIndex = 1;

		PrivateRepCheckerMinorCheckable currentCheckable = null;
		String currentMID = null;

		boolean bFamilyComplete = false;
		boolean bProcessingTheLastOne = false;

		checkerMessage("*** Start iterating through database objects...", 2, true);

		while (iter.hasNext() || bProcessingTheLastOne)
		{

			currentCheckable = null;

			if (iter.hasNext())
			{
				// We want to keep only the box that have at least one relevant box with that MajorID
				if (bProcessingPointedScopingObjects)
				{
					Object dbObject = iter.next();
					if (dbObject instanceof BusinessObjectWithSelect)
						currentCheckable = bowsToPointedScopingObject((BusinessObjectWithSelect) dbObject);
					else if (dbObject instanceof RelationshipWithSelect)
						currentCheckable = rwsToPointedScopingObject((RelationshipWithSelect) dbObject);
				} else
				{
					currentCheckable = bowsToPointingPrivateRep((BusinessObjectWithSelect) iter.next(), true);
				}

				if (currentMID == null)
				{
					checkerMessage("1st iteration !", 5);
					bFamilyComplete = false;
				} else if (!currentCheckable.getMID().equals(currentMID))
				{
					// Start new family
					checkerMessage("New family MID[" + currentCheckable.getMID() + "] CurrentPID[" + currentCheckable.getPID() + "]", 5);
					bFamilyComplete = true;
				} else
				{
					checkerMessage("Same family MID[" + currentMID + "] CurrentPID[" + currentCheckable.getPID() + "]", 5);
					bFamilyComplete = false;
				}

			} else
			{
				// last member of a family
				checkerMessage("No next -> Family is complete", 5);
				bFamilyComplete = true;
			}

			if (bFamilyComplete || bProcessingTheLastOne)
			{

				checkerMessage("Processing the family bFamilyComplete[" + Boolean.toString(bFamilyComplete) + "] bProcessingTheLastOne[" + Boolean.toString(bProcessingTheLastOne) + "]", 5);

				if (currentMinorCheckableFamily.size() == 1)
				{
					// we have only one element, we do not need to run the family process
					PrivateRepCheckerMinorCheckable unitRef = currentMinorCheckableFamily.get(0);
					if (unitRef.isRelevant())
					{
						checkerMessage("Keep single PID[" + unitRef.getPID() + "] MID[" + unitRef.getMID() + "]", 5);
						checkableSingleObjectsList.add(unitRef);
					} else
					{
						checkerMessage("Skipped single PID[" + unitRef.getPID() + "] MID[" + unitRef.getMID() + "] - not PMR/PGP", 5);
					}
				} else
				{
					// We do not process Min Maj unless we are specifically checking MajorIds
					if (_bProcessMinorData)
					{
						boolean bRelevant = false;
						// Check if one of the Minor elements of the family is Relevant
						for (PrivateRepCheckerMinorCheckable iterMinor : currentMinorCheckableFamily)
						{
							if (iterMinor.isRelevant())
							{
								checkerMessage("  This item is relevant[" + iterMinor + "] !", 6);
								bRelevant = true;

							} else
							{
								checkerMessage("  This ref is not relevant[" + iterMinor + "] !", 6);
							}
						}
						if (bRelevant)
						{
							checkerMessage("  This family is a PMR/PGP family MID[" + currentMID + "] !", 5);

							// create the family and add it to the list!
							PrivateRepCheckerMinorCheckableFamily currentFamily = new PrivateRepCheckerMinorCheckableFamily(currentMID);
							currentFamily.addMinorItems(currentMinorCheckableFamily);
							nFamilyCount += currentMinorCheckableFamily.size();
							checkableFamilyObjectsList.add(currentFamily);

						} else
						{
							checkerMessage("  This family[" + currentMID + "] is not not PMR/PGP ", 5);
						}
					} else
					{
						// Minor/major data is not processed, the family is skipped
						checkerMessage("MinMaj data ignored, skipped family[" + currentMID + "] ", 3);
					}
				}

				// If page for checkable is full, check objects
				if (!checkableSingleObjectsList.isEmpty() && ((checkableSingleObjectsList.size() == _nPageSizeForIter) || bProcessingTheLastOne))
				{
					if (bProcessingTheLastOne)
					{
						checkerMessage("Singles page not full, but processing last single element", 5);
					} else
					{
						checkerMessage("Singles page full", 5);
					}

					int oldnUnitCount = nUnitCount;
					nUnitCount += checkableSingleObjectsList.size();
					checkerMessage("\n*** Checking objects retrieved from " + oldnUnitCount + " to " + (nUnitCount - 1) + "...", 1, true);
					checkSingleCheckableObjects(context, checkableSingleObjectsList, corruptions);
					checkableSingleObjectsList.clear();
				}

				// If page for families is full, skip them (families are not checked)
				if ((nFamilyCount != 0) && ((nFamilyCount >= _nPageSizeForIter) || bProcessingTheLastOne))
				{
					if (bProcessingTheLastOne)
					{
						checkerMessage("Families page not full, but processing last family", 5);
					} else
					{
						checkerMessage("Families page full", 5);
					}

					int oldnFamilyIndex = nFamilyIndex;
					nFamilyIndex += checkableFamilyObjectsList.size(); // min maj separation is disabled -> nFamilyIndex
																		// will be incremented with 1 each family
					checkerMessage("\n*** NOT Checking families retrieved from " + oldnFamilyIndex + " to " + (nFamilyIndex - 1) + "...", 1, true);
					checkableFamilyObjectsList.clear();

					// reset the family element count
					nFamilyCount = 0;
				}

				checkerMessage("Family processed, can be cleared", 5);
				currentMinorCheckableFamily.clear();

			} // end if(bFamilyComplete) - family and min maj checking

			if (bProcessingTheLastOne)
			{
				checkerMessage("Last iteration completed", 5);
				bProcessingTheLastOne = false;

				if (iter.hasNext())
				{
					// internal error on loop !
					checkerMessage("Something's wrong with last iteration !!", 1);
				}
			} else if (!iter.hasNext())
			{
				checkerMessage("Last iteration coming...", 5);
				bProcessingTheLastOne = true;
			}

			if (currentCheckable != null)
			{
				currentMinorCheckableFamily.add(currentCheckable);
				currentMID = currentCheckable.getMID();
				checkerMessage("Add element to family MID[" + currentMID + "] CurrentPID[" + currentCheckable.getPID() + "]", 5);
			} else
			{
				checkerMessage("currentCheckable is null", 5);
			}

		} // end while(iter.hasNext())

	}

	/**
	 * retrieveAndCheckDatabasePrivateReps : retrieve the privatereps then process the pointed scoping elements The
	 * strategy is to retrieve some predefined BO's by pages so that it does not process all elements at the same time.
	 * The VPLMPrdAbstractPrivateRepChecker._nPageSizeForIter threshold the page fetches the predefined BO by page with
	 * iterable
	 */

	private void retrieveAndCheckDatabasePrivateReps(Context context, String listUserMid, List<PrivateRepCorruption> corruptions) throws IOException, MatrixException, Exception
	{

		checkerMessage(">> retrieveAndCheckDatabasePrivateReps", 4);

		// retrieve and check the privateReps
		checkerMessage("*** Retrieve and Check database privateReps ***", 1);

		context.start(false);
		QueryIterator queryIterToPrivateReps = null;

		try
		{

			Query toFetchPrivateRepQuery = new Query();
			toFetchPrivateRepQuery.open(context);
			toFetchPrivateRepQuery.setBusinessObjectType("LPPrivateRepReference");
			toFetchPrivateRepQuery.setVaultPattern("*");

			StringList selectQueries = new StringList("majorid");
			StringList selectList = getSelectAttributesForPrivateReps(true);
			String sQueryPrivateReps = "(attribute[PLMEntity.V_discipline]=='PGPRep' || attribute[PLMEntity.V_discipline]=='InstanciationDefinition' || attribute[PLMEntity.V_discipline]=='InstanciationValue')";
			sQueryPrivateReps = appendMIDFilterWhereClause(sQueryPrivateReps, listUserMid);
			toFetchPrivateRepQuery.setWhereExpression(sQueryPrivateReps);
			checkerMessage("    whereClause[" + sQueryPrivateReps + "]", 4);

			checkerMessage("*** Fetching PrivateReps...", 2, true);

			queryIterToPrivateReps = toFetchPrivateRepQuery.getIterator(context, selectList, (short) _nPageSizeForIter, selectQueries);

			if (!queryIterToPrivateReps.hasNext())
			{
				checkerMessage("No PrivateRep found in the database for PGP or PMR ", 1);

			} else
			{
				Iterable<BusinessObjectWithSelect> bobjects = new BoIterable(queryIterToPrivateReps);
				iterateAndCheckDatabaseObjects(context, bobjects.iterator(), corruptions, false);
			}

		} catch (MatrixException e)
		{
			throw e;
		} finally
		{
			if (null != queryIterToPrivateReps)
				queryIterToPrivateReps.close();
			queryIterToPrivateReps = null;
			context.commit();
		}

	}

	/**
	 * retrieveAndCheckDatabaseProductReferences : retrieve the references then check their pointing privatereps The
	 * strategy is to retrieve some predefined BO's by pages so that it does not process all elements at the same time.
	 * The VPLMPrdAbstractPrivateRepChecker._nPageSizeForIter threshold the page fetches the predefined BO by page with
	 * iterable
	 */

	private void retrieveAndCheckDatabaseProductReferences(Context context, String listUserMid, String i_sNameFilter, List<PrivateRepCorruption> corruptions) throws IOException,
			MatrixException, Exception
	{

		checkerMessage(">> retrieveAndCheckDatabaseProductReferences", 4);

		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check database references ***", 1);

		context.start(false);
		QueryIterator queryIterToReference = null;

		try
		{
			Query toFetchReferenceQuery = new Query();
			toFetchReferenceQuery.open(context);
			toFetchReferenceQuery.setBusinessObjectType("LPAbstractReference");
			toFetchReferenceQuery.setVaultPattern("*");

			String sQuery = "";

			// Refer to the method definition for the WHERE EXPRESSION
			sQuery = appendMIDFilterWhereClause(sQuery, listUserMid);
			sQuery = appendNameFilterWhereClause(sQuery, i_sNameFilter);

			// Set where clause only if not empty
			if (!sQuery.isEmpty())
			{
				toFetchReferenceQuery.setWhereExpression(sQuery);
				checkerMessage("    whereClause[" + sQuery + "]", 4);
			}

			StringList selectQueries = new StringList("majorid");

			StringList selectList = getSelectAttributesForReferenceScopingObject();

			checkerMessage("*** Querying references...", 2, true);

			queryIterToReference = toFetchReferenceQuery.getIterator(context, selectList, (short) _nPageSizeForIter, selectQueries);

			if (!queryIterToReference.hasNext())
			{
				checkerMessage("No reference found in the database with PGP or PMR ", 1);

			} else
			{
				Iterable<BusinessObjectWithSelect> bobjects = new BoIterable(queryIterToReference);
				iterateAndCheckDatabaseObjects(context, bobjects.iterator(), corruptions, true);
			}

		} catch (MatrixException e)
		{
			throw e;
		} finally
		{
			if (null != queryIterToReference)
				queryIterToReference.close();
			queryIterToReference = null;
			context.commit();
		}

	}

	// ! Check all product Instances
	private void retrieveAndCheckDatabaseProductInstances(Context context, String listUserMid, String i_sNameFilter, List<PrivateRepCorruption> corruptions) throws IOException,
			MatrixException, Exception
	{

		checkerMessage(">> retrieveAndCheckDatabaseProductInstances", 4);

		// a new query iteration
		checkerMessage("*** Retrieve and Check database instances ***", 1);

		// start a new transaction
		context.start(false);

		RelationshipQueryIterator queryIterToInstance = null;

		try
		{
			// Now we can fetch all instances

			// Product Instance query rel type
			RelationshipQuery toInstanceQuery = new RelationshipQuery();
			toInstanceQuery.open(context);
			toInstanceQuery.setRelationshipType("LPAbstractInstance");
			toInstanceQuery.setVaultPattern("*");

			// Refer to the method definition for the WHERE EXPRESSION
			String sQuery = "";
			sQuery = appendMIDFilterWhereClause(sQuery, listUserMid);
			sQuery = appendNameFilterWhereClause(sQuery, i_sNameFilter);

			// Set where clause only if not empty
			if (!sQuery.isEmpty())
			{
				toInstanceQuery.setWhereExpression(sQuery);
				checkerMessage("whereClause[" + sQuery + "]", 4);
			}

			StringList selectQueries = new StringList("majorid");
			StringList selectList = getSelectAttributesForInstanceScopingObject();

			checkerMessage("*** Querying instances...", 2, true);

			queryIterToInstance = toInstanceQuery.getIterator(context, selectList, (short) _nPageSizeForIter, selectQueries);

			// Check if product instances exist in database

			if (!queryIterToInstance.hasNext())
			{
				checkerMessage("No instance found in the database with PGP or PMR", 1);

			} else
			{

				Iterable<RelationshipWithSelect> relationships = new RelIterable(queryIterToInstance);

				iterateAndCheckDatabaseObjects(context, relationships.iterator(), corruptions, true);

			}

		} catch (MatrixException e)
		{
			throw e;
		} finally
		{
			if (null != queryIterToInstance)
				queryIterToInstance.close();
			queryIterToInstance = null;
			context.commit();
		}

	}

	// ///////////////////////////////////////////////////////////
	// Public methods
	// ///////////////////////////////////////////////////////////

	public void report(Context context) throws IOException
	{
		checkerMessage("\n###############  Checker Report  ##################", 0);
		checkerMessage("Started [" + _dateStart.toString() + "] - Ended", 0, true);

		// bMinMaj processed
		if (!_bProcessMinorData)
		{
			checkerMessage("Minor data ignored", 0);
		}

		// Some objects were checked
		if (_nbCheckedRef == 0 && _nbCheckedInst == 0 && _nbCheckedPrivateReps == 0)
		{
			checkerMessage("No object checked", 0);
		}
		// Detail per type
		if (_nbCheckedRef > 0)
		{
			checkerMessage("" + _nbCheckedRef + " Reference checked", 0);
		}

		if (_nbCheckedInst > 0)
		{
			checkerMessage("" + _nbCheckedInst + " Instances checked", 0);
		}

		if (_nbCheckedPrivateReps > 0)
		{
			checkerMessage("" + _nbCheckedPrivateReps + " PrivateReps checked", 0);
		}

		// Status
		if (_nbCorruptions > 0)
		{
			checkerMessage("" + _nbCorruptions + " corruptions detected (warnings excluded)", 0);
		} else
		{
			checkerMessage("No corruption detected (warnings excluded)", 0);
		}

		checkerMessage("###################################################\n", 0);
	}

	// ///////////////////////////////////////////////////////////
	// Scan Args
	// ///////////////////////////////////////////////////////////

	private boolean scanArgs(String[] args) throws Exception, IOException
	{
		boolean bRet = true;

		scanDefaultArgs(args);

		// Check options
		_bCheckRef = false;
		_bCheckInst = false;
		_bCheckPrivateRep = false;
		// Restrict to midos
		_sListUserMIDRef = "";
		_sListUserMIDInst = "";
		_sListUserMIDPrivateRep = "";
		_sNameFilter = "";

		for (int i = 0; i < args.length; i++)
		{
			// Process all objects regardless of their MajorID
			if ("-allRef".equals(args[i]))
			{
				_bCheckRef = true;
			}

			else if ("-allInst".equals(args[i]))
			{
				_bCheckInst = true;
			}

			else if ("-allPrivateRep".equals(args[i]))
			{
				_bCheckPrivateRep = true;
			}

			// Process a list of major ids
			else if ("-listMidRef".equals(args[i]) && ((i + 1) < args.length))
			{
				i++;
				_sListUserMIDRef = args[i];
			}

			else if ("-listMidInst".equals(args[i]) && ((i + 1) < args.length))
			{
				i++;
				_sListUserMIDInst = args[i];
			}

			else if ("-listMidPrivateRep".equals(args[i]) && ((i + 1) < args.length))
			{
				i++;
				_sListUserMIDPrivateRep = args[i];
			}

			else if ("-nameFilter".equals(args[i]) && ((i + 1) < args.length))
			{
				i++;
				_sNameFilter = args[i];
			}

			else if ("-help".equals(args[i]) || "-h".equals(args[i]))
			{
				System.out
						.println("Syntax: VPLMPrdPrivateRepChecker [-verbose | -superverbose] [-allRef] [-allInst] [-allPrivateRep] [-listMidRef listMidCommaSeparated] [-listMidInst listMidCommaSeparated] [-listMidPrivateRep listMidCommaSeparated] [-outputFile file] [-mqlFile file] [-h|-help]");
				bRet = false;
			}
		}

		if (bRet && (!_bCheckRef && !_bCheckInst && !_bCheckPrivateRep && _sListUserMIDRef.isEmpty() && _sListUserMIDInst.isEmpty() && _sListUserMIDPrivateRep.isEmpty()))
		{
			// No majorid filter specified -> process everything
			_bCheckRef = true;
			_bCheckInst = true;
			_bCheckPrivateRep = true;
		}
		return bRet;
	}

	public class BoIterable implements Iterable<BusinessObjectWithSelect>
	{
		QueryIterator _it;

		public BoIterable(QueryIterator i_it)
		{
			_it = i_it;
		}

		public Iterator<BusinessObjectWithSelect> iterator()
		{
			return new Iterator<BusinessObjectWithSelect>()
			{

				public boolean hasNext()
				{
					return _it.hasNext();
				}

				public BusinessObjectWithSelect next()
				{
					try
					{
						return _it.next();
					} catch (MatrixException e)
					{
						throw new RuntimeException(e);
					}
				}

			};
		}

	}

	/**
	 * Iterable sur un {@link RelationshipQueryIterator}.
	 */
	public class RelIterable implements Iterable<RelationshipWithSelect>
	{
		RelationshipQueryIterator _it;

		public RelIterable(RelationshipQueryIterator i_it)
		{
			_it = i_it;
		}

		public Iterator<RelationshipWithSelect> iterator()
		{
			return new Iterator<RelationshipWithSelect>()
			{

				public boolean hasNext()
				{
					return _it.hasNext();
				}

				public RelationshipWithSelect next()
				{
					try
					{
						return _it.next();
					} catch (MatrixException e)
					{
						throw new RuntimeException(e);
					}
				}

			};
		}
	}

	// ///////////////////////////////////////////////////////////
	// ! Main method
	// ///////////////////////////////////////////////////////////
	public int mxMain(Context context, String args[]) throws Exception
	{
		System.out.println(" ### Version 1.5 ### ");

		// Scan Parameters
		if (scanArgs(args) == false)
		{
			return 0;
		}

		try
		{

			// Init for listing objects
			initForNewCommand();

			List<PrivateRepCorruption> corruptions = null; // Should allways be null in this program

			if (_bCheckRef || !_sListUserMIDRef.isEmpty())
			{
				// retrieve and check references
				retrieveAndCheckDatabaseProductReferences(context, _sListUserMIDRef, _sNameFilter, corruptions);
			}

			if (_bCheckInst || !_sListUserMIDInst.isEmpty())
			{
				// retrieve and check instances
				retrieveAndCheckDatabaseProductInstances(context, _sListUserMIDInst, _sNameFilter, corruptions);
			}

			if (_bCheckPrivateRep || !_sListUserMIDPrivateRep.isEmpty())
			{
				// retrieve and check private reps
				retrieveAndCheckDatabasePrivateReps(context, _sListUserMIDPrivateRep, corruptions);
			}

			report(context);
		} catch (Exception e)
		{
			e.printStackTrace(System.err);

			throw e;
		} finally
		{
			finalize();
		}

		return 0;
	}

}
