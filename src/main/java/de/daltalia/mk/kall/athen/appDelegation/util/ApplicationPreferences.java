/*
 * Defines string constants grouped by name prefix: workspace and repository settings, then
 * settings for the coreference, word-sense, grammar, attribute-agreement, explanation and relation
 * views.
 */
package de.daltalia.mk.kall.athen.appDelegation.util;

public class ApplicationPreferences {

	/**
	 * In this group each value equals its constant's name.
	 */
	public final static String WORKSPACE = "WORKSPACE";
	public final static String DYNAMIC_BUNDLES_LOADED = "DYNAMIC_BUNDLES_LOADED";
	public final static String LOCAL_REPOSITORY_LOCATIONS ="LOCAL_REPOSITORY_LOCATIONS";
	public final static String ONLINE_REPOSITORY_LOCATIONS ="ONLINE_REPOSITORY_LOCATIONS";
	public final static String NAPPI_ONLINE_REPOSITORY = "NAPPI_ONLINE_REPOSITORY";
	/**
	 * From here most values are readable prompt texts starting with "Enter" rather than the
	 * constant names, so code that compares against a value must use that text.
	 */
	public final static String COREFVIEW_NE_TYPE = "Enter Named-Entity-Type";
	public final static String COREFVIEW_OV_TYPE = "Enter Override Type";
	public final static String COREFVIEW_NE_ID = "Enter Named-Entity ID Feature";
	public final static String COREFVIEW_NE_NUMERUS = "Enter Named-Entity-Numerus-Feature";
	public final static String COREFVIEW_NE_GENDER ="Enter Named-Entity-Gender-Feature";
	public final static String COREFVIEW_NE_PSEUDO = "Enter Named-Entity-Pseudo Feature";
	public final static String COREFVIEW_NE_NAME="Enter Named-Entity-Name Feature" ;
	public final static String COREFVIEW_NE_CORE="Enter Named-Entity-Core-Feature";
	public final static String COREFVIEW_NE_UNCERTAIN="Enter Uncertain-Feature";
	public final static String COREFVIEW_NE_NETYPE="Enter NEType-Feature";
	public final static String EDITOR_TSD_PATH = "Enter Path to Typesystem";
	/**
	 * The WSDView constants form the word-sense group.
	 */
	public final static String WSDView_WSD_Type = "Enter WSD-Type";
	public final static String WSDView_WSD_FEATURE = "Enter WSD-Category Feature";
	public final static String WSDView_WSD_OVERRIDE_Type = "Enter WSD-Override Type";
	public final static String WSDView_WSD_POS_Type = "Enter POS-Type";
	public final static String WSDView_WSD_CANDIDATE_FEATURE = "Enter Candidates Feature";
	/**
	 * The grammar group has three constants.
	 */
	public final static String GRAMMARVIEW_GRAMMAR_TYPE = "Enter Grammar-Type";
	public final static String GRAMMARVIEW_GRAMMAR_FEATURE = "Enter GrammarFunction Feature";
	public final static String GRAMMARVIEW_OVERRIDE_TYPE = "Enter Grammer-Override Type";
	/**
	 * This constant belongs to the coreference group even though it sits after the grammar
	 * constants.
	 */
	public final static String COREFVIEW_NE_CORERANGE = "Enter CoreRange-Feature";
	/**
	 * The attribute-agreement group runs to here and has one more member,
	 * ATTRIBUTEAGREEMENTVIEW_ISUNCERTAIN, placed further down.
	 */
	public final static String ATTRIBUTEAGREEMENTVIEW_NETYPE ="Enter NamedEntity";
	/**
	 * This value does not begin with "Enter".
	 */
	public final static String ATTRIBUTEAGREEMENTVIEW_NE_FEATURE_ID = "NamedEntity-ID";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATT_NEFEATURE = "Enter Attribute NE Feature";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATTTYPE = "Enter Attribute Type";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATTID = "Enter Attribute ID";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATTPRIORITY = "Enter Attribute priority";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATTTEMPORARY = "Enter Attribute temporary";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATTCATEGORY = "Enter Attribute Category";
	public final static String ATTRIBUTEAGREEMENTVIEW_ATT_TYPE_OVERRIDE = "Enter Attribute TypeOverride";
	/**
	 * The EXPLAIN_COREF group continues through EXPLAIN_COREF_ISSUBJECT and resumes after
	 * COREFERENCE_ERROR_CATEGORIES.
	 */
	public final static String EXPLAIN_COREF_DEBUGTYPE = "Enter CorefDebugType";
	public static final String EXPLAIN_COREF_ISNE ="Enter IsNEFeature";
	/**
	 * These three values do not begin with "Enter".
	 */
	public static final String EXPLAIN_COREF_GENDER = "DebugGender Feature";
	public static final String EXPLAIN_COREF_NUMERUS = "DebugNumerus Feature";
	public static final String EXPLAIN_COREF_PERSON = "Debug PersonFeature";
	public static final String EXPLAIN_COREF_ISRESOLVEDCORRECTLY = "Enter IsResolvedCorrectly";
	public static final String EXPLAIN_COREF_RESOLVED_TO = "Enter ResolvedToFeature";
	public static final String EXPLAIN_COREF_ID_FEATURE = "Enter Debug-ID";
	/**
	 * This constant and RELATION_TYPES are not final, so any code can reassign them and readers
	 * then see the new value.
	 */
	public static String EXPLAIN_COREF_ISSUBJECT = "Enter Subject Feature";
	/**
	 * Unlike RELATION_TYPE further down, whose value is prompt text, this value equals its own
	 * name.
	 */
	public static String RELATION_TYPES= "RELATION_TYPES";

	/**
	 * Like the first group, this value equals its own name.
	 */
	public final static String COREFERENCE_ERROR_CATEGORIES="COREFERENCE_ERROR_CATEGORIES";
	public static final String EXPLAIN_COREF_CONVTYPE = "Enter Conversation Type";
	public static final String EXPLAIN_COREF_AGENT = "Enter Agent Feature";
	public static final String EXPLAIN_COREF_RECIPIENT = "Enter Recipient Feature";
	public static final String ATTRIBUTEAGREEMENTVIEW_ISUNCERTAIN = "Enter Attribute Uncertainty-Feature";
	/**
	 * The relation group has five constants, ending with the override type.
	 */
	public final static String RELATION_TYPE = "Enter Relationtype";
	public final static String RELATION_FEATURE_TYPE = "Enter Relationtype-Feature";
	public final static String RELATION_FEATURE_AGENS = "Enter Relation Agens Feature";
	public final static String RELATION_FEATURE_AGENS2 = "Enter Relation Agens2 Feature";
	public final static String RELATION_OVERRIDE_TYPE = "Enter Relation Override Type";


}
