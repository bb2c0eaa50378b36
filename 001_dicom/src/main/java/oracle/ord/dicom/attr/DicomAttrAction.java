package oracle.ord.dicom.attr;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * A de-identification action of an anonymity document, applied to an attribute of a dataset or
 * to a whole sequence item. The type ids are the ANON_ACTION_TYPE_ID values of the repository.
 */
public class DicomAttrAction
{
  public enum ACTION_TYPE
  {
    NONE(1),     // keep the attribute
    REMOVE(2),   // remove the attribute, or empty the item
    REPLACE(3);  // replace the value with the action value, or empty the item

    private final int m_id;

    ACTION_TYPE(int id)
    {
      m_id = id;
    }

    public int getId()
    {
      return m_id;
    }
  }

  private final ACTION_TYPE m_type;
  private final String m_value;

  private DicomAttrAction(ACTION_TYPE type, String value)
  {
    m_type = type;
    m_value = value;
  }

  /**
   * An unknown type id is reported as unsupported (53018). The value is only used by REPLACE; a
   * null or empty value replaces with an empty (zero length) value.
   */
  public static DicomAttrAction createAction(int actionTypeId, String value)
  {
    for (ACTION_TYPE t : ACTION_TYPE.values())
    {
      if (t.getId() == actionTypeId)
        return new DicomAttrAction(t, t == ACTION_TYPE.REPLACE ? value : null);
    }
    throw new DicomRuntimeException("unsupported anonymization action " + actionTypeId, DicomException.DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION);
  }

  public ACTION_TYPE getActionType()
  {
    return m_type;
  }

  /**
   * Whether the attribute already conforms to this action.
   */
  public boolean checkAction(DicomDataSet ds, DicomAttrTag tag) throws DicomException
  {
    DicomAttrValue cur = ds.getAttrValue(tag.getStaticTag(), false);
    switch (m_type)
    {
    case REMOVE:
      return cur == null;
    case REPLACE:
      if (cur == null)
        return true;
      // With an empty action value, any attribute with an empty value conforms, so no value needs
      // to be built.
      if (m_value == null || m_value.length() == 0)
        return !cur.notEmpty();
      try
      {
        // The value is built with the attribute's own tag, definer included. A value that cannot
        // be built counts as not conforming instead of failing the check.
        return cur.equals(createValue(cur.getAttrTag()));
      }
      catch (Exception e)
      {
        return false;
      }
    default:
      return true;
    }
  }

  /**
   * Whether item item_num (1-based) of the sequence value sq conforms: REMOVE and REPLACE want
   * it empty.
   */
  public boolean checkAction(DicomAttrValue sq, int item_num) throws DicomException
  {
    if (m_type == ACTION_TYPE.NONE)
      return true;
    DicomDataSet item = sq.getDataSet(item_num);
    return item == null || item.size() == 0;
  }

  public void performAction(DicomDataSet ds, DicomAttrTag tag) throws DicomException
  {
    switch (m_type)
    {
    case REMOVE:
      ds.remove(tag);
      break;
    case REPLACE:
      DicomAttrValue cur = ds.getAttrValue(tag.getStaticTag(), false);
      // The existing attribute's tag is reused when there is one. An absent attribute is added
      // with the action value under the static tag.
      ds.addUnique(createValue(cur != null ? cur.getAttrTag() : tag.getStaticTag()), true);
      break;
    default:
      break;
    }
  }

  public void performAction(DicomAttrValue sq, int item_num) throws DicomException
  {
    if (m_type == ACTION_TYPE.NONE)
      return;
    DicomDataSet item = sq.getDataSet(item_num);
    // The item is emptied but stays in the sequence, so the item numbers of later items do not
    // change.
    if (item != null)
      item.removeAllAttr();
  }

  private DicomAttrValue createValue(DicomAttrTag tag) throws DicomException
  {
    DicomAttrValue val = new DicomAttrValue(tag);
    if (m_value == null || m_value.length() == 0)
      return val;
    try
    {
      val.addChild(m_value);
    }
    catch (DicomException | RuntimeException e)
    {
      throw new DicomException("invalid anonymization value for " + tag, e, DicomException.DICOM_EX_REPOS_BAD_ANON_ACTION_VALUE);
    }
    return val;
  }

  public String toString()
  {
    return m_type + (m_value == null ? "" : "(" + m_value + ")");
  }
}
