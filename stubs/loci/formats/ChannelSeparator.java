/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Wraps a reader so that each sample of a multi-sample plane (an RGB page,
 * say) is a plane of its own, and a channel number c counts every sample.
 */
package loci.formats;

import java.io.IOException;
import java.util.Arrays;

import loci.formats.in.DefaultMetadataOptions;
import loci.formats.meta.MetadataStore;

/* =========================================================================================================== */
public class ChannelSeparator implements IFormatReader
{
    private final IFormatReader reader;

    public ChannelSeparator(IFormatReader reader)
    {
        this.reader = reader;
    }

    public int getImageCount()
    {
        return reader.getImageCount() * reader.getRGBChannelCount();
    }

    /* =========================================================================================================== */
    public int getIndex(int z, int c, int t)
    {
        // Channel c is sample c % rgb of the wrapped reader's channel c / rgb.
        int rgb = reader.getRGBChannelCount();
        return reader.getIndex(z, c / rgb, t) * rgb + c % rgb;
    }

    /* =========================================================================================================== */
    public byte[] openBytes(int no) throws FormatException, IOException
    {
        int rgb = reader.getRGBChannelCount();
        byte[] samples = reader.openBytes(no / rgb);
        int plane = samples.length / rgb;
        return Arrays.copyOfRange(samples, (no % rgb) * plane, (no % rgb + 1) * plane);
    }

    public int getRGBChannelCount()
    {
        return 1;
    }

    public void close() throws IOException
    {
        reader.close();
    }

    public void setMetadataOptions(DefaultMetadataOptions options)
    {
        reader.setMetadataOptions(options);
    }

    public void setOriginalMetadataPopulated(boolean populate)
    {
        reader.setOriginalMetadataPopulated(populate);
    }

    public void setMetadataFiltered(boolean filter)
    {
        reader.setMetadataFiltered(filter);
    }

    public void setMetadataStore(MetadataStore store)
    {
        reader.setMetadataStore(store);
    }

    public MetadataStore getMetadataStore()
    {
        return reader.getMetadataStore();
    }

    public void setId(String id) throws FormatException, IOException
    {
        reader.setId(id);
    }

    public int getSeriesCount()
    {
        return reader.getSeriesCount();
    }

    public void setSeries(int series)
    {
        reader.setSeries(series);
    }

    public String getDimensionOrder()
    {
        return reader.getDimensionOrder();
    }
}
