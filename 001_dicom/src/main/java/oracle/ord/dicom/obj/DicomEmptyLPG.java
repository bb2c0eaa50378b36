package oracle.ord.dicom.obj;

import java.util.List;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/* 
 * This class is for locator path group of empty locator.
 * This is a singleton class.  The only object of this class should
 * be returned by public static method getInstance().
 */

//
// private behaviors:
//
//    1) the locator cannot be broadened
//       a DicomRuntimeException is thrown when the attempt is made
//
//    2) references() and covers() always return false
//
//    3) fetchPath() always returns null
//

public class DicomEmptyLPG extends DicomLocatorPathGroup
{
   /**
    * Shared instance standing for a locator that selects nothing; callers may compare it by
    * identity.
    */
   private static final DicomEmptyLPG s_empty = new DicomEmptyLPG();

   private DicomEmptyLPG()
   {
   }

   /** Retrieve the only object in the singleton class. */
   public static DicomEmptyLPG getInstance()
   {
      return s_empty;
   }
   
   //
   // empty locator cannot be broadened, exception is thrown when the attempt
   // is made
   //
   public boolean broaden(DicomLocatorPath path)
   {
      // Unlike DicomAllAttrLPG, which logs and returns false, this throws, so callers must check
      // isEmpty() before broadening.
      throw new DicomRuntimeException("Can not broaden an DicomEmptyLPG instance", 
                                   DicomException.DICOM_EXCEPTION_ASSERTION);
   }

   //
   // always returns false
   //
   public boolean references(DicomAttrTag tag)
   {
      return false;
   }

   //
   // always returns false
   //
   public boolean covers(DicomAttrTag tag) 
   {
      return false;
   }

   //
   // always returns null
   //
   public DicomLocatorPath fetchPath(DicomAttrTag tag)
   {
      return null;
   }

   //
   // always returns false
   //
   public boolean covers(DicomLocatorPathGroup g) 
   {
      return false;
   }

   public DicomLocatorPathGroup getChildGroup(DicomAttrTag tag)
   {
      // Children of an empty group are empty as well, so the same instance is returned.
      return s_empty;
   }

   public String toString()
   {
      return "EMPTY_ATTR";
   }

   public int getFirstCompositeTagInd(boolean readPrivateTag)
   {
      // -1 means there is no index, since the group holds no attributes.
      return -1;
   }

   public int getFirstUndefinedOrPrvAttr()
   {
      return -1;
   }

   public int origSize()
   {
      return 0;
   }

   public List<DicomLocatorPath> getAllPaths()
   {
      // Returns the inherited path list unchanged; nothing here adds paths to it.
      return m_path;
   }

   public boolean coversAll()
   {
      return false;
   }

   public boolean isEmpty()
   {
      return true;
   }

   public DicomAttrTag getStopTag()
   {
      // null means no stop tag is defined; emptiness is signalled through isEmpty() instead.
      return null;
   }

}
