/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Keeps each value under its name and image (and channel) index.
 */
package loci.formats.ome;

import java.util.HashMap;
import java.util.Map;

import loci.formats.meta.IMetadata;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/* =========================================================================================================== */
public class OMEXMLMetadata implements IMetadata
{
    // Keys such as "SizeX:0" or "SamplesPerPixel:1:0".
    private final Map<String, Object> values = new HashMap<>();

    public void setPixelsSizeX(PositiveInteger sizeX, int imageIndex)
    {
        values.put("SizeX:" + imageIndex, sizeX);
    }

    public void setPixelsSizeY(PositiveInteger sizeY, int imageIndex)
    {
        values.put("SizeY:" + imageIndex, sizeY);
    }

    public void setPixelsSizeZ(PositiveInteger sizeZ, int imageIndex)
    {
        values.put("SizeZ:" + imageIndex, sizeZ);
    }

    public void setPixelsSizeC(PositiveInteger sizeC, int imageIndex)
    {
        values.put("SizeC:" + imageIndex, sizeC);
    }

    public void setPixelsSizeT(PositiveInteger sizeT, int imageIndex)
    {
        values.put("SizeT:" + imageIndex, sizeT);
    }

    public void setPixelsPhysicalSizeX(PositiveFloat physicalSizeX, int imageIndex)
    {
        values.put("PhysicalSizeX:" + imageIndex, physicalSizeX);
    }

    public void setPixelsPhysicalSizeY(PositiveFloat physicalSizeY, int imageIndex)
    {
        values.put("PhysicalSizeY:" + imageIndex, physicalSizeY);
    }

    public void setPixelsPhysicalSizeZ(PositiveFloat physicalSizeZ, int imageIndex)
    {
        values.put("PhysicalSizeZ:" + imageIndex, physicalSizeZ);
    }

    public void setPixelsTimeIncrement(Double timeIncrement, int imageIndex)
    {
        values.put("TimeIncrement:" + imageIndex, timeIncrement);
    }

    public void setImageAcquiredDate(String acquiredDate, int imageIndex)
    {
        values.put("AcquisitionDate:" + imageIndex, acquiredDate);
    }

    public void setChannelSamplesPerPixel(PositiveInteger samplesPerPixel, int imageIndex, int channelIndex)
    {
        values.put("SamplesPerPixel:" + imageIndex + ":" + channelIndex, samplesPerPixel);
    }

    /**
     * A getter gives null for any index never set here, even an image index under which nothing
     * was stored; Bio-Formats' OME-XML metadata looks the image up in its list by index, so an
     * index past the images it holds throws there instead.
     */
    public PositiveInteger getPixelsSizeX(int imageIndex)
    {
        return (PositiveInteger) values.get("SizeX:" + imageIndex);
    }

    public PositiveInteger getPixelsSizeY(int imageIndex)
    {
        return (PositiveInteger) values.get("SizeY:" + imageIndex);
    }

    public PositiveInteger getPixelsSizeZ(int imageIndex)
    {
        return (PositiveInteger) values.get("SizeZ:" + imageIndex);
    }

    public PositiveInteger getPixelsSizeC(int imageIndex)
    {
        return (PositiveInteger) values.get("SizeC:" + imageIndex);
    }

    public PositiveInteger getPixelsSizeT(int imageIndex)
    {
        return (PositiveInteger) values.get("SizeT:" + imageIndex);
    }

    public PositiveFloat getPixelsPhysicalSizeX(int imageIndex)
    {
        return (PositiveFloat) values.get("PhysicalSizeX:" + imageIndex);
    }

    public PositiveFloat getPixelsPhysicalSizeY(int imageIndex)
    {
        return (PositiveFloat) values.get("PhysicalSizeY:" + imageIndex);
    }

    public PositiveFloat getPixelsPhysicalSizeZ(int imageIndex)
    {
        return (PositiveFloat) values.get("PhysicalSizeZ:" + imageIndex);
    }

    public Double getPixelsTimeIncrement(int imageIndex)
    {
        return (Double) values.get("TimeIncrement:" + imageIndex);
    }

    public String getImageAcquiredDate(int imageIndex)
    {
        return (String) values.get("AcquisitionDate:" + imageIndex);
    }

    public PositiveInteger getChannelSamplesPerPixel(int imageIndex, int channelIndex)
    {
        return (PositiveInteger) values.get("SamplesPerPixel:" + imageIndex + ":" + channelIndex);
    }
}
