package oracle.ord.dicom.attr;

import oracle.ord.dicom.engine.DicomException;

/**
 * Value multiplicity of a dictionary attribute: "k" (exactly k), "k-m" (k to m), "k-n" (k or
 * more) and "k-kn" (a multiple of k, at least k).
 */
public class DicomAttrVM
{
  private final int m_min;
  private final int m_max;   // -1 means unbounded
  private final int m_step;

  private DicomAttrVM(int min, int max, int step)
  {
    m_min = min;
    m_max = max;
    m_step = step;
  }

  public static DicomAttrVM createVM(String vm) throws DicomException
  {
    try
    {
      String s = vm.trim();
      int dash = s.indexOf('-');
      DicomAttrVM ret;
      if (dash < 0)
      {
        int n = Integer.parseInt(s);
        // Example: "2" gives min 2, max 2, step 1.
        ret = new DicomAttrVM(n, n, 1);
      }
      else
      {
        int min = Integer.parseInt(s.substring(0, dash).trim());
        String hi = s.substring(dash + 1).trim();
        if (hi.endsWith("n"))
        {
          String k = hi.substring(0, hi.length() - 1);
          // Example: "2-2n" gives min 2, no max, step 2; "1-n" gives step 1.
          ret = new DicomAttrVM(min, -1, k.length() == 0 ? 1 : Integer.parseInt(k));
        }
        else
          ret = new DicomAttrVM(min, Integer.parseInt(hi), 1);
      }
      return ret;
    }
    catch (RuntimeException e)
    {
      // A null string or a bad number ends up here as an invalid VM.
      throw new DicomException("invalid VM string: " + vm, e, DicomException.DICOM_EX_REPOS_INVALID_VM_STR);
    }
  }

  /** an empty value (n = 0) is always valid */
  public boolean isValid(int n)
  {
    if (n == 0)
      return true;
    if (n < m_min || (m_max >= 0 && n > m_max))
      return false;
    // Example: for "2-2n", 4 is valid and 3 is not.
    return n % m_step == 0;
  }
}
