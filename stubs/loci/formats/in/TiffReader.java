/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Reads 8-bit TIFF and OME-TIFF pages through the JDK's javax.imageio TIFF
 * plugin. With OME-XML in the first page's ImageDescription, each Image is a series and the pages
 * are taken in order, series after series; a plain TIFF is one series whose pages are z slices.
 */
package loci.formats.in;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.meta.MetadataStore;
import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/* =========================================================================================================== */
public class TiffReader implements IFormatReader
{
    /** What the reader keeps of one series: the metadata store may be changed by its caller. */
    private static class Series
    {
        int firstPage, sizeZ, channels, sizeT, samples;
        String order;
    }

    private MetadataStore store;
    private ImageInputStream input;
    private ImageReader pages;
    private final List<Series> seriesList = new ArrayList<>();
    private Series current;

    /* =========================================================================================================== */
    public void setId(String id) throws FormatException, IOException
    {
        // A file that cannot be read is closed again before the failure is raised.
        input = ImageIO.createImageInputStream(new File(id));
        try
        {
            open(id);
        }
        catch (FormatException | IOException exc)
        {
            close();
            throw exc;
        }
    }

    private void open(String id) throws FormatException, IOException
    {
        pages = ImageIO.getImageReadersByFormatName("tiff").next();
        if (input == null || !pages.getOriginatingProvider().canDecodeInput(input))
        {
            throw new FormatException(id + " is not a TIFF file");
        }
        pages.setInput(input);
        ImageTypeSpecifier firstPage = pages.getRawImageType(0);
        // Only 8-bit pages are accepted, and any other depth gives a FormatException; Bio-Formats
        // also reads 16-bit, 32-bit and floating-point TIFFs.
        if (firstPage.getSampleModel().getSampleSize(0) != 8)
        {
            throw new FormatException(id + " does not hold 8-bit pixels");
        }
        seriesList.clear();
        TIFFField description = TIFFDirectory.createFromMetadata(pages.getImageMetadata(0))
                .getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
        String xml = description == null ? "" : description.getAsString(0);
        if (xml.contains("<OME"))
        {
            readOME(xml);
        }
        else
        {
            int samples = firstPage.getNumBands();
            addSeries(pages.getWidth(0), pages.getHeight(0), pages.getNumImages(true), samples, 1, samples, "XYZCT");
        }
        setSeries(0);
    }

    /* =========================================================================================================== */
    private void readOME(String xml) throws FormatException
    {
        // Each Channel is taken to hold as many samples as the first; SizeC counts every sample.
        NodeList images;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            images = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagNameNS("*", "Image");
        }
        catch (Exception exc)
        {
            throw new FormatException("OME-XML could not be read: " + exc.getMessage());
        }
        for (int s = 0; s < images.getLength(); s++)
        {
            Element image = (Element) images.item(s);
            Element pixels = (Element) image.getElementsByTagNameNS("*", "Pixels").item(0);
            Element channel = (Element) pixels.getElementsByTagNameNS("*", "Channel").item(0);
            int samples = channel == null || channel.getAttribute("SamplesPerPixel").isEmpty()
                    ? 1 : Integer.parseInt(channel.getAttribute("SamplesPerPixel"));
            addSeries(size(pixels, "SizeX"), size(pixels, "SizeY"), size(pixels, "SizeZ"), size(pixels, "SizeC"),
                    size(pixels, "SizeT"), samples, pixels.getAttribute("DimensionOrder"));
            store.setPixelsPhysicalSizeX(physicalSize(pixels, "PhysicalSizeX"), s);
            store.setPixelsPhysicalSizeY(physicalSize(pixels, "PhysicalSizeY"), s);
            store.setPixelsPhysicalSizeZ(physicalSize(pixels, "PhysicalSizeZ"), s);
            if (!pixels.getAttribute("TimeIncrement").isEmpty())
            {
                store.setPixelsTimeIncrement(Double.valueOf(pixels.getAttribute("TimeIncrement")), s);
            }
            NodeList date = image.getElementsByTagNameNS("*", "AcquisitionDate");
            if (date.getLength() > 0)
            {
                store.setImageAcquiredDate(date.item(0).getTextContent().trim(), s);
            }
        }
    }

    private static int size(Element pixels, String name)
    {
        return Integer.parseInt(pixels.getAttribute(name));
    }

    private static PositiveFloat physicalSize(Element pixels, String name)
    {
        return pixels.getAttribute(name).isEmpty() ? null : PositiveFloat.valueOf(pixels.getAttribute(name));
    }

    /* =========================================================================================================== */
    private void addSeries(int sizeX, int sizeY, int sizeZ, int sizeC, int sizeT, int samples, String order)
    {
        // The series' pages follow those of the series before it.
        Series series = new Series();
        int s = seriesList.size();
        series.firstPage = s == 0 ? 0 : seriesList.get(s - 1).firstPage + pageCount(seriesList.get(s - 1));
        series.sizeZ = sizeZ;
        series.channels = sizeC / samples;
        series.sizeT = sizeT;
        series.samples = samples;
        series.order = order;
        seriesList.add(series);
        store.setPixelsSizeX(new PositiveInteger(sizeX), s);
        store.setPixelsSizeY(new PositiveInteger(sizeY), s);
        store.setPixelsSizeZ(new PositiveInteger(sizeZ), s);
        store.setPixelsSizeC(new PositiveInteger(sizeC), s);
        store.setPixelsSizeT(new PositiveInteger(sizeT), s);
        for (int c = 0; c < series.channels; c++)
        {
            store.setChannelSamplesPerPixel(new PositiveInteger(samples), s, c);
        }
    }

    private static int pageCount(Series series)
    {
        return series.sizeZ * series.channels * series.sizeT;
    }

    /* =========================================================================================================== */
    public int getIndex(int z, int c, int t)
    {
        // The letters after XY name the axes from the fastest-changing to the slowest.
        int index = 0;
        // No bounds are checked here, so an out-of-range z, c or t just gives a larger index;
        // Bio-Formats' getIndex throws IllegalArgumentException for these.
        int stride = 1;
        for (char axis : current.order.substring(2).toCharArray())
        {
            int position = axis == 'Z' ? z : axis == 'C' ? c : t;
            index += position * stride;
            stride *= axis == 'Z' ? current.sizeZ : axis == 'C' ? current.channels : current.sizeT;
        }
        return index;
    }

    /* =========================================================================================================== */
    public byte[] openBytes(int no) throws IOException
    {
        // The page's samples one after another: all of the first, then all of the second.
        Raster raster = pages.read(current.firstPage + no).getRaster();
        // The plane number is not checked against the series, so a number past its last plane
        // reads the next series' page. Bio-Formats instead raises a FormatException for an invalid
        // plane number.
        int width = raster.getWidth();
        int height = raster.getHeight();
        byte[] bytes = new byte[width * height * raster.getNumBands()];
        int[] band = new int[width * height];
        for (int b = 0; b < raster.getNumBands(); b++)
        {
            raster.getSamples(0, 0, width, height, b, band);
            for (int k = 0; k < band.length; k++)
            {
                bytes[b * band.length + k] = (byte) band[k];
            }
        }
        return bytes;
    }

    public int getSeriesCount()
    {
        return seriesList.size();
    }

    /**
     * An out-of-range series gives the list's IndexOutOfBoundsException, where Bio-Formats throws
     * IllegalArgumentException.
     */
    public void setSeries(int series)
    {
        current = seriesList.get(series);
    }

    public int getImageCount()
    {
        return pageCount(current);
    }

    public String getDimensionOrder()
    {
        return current.order;
    }

    public int getRGBChannelCount()
    {
        return current.samples;
    }

    public void setMetadataStore(MetadataStore store)
    {
        this.store = store;
    }

    public MetadataStore getMetadataStore()
    {
        return store;
    }

    public void close() throws IOException
    {
        if (input != null)
        {
            input.close();
            input = null;
        }
    }

    /* =========================================================================================================== */
    // The stand-in always reads all of the metadata it knows, keeps no original metadata and
    // filters nothing, so these three settings change nothing.
    public void setMetadataOptions(DefaultMetadataOptions options)
    {
    }

    public void setOriginalMetadataPopulated(boolean populate)
    {
    }

    public void setMetadataFiltered(boolean filter)
    {
    }
}
