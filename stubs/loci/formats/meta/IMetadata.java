/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. A metadata object that is both set and read.
 */
package loci.formats.meta;

/* =========================================================================================================== */
public interface IMetadata extends MetadataStore, MetadataRetrieve
{
}
