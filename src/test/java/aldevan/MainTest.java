/*
 * Builds inputs of known pixel values in a temporary folder and runs aldevan.Main on them as a
 * separate JVM with a given settings.txt. It then reads each TIFF or PNG that Main wrote back
 * through ImageIO and compares each band with the plane that produced it. writeOmeTiff and
 * writeTiff create the input, run starts Main and returns what it printed, and pages, assertBand
 * and assertSizes check the output. plane gives each (series, z, channel, time) its own pixel
 * ramp, so a plane that lands in the wrong file, page or band fails the comparison. Each test
 * names one save and stack mode and expects the folder layout and file names of that mode.
 */
package aldevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* =========================================================================================================== */
/**
 * Runs aldevan.Main as a user does, in a folder holding settings.txt, IN/ and OUT/, and reads what
 * it wrote with the JDK's own TIFF and PNG readers.
 */
public class MainTest
{
    /**
     * The sizes are single digits because the file names are built as "T00" + t, "Z00" + z and so
     * on, which yields three digits only for indices below 10.
     */
    private static final int X = 5, Y = 4, Z = 3, C = 2, T = 2;
    /**
     * This is the folder and file prefix the tests expect Main to make from IN/cells.ome.tif, with
     * the dots turned into underscores, just as IN/rgb.tif is expected as rgb_tif.
     */
    private static final String NAME = "cells_ome_tif";

    /**
     * A fresh folder is made for each test and removed after it, so no test sees another's IN or
     * OUT files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /* =========================================================================================================== */
    /** The input plane (s, z, c, t): every plane differs from every other. */
    private static int[] plane(int s, int z, int c, int t)
    {
        int[] plane = new int[X * Y];
        for (int k = 0; k < plane.length; k++)
        {
            // The ramp's start sets planes apart: plane(1, 2, 1, 1) starts at 97 + 74 + 11 + 5 =
            // 187 and ends at 206. The values used here stay below 256, so 8-bit pages hold them
            // unchanged.
            plane[k] = s * 97 + z * 37 + c * 11 + t * 5 + k;
        }
        return plane;
    }

    /**
     * Band b of the raster gets bands[b], so a grey page takes one array and a TYPE_3BYTE_BGR page
     * takes three. Every array must hold X * Y samples.
     */
    private static BufferedImage page(int type, int[]... bands)
    {
        BufferedImage page = new BufferedImage(X, Y, type);
        for (int b = 0; b < bands.length; b++)
        {
            page.getRaster().setSamples(0, 0, X, Y, b, bands[b]);
        }
        return page;
    }

    /* =========================================================================================================== */
    /** IN/cells.ome.tif: an OME-TIFF of the given number of series in XYCZT order, a grey page a plane. */
    private static void writeOmeTiff(File in, int series) throws IOException
    {
        // Each series gets one Image whose Pixels carry the sizes, the physical sizes, the time
        // increment and SamplesPerPixel 1 per Channel.
        StringBuilder xml = new StringBuilder("<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">");
        List<BufferedImage> pages = new ArrayList<>();
        for (int s = 0; s < series; s++)
        {
            xml.append("<Image ID=\"Image:" + s + "\"><AcquisitionDate>2026-01-02T03:04:05</AcquisitionDate>"
                    + "<Pixels ID=\"Pixels:" + s + "\" DimensionOrder=\"XYCZT\" Type=\"uint8\" SizeX=\"" + X
                    + "\" SizeY=\"" + Y + "\" SizeZ=\"" + Z + "\" SizeC=\"" + C + "\" SizeT=\"" + T
                    + "\" PhysicalSizeX=\"0.5\" PhysicalSizeY=\"0.5\" PhysicalSizeZ=\"2.0\" TimeIncrement=\"30.0\">");
            for (int c = 0; c < C; c++)
            {
                xml.append("<Channel ID=\"Channel:" + s + ":" + c + "\" SamplesPerPixel=\"1\"/>");
            }
            xml.append("<TiffData/></Pixels></Image>");
            // The pages are written with t outermost and c innermost, which matches DimensionOrder
            // XYCZT, where C changes fastest. Plane (s, z, c, t) is therefore page s * 12 + t * 6
            // + z * 2 + c; for example, (0, 2, 1, 1) is page 11.
            for (int t = 0; t < T; t++)
            {
                for (int z = 0; z < Z; z++)
                {
                    for (int c = 0; c < C; c++)
                    {
                        pages.add(page(BufferedImage.TYPE_BYTE_GRAY, plane(s, z, c, t)));
                    }
                }
            }
        }
        writeTiff(new File(in, "cells.ome.tif"), xml.append("</OME>").toString(), pages);
    }

    private static void writeTiff(File file, String description, List<BufferedImage> pages) throws IOException
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(file))
        {
            writer.setOutput(output);
            // A write sequence is needed to put several pages in one TIFF, and endWriteSequence
            // must come before the stream is closed.
            writer.prepareWriteSequence(null);
            for (int p = 0; p < pages.size(); p++)
            {
                // Each page's tags are built from its own image type, so grey and RGB pages each
                // get fitting default tags.
                TIFFDirectory tags = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(
                        new ImageTypeSpecifier(pages.get(p)), writer.getDefaultWriteParam()));
                // The description goes on the first page only, since the reader looks for OME-XML
                // in page 0's ImageDescription alone. A null description gives a plain TIFF.
                if (p == 0 && description != null)
                {
                    tags.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(
                            BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION), TIFFTag.TIFF_ASCII, 1, new String[] {description}));
                }
                writer.writeToSequence(new IIOImage(pages.get(p), null, tags.getAsMetadata()), null);
            }
            writer.endWriteSequence();
        }
    }

    /* =========================================================================================================== */
    /** Starts aldevan.Main in dir, with settings.txt holding settings unless it is null, and returns its output. */
    private static String run(File dir, String settings) throws Exception
    {
        // A null value leaves settings.txt absent, which lets a test check how Main copes without
        // it.
        if (settings != null)
        {
            Files.writeString(new File(dir, "settings.txt").toPath(), settings);
        }
        // The child runs on the test's own Java and class path, so Main and the Bio-Formats
        // classes it calls resolve to the same classes the test was built with.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process main = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "aldevan.Main")
                .directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        main.waitFor();
        return output;
    }

    /** A folder with IN/cells.ome.tif of the given series and an empty OUT/. */
    private File workFolder(int series) throws IOException
    {
        File dir = folder.newFolder();
        File in = new File(dir, "IN");
        in.mkdir();
        new File(dir, "OUT").mkdir();
        writeOmeTiff(in, series);
        return dir;
    }

    /* =========================================================================================================== */
    /** The pages of a TIFF or PNG written by Main; a TIFF's first ImageDescription is added to description unless it is null. */
    private static List<Raster> pages(File file, StringBuilder description) throws IOException
    {
        // A missing file fails here with its path, rather than later as an error from ImageIO.
        assertTrue(file + " is missing", file.isFile());
        List<Raster> pages = new ArrayList<>();
        try (ImageInputStream input = ImageIO.createImageInputStream(file))
        {
            // The first reader that ImageIO finds for the stream's content is used, so the same
            // code reads both TIFF and PNG.
            ImageReader reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            // Passing true makes the reader scan the whole file, because a TIFF does not record
            // its page count up front.
            for (int p = 0; p < reader.getNumImages(true); p++)
            {
                pages.add(reader.read(p).getRaster());
            }
            if (description != null)
            {
                // Only page 0's tags are read, and they are read as TIFF tags, so callers pass a
                // null description for PNG files.
                TIFFField field = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0))
                        .getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
                description.append(field.getAsString(0));
            }
        }
        return pages;
    }

    private static void assertBand(int[] expected, Raster page, int band)
    {
        // Passing null lets getSamples allocate the array. All X * Y samples of the one band are
        // compared in raster order.
        assertArrayEquals(expected, page.getSamples(0, 0, X, Y, band, (int[]) null));
    }

    private static void assertSizes(StringBuilder description, int z, int c, int t)
    {
        String xml = description.toString();
        for (String size : new String[] {"SizeX=\"" + X, "SizeY=\"" + Y, "SizeZ=\"" + z, "SizeC=\"" + c, "SizeT=\"" + t})
        {
            // The closing quote is added so that SizeZ="3" cannot match SizeZ="30".
            assertTrue(xml, xml.contains(size + "\""));
        }
    }

    /* =========================================================================================================== */
    @Test
    public void startStopsOnMissingSettingsOrFolders() throws Exception
    {
        String tiffs = "savemode: TIFF\nstackmode: SINGLE_TIFFS\n";
        // The first two runs are expected to fail on settings: one has no settings.txt, and the
        // other names a stack mode ZZ_STACK that the tests expect Main to reject.
        assertTrue(run(folder.newFolder(), null).contains("ERROR: Reading the Setting.txt file"));
        assertTrue(run(folder.newFolder(), "savemode: TIFF\nstackmode: ZZ_STACK\n").contains("ERROR: Reading the Setting.txt file"));
        String output = run(folder.newFolder(), tiffs);
        // With valid settings but no IN folder, the output should echo the settings and report the
        // missing IN/ folder.
        assertTrue(output, output.contains("savemode: TIFF") && output.contains("ERROR: Could not find the IN/ directory!"));
        File dir = folder.newFolder();
        // mkdirs creates IN and IN/sub but no OUT; the run should report IN/sub and never print
        // "Finished".
        new File(dir, "IN/sub").mkdirs();
        output = run(dir, tiffs);
        assertTrue(output, output.contains("ERROR: Could not find IN/sub !") && !output.contains("Finished"));
    }

    /* =========================================================================================================== */
    @Test
    public void singleTiffsWriteOnePlaneEachWithVoxelFiles() throws Exception
    {
        File dir = workFolder(1);
        run(dir, "savemode: TIFF\nstackmode: SINGLE_TIFFS\n");
        for (int t = 0; t < T; t++)
        {
            for (int c = 0; c < C; c++)
            {
                // Single TIFFs go under one folder per series and time point, with one subfolder
                // per channel.
                File channel = new File(dir, "OUT/" + NAME + "/S000_T00" + t + "/C00" + c);
                // The exact text expected comes from the XML's PhysicalSizeX, Y and Z of 0.5, 0.5
                // and 2.0. For voxelspacing.txt only its presence is checked.
                assertEquals("x 0.5\ny 0.5\nz 2.0\n", Files.readString(new File(channel, "voxelscale.txt").toPath()));
                assertTrue(new File(channel, "voxelspacing.txt").isFile());
                for (int z = 0; z < Z; z++)
                {
                    StringBuilder description = new StringBuilder();
                    List<Raster> pages = pages(new File(channel, NAME + "_T00" + t + "_Z00" + z + "_C00" + c + ".tif"), description);
                    assertEquals(1, pages.size());
                    assertBand(plane(0, z, c, t), pages.get(0), 0);
                    // Each single-plane file must describe itself as a stack of one z slice, one
                    // channel and one time point.
                    assertSizes(description, 1, 1, 1);
                }
            }
        }
    }

    /* =========================================================================================================== */
    @Test
    public void zStacksHoldEveryZSliceOfOneChannel() throws Exception
    {
        File dir = workFolder(1);
        run(dir, "savemode: TIFF\nstackmode: Z_STACK_TIFFS\n");
        for (int t = 0; t < T; t++)
        {
            for (int c = 0; c < C; c++)
            {
                StringBuilder description = new StringBuilder();
                // A Z stack file is written for each time point and channel, and page z of that
                // file holds slice z.
                List<Raster> pages = pages(new File(dir, "OUT/" + NAME + "/S000_T00" + t + "_C00" + c + "_" + NAME + ".tiff"), description);
                assertEquals(Z, pages.size());
                for (int z = 0; z < Z; z++)
                {
                    assertBand(plane(0, z, c, t), pages.get(z), 0);
                }
                assertSizes(description, Z, 1, 1);
            }
        }
    }

    /* =========================================================================================================== */
    @Test
    public void zcStacksHoldEveryChannelInEachPageForEachFile() throws Exception
    {
        // A second file, an RGB TIFF of two z slices, is converted beside the OME-TIFF.
        File dir = workFolder(1);
        // The RGB pages are built from plane(1, ...), whose values start at 97, so they cannot be
        // mistaken for any plane of the OME-TIFF's series 0.
        writeTiff(new File(dir, "IN/rgb.tif"), null, List.of(page(BufferedImage.TYPE_3BYTE_BGR, plane(1, 0, 0, 0),
                plane(1, 0, 1, 0), plane(1, 0, 2, 0)), page(BufferedImage.TYPE_3BYTE_BGR, plane(1, 1, 0, 0),
                plane(1, 1, 1, 0), plane(1, 1, 2, 0))));
        run(dir, "savemode: TIFF\nstackmode: ZC_STACK_TIFFS\n");
        for (int t = 0; t < T; t++)
        {
            StringBuilder description = new StringBuilder();
            // A ZC stack file is written for each time point, and each of its pages holds every
            // channel, with channel c in band c.
            List<Raster> pages = pages(new File(dir, "OUT/" + NAME + "/S000_T00" + t + "_" + NAME + ".tiff"), description);
            assertEquals(Z, pages.size());
            for (int z = 0; z < Z; z++)
            {
                for (int c = 0; c < C; c++)
                {
                    assertBand(plane(0, z, c, t), pages.get(z), c);
                }
            }
            assertSizes(description, Z, C, 1);
        }
        // The plain TIFF is expected as a single time point, so only T000 exists; its two pages
        // are z slices with three bands each.
        List<Raster> pages = pages(new File(dir, "OUT/rgb_tif/S000_T000_rgb_tif.tiff"), null);
        assertEquals(2, pages.size());
        for (int z = 0; z < 2; z++)
        {
            for (int c = 0; c < 3; c++)
            {
                assertBand(plane(1, z, c, 0), pages.get(z), c);
            }
        }
    }

    /* =========================================================================================================== */
    @Test
    public void zctStacksHoldEveryTimePointInOneFile() throws Exception
    {
        File dir = workFolder(1);
        run(dir, "savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        StringBuilder description = new StringBuilder();
        List<Raster> pages = pages(new File(dir, "OUT/" + NAME + "/S000_" + NAME + ".tiff"), description);
        // A ZCT stack is one file per series that holds all Z * T pages. Plane (z, t) is page t *
        // Z + z, so t = 1 and z = 2 is page 5.
        assertEquals(Z * T, pages.size());
        for (int t = 0; t < T; t++)
        {
            for (int z = 0; z < Z; z++)
            {
                for (int c = 0; c < C; c++)
                {
                    assertBand(plane(0, z, c, t), pages.get(t * Z + z), c);
                }
            }
        }
        assertSizes(description, Z, C, T);
    }

    /* =========================================================================================================== */
    @Test
    public void singlePngsWriteOneGreyPlaneEach() throws Exception
    {
        File dir = workFolder(1);
        String output = run(dir, "savemode: PNG\nstackmode: SINGLE_PNG\n");
        // The output must echo the stack mode in capitals after SAVEMODE:, as Main prints it.
        assertTrue(output, output.contains("SAVEMODE: SINGLE_PNG"));
        for (int t = 0; t < T; t++)
        {
            for (int c = 0; c < C; c++)
            {
                // Unlike the TIFF modes, PNG output has no series folder: each time point and
                // channel gets its own folder, and the series number moves into the file name.
                File channel = new File(dir, "OUT/" + NAME + "/" + NAME + "_T00" + t + "_C00" + c);
                assertTrue(new File(channel, "voxelscale.txt").isFile() && new File(channel, "voxelspacing.txt").isFile());
                for (int z = 0; z < Z; z++)
                {
                    Raster png = pages(new File(channel, NAME + "_S000_T00" + t + "_Z00" + z + "_C00" + c + ".png"), null).get(0);
                    // A single-channel PNG must stay grey, with one band.
                    assertEquals(1, png.getNumBands());
                    assertBand(plane(0, z, c, t), png, 0);
                }
            }
        }
    }

    /* =========================================================================================================== */
    @Test
    public void multichannelPngsPutChannelCInBandC() throws Exception
    {
        File dir = workFolder(1);
        run(dir, "savemode: PNG\nstackmode: MULTICHANNEL_PNG\n");
        for (int t = 0; t < T; t++)
        {
            File time = new File(dir, "OUT/" + NAME + "/" + NAME + "_T00" + t);
            assertTrue(new File(time, "voxelscale.txt").isFile() && new File(time, "voxelspacing.txt").isFile());
            for (int z = 0; z < Z; z++)
            {
                Raster png = pages(new File(time, NAME + "_S000_T00" + t + "_Z00" + z + ".png"), null).get(0);
                // A multichannel PNG always has three bands. With only two channels here, band 2
                // must be all zeros, which is what the fresh int array at 346 holds.
                assertEquals(3, png.getNumBands());
                for (int c = 0; c < C; c++)
                {
                    assertBand(plane(0, z, c, t), png, c);
                }
                assertBand(new int[X * Y], png, 2);
            }
        }
    }

    /* =========================================================================================================== */
    @Test
    public void everySeriesIsConvertedWithItsOwnSizes() throws Exception
    {
        // Main overwrites image 0's sizes before each write; series 1 must still give all its planes.
        File dir = workFolder(2);
        run(dir, "savemode: TIFF\nstackmode: SINGLE_TIFFS\n");
        for (int s = 0; s < 2; s++)
        {
            for (int t = 0; t < T; t++)
            {
                for (int z = 0; z < Z; z++)
                {
                    for (int c = 0; c < C; c++)
                    {
                        // For s = 1, t = 1, z = 2 and c = 1 this builds
                        // /S001_T001/C001/cells_ome_tif_T001_Z002_C001.tif, whose expected plane
                        // starts at 187.
                        String file = "/S00" + s + "_T00" + t + "/C00" + c + "/" + NAME + "_T00" + t + "_Z00" + z + "_C00" + c + ".tif";
                        assertBand(plane(s, z, c, t), pages(new File(dir, "OUT/" + NAME + file), null).get(0), 0);
                    }
                }
            }
        }
    }
}
