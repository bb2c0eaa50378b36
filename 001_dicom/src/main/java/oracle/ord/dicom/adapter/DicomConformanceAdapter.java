package oracle.ord.dicom.adapter;

import java.util.logging.Logger;

import oracle.ord.dicom.ct.DicomCtRuleCache;
import oracle.ord.dicom.ct.DicomCtValidator;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * The conformance entry points validate an object against a named constraint rule. As in the other
 * adapters, results come back through arrays and a status code.
 */
public class DicomConformanceAdapter extends DicomAdapter
{
  private static LazyLogger s_logger = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.adapter.DicomConformanceAdapter"));

  /**
   * Validate the conformance of the embedded DICOM object against a
   *   predefined constraint rule
   *  @param method the extraction method flag
   *  @param blob BLOB buffer storing the embedded DICOM object
   *  @param xmlDoc the embedded XMLDocument object
   *  @param srcBinary extension blob of the embedded DICOM object
   *  @param constraintName the name of the constraint rule
   *  @param result the integer representing the result
   *  @param errorMsg a template to return the error message
   *  @return 0 if successful
   */

  public static int conformanceValidate(int method,
                                          BLOB  blob,
                                          CLOB  xmlDoc,
                                          BLOB srcBinary,
                                          final String constraintName,
                                          Integer[] result,
                                          String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    boolean verified  = false;
    try
    {
      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      final DicomCtRuleCache cache = DicomCtRuleCache.getRuleCache();
      DicomLocatorPathGroup requiredTagList = cache.getRequiredTagList(
                                                      constraintName);
      // The rule cache decides goBinary directly, and the stored-tag coverage test in DicomAdapter
      // is skipped.
      final boolean goBinary = cache.goBinary(constraintName);
      s_logger.finest( new Lazy<String>() {
            public String force() {
              return constraintName + " goBinary: " + goBinary;
            }
      });


      // The mandatory tags are merged into the rule's tags so the partial DicomObj still has what
      // the validator always needs.
      DicomObj obj = createDicomObject(
                        method,
                        blob, 
                        xmlDoc,
                        srcBinary,
                        null,
                        addMandatoryTags(requiredTagList),
                        goBinary);
      s_logger.finest("Got the DicomObj");

      DicomCtValidator requester = new
        DicomCtValidator(constraintName);

      verified = requester.validate(obj);
    }
    catch(Throwable err)
    {
      s_logger.finest("Exception caught!");
      // On failure result[0] is left unset, and the mapped error code is returned.
      return DicomAdapter.runErrorHandle(err, errorMsg);
    }

    // result[0] gets 1 when validation passes and 0 when it fails. In both cases the status is 0.
    if (verified)
    {
      result[0] = new Integer(1);
    }
    else
    {
      result[0] = new Integer(0);
    }

    return status;
  }

  /**
   * Validate the conformance of the embedded DICOM object against a
   *   predefined constraint rule
   *  @param method the extraction method flag
   *  @param bfile BFILE buffer storing the embedded DICOM object
   *  @param xmlDoc the embedded XMLDocument object
   *  @param srcBinary extension blob of the embedded DICOM object
   *  @param constraintName the name of the constraint rule
   *  @param result the integer representing the result
   *  @param errorMsg a template to return the error message
   *  @return 0 if successful
   */

  public static int conformanceValidate(int method,
                                          BFILE  bfile,
                                          CLOB  xmlDoc,
                                          BLOB srcBinary,
                                          final String constraintName,
                                          Integer[] result,
                                          String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    boolean verified  = false;
    try
    {
      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      DicomCtRuleCache cache = DicomCtRuleCache.getRuleCache();
      DicomLocatorPathGroup requiredTagList = cache.getRequiredTagList(
                                                      constraintName);
      final boolean goBinary = cache.goBinary(constraintName);
      s_logger.finest( new Lazy<String>() {
                       public String force() {
                         return constraintName + " goBinary: " + goBinary;
                       }
      });

      // This is the BFILE form. goBinary and the merged tag list follow the BLOB overload.
      DicomObj obj = createDicomObject(
                        method,
                        bfile, 
                        xmlDoc,
                        srcBinary,
                        null,
                        addMandatoryTags(requiredTagList),
                        goBinary);
      s_logger.finest("Got the DicomObj");

      DicomCtValidator requester = new
        DicomCtValidator(constraintName);

      verified = requester.validate(obj);
    }
    catch(Throwable err)
    {
      return DicomAdapter.runErrorHandle(err, errorMsg);
    }

    if (verified)
    {
      result[0] = new Integer(1);
    }
    else
    {
      result[0] = new Integer(0);
    }

    return status;
  }

}
