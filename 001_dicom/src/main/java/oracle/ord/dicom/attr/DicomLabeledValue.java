/*
 * Pairs a label string with an attribute value, where ordering, equality and hashing use only the
 * label, read as colon-separated numbers. getLocations turns the label into an int array that
 * compareTo and hashCode share, so equal labels hash alike.
 */
package oracle.ord.dicom.attr;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.Tuple2;

public class DicomLabeledValue extends Tuple2<String, DicomAttrValue>
implements Comparable<DicomLabeledValue> {
  public DicomLabeledValue(String label, DicomAttrValue val)
  {
    super(label, val);
  }
  
  public String getLabel()
  {
    return getElem1();
  }
  
  public DicomAttrValue getAttrValue()
  {
    return getElem2();
  }


  public int compareTo(DicomLabeledValue o2)
  {
    return compareTo(getElem1(), o2.getLabel());
  }

  //must be a valid "VM:VM:..." string
  public static int compareTo(String label1, String label2)
  {
    // Compares number by number, then by length: "1:3" sorts after "1:2", and "1:2" sorts before
    // "1:2:1". A null array sorts first.
    int[] a1 = getLocations(label1);
    int[] a2 = getLocations(label2);
    if (a1 == null && a2 == null) return 0;
    if (a1 == null) return -1;
    if (a2 == null) return 1;
    int l1 = a1.length, l2 = a2.length;
    int ml = l1 > l2 ? l2 : l1;
    for (int i = 0; i < ml; i++)
    {
      if (a1[i] != a2[i])
        return (a1[i] - a2[i]);
    }
    return (l1 - l2);
  }

  @Override
  public boolean equals(Object v2)
  {
    if (compareTo((DicomLabeledValue)v2) == 0)
      return true;
    return false;
  }

  @Override
  public int hashCode()
  {
    return java.util.Arrays.hashCode(getLocations());
  }

  public int[] getLocations()
  throws DicomAssertion
  {
    return getLocations(getElem1());
  }

  public static int[] getLocations(String label)
  throws DicomAssertion
  {
    int []ret = null;
    // Blank parts and parts starting with "M" stay 0, so "M:2" gives [0, 2]. A label of only
    // colons splits to nothing and returns null, and any other non-number throws DicomAssertion.
    String []s = label.split(":");
    if (s == null || s.length == 0)
      return ret;
    ret = new int[s.length];
    for (int i = 0; i < ret.length; i++)
    {
      if (s[i].trim().length() == 0 || s[i].startsWith("M"))
        continue;
      try {
        ret[i] = Integer.parseInt(s[i]);
      }catch (Throwable t){
        throw new DicomAssertion ("Invalid label for attribute value", t,
         DicomException.DICOM_EXCEPTION_ASSERTION);
       }
    }
    return ret;
  }

  @Override
  public String toString()
  {
    String ret;
    if (getElem2() != null)
      ret = "<" + getElem1() + " , " + getElem2().toString() + ">";
    else
      ret = "<" + getElem1() + " , " + null + ">";
    return ret;
  }

}
