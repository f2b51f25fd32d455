/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. The options handed to a reader's setMetadataOptions.
 */
package loci.formats.in;

/* =========================================================================================================== */
public class DefaultMetadataOptions
{
    /** The stand-in's reader gathers all the metadata it knows at every level, so none is kept. */
    public DefaultMetadataOptions(MetadataLevel level)
    {
    }
}
