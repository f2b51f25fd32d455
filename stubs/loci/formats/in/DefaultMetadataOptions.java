/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. The options handed to a reader's setMetadataOptions.
 */
package loci.formats.in;

/* =========================================================================================================== */
public class DefaultMetadataOptions
{
    private final MetadataLevel level;

    public DefaultMetadataOptions(MetadataLevel level)
    {
        this.level = level;
    }
}
