/*
 * Exports changelog history into CSV files: the transaction history records a query returns
 * (optionally bounded by modification date) are walked oldest first, and for each one its object
 * history record relationships are fetched and flattened into rows. Each event relationship yields
 * one detail row, and its source (the transaction itself or the user-fact object at the
 * relationship's from end) yields one master row the first time that source's physical id is seen.
 * mxMain parses options, starts a transaction, runs migrateChangelog and then commits or aborts.
 * The instance fields carry the open output streams, row counters and the set of seen master ids
 * across all transactions, so one instance serves one run. Output is split into numbered master
 * and detail files of at most BATCH_SIZE rows each.
 */
import com.matrixone.plmql.DataMigrationUtils;
import com.matrixone.plmql.cmd.PLMID;
import com.matrixone.plmql.cmd.history.CommonHistoryDataReader;
import com.matrixone.plmql.cmd.unicorn.dictionary.IPLMDicoServices;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class ChangelogMigrationToFlattable_mxJPO {
	/**
	 * Business object type that the query in migrateChangelog enumerates.
	 */
	private static final String MX_THR_TYPE = "VPLMtyp/TransactionHistoryRecord";
	/**
	 * Relationship type of the events; a transaction's events are reached through its to[...]
	 * side.
	 */
	private static final String MX_EVENT_TYPE = "VPLMrel/ObjectHistoryRecord";

	// CHGLOG ObjectHistoryRecord attributes
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID  = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID    = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE       = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID      = "attribute[VPLMatt/ObjectHistoryRecord/TARGETPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETLOGICALID       = "attribute[VPLMatt/ObjectHistoryRecord/TARGETLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETMAJORID         = "attribute[VPLMatt/ObjectHistoryRecord/TARGETMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETTYPE            = "attribute[VPLMatt/ObjectHistoryRecord/TARGETTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID       = "attribute[VPLMatt/ObjectHistoryRecord/OWNERPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERLOGICALID        = "attribute[VPLMatt/ObjectHistoryRecord/OWNERLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERMAJORID          = "attribute[VPLMatt/ObjectHistoryRecord/OWNERMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERTYPE             = "attribute[VPLMatt/ObjectHistoryRecord/OWNERTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_DATAASSTREAM          = "attribute[VPLMatt/ObjectHistoryRecord/V_DataAsStream]";

	// CHGLOG Transaction History Record attributes
	private static final String CHGLOG_ATT_SELECTABLE_CESTAMP               = "attribute[VPLMatt/TransactionHistoryRecord/CESTAMP]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID      = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID       = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONMAJORID         = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONTYPE            = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_USER                  = "attribute[VPLMatt/TransactionHistoryRecord/V_USER]";
	private static final String CHGLOG_ATT_SELECTABLE_ORGANIZATION          = "attribute[VPLMatt/TransactionHistoryRecord/V_ORG]";
	private static final String CHGLOG_ATT_SELECTABLE_PROJECT               = "attribute[VPLMatt/TransactionHistoryRecord/V_PROJECT]";
	private static final String CHGLOG_ATT_SELECTABLE_COMMENT               = "attribute[VPLMatt/TransactionHistoryRecord/COMMENT]";

	// Changelog User Fact attributes
	private static final String CHGLOG_ATT_SELECTABLE_USERFACTNAME          = "attribute[VPLMatt/UserFact/UserFactName]";
	private static final String CHGLOG_ATT_SELECTABLE_ORDER                 = "attribute[VPLMatt/UserFact/Order]";
	private static final String CHGLOG_ATT_SELECTABLE_STATUS                = "attribute[VPLMatt/UserFact/Status]";
	private static final String CHGLOG_ATT_SELECTABLE_USERDATA              = "attribute[VPLMatt/UserFact/UserData]";

	// Matrix ObjectWithSelect commons
	private static final String MX_PID_SELECTABLE                      = "physicalid";
	private static final String MX_ID_SELECTABLE                       = "id";
	private static final String MX_MODIFIED_SELECTABLE                 = "modified.generic";
	private static final String MX_ORIGINATED_SELECTABLE               = "originated.generic";
	private static final String MX_FROM                                = "from.";
	private static final String MX_TENANT_SELECTABLE                   = "tenant.oid";

	// Changelog UserFact names
	private static final String CHLOG_UF_WITHOUTACTION = "LogWithoutAction";
	private static final String CHLOG_UF_UNDERACTION = "LogUnderAction";

	// Command options
	private static final String OPTION_OUTPUT = "-output";
	private static final String OPTION_AFTER  = "-after";
	private static final String OPTION_BEFORE = "-before";

	// CLI output file
	private static final char ESCAPE_CHAR = '\\'; /* could no yet find a perfect escape char */
	private static final char EOL_CHAR = '\n';
	/**
	 * Number of transactions the query iterator fetches per page.
	 */
	private static final short PAGE_SIZE = 100;
	/**
	 * Maximum number of rows written to one master or one detail CSV file before the next numbered
	 * file is opened.
	 */
	private static final int BATCH_SIZE = 20000;
	/**
	 * Kind codes written into the detail rows: 2 when the dictionary maps the type on a
	 * relationship, else 1; an absent composed-of type is written as 0.
	 */
	private static final int TYPE_IS_REL = 2;
	private static final int TYPE_IS_BO = 1;

	/**
	 * Counters start above BATCH_SIZE so the very first row opens file number 1. Trace: counter
	 * 20001 exceeds 20000, is reset to 1, the file is opened and the row written, giving 2; after
	 * 20000 rows it is 20001 again and file 2 is opened, so each full file holds exactly 20000
	 * rows.
	 */
	private int m_nMasterFileRowCounter = BATCH_SIZE+1, m_nDetailFileRowCounter = BATCH_SIZE+1;
	private int m_nMasterFileNumber = 1, m_nDetailFileNumber = 1;
	/**
	 * Log stream for progress messages and stack traces.
	 */
	private PrintStream ps = System.out;
	private String sFromDate = null;
	private String sToDate = null;
	private String m_sOutputFileName = null;
	private String sMasterFileName = null;
	private String sDetailFileName = null;
	private PrintStream master;
	private PrintStream detail;
	private boolean m_bMasterFileIsOpened = false;
	private boolean m_bDetailFileIsOpened = false;
	/**
	 * Physical ids of master rows already written; it spans the whole run and every file, so a
	 * user fact shared by several events is written once.
	 */
	private Set<String> m_oUserFact = new HashSet<String>();

	/**
	 *  Escape special character
	 */
	private static String escape(String sString, char fEscapeChar, boolean bAddControls) {
		// Puts fEscapeChar before each newline and backslash, and when bAddControls is set before
		// every ISO control character too (newline included). Example: the three characters a,
		// newline, b become a, backslash, newline, b. Commas are not handled here; callers escape
		// them afterwards.
		final char[] specialCharacters = {EOL_CHAR, ESCAPE_CHAR};

		StringBuilder builder = new StringBuilder(sString.length() + 10);
		for (int nLength = sString.length(), i = 0; i < nLength; i++) {
			char fCurrentChar = sString.charAt(i);
			if (bAddControls && Character.isISOControl(fCurrentChar)) {
				builder.append(fEscapeChar);
			} else {
				for (int j = 0; j < specialCharacters.length; ++j) {
					if (fCurrentChar == specialCharacters[j]) {
						builder.append(fEscapeChar);
						break;
					}
				}
			}

			builder.append(fCurrentChar);
		}
		return builder.toString();
	}

	/**
	 *  Perform Migration of Changelog objects towards Flattable relation:
	 *  -ThR to hold information shared by all UserFcts
	 *  -UserFcts becomes objects of this relation
	 */
	private void migrateChangelog(final Context context) throws MatrixException, IOException {
		// Selectables returned for each transaction
		final StringList asBusinessSelects = new StringList(); {
			// Every transaction attribute needed for the detail rows is selected with the query,
			// so no extra read per transaction is needed.
			asBusinessSelects.add(MX_PID_SELECTABLE);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_CESTAMP);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_ACTIONMAJORID);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_ACTIONTYPE);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_USER);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_ORGANIZATION);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_PROJECT);
			asBusinessSelects.add(CHGLOG_ATT_SELECTABLE_COMMENT);
			asBusinessSelects.add(MX_MODIFIED_SELECTABLE);
			asBusinessSelects.add(MX_ORIGINATED_SELECTABLE);
			asBusinessSelects.add(MX_TENANT_SELECTABLE);
			// Brings back the ids of all event relationships pointing to the transaction in the
			// same result row.
			asBusinessSelects.add("to["+MX_EVENT_TYPE+"].id");
		}

		// Order transactions by origination date
		final StringList asObjectSelectorsOrder = new StringList(); {
			// The plus sign asks for ascending order, so transactions are processed oldest first.
			asObjectSelectorsOrder.add("+"+MX_ORIGINATED_SELECTABLE);
		}

		// Kept outside the try so finally can close it only if the query actually produced one.
		QueryIterator oTransactionIterator = null;
		try {
			// Create query
			final Query oTransactionHistoryRecord = new Query();

			oTransactionHistoryRecord.setBusinessObjectType(MX_THR_TYPE);
			oTransactionHistoryRecord.setOwnerPattern("*");
			oTransactionHistoryRecord.setVaultPattern(DataMigrationUtils.getDefaultVaultPattern(context));

			// Initialize where statement
			StringBuilder oWhereStatementBuilder = new StringBuilder();
			
			// If TS set setting query
			if(this.sToDate != null && this.sToDate.length() > 0 )
				oWhereStatementBuilder.append("modified<=\""+this.sToDate+"\"");
			// Both bounds give, for -after X -before Y, the expression modified<="Y" AND
			// modified>"X": the upper bound is inclusive and the lower exclusive. With neither
			// bound set no where expression is applied.
			if(this.sToDate != null && this.sToDate.length() > 0 && this.sFromDate != null && this.sFromDate.length() > 0 )
				oWhereStatementBuilder.append(" AND ");
			if(this.sFromDate != null && this.sFromDate.length() > 0 )
				oWhereStatementBuilder.append("modified>\""+this.sFromDate+"\"");
			if(oWhereStatementBuilder.length() > 0)
				oTransactionHistoryRecord.setWhereExpression(oWhereStatementBuilder.toString());

			// Get query iterator
			oTransactionIterator = oTransactionHistoryRecord.getIterator(context, asBusinessSelects, PAGE_SIZE, asObjectSelectorsOrder);
			while (oTransactionIterator.hasNext()) {
				migrateTransaction(context, oTransactionIterator.next());
			}
		} finally {
			if (oTransactionIterator != null) {
				// Closed on success and on failure alike so the server-side query is released.
				oTransactionIterator.close();
			}
		}
	}

	/**
	 * Writes the master and detail rows for one transaction; a transaction with no event ids
	 * writes nothing. It shares the open streams, row counters and seen-id set with other calls,
	 * so calls must stay sequential.
	 */
	private void migrateTransaction(final Context context, BusinessObjectWithSelect oTransaction) throws MatrixException, IOException {
		// Get Transaction Data
		final String TR_sID = oTransaction.getSelectData(MX_PID_SELECTABLE);

		// Get the ids of the events
		final StringList asEventIds = oTransaction.getSelectDataList("to[" + MX_EVENT_TYPE + "].id");
		// Just do something if Event not empty
		if(asEventIds != null && !asEventIds.isEmpty()) {
			// Any failure is printed to the log and rethrown, so mxMain aborts the transaction.
			try {
				final StringList asRelSelects = new StringList(); {
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_TARGETLOGICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_TARGETMAJORID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_TARGETTYPE);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_OWNERLOGICALID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_OWNERMAJORID);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_OWNERTYPE);
					asRelSelects.add(CHGLOG_ATT_SELECTABLE_DATAASSTREAM);
					asRelSelects.add(MX_PID_SELECTABLE);
					asRelSelects.add(MX_MODIFIED_SELECTABLE);
					asRelSelects.add(MX_FROM+MX_ID_SELECTABLE);
					asRelSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_USERFACTNAME);
					asRelSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_ORDER);
					asRelSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_STATUS);
					asRelSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_USERDATA);
					asRelSelects.add(MX_FROM+MX_PID_SELECTABLE);
					asRelSelects.add(MX_FROM+MX_MODIFIED_SELECTABLE);
					asRelSelects.add(MX_FROM+MX_ORIGINATED_SELECTABLE);
				}

				// All events of the transaction are read in one call with the selectables above,
				// rather than one read per event.
				RelationshipWithSelectList oRelShips = Relationship.getSelectRelationshipData(context, 
				                                                                              asEventIds.toArray(new String[asEventIds.size()]), 
				                                                                              asRelSelects);
				for(int i = 0, iSize = oRelShips.size(); i < iSize; i++) {
					RelationshipWithSelect oRelationship = (RelationshipWithSelect) oRelShips.get(i);
		
					//Get Transaction information from previous result
					String TR_sCESTAMP = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_CESTAMP);
					String TR_sACTIONPHYSICALID = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID);
					String TR_sACTIONLOGICALID = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID);
					String TR_sACTIONMAJORID = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONMAJORID);
					String TR_sACTIONTYPE = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONTYPE);
					// The dictionary lookup decides the kind code written beside the type name in
					// the detail row.
					int TR_nACTIONKIND = IPLMDicoServices.isPLMTypeMappedOnRel(context, TR_sACTIONTYPE) ? TYPE_IS_REL: TYPE_IS_BO ;
					String TR_sUSER = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_USER);
					String TR_sORGANIZATION = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_ORGANIZATION);
					String TR_sPROJECT = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_PROJECT);
					String TR_sMODIFIED = oTransaction.getSelectData(MX_MODIFIED_SELECTABLE);
					String TR_sORIGINATED = oTransaction.getSelectData(MX_ORIGINATED_SELECTABLE);
					String TR_sCOMMENT = oTransaction.getSelectData(CHGLOG_ATT_SELECTABLE_COMMENT);
					String TR_sTENANT = oTransaction.getSelectData(MX_TENANT_SELECTABLE);
					// A missing or empty tenant id is written as 1.
					if(TR_sTENANT == null || TR_sTENANT.equals(""))
						TR_sTENANT = "1";
		
					//Get ObjectHistoryRecord information from previous result
					String sEVOsDERIVEDFROMPHYSICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID);
					String sEVOsDERIVEDFROMLOGICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID);
					String sEVOsDERIVEDFROMMAJORID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID);
					String sEVOsDERIVEDFROMTYPE = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE);
					int nEVOsDERIVEDFROMKIND = IPLMDicoServices.isPLMTypeMappedOnRel(context, sEVOsDERIVEDFROMTYPE) ? TYPE_IS_REL: TYPE_IS_BO ;
					String sEVOsTARGETPHYSICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID);
					String sEVOsTARGETLOGICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETLOGICALID);
					String sEVOsTARGETMAJORID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETMAJORID);
					String sEVOsTARGETTYPE = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETTYPE);
					int nEVOsTARGETKIND = IPLMDicoServices.isPLMTypeMappedOnRel(context, sEVOsTARGETTYPE) ? TYPE_IS_REL: TYPE_IS_BO ;
					String sEVOsOWNERPHYSICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID);
					String sEVOsOWNERLOGICALID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERLOGICALID);
					String sEVOsOWNERMAJORID = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERMAJORID);
					String sEVOsOWNERTYPE = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERTYPE);
					int nEVOsOWNERKIND = IPLMDicoServices.isPLMTypeMappedOnRel(context, sEVOsOWNERTYPE) ? TYPE_IS_REL: TYPE_IS_BO ;
					//Uncompress
					String sEVOsDATAASSTREAM = oRelationship.getSelectData(CHGLOG_ATT_SELECTABLE_DATAASSTREAM);
		
		
					String sEVOsCOMPOSEDOFPID = "";
					String sEVOsCOMPOSEDOFLID = "";
					String sEVOsCOMPOSEDOFMID = "";
					String sEVOsCOMPOSEDOFTYPE = "";
					int nEVOsCOMPOSEDOFKIND = 0;
					String sEVOsOPERATION = "";
					String sEVOsJSONDATA = "";
					HashMap oHistoryData = null;
					// The stream attribute is read as UTF-8 bytes and parsed by
					// CommonHistoryDataReader into a map of history keys to string values.
					try (InputStream iInputStream = new ByteArrayInputStream(sEVOsDATAASSTREAM.getBytes(StandardCharsets.UTF_8))) {
						CommonHistoryDataReader oReader = new CommonHistoryDataReader(iInputStream);
						oHistoryData = oReader.getInformations();
		
						sEVOsOPERATION = (String) oHistoryData.get("Operation");
		
						// A composed-of reference is split through PLMID into physical, logical
						// and major ids plus type, filling the composed-of columns; otherwise
						// those columns stay empty with kind 0.
						String sComposedof = (String) oHistoryData.get("CompInstanceOf");
						if(sComposedof != null && !sComposedof.isEmpty()) {
							PLMID compositionInstance = new PLMID(sComposedof);
		
							sEVOsCOMPOSEDOFPID = compositionInstance.getPid();
							sEVOsCOMPOSEDOFLID = compositionInstance.getLid();
							sEVOsCOMPOSEDOFMID = compositionInstance.getMid();
							sEVOsCOMPOSEDOFTYPE = compositionInstance.getTypeName();
							nEVOsCOMPOSEDOFKIND = IPLMDicoServices.isPLMTypeMappedOnRel(context, sEVOsCOMPOSEDOFTYPE) ? TYPE_IS_REL: TYPE_IS_BO ;
		
							// Removed, like Operation below, because both have their own columns
							// and must not be repeated in the JSON column.
							oHistoryData.remove("CompInstanceOf");
						}
		
						oHistoryData.remove("Operation");
		
						JsonObjectBuilder oJsonObjectBuilder = Json.createObjectBuilder();
						// Every remaining history entry becomes a string member of one JSON object
						// written as a single column.
						for (String sKey : (Set<String>) oHistoryData.keySet()) {
							oJsonObjectBuilder.add(sKey, (String) oHistoryData.get(sKey));
						}
		
						sEVOsJSONDATA = oJsonObjectBuilder.build().toString();
					}
		
					// FLATTABLE RELATION
					String sPID = oRelationship.getSelectData(MX_PID_SELECTABLE);
					String sMODIFIED = oRelationship.getSelectData(MX_MODIFIED_SELECTABLE);
					
					String sFROMUSERFACTNAME;
					String sFROMORDER;
					String sFROMSTATUS;
					String sFROMUSERDATA;
					String sFROMPID;
					String sFROMMODIFIED;
					String sFROMORIGINATED;
		
					// When the event's from end is the transaction itself, the master row is built
					// from the transaction: name LogUnderAction if an action physical id is set,
					// else LogWithoutAction, with order and status 0 and empty user data.
					// Otherwise the user-fact object at the from end supplies all master fields.
					if(oRelationship.getSelectData(MX_FROM + MX_PID_SELECTABLE).equals(TR_sID)) {
						if (TR_sACTIONPHYSICALID != null && !TR_sACTIONPHYSICALID.isEmpty()) {
							sFROMUSERFACTNAME = CHLOG_UF_UNDERACTION;
						} else  {
							sFROMUSERFACTNAME = CHLOG_UF_WITHOUTACTION;
						}
						sFROMORDER = "0";
						sFROMSTATUS = "0";
						sFROMUSERDATA = "";
						sFROMPID = TR_sID;
						sFROMORIGINATED = TR_sORIGINATED;
						sFROMMODIFIED = TR_sMODIFIED;
					} else {
						sFROMUSERFACTNAME = oRelationship.getSelectData(MX_FROM + CHGLOG_ATT_SELECTABLE_USERFACTNAME);
						sFROMORDER = oRelationship.getSelectData(MX_FROM + CHGLOG_ATT_SELECTABLE_ORDER);
						sFROMSTATUS = oRelationship.getSelectData(MX_FROM + CHGLOG_ATT_SELECTABLE_STATUS);
						sFROMUSERDATA = oRelationship.getSelectData(MX_FROM + CHGLOG_ATT_SELECTABLE_USERDATA);
						sFROMPID = oRelationship.getSelectData(MX_FROM + MX_PID_SELECTABLE);
						sFROMORIGINATED = oRelationship.getSelectData(MX_FROM + MX_ORIGINATED_SELECTABLE);
						sFROMMODIFIED = oRelationship.getSelectData(MX_FROM + MX_MODIFIED_SELECTABLE);
					}
		
		
					// Backslashes are doubled before commas are escaped; the other order would
					// double the backslashes just added for commas. Example: a value x,y inside
					// the JSON is written as x\,y.
					String sTMPJSONDATA = sEVOsJSONDATA.replace("\\", "\\\\");
					sTMPJSONDATA = sTMPJSONDATA.replace(",", "\\,");
		
					// Only the JSON data, the user data and the comment are escaped, line breaks
					// too. Every other column is written to the CSV exactly as it was read.
					String sTMPUSERDATA = escape(sFROMUSERDATA, ESCAPE_CHAR, false);
					// Same two steps for user data. Example: a,b\c becomes a\,b\\c, so a reader
					// can split columns on unescaped commas only.
					sTMPUSERDATA = sTMPUSERDATA.replace(",", "\\,");
					String sTMPCOMMENT = escape(TR_sCOMMENT, ESCAPE_CHAR, false).replace(",", "\\,");
		
					// Master
					if(m_nMasterFileRowCounter > BATCH_SIZE) {
						m_nMasterFileRowCounter = 1;
						if(m_bMasterFileIsOpened) master.close();
						sMasterFileName = m_sOutputFileName + "-master-" + m_nMasterFileNumber + ".csv";
						m_nMasterFileNumber++;
						master = new PrintStream(new FileOutputStream(sMasterFileName));
						m_bMasterFileIsOpened = true;
					}
		
					// Only the first event of a given source writes a master row, and only that
					// row counts toward the master file limit.
					if(!m_oUserFact.contains(sFROMPID)) { // check if UserFact has already been treated
						m_oUserFact.add(sFROMPID);
						master.println(
							sFROMPID + "," + TR_sTENANT + "," + sFROMORIGINATED + "," + sFROMMODIFIED + "," + sFROMUSERFACTNAME + "," + sTMPUSERDATA + "," +
							sFROMORDER + "," + sFROMSTATUS
						);
						m_nMasterFileRowCounter++;
					}
	
					// Detail
					if(m_nDetailFileRowCounter > BATCH_SIZE) {
						m_nDetailFileRowCounter = 1;
						if(m_bDetailFileIsOpened) detail.close();
						sDetailFileName = m_sOutputFileName + "-detail-" + m_nDetailFileNumber + ".csv";
						m_nDetailFileNumber++;
						detail = new PrintStream(new FileOutputStream(sDetailFileName)); 
						m_bDetailFileIsOpened = true;
					}
		
					// One detail row per event: event and source ids, tenant, dates, then action,
					// target, owner, composed-of and derived-from ids with type names from
					// getM1Type and kind codes, then operation, JSON data, user, organization,
					// project and comment.
					detail.println(
						sPID  + "," + sFROMPID + "," + TR_sTENANT + "," + sMODIFIED       + "," + TR_sCESTAMP         + "," + 
						TR_sACTIONPHYSICALID  + "," + TR_sACTIONLOGICALID + "," + TR_sACTIONMAJORID + "," + getM1Type(TR_sACTIONTYPE) + "," + TR_nACTIONKIND + "," + 
						sEVOsTARGETPHYSICALID + "," + sEVOsTARGETLOGICALID + "," + sEVOsTARGETMAJORID + "," + getM1Type(sEVOsTARGETTYPE) + "," + nEVOsTARGETKIND + "," + 
						sEVOsOWNERPHYSICALID  + "," + sEVOsOWNERLOGICALID + "," + sEVOsOWNERMAJORID + "," + getM1Type(sEVOsOWNERTYPE) + "," + nEVOsOWNERKIND + "," + 
						sEVOsDERIVEDFROMPHYSICALID + "," + sEVOsCOMPOSEDOFPID + "," + sEVOsCOMPOSEDOFLID + "," + sEVOsCOMPOSEDOFMID + "," + getM1Type(sEVOsCOMPOSEDOFTYPE) + "," + nEVOsCOMPOSEDOFKIND + "," + 
						sEVOsDERIVEDFROMLOGICALID + "," + sEVOsDERIVEDFROMMAJORID + "," + getM1Type(sEVOsDERIVEDFROMTYPE) + "," + nEVOsDERIVEDFROMKIND + "," + 
						sEVOsOPERATION              + "," + sTMPJSONDATA + "," + TR_sUSER            + "," + TR_sORGANIZATION + "," + 
						TR_sPROJECT + "," + sTMPCOMMENT + "," + sMODIFIED
					);
					// Counts every event row, unlike the master counter, which counts only new
					// sources.
					m_nDetailFileRowCounter++;
					}
			} catch (Exception e) {
				e.printStackTrace(ps);
				throw e;
			}
		}
	}

	// Return type name without its prefix
	private String getM1Type(String sBOTypeName) {

		// Strips a leading Class/ or RelationClass/ and then one pair of surrounding double
		// quotes; any other name loses everything up to its first slash. Examples: Class/"Foo"
		// gives Foo, RelationClass/Bar gives Bar, a/b/c gives b/c, and a name with no slash,
		// including the empty composed-of type, is returned unchanged.
		String sReturned = sBOTypeName;


		// If Dico Env
		if(sReturned.startsWith("Class/")) {

			// Remove prefix Class/
			sReturned = sReturned.substring("Class/".length());

			// If name start and end with "" then remove
			if(sReturned.startsWith("\"") && sReturned.endsWith("\""))
				sReturned = sReturned.substring(1, sReturned.length()-1);

		}// If Dico Env
		else if(sReturned.startsWith("RelationClass/")) {

			// Remove prefix RelationClass/
			sReturned = sReturned.substring("RelationClass/".length());

			// If name start and end with "" then remove
			if(sReturned.startsWith("\"") && sReturned.endsWith("\""))
				sReturned = sReturned.substring(1, sReturned.length()-1);

		}
		else {

			// If neither one of the two
			// if Contain a "/" then
			int nIndex = sBOTypeName.indexOf('/');
			// If  a "/" is found
			if(-1 != nIndex) {
				// then return substring
				sReturned = sReturned.substring(nIndex+1);
			} // if no "/" found
				// then simply return full name

		} // neither Dico nor not Dico

		return sReturned;
	}

	/**
	 * Entry point: options -output, -after and -before each take the next argument; other
	 * arguments are ignored. The migration runs in a single transaction that is committed only
	 * when every row has been written.
	 */
	public void mxMain(final Context context, String[] args) throws Exception {
		ps.println("Start Time :" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");

		try {
			for (int i = 0; i < args.length; i++) { // Parse options, if any
				if (args[i].equals(OPTION_OUTPUT)) {
					// The value is a path prefix; the master and detail suffixes and file numbers
					// are appended to it.
					m_sOutputFileName = args[++i];
					ps.println("Output File = " + m_sOutputFileName);
				} else if (args[i].equals(OPTION_AFTER)) {
					sFromDate = args[++i];
					// Quotes are removed only when the value starts with one, and then every quote
					// in it is removed. The value goes into the where expression in quotes.
					if(sFromDate.startsWith("\""))
						sFromDate = sFromDate.replaceAll("\"", "");
					ps.println("after TS = " + sFromDate);
				} else if (args[i].equals(OPTION_BEFORE)) {
					sToDate = args[++i];
					if(sToDate.startsWith("\""))
						sToDate = sToDate.replaceAll("\"", "");
					ps.println("before TS = " + sToDate);
				}
			}
			if (null == m_sOutputFileName) {
				// Used when no -output option is given, so files land in the working directory.
				m_sOutputFileName = "./changelogMigration_output";
			}

			context.start(false);

			migrateChangelog(context);

			// Committed only after all transactions were exported; any exception below aborts
			// instead.
			context.commit();
		} catch (SecurityException e) {
			ps.println("Issue with output file (a security manager exists and its checkWrite method denies write access to the file)");
			e.printStackTrace(ps);
			context.abort();
			throw e;
		} catch (FileNotFoundException e) {
			ps.println("Issue with output file (is a directory rather than a regular file, does not exist but cannot be created, or cannot be opened for any other reason)");
			e.printStackTrace(ps);
			context.abort();
			throw e;
		} catch (Exception e) {
			e.printStackTrace(ps);
			context.abort();
			throw e;
		} finally {
			// The flags guard the closes because the streams stay null until the first row of each
			// kind is written; files already produced are closed even when the run fails.
			if(m_bMasterFileIsOpened) master.close();
			if(m_bDetailFileIsOpened) detail.close();
			// Logged last, so the time between start and end covers the whole run, including a
			// failed one.
			ps.println("\nEnd Time :"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
	}
}
