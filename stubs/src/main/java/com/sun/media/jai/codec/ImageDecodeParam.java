// Stands in for com.sun.media.jai.codec.ImageDecodeParam (JAI codec API, not served by any registry).
package com.sun.media.jai.codec;

public interface ImageDecodeParam extends Cloneable, java.io.Serializable
{
}
