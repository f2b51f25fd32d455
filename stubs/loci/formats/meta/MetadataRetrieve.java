/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. The values Main and the writers read, per image (series) index; null
 * where none was set.
 */
package loci.formats.meta;

import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/* =========================================================================================================== */
public interface MetadataRetrieve
{
    PositiveInteger getPixelsSizeX(int imageIndex);

    PositiveInteger getPixelsSizeY(int imageIndex);

    PositiveInteger getPixelsSizeZ(int imageIndex);

    PositiveInteger getPixelsSizeC(int imageIndex);

    PositiveInteger getPixelsSizeT(int imageIndex);

    PositiveFloat getPixelsPhysicalSizeX(int imageIndex);

    PositiveFloat getPixelsPhysicalSizeY(int imageIndex);

    PositiveFloat getPixelsPhysicalSizeZ(int imageIndex);

    Double getPixelsTimeIncrement(int imageIndex);

    String getImageAcquiredDate(int imageIndex);

    PositiveInteger getChannelSamplesPerPixel(int imageIndex, int channelIndex);
}
