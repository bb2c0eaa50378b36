/*
 * Pairs two values fixed at construction; HashMap2 stores one of these per key.
 */
package oracle.ord.dicom.util;

/**
 * An immutable pair of two values.
 */
public class Tuple2<A, B>
{
  private final A m_elem1;
  private final B m_elem2;

  public Tuple2(A elem1, B elem2)
  {
    m_elem1 = elem1;
    m_elem2 = elem2;
  }

  public A getElem1()
  {
    return m_elem1;
  }

  public B getElem2()
  {
    return m_elem2;
  }
}
