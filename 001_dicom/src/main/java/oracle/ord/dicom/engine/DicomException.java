/*
 * Defines the checked exception used across the DICOM code, which carries an integer error code,
 * together with the code constants and helpers that decide whether an error is raised or only
 * logged. Each handle method first folds the given code into a more general one with getMappedVal.
 * It then asks the current context's runtime preferences whether that general code may be ignored.
 * If so, the message is logged as a warning and the call returns. Otherwise it is logged as severe
 * and a DicomException is thrown, or a DicomRuntimeException from the handleRuntime variants. The
 * thrown exception keeps the original unmapped code, so callers can still tell specific errors
 * apart while preferences work on groups.
 */
package oracle.ord.dicom.engine;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomPref;

public class DicomException extends java.lang.Exception
{
  /*  Exception codes
   */
  public static final int DICOM_EXCEPTION_NONE = 0;
  /**
   * Codes are plain ints, and any int can be passed to the handlers; a code absent from the
   * mapping table is looked up as itself.
   */
  public static final int DICOM_EXCEPTION_ITEM_NOT_FOUND = 53013;
  public static final int DICOM_EXCEPTION_NULL_VALUE = 53016;
  public static final int DICOM_EXCEPTION_CT = 53024;
  public static final int DICOM_EXCEPTION_CT_INVALID_INPUT = 53025;
  public static final int DICOM_EXCEPTION_CT_INSFAIL = 53026;
  public static final int DICOM_EXCEPTION_CT_INVOKE_INVALID_MACRO = 53027;

  /**
   * Repository codes; none of them is in the mapping table, so each is checked against the ignore
   * preference under its own value.
   */
  public static final int DICOM_EX_REPOS_INVALID = 53100;
  public static final int DICOM_EX_REPOS_NOT_LOADED = 53111;
  public static final int DICOM_EX_REPOS_LOAD = 53112;
  /**
   * Several codes share a value: 53031 for WRITEZIP and READZIP, and 53990 for DT_NULL_VALUE and
   * DICOM_EXCEPTION_INTERNAL. They cannot be told apart by getErrorCode, and the ignore preference
   * treats them as one.
   */
  public static final int DICOM_EX_REPOS_SQL = 53113;
  public static final int DICOM_EX_REPOS_ANON_ATTR = 53114;
  public static final int DICOM_EX_REPOS_STD_ATTR_COLLIDE = 53115;
  public static final int DICOM_EX_REPOS_STD_ATTR_TYPE = 53116;
  public static final int DICOM_EX_REPOS_PRV_ATTR_COLLIDE = 53117;
  public static final int DICOM_EX_REPOS_BAD_ANON_ACTION_VALUE = 53118;
  public static final int DICOM_EX_REPOS_BAD_RULE_TYPE     = 53119;
  public static final int DICOM_EX_REPOS_BAD_ANON_ACTION   = 53120;
  public static final int DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION = 53018;
  public static final int DICOM_EX_REPOS_BAD_DOC_TYPE_ID = 53122;
  public static final int DICOM_EX_REPOS_INVALID_VM_STR            = 53123;
  public static final int DICOM_EX_REPOS_DTNAME_NOT_FOUND       = 53124;
  public static final int DICOM_EX_REPOS_INVALID_RANGE_TAG      = 53125;
  public static final int DICOM_EX_REPOS_ASSERTION        = 53126;

  public static final int DICOM_EX_REPOS_WRITEZIP              = 53031;
  public static final int DICOM_EX_REPOS_READZIP              = 53031;

  /**
   * Codes for missing mapping or anonymity documents and missing CT rules, also unmapped.
   */
  public static final int DICOM_EXCEPTION_MAPPING_DOC_NONEXIST = 53250;
  public static final int DICOM_EXCEPTION_ANONYMITY_DOC_NONEXIST = 53251;
  public static final int DICOM_EX_CT_RULE_NOT_FOUND = 53252;


  /** Data parse exceptions 
   */
  public static final int DICOM_EXCEPTION_MISSING_MAGIC               = 53400;
  /**
   * Parse codes; of these only MISMATCHING_VR has a general code, and it folds into INVALID_VR.
   */
  public static final int DICOM_EXCEPTION_MISSING_HEADER              = 53402;
  public static final int DICOM_EXCEPTION_MISSING_ATTR                = 53404;
  public static final int DICOM_EXCEPTION_INVALID_VALUE               = 53406;
  public static final int DICOM_EXCEPTION_INVALID_VM                  = 53410;
  public static final int DICOM_EXCEPTION_INVALID_VR                  = 53412;
  public static final int DICOM_EXCEPTION_UNDEFINED_VALUE             = 53414;
  public static final int DICOM_EXCEPTION_UNSUPPORTED_VALUE           = 53430;
  public static final int DICOM_EXCEPTION_ATTR_TAG_DEFINER            = 53432;
  public static final int DICOM_EXCEPTION_NOT_DICOM                   = 53434;
  public static final int DICOM_EXCEPTION_MISMATCHING_VR              = 53440;
  public static final int DICOM_EXCEPTION_NOT_SCALAR                  = 53610;

  /**
   * General code for parse problems: FAULT_VALUE, INVALID_LENGTH, NOT_STD_TAG and five of the DT
   * codes all fold into it. A preference that ignores this code therefore covers all of them.
   */
  public static final int DICOM_EXCEPTION_PARSE_ERR             = 53408;

  /**
   * The preference is asked only about the mapped code. For example, handleException with
   * INVALID_LENGTH 53452 consults the preference for 53408 and never for 53452 itself.
   */
  public static final int DICOM_EXCEPTION_FAULT_VALUE             = 53450;
  public static final int DICOM_EXCEPTION_INVALID_LENGTH             = 53452;
  public static final int DICOM_EXCEPTION_NOT_STD_TAG             = 53454;
  public static final int DICOM_EXCEPTION_MISMATCHING_DATATYPE             = 53460;

  /*  Data type exceptions
  */
  public static final int DT_INVALID_LENGTH      = 53470;
  /**
   * Data type codes: DT_IO_READ and DT_IO_WRITE fold into DICOM_EXCEPTION_IO, and the rest of this
   * group folds into PARSE_ERR.
   */
  public static final int DT_INVALID_VALUE       = 53472;
  public static final int DT_OUT_OF_RANGE        = 53474;
  public static final int DT_ILLEGAL_CHARACTER   = 53476;
  public static final int DT_INVALID_VALUE_LENGTH = 53478;
  public static final int DT_IO_READ = 53480;
  public static final int DT_IO_WRITE = 53482;

  // Dicom Internal
  public static final int DT_NULL_VALUE = 53990;
  /**
   * DT_ASSERTION_ERROR, DT_INVALID_OBJECT and DT_CLASS_CAST_EXCEPTION fold into
   * DICOM_EXCEPTION_INTERNAL.
   */
  public static final int DT_ASSERTION_ERROR      = 53592;
  public static final int DT_INVALID_OBJECT = 53594;
  public static final int DT_CLASS_CAST_EXCEPTION = 53596;
  /* ------------------------------------------------------------------------ */
  public static final int DICOM_EXCEPTION_NOT_AN_IMAGE                = 53500;
  /**
   * Image codes, unmapped.
   */
  public static final int DICOM_EXCEPTION_IMAGE_PROCESSING            = 53502;

  /**
   * CT attribute codes. Only ATTR_INVALID folds, into ATTR_NOT_FOUND, so a preference ignoring a
   * missing attribute also ignores an invalid one.
   */
  public static final int DICOM_EX_CT_ATTR_NOT_FOUND = 53800;
  public static final int DICOM_EX_CT_ATTR_TOO_LONG = 53801;
  public static final int DICOM_EX_CT_RECURSION_TOO_DEEP = 53802;
  public static final int DICOM_EX_CT_ATTR_INVALID = 53805;
  public static final int DICOM_EX_CT_LOG_WRITE_ERR = 53810;


  /*  Locator Path exceptions
   */
  public static final int DICOM_EXCEPTION_LOCATOR_PATH = 53820;
  /**
   * BAD_LOCATOR_PATH, LOCATOR_PATH_INUM and LOCATOR_PATH_SQ fold into the general locator-path
   * code above. LOCATOR_PATH_DUP is not in the table and keeps its own value.
   */
  public static final int DICOM_EXCEPTION_BAD_LOCATOR_PATH = 53822;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_INUM = 53824;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_SQ = 53826;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_DUP = 53827;

  public static final int DICOM_EX_REPOS_TAG_NOT_IN_DICT = 53127;

  /**
   * General I/O code; the three specific I/O codes below and both DT_IO codes fold into it.
   */
  public static final int DICOM_EXCEPTION_IO               = 53900;
  public static final int DICOM_EXCEPTION_IO_WRITE_FAILURE = 53902;
  public static final int DICOM_EXCEPTION_IO_CREATE        = 53904;
  public static final int DICOM_EXCEPTION_IO_READ          = 53906;

  public static final int DICOM_EXCEPTION_SQL              = 53910;


  /**
   * XML_WRITE and XML_METADATA fold into this one.
   */
  public static final int DICOM_EXCEPTION_XML              = 53920;
  public static final int DICOM_EXCEPTION_XML_WRITE        = 53922;
  public static final int DICOM_EXCEPTION_XML_METADATA     = 53924;

  /**
   * XSLT_GENERATE and XSLT_TRANSFORM fold into this one; XSLT_INVALID is not in the table and
   * stays unmapped.
   */
  public static final int DICOM_EXCEPTION_XSLT = 53930;

  public static final int DICOM_EXCEPTION_XSLT_GENERATE = 53934;
  public static final int DICOM_EXCEPTION_XSLT_TRANSFORM = 53936;
  public static final int DICOM_EXCEPTION_XSLT_INVALID = 53259;

  /**
   * Held by DicomAnonymousCore as its ASSERT_CODE.
   */
  public static final int DICOM_EXCEPTION_ANONYMOUS = 53940;

  public static final int DICOM_EXCEPTION_UNIMPLEMENTED            = 53980;

  /**
   * These three fold into DICOM_EXCEPTION_INTERNAL.
   */
  public static final int DICOM_EXCEPTION_EXT_BLOB = 53942;
  public static final int DICOM_EXCEPTION_UNKNOWN_REC_ID = 53944;
  public static final int DICOM_EXCEPTION_BAD_REC = 53946;


  /* Internal Exception codes */

  public static final int DICOM_EXCEPTION_INTERNAL = 53990;
  /**
   * TO_IMPLEMENT folds into DICOM_EXCEPTION_INTERNAL, as do ITEM_NOT_FOUND and
   * DICOM_EXCEPTION_ASSERTION.
   */
  public static final int DICOM_EXCEPTION_TO_IMPLEMENT = 53992;

  public static final int DICOM_EXCEPTION_ASSERTION = 53599;

  /**
   * Every constructor overwrites this default; getErrorCode returns it unmapped.
   */
  protected int m_err_code = DicomException.DICOM_EXCEPTION_NONE;

  /**
   * Maps a specific code to its general code. It is filled once in the static block and only read
   * afterwards, so lookups from several threads see the finished table.
   */
  private static HashMap<Integer, Integer> s_exp_map = new HashMap<Integer, Integer>(35);
  /**
   * The table is one level deep: no target code is itself a key, and getMappedVal makes a single
   * lookup. A chain such as A to B to C would therefore stop at B.
   */
  static 
  {
    s_exp_map.put(new Integer(DICOM_EXCEPTION_MISMATCHING_VR), new Integer(DICOM_EXCEPTION_INVALID_VR));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_FAULT_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_NOT_STD_TAG), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DT_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DT_INVALID_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DT_OUT_OF_RANGE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DT_ILLEGAL_CHARACTER), new Integer(DICOM_EXCEPTION_PARSE_ERR));
    s_exp_map.put(new Integer(DT_INVALID_VALUE_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));    
    s_exp_map.put(new Integer(DT_ASSERTION_ERROR), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DT_INVALID_OBJECT), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DT_CLASS_CAST_EXCEPTION), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_EXT_BLOB), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_UNKNOWN_REC_ID), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_REC), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_ASSERTION), new Integer(DICOM_EXCEPTION_INTERNAL));    
    s_exp_map.put(new Integer(DT_IO_READ), new Integer(DICOM_EXCEPTION_IO));
    s_exp_map.put(new Integer(DT_IO_WRITE), new Integer(DICOM_EXCEPTION_IO));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_CREATE), new Integer(DICOM_EXCEPTION_IO));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_READ), new Integer(DICOM_EXCEPTION_IO));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_WRITE_FAILURE), new Integer(DICOM_EXCEPTION_IO));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_LOCATOR_PATH),new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_INUM),new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_SQ),new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_METADATA), new Integer(DICOM_EXCEPTION_XML));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_WRITE), new Integer(DICOM_EXCEPTION_XML));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_GENERATE),new Integer(DICOM_EXCEPTION_XSLT));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_TRANSFORM),new Integer(DICOM_EXCEPTION_XSLT));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_ITEM_NOT_FOUND),new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EXCEPTION_TO_IMPLEMENT), new Integer(DICOM_EXCEPTION_INTERNAL));
    s_exp_map.put(new Integer(DICOM_EX_CT_ATTR_INVALID), new Integer(DICOM_EX_CT_ATTR_NOT_FOUND));
  }


  /**
   * The code is stored as given, not mapped.
   */
  public DicomException (String message, Throwable cause, int errcode)
  {
    super(message, cause);
    m_err_code = errcode;    
  }
  
  public DicomException(Throwable cause, int errcode)
  {
    super(cause);
    m_err_code = errcode;
  }

  public DicomException(String message, int errcode)
  {    
    super(message);
    m_err_code = errcode;
  }


  /**
   * Logs the mapped code at finest, then either warns and returns or logs severe and throws with
   * the original code. Example: DT_IO_READ 53480 maps to 53900. If the preference ignores 53900,
   * only a warning is logged; otherwise a DicomException with code 53480 is thrown.
   */
  public static void handleException(String message, int err_code, 
                                     Logger logger) throws DicomException
  {
    logger.finest("Mapped exp_code: "+getMappedVal(err_code));
    if ( DicomContext.getContext().
         getRuntimePref().
         canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(err_code)))) 
    {
      logger.warning(message);
    }
    else
    {
      logger.severe(message);
      throw new DicomException(message, err_code);
    }
  }

  /**
   * Same decision as handleException, but it throws the unchecked DicomRuntimeException, so
   * callers need no throws clause; it also skips the finest log line.
   */
  public static void handleRuntimeException(String message, int err_code, 
                                     Logger logger)
  {
    if ( DicomContext.getContext().
         getRuntimePref().
         canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(err_code)))) 
    {
      logger.warning(message);
    }
    else
    {
      logger.severe(message);
      throw new DicomRuntimeException(message, err_code);
    }
  }


  /**
   * Keeps the cause. On the severe path the cause is logged with the message and chained into the
   * thrown exception; on the ignore path only the message is logged and the cause is dropped.
   */
  public static void handleException(String message, Throwable cause,
                                     int err_code,
                                     Logger logger) throws DicomException
  {
    if ( DicomContext.getContext().
         getRuntimePref().
         canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(err_code)))) 
    {
      logger.warning(message);
    }
    else
    {
      logger.log(Level.SEVERE, message, cause);
      throw new DicomException(message, cause, err_code);
    }
  }

  /**
   * Unchecked counterpart of the cause-carrying handleException.
   */
  public static void handleRuntimeException(String message, Throwable cause,
                                     int err_code,
                                     Logger logger)
  {
    if ( DicomContext.getContext().
         getRuntimePref().
         canIgnoreException(DicomPref.IGNORE_EXPS.lookup(getMappedVal(err_code)))) 
    {
      logger.warning(message);
    }
    else
    {
      logger.log(Level.SEVERE, message, cause);
      throw new DicomRuntimeException(message, cause, err_code);
    }
  }

  /**
   * Returns the code as thrown, before any mapping; pass it to getMappedVal to get its general
   * group.
   */
  public int getErrorCode()
  {
    return m_err_code;
  }

  /** Maps an exception code to its general code, used when
   *  looking up which exceptions may be ignored.
   */
  public static int getMappedVal(int exp_code)
  {
    // Unlisted codes come back unchanged; for example, LOCATOR_PATH_DUP 53827 returns 53827.
    if(s_exp_map.containsKey(new Integer(exp_code)))
      return s_exp_map.get(new Integer(exp_code)).intValue();
    else
      return exp_code;
  }

}
