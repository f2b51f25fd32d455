/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. The members of a reader that Main and the stand-in call.
 */
package loci.formats;

import java.io.IOException;

import loci.formats.in.DefaultMetadataOptions;
import loci.formats.meta.MetadataStore;

/* =========================================================================================================== */
public interface IFormatReader
{
    void setMetadataOptions(DefaultMetadataOptions options);

    void setOriginalMetadataPopulated(boolean populate);

    void setMetadataFiltered(boolean filter);

    void setMetadataStore(MetadataStore store);

    MetadataStore getMetadataStore();

    /** Opens and parses the file, filling the metadata store with the values of every series. */
    void setId(String id) throws FormatException, IOException;

    int getSeriesCount();

    /** The series that getImageCount, getDimensionOrder, getIndex and openBytes answer for. */
    void setSeries(int series);

    int getImageCount();

    String getDimensionOrder();

    /** The plane number of (z, c, t) in the current series. */
    int getIndex(int z, int c, int t);

    /** One plane of 8-bit pixels; a plane of several samples holds them one after another. */
    byte[] openBytes(int no) throws FormatException, IOException;

    /** How many samples each plane of openBytes holds. */
    int getRGBChannelCount();

    /** Closes the file that setId opened. */
    void close() throws IOException;
}
