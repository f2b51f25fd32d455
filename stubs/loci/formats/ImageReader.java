/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Makes the readers of a ClassList and hands every call to the one that
 * took the file.
 */
package loci.formats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loci.formats.in.DefaultMetadataOptions;
import loci.formats.meta.MetadataStore;

/* =========================================================================================================== */
public class ImageReader implements IFormatReader
{
    private final List<IFormatReader> readers = new ArrayList<>();
    // The first listed reader until setId finds the one that takes the file.
    private IFormatReader current;

    /* =========================================================================================================== */
    public ImageReader(ClassList<IFormatReader> classList) throws ReflectiveOperationException
    {
        for (Class<? extends IFormatReader> readerClass : classList.getClasses())
        {
            readers.add(readerClass.getDeclaredConstructor().newInstance());
        }
        current = readers.get(0);
    }

    /* =========================================================================================================== */
    public void setId(String id) throws FormatException, IOException
    {
        // Each reader is tried in the list's order; when none takes the file, the last one's
        // FormatException is raised.
        FormatException failure = null;
        for (IFormatReader reader : readers)
        {
            try
            {
                reader.setId(id);
                current = reader;
                return;
            }
            catch (FormatException exc)
            {
                failure = exc;
            }
        }
        throw failure;
    }

    public void setMetadataOptions(DefaultMetadataOptions options)
    {
        readers.forEach(reader -> reader.setMetadataOptions(options));
    }

    public void setOriginalMetadataPopulated(boolean populate)
    {
        readers.forEach(reader -> reader.setOriginalMetadataPopulated(populate));
    }

    public void setMetadataFiltered(boolean filter)
    {
        readers.forEach(reader -> reader.setMetadataFiltered(filter));
    }

    public void setMetadataStore(MetadataStore store)
    {
        readers.forEach(reader -> reader.setMetadataStore(store));
    }

    public MetadataStore getMetadataStore()
    {
        return current.getMetadataStore();
    }

    public int getSeriesCount()
    {
        return current.getSeriesCount();
    }

    public void setSeries(int series)
    {
        current.setSeries(series);
    }

    public int getImageCount()
    {
        return current.getImageCount();
    }

    public String getDimensionOrder()
    {
        return current.getDimensionOrder();
    }

    public int getIndex(int z, int c, int t)
    {
        return current.getIndex(z, c, t);
    }

    public byte[] openBytes(int no) throws FormatException, IOException
    {
        return current.openBytes(no);
    }

    public int getRGBChannelCount()
    {
        return current.getRGBChannelCount();
    }

    public void close() throws IOException
    {
        for (IFormatReader reader : readers)
        {
            reader.close();
        }
    }
}
