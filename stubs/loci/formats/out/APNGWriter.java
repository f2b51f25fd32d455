/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Writes one 8-bit plane as a PNG through the JDK's javax.imageio PNG writer:
 * grey for one sample, RGB for three, the samples one after another in the bytes.
 */
package loci.formats.out;

import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import loci.formats.meta.MetadataRetrieve;

/* =========================================================================================================== */
public class APNGWriter
{
    private MetadataRetrieve retrieve;
    private File file;

    public void setMetadataRetrieve(MetadataRetrieve retrieve)
    {
        this.retrieve = retrieve;
    }

    /** The PNG's colour type follows the number of samples saved, so the model is not kept. */
    public void setColorModel(ColorModel model)
    {
    }

    public void setId(String id)
    {
        file = new File(id);
    }

    /* =========================================================================================================== */
    public void saveBytes(int no, byte[] bytes) throws IOException
    {
        // The file holds this one plane, whatever no is.
        ImageIO.write(OMETiffWriter.toImage(bytes, retrieve), "png", file);
    }

    /** The PNG is complete once saveBytes returns. */
    public void close()
    {
    }
}
