// Stands in for com.sun.image.codec.jpeg.JPEGHuffmanTable (old JDK-internal JPEG codec API, gone from
// current JDKs): a holder of one Huffman table; lengths has 17 entries, [0] unused.
package com.sun.image.codec.jpeg;

public class JPEGHuffmanTable
{
  private final short[] lengths;
  private final short[] symbols;

  public JPEGHuffmanTable(short[] lengths, short[] symbols)
  {
    this.lengths = lengths.clone();
    this.symbols = symbols.clone();
  }

  public short[] getLengths() { return lengths; }

  public short[] getSymbols() { return symbols; }
}
