/*
 * Bundles three values set once at construction; the fields are final, but the objects they refer
 * to may still change.
 */
package oracle.ord.dicom.util;

/**
 * An immutable triple of three values.
 */
public class Tuple3<A, B, C>
{
  private final A m_elem1;
  private final B m_elem2;
  private final C m_elem3;

  public Tuple3(A elem1, B elem2, C elem3)
  {
    m_elem1 = elem1;
    m_elem2 = elem2;
    m_elem3 = elem3;
  }

  public A getElem1()
  {
    return m_elem1;
  }

  public B getElem2()
  {
    return m_elem2;
  }

  public C getElem3()
  {
    return m_elem3;
  }
}
