/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. How much metadata a reader is asked to gather; the stand-in gathers all.
 */
package loci.formats.in;

/* =========================================================================================================== */
public enum MetadataLevel
{
    ALL
}
