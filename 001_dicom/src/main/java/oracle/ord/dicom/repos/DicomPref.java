/*
 * Holds one process-wide set of DICOM processing preferences, such as conformance and logging
 * levels, size limits, the exceptions that may be ignored and several boolean switches. Values
 * arrive as name/value strings through setPrefParam, which maps the name onto a private enum and
 * hands the text to a typed setter that parses and range-checks it. Other code reads the values
 * through public getters on the instance returned by getRuntimePref. The set of ignorable
 * exceptions can also be edited directly through addIgnoreExp and rmIgnoreExp. Two print methods
 * dump the current values, one to a PrintWriter and one to the logger.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

/**
 * Singleton whose fields are read through getters; every string-based write goes through
 * setPrefParam, and the only direct writers are the ignore-set methods.
 */
public class DicomPref
{

  /**
   * Logger
   */
  static private LazyLogger s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomPref"));

  /**
   * Settings
   */

  public final static int DICOM_CONFORMANCE_LEVEL_LEAST    = 1;
  public final static int DICOM_CONFORMANCE_LEVEL_IGNORE_EXP = 2;
  public final static int DICOM_CONFORMANCE_LEVEL_MOST = 3;

  /**
   * Ascending codes 1 to 5 that setLoggingLevel stores for the names debug through none, and that
   * print maps back to those names.
   */
  public final static int DICOM_LOGGING_LEVEL_DEBUG = 1;
  public final static int DICOM_LOGGING_LEVEL_CONFORMANCE = 2;
  public final static int DICOM_LOGGING_LEVEL_WARNING = 3;
  public final static int DICOM_LOGGING_LEVEL_ERROR = 4;
  public final static int DICOM_LOGGING_LEVEL_NONE    = 5;

  /**
   * Upper bound for setXmlSkipAttr, 4294967295, the largest unsigned 32-bit value.
   */
  private final static long MAX_LENGTH = 0xFFFFFFFFL;
  /**
   * Inclusive bounds for setAvgAttrNum: 20 and 2000 are accepted, while 19 and 2001 are rejected.
   */
  private final static int MIN_AVG_ATTR_NUM = 20;
  private final static int MAX_AVG_ATTR_NUM = 2000;

  /**
   * Created when the class loads; it stays the only instance because the constructor is private
   * and clone throws.
   */
  static private DicomPref s_runtime_pref           = new DicomPref();

  /**
   * Until setPrefParam sets them, the numeric fields hold 0 and the booleans false; a conformance
   * or logging level of 0 matches none of the constants above.
   */
  private long m_xml_skip_attr            ;
  private int  m_avg_attr_num             ;
  private int  m_conformance_level        ;
  /**
   * setIgnoredExpList swaps in a new set, while addIgnoreExp, rmIgnoreExp and clearSkipExceptions
   * change this set in place.
   */
  private HashSet<IGNORE_EXPS> m_skip_exp = new HashSet<>();
  private int  m_logging_level            ;
  private int  m_output_raw_value         ;
  private boolean m_validate_metadata;
  private boolean m_throwCtNullAttrExp;
  /**
   * Default of 16, kept until MAX_RECURSION_DEPTH is set.
   */
  private int  m_maxRecursionDepth = 16;
  private boolean m_sq_write_len;
  private boolean m_mandateAttrTagsInSTL;
  /**
   * Empty until set; setSpecificCharacterSet stores the text trimmed and upper-cased.
   */
  private String  m_specific_character_set = "";
  private boolean m_binary_skip_invalid_attr = false;

  static public DicomPref getRuntimePref()
  {
    return s_runtime_pref;
  }

  /** 
   * Internal call. Sets a preference parameter by name. No customers should use this.
   * @param paramName
   * @param value
   * @throws DicomException
   */
  void setPrefParam(String paramName, final String value) throws DicomException
  {
    // Only null is rejected here; empty strings pass and are judged by each setter.
    if ((paramName == null) )
      throw new DicomAssertion(paramName+" pref param is null or empty", DicomException.DICOM_EX_REPOS_ASSERTION);
    if ((value == null) )
      throw new DicomAssertion(paramName+" pref param value is null or empty", DicomException.DICOM_EX_REPOS_ASSERTION);

    // Anonymous classes can capture only final or effectively final locals, hence this final copy
    // of the name.
    final String fParamName = paramName;
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setPrefParam: (paramName,value):" + fParamName + ", " + value;
        }
      });
    s_paramNames names;
    try
    {
      // valueOf needs the exact, case-sensitive constant name: "AVG_ATTR_NUM" matches, while
      // "avg_attr_num" is logged below and ignored instead of rejected.
      names = s_paramNames.valueOf(paramName);
    }
    catch(final IllegalArgumentException e)
    {
      // Ignore. This is possibly a new or unknown parameter.
      s_logger.warning("setPrefParam:Got new/unknown param");
      s_logger.warning("Expected:IllegalArgumentException: No enum const class");
      s_logger.warning(new Lazy<String>()
      {
        public String force()
        {
          return "Got: " + e.toString();
        }
      });
      // Returns without changing any preference and without throwing to the caller.
      return;
    }

    // There is no default case, so a parameter constant with no case here is accepted and silently
    // does nothing.
    switch(names)
    {
      case XML_SKIP_ATTR:
              // Non-numeric text such as "abc" makes the Long constructor throw
              // NumberFormatException, which is unchecked and not wrapped in DicomException; the
              // same holds for the Integer parses below, where "3000000000" also fails because it
              // is out of int range.
              setXmlSkipAttr((new Long(value)));
              break;
      case AVG_ATTR_NUM:
              setAvgAttrNum((new Integer(value)));
              break;
      case CONFORMANCE_LEVEL:
              // Each text-based setter parses and validates its own value and throws
              // DicomException on bad input.
              setConformanceLevel(value);
              break;
      case EXP_IF_NULL_ATTR_IN_CONSTRAINT:
              setExpIfNullAttrInConstraint(value);
              break;
      case MAX_RECURSION_DEPTH :
              setMaxRecursionDepth(value);
              break;
      case IGNORED_EXP_LIST:
              setIgnoredExpList(value);
              break;
      case LOGGING_LEVEL:
              setLoggingLevel(value);
              break;
      case OUTPUT_RAW_VALUE:
              setOutputRawValue((new Integer(value)));
              break;
      case VALIDATE_METADATA :
              setValidateMetdata(value);
              break;
      case SQ_WRITE_LEN :
              setSqWriteLen(value);
              break;
      case MANDATE_ATTR_TAGS_IN_STL :
              setMandateAttrTagsInSTL(value);
              break;
      case SPECIFIC_CHARACTER_SET:
              setSpecificCharacterSet(value);
              break;
      case BINARY_SKIP_INVALID_ATTR:
              setBinarySkipInvalidAttr(value);
              break;
    }
  }


  public  long getXmlSkipAttr()
  {
    return m_xml_skip_attr;
  }
  private void  setXmlSkipAttr(long xml_skip_attr) throws DicomException
  {
    final long fXml_skip_attr = xml_skip_attr;
    s_logger.finer(new Lazy<String>()
                   {
      public String force()
      {
        return "setXmlSkipAttr:" + fXml_skip_attr;
      }
                   });
    // The accepted range is 65 to 4294967295 inclusive, so 64 throws; the field is assigned only
    // after the check, so a rejected value leaves the old one in place.
    if (xml_skip_attr < 65 || xml_skip_attr > MAX_LENGTH)
      throw new DicomException("Invalid input parameter for setXmlSkipAttr", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    m_xml_skip_attr = xml_skip_attr;
  }

  public  int  getAvgAttrNum()
  {
    return m_avg_attr_num;
  }

  private void  setAvgAttrNum(int avg_attr_num) throws DicomException
  {
    final int fAvg_attr_num = avg_attr_num;
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setAvgAttrNum: "+ fAvg_attr_num;
        }
      });
    // For example, 20 is stored, while 2001 throws and keeps the previous average.
    if (avg_attr_num < MIN_AVG_ATTR_NUM || avg_attr_num > MAX_AVG_ATTR_NUM)
      throw new DicomException("Invalid input parameter for setAvgAttrNum", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    m_avg_attr_num = avg_attr_num;
   }

  public  int  getConformanceLevel()
  {
    return m_conformance_level;
  }

  private void setConformanceLevel(final String conformance_level) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setConformanceLevel: "+ conformance_level;
        }
      });
    s_conformanceLevels levels;
    try
    {
      // Needs an exact, case-sensitive enum name: "mostConform" stores 3, while "MOSTCONFORM"
      // throws DicomException.
      levels = s_conformanceLevels.valueOf(conformance_level);
    }
    catch(IllegalArgumentException e)
    {
      throw new DicomException("Invalid input parameter for setConformanceLevel", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }

    switch(levels)
    {
      case leastConform:
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_LEAST; 
        break;
      case ignoreException:
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_IGNORE_EXP; 
        break;
      case mostConform:
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_MOST; 
        break;
      default:
        throw new DicomException("Invalid Enum value:"+levels, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public boolean shouldMandateAttrTagsinSTL()
  {
    return m_mandateAttrTagsInSTL;
  }

  private void setMandateAttrTagsInSTL(final String mandate_attr_tags) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "mandateAttrTagsInSTL: "+ mandate_attr_tags;
        }
      });
    // Matching is case-insensitive, so "TRUE" or "True" gives true; anything else, such as "yes"
    // or "", throws and keeps the previous value. Locale.US keeps lower-casing independent of the
    // default locale.
    if(mandate_attr_tags.toLowerCase(Locale.US).equals("true"))
    {
      m_mandateAttrTagsInSTL=true;
    }
    else if(mandate_attr_tags.toLowerCase(Locale.US).equals("false"))
    {
      m_mandateAttrTagsInSTL=false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:"+mandate_attr_tags, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public boolean shouldThrowCtNullAttrExp()
  {
    return m_throwCtNullAttrExp;
  }

  private void setExpIfNullAttrInConstraint(final String ctNullAttrExp) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setExpIfNullAttrInConstraint: "+ ctNullAttrExp;
        }
      });
    // Same true/false parsing as setMandateAttrTagsInSTL; this flag is read through
    // shouldThrowCtNullAttrExp.
    if(ctNullAttrExp.toLowerCase(Locale.US).equals("true"))
    {
      m_throwCtNullAttrExp=true;
    }
    else if(ctNullAttrExp.toLowerCase(Locale.US).equals("false"))
    {
      m_throwCtNullAttrExp=false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:"+ctNullAttrExp, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public int getMaxRecursionDepth()
  {
    return m_maxRecursionDepth;
  }

  private void setMaxRecursionDepth(final String sDepth) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setMaxRecursionDepth: "+ sDepth;
        }
      });
    try
    {
      // Assigned only if parsing succeeds, so "abc" throws DicomException with the old depth kept.
      // parseInt accepts signed decimals such as "+8" or "-1".
      m_maxRecursionDepth = Integer.parseInt(sDepth);
    }
    catch(Exception e)
    {
      throw new DicomException("Invalid int value:"+sDepth, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public boolean canIgnoreException(IGNORE_EXPS exps)
  {
    // Reports whether the code's category is currently in the skip set filled by setIgnoredExpList
    // or addIgnoreExp.
    if(m_skip_exp.contains(exps))
    {
      return true;
    }
    return false; 
  }

  /**
   * Edits the shared set in place, so the change is seen by every reader of the runtime
   * preferences; HashSet.add would ignore a duplicate anyway.
   */
  public void addIgnoreExp(IGNORE_EXPS exps)
  {
    if(m_skip_exp.contains(exps))
    {
      return;
    }
    m_skip_exp.add(exps);
  }

  public void rmIgnoreExp(IGNORE_EXPS exps)
  {
    if(!m_skip_exp.contains(exps))
    {
      return;
    }
    m_skip_exp.remove(exps);
  }

  private void setIgnoredExpList(final String ig_ex_list) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
    {
      public String force()
      {
        return "setIgnoredExpList: "+ ig_ex_list;
      }
    });
    // Splits on a single space and keeps leading or inner empty tokens, so "MISSING_ATTR
    // PARSE_ERR" with two spaces yields an empty middle token, and "" yields one empty token; the
    // loop rejects both as unrecognized.
    String []l_values  = ig_ex_list.split(" ");
    if((l_values == null) || (l_values.length == 0) )
      throw new DicomException("Null IGNORE_EXCEPTION_LIST", DicomException.DICOM_EXCEPTION_INVALID_VALUE);

    // A fresh set replaces the old one, so the value is the complete list rather than an addition
    // to it.
    m_skip_exp = new HashSet<>();
    for(int i=0; i<l_values.length; i++)
    {
      IGNORE_EXPS exps;
      final int i_f=i;
      try
      {
        s_logger.finest(new Lazy<String>()
          {
            public String force()
            {
              return "Add exp: "+ l_values[i_f];
            }
          });
        // Each token must be an exact, case-sensitive IGNORE_EXPS constant name.
        exps = IGNORE_EXPS.valueOf(l_values[i]);
      }
      catch(IllegalArgumentException e)
      {
          throw new DicomException("Unrecognized value in IGNORE_EXCEPTION_LIST:"+l_values[i],
                                  DicomException.DICOM_EXCEPTION_INVALID_VALUE);
      }
      m_skip_exp.add(exps);
    }
  }

  /**
   * Package-private; empties the current set in place, so nothing can be ignored until entries are
   * added again.
   */
  void clearSkipExceptions()
  {
    m_skip_exp.clear();
  }

  public int getOutputRawValue()
  {
    return m_output_raw_value;
  }
  private void setOutputRawValue(int output_raw_value) throws DicomException
  {
    final int fOutput_raw_val = output_raw_value;
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setOutputRawValue: "+ fOutput_raw_val;
        }
      });
    // -1 is the smallest accepted value.
    if (output_raw_value < -1 || output_raw_value > MAX_LENGTH)
      throw new DicomException("Invalid input parameter for setOutputRawValue", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    m_output_raw_value = output_raw_value;
  }

  public int getLoggingLevel()
  {
    return m_logging_level;
  }

  private void setLoggingLevel(final String logging_level) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setLoggingLevel:"+ logging_level;
        }
      });
    s_loggingLevels levels;
    try
    {
      // Accepts only the lower-case names debug, conformance, warning, error and none; "DEBUG"
      // throws DicomException.
      levels = s_loggingLevels.valueOf(logging_level);
    }
    catch(IllegalArgumentException e)
    {
      throw new DicomException("Invalid logging_level value:"+logging_level, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }

    switch(levels)
    {
      case debug:
        m_logging_level = DICOM_LOGGING_LEVEL_DEBUG; 
        break;
      case conformance:
        m_logging_level = DICOM_LOGGING_LEVEL_CONFORMANCE; 
        break;
      case warning:
        m_logging_level = DICOM_LOGGING_LEVEL_WARNING; 
        break;
      case error:
        m_logging_level = DICOM_LOGGING_LEVEL_ERROR; 
        break;
      case none:
        m_logging_level = DICOM_LOGGING_LEVEL_NONE; 
        break;
      default:
        throw new DicomException("Invalid logLevel value:"+levels, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  public boolean getValidateMetadata()
  {
   return m_validate_metadata;
  }

  private void setValidateMetdata(final String validate_metadata) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setValidateMetdata: "+ validate_metadata;
        }
      });
    if(validate_metadata.toLowerCase(Locale.US).equals("true"))
    {
      m_validate_metadata=true;
    }
    else if(validate_metadata.toLowerCase(Locale.US).equals("false"))
    {
      m_validate_metadata=false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:"+validate_metadata, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }

  private void setSqWriteLen(final String to_write_len) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setSqWriteLen: "+ to_write_len;
        }
      });
    if(to_write_len.toLowerCase(Locale.US).equals("true"))
    {
      m_sq_write_len=true;
    }
    else if(to_write_len.toLowerCase(Locale.US).equals("false"))
    {
      m_sq_write_len=false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:"+to_write_len, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
  }
  public boolean getSqWriteLen()
  {
    return m_sq_write_len;
  }
  public String getSpecificCharacterSet()
  {
    return m_specific_character_set;
  }
  /**
   * Neither logs nor throws: null becomes "", and " iso_ir 100 " becomes "ISO_IR 100".
   */
  private void setSpecificCharacterSet(String s)
  {
    if(s == null)
    {
      m_specific_character_set = "";
    }
    else
    {
      m_specific_character_set = s.trim().toUpperCase(Locale.US);
    }
  }

  public boolean getBinarySkipInvalidAttr()
  {
    return m_binary_skip_invalid_attr;
  }

  private void setBinarySkipInvalidAttr(String  value) throws DicomException
  {
    s_logger.finer(new Lazy<String>()
      {
        public String force()
        {
          return "setBinarySkipInvalidAttr: "+ value;
        }
      });
    // Lower-cased once and compared twice, with the same true/false rules as the other boolean
    // setters.
    String s1 = value.toLowerCase(Locale.US);

    if (s1.equals("true"))
      {
       m_binary_skip_invalid_attr = true;
      }
    else if (s1.equals("false"))
      {
       m_binary_skip_invalid_attr = false;
      }
    else
    {
      throw new DicomException("Invalid boolean value:"+value, DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }
 }

  /*************************************************************************
     Debug functions
  ***************************************************************************/

  public void print(PrintWriter writer)
  {

    writer.println(" PREFERENCE:             name:            value:      ");
    // Walks s_paramNames in declaration order, so AVG_ATTR_NUM prints first, and prints one line
    // per preference; a constant with no case below reaches the default and throws
    // DicomRuntimeException.
    for(s_paramNames names: s_paramNames.values())
    {
      switch(names)
      {
        case XML_SKIP_ATTR:
                writer.println(names.toString()+",  "+getXmlSkipAttr());
                break;
        case AVG_ATTR_NUM:
                writer.println(names.toString()+",  "+getAvgAttrNum());
                break;
        case CONFORMANCE_LEVEL:
                // Maps the stored code back to the name setConformanceLevel accepts; any value
                // outside 1 to 3, including the initial 0, throws DicomRuntimeException.
                switch(getConformanceLevel())
                {
                  case DICOM_CONFORMANCE_LEVEL_LEAST:
                    writer.println(names.toString()+", leastConform"); 
                    break;
                  case DICOM_CONFORMANCE_LEVEL_IGNORE_EXP:
                    writer.println(names.toString()+", ignoreException"); 
                    break;
                  case DICOM_CONFORMANCE_LEVEL_MOST:
                    writer.println(names.toString()+", mostConform"); 
                    break;
                  default:
                    throw new DicomRuntimeException("Invalid conformance constant: "+getConformanceLevel(), 
                                                     DicomException.DICOM_EXCEPTION_INVALID_VALUE); 
                }
                break;
        case EXP_IF_NULL_ATTR_IN_CONSTRAINT:
                if(shouldThrowCtNullAttrExp())
                {
                  writer.println(names.toString()+",  true");
                }
                else
                {
                  writer.println(names.toString()+",  false");
                }
                break;
        case MAX_RECURSION_DEPTH:
                writer.println(names.toString()+",  "+getMaxRecursionDepth());
                break;
        case IGNORED_EXP_LIST:
                writer.print(names.toString()+ "  ");
                // Lists the ignored categories in IGNORE_EXPS declaration order, each followed by
                // a comma, and then ends the line.
                for(IGNORE_EXPS exps: IGNORE_EXPS.values())
                {
                  if(m_skip_exp.contains(exps))
                  {
                    writer.print(exps.toString()+",  ");
                  }
                }
                writer.println(""); 
                break;
        case LOGGING_LEVEL:
                // This switch has no default, so a level outside 1 to 5 prints no line for this
                // preference.
                switch(getLoggingLevel())
                {
                  case DICOM_LOGGING_LEVEL_DEBUG:
                          writer.println(names.toString()+",  debug"); 
                          break;
                  case DICOM_LOGGING_LEVEL_CONFORMANCE:
                          writer.println(names.toString()+",  conformance"); 
                          break;
                  case DICOM_LOGGING_LEVEL_WARNING:
                          writer.println(names.toString()+",  warning"); 
                          break;
                  case DICOM_LOGGING_LEVEL_ERROR:
                          writer.println(names.toString()+",  error"); 
                          break;
                  case DICOM_LOGGING_LEVEL_NONE:
                          writer.println(names.toString()+",  none"); 
                          break;
                }
                break;
        case OUTPUT_RAW_VALUE:
                writer.println(names.toString()+",  "+getOutputRawValue());
                break;
        case VALIDATE_METADATA:
                if(getValidateMetadata())
                {
                  writer.println(names.toString()+",  true");
                }
                else
                {
                  writer.println(names.toString()+",  false");
                }
                break;
       case SQ_WRITE_LEN:
                writer.println(names.toString()+",  "+getSqWriteLen());
                break;
       case MANDATE_ATTR_TAGS_IN_STL:
                if(shouldMandateAttrTagsinSTL())
                {
                  writer.println(names.toString()+",  true");
                }
                else
                {
                  writer.println(names.toString()+",  false");
                }
                break;
      case SPECIFIC_CHARACTER_SET:
                writer.println(names.toString()+",  "+getSpecificCharacterSet());
                break;
      case BINARY_SKIP_INVALID_ATTR:
                if(getBinarySkipInvalidAttr())
                {
                   writer.println(names.toString()+",  true");
                }
                else
                {
                    writer.println(names.toString()+",  false");
                }
                break;
        default:
                throw new DicomRuntimeException("Unknown preference :"+names.toString(), DicomException.DICOM_EXCEPTION_INVALID_VALUE);
      }
    }
  }

  public void print()
  {
    // Writes at finest level and prints codes as raw numbers, for example "CONFORMANCE_LEVEL: 3";
    // the skip set appears in HashSet iteration order, which is unspecified.
    s_logger.finest(" PREFERENCE:             name:            value:      ");
    s_logger.finest("XML_SKIP_ATTR: "+getXmlSkipAttr());
    s_logger.finest("AVG_ATTR_NUM: "+getAvgAttrNum());
    s_logger.finest("CONFORMANCE_LEVEL: "+getConformanceLevel());
    s_logger.finest("MAX_RECURSION_DEPTH: "+getMaxRecursionDepth());
    s_logger.finest("OUTPUT_RAW_VALUE: "+getOutputRawValue());
    s_logger.finest("LOGGING_LEVEL: "+getLoggingLevel());
    if(getValidateMetadata())
      s_logger.finest("VALIDATE_METADATA: true");
    else
      s_logger.finest("VALIDATE_METADATA: false");
    if(getSqWriteLen())
      s_logger.finest("SQ_WRITE_LEN: true");
    else
      s_logger.finest("SQ_WRITE_LEN: false");
    if(shouldMandateAttrTagsinSTL())
      s_logger.finest("MANDATE_ATTR_TAGS_IN_STL: true");
    else
      s_logger.finest("MANDATE_ATTR_TAGS_IN_STL: false");

    if(shouldThrowCtNullAttrExp())
      s_logger.finest("EXP_IF_NULL_ATTR_IN_CONSTRAINT: true");
    else
      s_logger.finest("EXP_IF_NULL_ATTR_IN_CONSTRAINT: false");

    s_logger.finest("IGNORED_EXP_LIST: ");
    for(IGNORE_EXPS exps: m_skip_exp)
    {
      s_logger.finest(exps.toString()+", ");
    }
    s_logger.finest("SPECIFIC_CHARACTER_SET: "+getSpecificCharacterSet());
  }
  /**
   * Private constructor
   */
  private DicomPref()
  {
  }

  /**
   * Throwing here keeps a copy of the singleton from being made through clone.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  /**
   * Each constant name is the exact text LOGGING_LEVEL accepts; setLoggingLevel maps them one by
   * one, so their order has no effect.
   */
  private enum s_loggingLevels
  {
    debug,
    conformance,
    warning,
    error,
    none
  }
  /**
   * Each constant name is the exact text CONFORMANCE_LEVEL accepts; they are mapped to codes 1, 2
   * and 3.
   */
  private enum s_conformanceLevels
  {
    leastConform,
    ignoreException,
    mostConform
  }
 
  /**
   * These names are the exact keys setPrefParam accepts; a new key needs a case in setPrefParam to
   * take effect and a case in print(PrintWriter) to avoid its exception.
   */
  private enum s_paramNames
  {
    AVG_ATTR_NUM,
    CONFORMANCE_LEVEL,
    EXP_IF_NULL_ATTR_IN_CONSTRAINT,
    IGNORED_EXP_LIST,
    LOGGING_LEVEL,
    OUTPUT_RAW_VALUE,
    VALIDATE_METADATA,
    XML_SKIP_ATTR,
    SQ_WRITE_LEN,
    MAX_RECURSION_DEPTH,
    MANDATE_ATTR_TAGS_IN_STL,
    SPECIFIC_CHARACTER_SET,
    BINARY_SKIP_INVALID_ATTR
  }

  /**
   * Each category carries a DicomException code; INVALID_VAL, with code 0, is what lookup returns
   * when no other code matches.
   */
  public enum IGNORE_EXPS 
  {
    MISSING_MAGIC(DicomException.DICOM_EXCEPTION_MISSING_MAGIC),
    MISSING_HEADER(DicomException.DICOM_EXCEPTION_MISSING_HEADER),
    MISSING_ATTR(DicomException.DICOM_EXCEPTION_MISSING_ATTR),
    FAULTY_VALUE(DicomException.DICOM_EXCEPTION_FAULT_VALUE),
    INVALID_LENGTH(DicomException.DICOM_EXCEPTION_INVALID_LENGTH),
    INVALID_VM(DicomException.DICOM_EXCEPTION_INVALID_VM),
    INVALID_VR(DicomException.DICOM_EXCEPTION_INVALID_VR),
    UNSUPPORT_VALUE(DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE),
    UNDEFINED_VALUE(DicomException.DICOM_EXCEPTION_UNDEFINED_VALUE),
    NOT_AN_IMAGE(DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE),
    PARSE_ERR(DicomException.DICOM_EXCEPTION_PARSE_ERR),
    INVALID_VAL(0);

    private IGNORE_EXPS(int val)
    {
      m_except_val = val;
    }
    public int getExpVal()
    {
      return m_except_val;
    }
    public static IGNORE_EXPS lookup(final int exception_code)
    {
      s_logger.finest(new Lazy<String>()
      {
        public String force()
        {
          return "lookup ex_code: "+ exception_code;
        }
      });
      // A linear scan in declaration order returns the first constant whose code equals the
      // argument. Because INVALID_VAL comes last, a code of 0 returns INVALID_VAL unless an
      // earlier constant also carries 0.
      for(IGNORE_EXPS exps : IGNORE_EXPS.values())
      {
        final IGNORE_EXPS exp_f=exps;
        if(exps.getExpVal() == exception_code )
        {
          s_logger.finest(new Lazy<String>()
          {
            public String force()
            {
              return "Found ex: "+ exp_f.toString();
            }
          });
          return exps;
        }
      }
      s_logger.finest("NOT Found ex: ");
      return INVALID_VAL;
    }
    /**
     * Set once by the constructor and read through getExpVal.
     */
    private int m_except_val;
  }
}
