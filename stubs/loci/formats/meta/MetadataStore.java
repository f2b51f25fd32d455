/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. The values a reader and Main set, per image (series) index.
 */
package loci.formats.meta;

import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/* =========================================================================================================== */
public interface MetadataStore
{
    void setPixelsSizeX(PositiveInteger sizeX, int imageIndex);

    void setPixelsSizeY(PositiveInteger sizeY, int imageIndex);

    void setPixelsSizeZ(PositiveInteger sizeZ, int imageIndex);

    void setPixelsSizeC(PositiveInteger sizeC, int imageIndex);

    void setPixelsSizeT(PositiveInteger sizeT, int imageIndex);

    void setPixelsPhysicalSizeX(PositiveFloat physicalSizeX, int imageIndex);

    void setPixelsPhysicalSizeY(PositiveFloat physicalSizeY, int imageIndex);

    void setPixelsPhysicalSizeZ(PositiveFloat physicalSizeZ, int imageIndex);

    void setPixelsTimeIncrement(Double timeIncrement, int imageIndex);

    void setImageAcquiredDate(String acquiredDate, int imageIndex);

    void setChannelSamplesPerPixel(PositiveInteger samplesPerPixel, int imageIndex, int channelIndex);
}
