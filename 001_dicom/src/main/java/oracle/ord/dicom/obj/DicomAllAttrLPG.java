package oracle.ord.dicom.obj;

import java.util.List;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;

/**
 * This class is for locator path group for all attributes.  This is a
 * singleton class.  The only object of this class should be returned
 * by public static method getInstance().
 */

//
// private behaviors:
//
//     1) boolean broaden(DicomLocatorPath path);
//           ALL_ATTR cannot be broadened
//
public class DicomAllAttrLPG extends DicomLocatorPathGroup
{
   /**
    * Locator path group that matches every attribute; it is a single shared instance, so state
    * must not be added per use.
    */
   private static Logger s_log = 
      Logger.getLogger("oracle.ord.dicom.obj.DicomAllAttrLPG");

   private static final DicomAllAttrLPG s_allAttr = new DicomAllAttrLPG();

   private DicomAllAttrLPG()
   {
   }

   /** Retrieve the only object in the singleton class. */
   public static DicomAllAttrLPG getInstance()
   {
      return s_allAttr;
   }
   
   //
   // ALL_ATTR cannot be broadened; a warning is logged and false returned
   //
   public boolean broaden(DicomLocatorPath path)
   {
      // Already covers everything, so broadening is refused with a logged warning rather than an
      // exception.
      s_log.warning("try to broaden an ALL_ATTR grp");
      return false;
   }

   public boolean references(DicomAttrTag tag)
   {
      return true;
   }

   public boolean covers(DicomAttrTag tag)
   {
      return true;
   }

   public DicomLocatorPath fetchPath(DicomAttrTag tag)
   {
      // Any tag yields a fresh locator path built from the tag alone.
      return DicomLocatorPath.createLocatorPath(tag);
   }

   public boolean covers(DicomLocatorPathGroup g)
   {
      return true;
   }

   public DicomLocatorPathGroup getChildGroup(DicomAttrTag tag)
   {
      // Every child of an all-attributes group is again all attributes, so the same instance is
      // returned.
      return s_allAttr;
   }

   public String toString()
   {
      return "ALL_ATTR";
   }

   public int getFirstCompositeTagInd(boolean readPrivateTag)
   {
      // -1 signals that no index applies; the same holds for getFirstUndefinedOrPrvAttr().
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
      return m_path;
   }

   public boolean coversAll()
   {
      return true;
   }

   public boolean isEmpty()
   {
      // Never empty, yet origSize() reports 0 and getAllPaths() returns the inherited list, so
      // size is not a test for emptiness.
      return false;
   }

   public DicomAttrTag getStopTag()
   {
      // null means there is no stop tag, so reading is never cut short.
      return null;
   }

}
