/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Writes an 8-bit OME-TIFF through the JDK's javax.imageio TIFF plugin: one
 * page a plane number, in the planes' order, and OME-XML describing image 0 of the metadata in the
 * first page's ImageDescription. The planes are held until close writes them.
 */
package loci.formats.out;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import loci.formats.meta.MetadataRetrieve;

/* =========================================================================================================== */
public class OMETiffWriter
{
    private MetadataRetrieve retrieve;
    private ImageOutputStream output;
    private ImageWriter tiff;
    private final TreeMap<Integer, byte[]> planes = new TreeMap<>();

    public void setMetadataRetrieve(MetadataRetrieve retrieve)
    {
        this.retrieve = retrieve;
    }

    /* =========================================================================================================== */
    public void setId(String id) throws IOException
    {
        // An existing file is replaced, as the output stream would otherwise keep its tail.
        File file = new File(id);
        file.delete();
        output = ImageIO.createImageOutputStream(file);
        tiff = ImageIO.getImageWritersByFormatName("tiff").next();
        tiff.setOutput(output);
        tiff.prepareWriteSequence(null);
    }

    /* =========================================================================================================== */
    public void saveBytes(int no, byte[] bytes)
    {
        // Plane no of the image, replacing a plane saved before under the same number; its
        // samples are bytes.length / (SizeX*SizeY).
        planes.put(no, bytes);
    }

    public void close() throws IOException
    {
        boolean firstPage = true;
        for (byte[] bytes : planes.values())
        {
            BufferedImage page = toImage(bytes, retrieve);
            IIOMetadata tags = null;
            if (firstPage)
            {
                TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                        tiff.getDefaultImageMetadata(new ImageTypeSpecifier(page), tiff.getDefaultWriteParam()));
                TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
                directory.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] {omeXML(page.getRaster().getNumBands())}));
                tags = directory.getAsMetadata();
                firstPage = false;
            }
            tiff.writeToSequence(new IIOImage(page, null, tags), null);
        }
        tiff.endWriteSequence();
        tiff.dispose();
        output.close();
    }

    /* =========================================================================================================== */
    private String omeXML(int samples)
    {
        // SizeC counts every sample, so a page of all the channels is one Channel of that many.
        int sizeC = retrieve.getPixelsSizeC(0).getValue();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
                + "<Image ID=\"Image:0\"><Pixels ID=\"Pixels:0\" DimensionOrder=\"XYZCT\" Type=\"uint8\""
                + " SizeX=\"" + retrieve.getPixelsSizeX(0) + "\" SizeY=\"" + retrieve.getPixelsSizeY(0) + "\""
                + " SizeZ=\"" + retrieve.getPixelsSizeZ(0) + "\" SizeC=\"" + sizeC + "\""
                + " SizeT=\"" + retrieve.getPixelsSizeT(0) + "\"");
        String[] names = {"PhysicalSizeX", "PhysicalSizeY", "PhysicalSizeZ"};
        Object[] sizes = {retrieve.getPixelsPhysicalSizeX(0), retrieve.getPixelsPhysicalSizeY(0), retrieve.getPixelsPhysicalSizeZ(0)};
        for (int k = 0; k < names.length; k++)
        {
            if (sizes[k] != null)
            {
                xml.append(" ").append(names[k]).append("=\"").append(sizes[k]).append("\"");
            }
        }
        xml.append(">");
        for (int c = 0; c < sizeC / samples; c++)
        {
            xml.append("<Channel ID=\"Channel:0:").append(c).append("\" SamplesPerPixel=\"").append(samples).append("\"/>");
        }
        return xml.append("<TiffData/></Pixels></Image></OME>").toString();
    }

    /* =========================================================================================================== */
    static BufferedImage toImage(byte[] bytes, MetadataRetrieve retrieve)
    {
        // The plane of SizeX by SizeY of image 0, its samples one after another in bytes: grey for
        // one sample, RGB for three, else a colour space of that many components.
        int width = retrieve.getPixelsSizeX(0).getValue();
        int height = retrieve.getPixelsSizeY(0).getValue();
        int samples = bytes.length / (width * height);
        int[] offsets = new int[samples];
        for (int b = 0; b < samples; b++)
        {
            offsets[b] = b * width * height;
        }
        WritableRaster raster = Raster.createBandedRaster(new DataBufferByte(bytes, bytes.length), width, height, width,
                new int[samples], offsets, null);
        ColorSpace space = samples == 1 ? ColorSpace.getInstance(ColorSpace.CS_GRAY)
                : samples == 3 ? ColorSpace.getInstance(ColorSpace.CS_sRGB) : new Components(samples);
        return new BufferedImage(new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE),
                raster, false, null);
    }

    /* =========================================================================================================== */
    /** A colour space of n components, shown as the grey of the first. */
    private static class Components extends ColorSpace
    {
        private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

        Components(int n)
        {
            super(ColorSpace.TYPE_2CLR + n - 2, n);
        }

        public float[] toRGB(float[] value)
        {
            return new float[] {value[0], value[0], value[0]};
        }

        public float[] fromRGB(float[] rgb)
        {
            float[] value = new float[getNumComponents()];
            Arrays.fill(value, (rgb[0] + rgb[1] + rgb[2]) / 3);
            return value;
        }

        public float[] toCIEXYZ(float[] value)
        {
            return SRGB.toCIEXYZ(toRGB(value));
        }

        public float[] fromCIEXYZ(float[] xyz)
        {
            return fromRGB(SRGB.fromCIEXYZ(xyz));
        }
    }
}
