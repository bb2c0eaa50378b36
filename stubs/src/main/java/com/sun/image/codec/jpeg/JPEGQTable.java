// Stands in for com.sun.image.codec.jpeg.JPEGQTable (old JDK-internal JPEG codec API, gone from
// current JDKs): a holder of one 64-entry quantisation table.
package com.sun.image.codec.jpeg;

public class JPEGQTable
{
  private final int[] table;

  public JPEGQTable(int[] table) { this.table = table.clone(); }

  public int[] getTable() { return table; }
}
