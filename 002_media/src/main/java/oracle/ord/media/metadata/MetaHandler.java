package oracle.ord.media.metadata;

/**
 * The type of the image metadata readers and writers (MetaEXIF); no member is called through it.
 */
public interface MetaHandler
{
}
