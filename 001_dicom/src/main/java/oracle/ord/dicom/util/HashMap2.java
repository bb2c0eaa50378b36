package oracle.ord.dicom.util;

import java.util.HashMap;

/**
 * A hash map whose entries hold two values per key.
 */
public class HashMap2<K, V1, V2> extends HashMap<K, Tuple2<V1, V2>>
{
  public Tuple2<V1, V2> put(K key, V1 value1, V2 value2)
  {
    // Both values are replaced together. The previous pair, or null, is returned.
    return put(key, new Tuple2<V1, V2>(value1, value2));
  }
}
