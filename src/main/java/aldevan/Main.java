/*
 * Converts every file in the IN/ folder with the Bio-Formats library into OME-TIFF or PNG output
 * under OUT/, one subfolder per input file. main first calls readSettings, which sets the shared
 * static savemode and stackmode from settings.txt, then hands each file to one of six save methods
 * chosen by that pair. Each save method builds its own channel-separating reader and walks series,
 * time points, Z slices and channels. It rewrites the sizes of image 0 in the reader's metadata so
 * that each writer describes only what it is given, and reports progress through progress and
 * Round. The reader options come from the static collectmetaorig and filtermeta flags.
 */
package aldevan;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import loci.common.services.ServiceFactory;
import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.meta.IMetadata;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.out.OMETiffWriter;
import loci.formats.services.OMEXMLService;

import ome.xml.model.primitives.PositiveFloat;
import ome.xml.model.primitives.PositiveInteger;

/* =========================================================================================================== */
public class Main 
{
    private static boolean imageopen = false;
    private static String  filename = "";
    private static boolean collectmeta = true;
    /**
     * Passed to setOriginalMetadataPopulated by every save method before setId. It starts false
     * and readSettings does not change it, so the format's original key-value metadata is not
     * collected into the store.
     */
    private static boolean collectmetaorig = false;
    /**
     * Passed to setMetadataFiltered by every save method before setId; it starts false and
     * readSettings does not change it.
     */
    private static boolean filtermeta = false;
    /**
     * Output family set by readSettings: 1 is TIFF and 2 is PNG. The starting value 0 means unset,
     * and main stops if it is still 0 after the settings are read.
     */
    private static int savemode = 0;
    /**
     * Output layout set by readSettings: 1 to 4 are the TIFF layouts (single planes, Z, ZC and ZCT
     * stacks), and 5 and 6 are the PNG layouts (single channel, multichannel). 0 means unset and
     * makes main stop.
     */
    private static int stackmode = 0;
    
    /* =========================================================================================================== */
    public static void progress(int i, int size)
    {
        // Percent done, counting plane i as finished: i=4 with size=10 gives 5/10*100 = 50.0. A
        // size of 0 is a float division by zero, which gives Infinity rather than throwing.
        float prog = ((float)(i+1)/(float)size)*100.0f;
        // Rounded to two decimals so the console line stays short, e.g. one third of the way
        // prints 33.33.
        prog = Round(prog, 2);
        // The carriage returns move the cursor back to the start of the line, so each call
        // overwrites the previous reading instead of adding a new line.
        System.out.print("\r\r"+"      Progress = "+prog+" %");
        // Only an exact 100.0, reached when i+1 equals size, ends the progress line with a newline
        // so later output starts on a fresh line.
        if(prog==100.0)
        {
            System.out.println("\n"); 
        }     
    }
    
    /* =========================================================================================================== */
    public static float Round(float Rval, int Rpl) 
    {
        // Scales by 10 to the power Rpl, rounds to the nearest whole number and scales back:
        // Round(33.3333f, 2) gives 3333.33, then 3333, then 33.33.
        float p = (float)Math.pow(10,Rpl);
        Rval = Rval * p;
        // Math.round on a float returns an int, so scaled values beyond the int range are clamped
        // before the division. The result is a float and can show the usual binary rounding in its
        // last digits.
        return Math.round(Rval)/p;
    }
    
    /* =========================================================================================================== */
    public static void saveImageToOMETIFF(String in_fn, String out_dn) throws Exception
    {
        // An empty input or output name prints an error and returns before anything is opened. A
        // null argument throws NullPointerException at length() instead.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        
        //Get factory to process metadata
        ServiceFactory factory = new ServiceFactory();
        // The OME-XML service creates the metadata object that the reader fills during setId. The
        // same object later serves as the description handed to each writer.
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();   
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader> defaultClasses = new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        // ImageReader may try only the format readers in the list read by ClassList from
        // readers.txt when it detects the file's type.
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);
        // Every option has to be set before setId, because setId is when the reader parses the
        // file and fills the store. MetadataLevel.ALL asks for the full metadata rather than the
        // minimum.
        myimagereader.setMetadataOptions(new loci.formats.in.DefaultMetadataOptions(loci.formats.in.MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // ChannelSeparator makes each channel its own plane. getIndex(z,c,t) below therefore
        // addresses one channel of one slice, and openBytes returns a single-channel plane.
        myimagereader = new loci.formats.ChannelSeparator(myimagereader);
        // Parses the file and fills meta. A FormatException or IOException here is not caught; it
        // leaves this method and main, which ends the whole run.
        myimagereader.setId(in_fn);
               
        //Create retrievable and restorable metadata object         
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        // The store is the OME-XML object set on the reader, which also implements
        // MetadataRetrieve, so this cast succeeds.
        MetadataRetrieve metaretrieve   = (MetadataRetrieve)  metarestore;
        //Extract file name for storage
        int index = in_fn.lastIndexOf("/");        
        String infilname;
        // Keeps only the part after the last '/' and then turns dots into underscores, so
        // 'IN/cells.v1.lif' becomes 'cells_v1_lif'. Only '/' is searched for, which matches how
        // main builds the input paths.
        if(index != -1) 
        { 
           infilname = in_fn.substring( index+1 , in_fn.length() );
        }
        else
        {
           infilname = in_fn;
        }
        infilname = infilname.replace('.', '_');
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount()+"\n");
        // i counts the planes written in the current series and feeds progress; it is reset to 0
        // at the start of every series.
        int i;
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        int s;
        for (s = 0; s < series; ++s) 
        {
           //Declare i counter used in progress function
           i = 0;
           // setSeries must come before the per-series calls below, because getImageCount,
           // getDimensionOrder, getIndex and openBytes all refer to the selected series.
           myimagereader.setSeries(s);
           //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           // Zero-pads the series number to three digits after an S: 7 gives S007 and 42 gives
           // S042. Three-digit numbers need no padding, and from 1000 on the S prefix is not added
           // at all, so 1234 stays 1234.
           if ( sdigits == 1 )
           {
               snumb = "S00"+snumb;
           }
           else
           {
               if ( sdigits == 2 )
               {
                  snumb = "S0"+snumb;
               }
           }
           //Get the residual image counts and other metadata
           int numbimgs       = myimagereader.getImageCount();               
           // The metadata is indexed by series s, so these sizes describe the selected series. If
           // a size were absent, getValue would be called on null and throw.
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           // Physical voxel sizes can be null when the file records none. They are then printed as
           // 'null' and passed on unchanged to the voxel files and the writer.
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series: Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");                 
           // numbimgs is the number of separated single-channel planes in the series and serves as
           // the denominator for progress.
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Time loop
           int t;
           // Each time point gets its own folder out_dn + S000_T005/, with one subfolder per
           // channel under it, so every plane ends up in out_dn/Sxxx_Tyyy/Cccc/.
           for (t = 0; t < tres; ++t)
           {   
              //Format naming of T dimension
              int tdigits    = Integer.toString(t).length();
              String tnumb = Integer.toString(t);
              // Same three-digit padding as the series number but without a letter: 5 becomes 005,
              // 42 becomes 042 and 123 stays 123.
              if ( tdigits == 1 )
              {
                tnumb = "00"+tnumb;
              }
              else
              {
                if ( tdigits == 2 )
                {
                  tnumb = "0"+tnumb;
                }
              }
              //Crate output subfolders naming time
              String timeoutdirname = out_dn+snumb+"_T"+tnumb+"/";
              File subdir = new File(timeoutdirname); 
              // mkdir creates only the last folder and leaves an existing one as it is. out_dn
              // itself must already exist for the folder to be made.
              subdir.mkdir();
              //Z loop
              int z;
              // Progress is reported once per slice, before that slice's channels, with i counting
              // the planes already written. With 3 channels the values passed are 0, 3, 6 and so
              // on.
              for (z = 0; z < zres; ++z)
              {
                  //Format naming of Z dimension
                  int zdigits    = Integer.toString(z).length();
                  String znumb = Integer.toString(z);
                  if ( zdigits == 1 )
                  {
                    znumb = "00"+znumb;
                  }
                  else
                  {
                    if ( zdigits == 2 )
                    {
                      znumb = "0"+znumb;
                    }
                  }
                  //Print progress
                  progress(i,numbimgs);
                  //Channel loop
                  int c;
                  // Within a slice each channel becomes its own file, so a series writes
                  // zres*cres*tres single-plane files.
                  for (c = 0; c < cres; ++c)
                  {  
                      //Format naming of C dimension
                      int cdigits      = Integer.toString(c).length();
                      String cnumb    = Integer.toString(c);
                      if ( cdigits == 1 )
                      {
                        cnumb = "00"+cnumb;
                      }
                      else
                      {
                        if ( cdigits == 2 )
                        {
                          cnumb = "0"+cnumb;
                        }
                      }
                      //Crate output subfolders naming channels
                      String channeloutdirname = timeoutdirname+"C"+cnumb+"/";
                      File subdir2 = new File(channeloutdirname); 
                      // The channel folder Cccc/ sits under the time folder and is reused for
                      // every z, so all slices of one channel and time point share a folder.
                      subdir2.mkdir();
                      //Naming the output file
                      String savefilename = channeloutdirname+infilname+"_T"+tnumb+"_Z"+znumb+"_C"+cnumb+".tif";
                      //Get byte array containing current pixel data
                      byte[] imagebytes = myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                      //Write voxel size files for current series
                      if( z==0 )
                      {
                          // Written only on the first slice, so once per series, time point and
                          // channel folder. Both files get the same three lines, each an axis
                          // letter followed by the PositiveFloat value.
                          FileWriter fstream = new FileWriter(channeloutdirname+"voxelscale.txt");
                          BufferedWriter out = new BufferedWriter(fstream);
                          out.write("x "+xsize);
                          out.newLine();
                          out.write("y "+ysize);
                          out.newLine();
                          out.write("z "+zsize);
                          out.newLine();
                          // Closing the BufferedWriter flushes it and closes the FileWriter
                          // beneath it. The same two variables are then reused for the second
                          // file.
                          out.close();
                          fstream = new FileWriter(channeloutdirname+"voxelspacing.txt");
                          out = new BufferedWriter(fstream);
                          out.write("x "+xsize);
                          out.newLine();
                          out.write("y "+ysize);
                          out.newLine();
                          out.write("z "+zsize);
                          out.newLine();
                          out.close();
                      }
                      //Save current pixel data to OME-TIFF
                      metarestore.setPixelsSizeX(new PositiveInteger(xres), 0);
                      // The writer takes its description from image 0 of the shared store. Image 0
                      // is therefore rewritten to one plane of this series' X by Y size, with Z, C
                      // and T set to 1, and these entries stay changed for later series.
                      metarestore.setPixelsSizeY(new PositiveInteger(yres), 0);
                      metarestore.setPixelsSizeZ(new PositiveInteger(1), 0);
                      metarestore.setPixelsSizeC(new PositiveInteger(1), 0);
                      metarestore.setPixelsSizeT(new PositiveInteger(1), 0);
                      metarestore.setPixelsPhysicalSizeX(xsize, 0);
                      metarestore.setPixelsPhysicalSizeY(ysize, 0);
                      metarestore.setPixelsPhysicalSizeZ(zsize, 0);                       
                      // A fresh writer is made per plane. setMetadataRetrieve has to come before
                      // setId, which sets the writer up from that description, so the sizes above
                      // must already be in place.
                      OMETiffWriter ometiffwriter = new OMETiffWriter();
                      ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
                      ometiffwriter.setId(savefilename);                      
                      // Plane 0 is the only plane of this file, and the writer is closed right
                      // after it, so every plane becomes a separate .tif.
                      ometiffwriter.saveBytes(0,imagebytes);
                      ometiffwriter.close();
                      //Iterate image counter
                      ++i;
                    }
                 } 
               } 
              }
        // Releases the input file once all series are written. An exception thrown earlier leaves
        // this method before this call is reached.
        myimagereader.close();
    }
    
    /* =========================================================================================================== */
    public static void saveImageToOMETIFF_Zstack(String in_fn, String out_dn) throws Exception
    {
        // Same empty-name checks as the single-plane mode; nothing is opened when either name is
        // empty.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        //Get factory to process metadata
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();   
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader>  defaultClasses = new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        
        // The file name is printed before parsing, so a failure in setId can be matched to the
        // file that caused it.
        System.out.println("Loading file: "+in_fn);
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);
        myimagereader.setMetadataOptions(new loci.formats.in.DefaultMetadataOptions(loci.formats.in.MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // The options and the channel separation are the same as in the single-plane mode, so each
        // openBytes below again returns one channel of one slice.
        myimagereader = new ChannelSeparator (myimagereader);
        
        // A FormatException or IOException from setId is printed, and the file is skipped.
        try 
        {
           myimagereader.setId(in_fn);   
        } 
        catch (FormatException exc) 
        {
            System.out.println(exc.toString());
            exc.printStackTrace();
            return;
        }
        catch (IOException exc) 
        {
            System.out.println(exc.toString());
            exc.printStackTrace();
            return;
        }
        
        //Create retrievable and restorable metadata object         
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        MetadataRetrieve metaretrieve   = (MetadataRetrieve)  metarestore;
        
        
        // Same name derivation as the single-plane mode: 'IN/a.b.tif' gives 'a_b_tif', used here
        // as the file name suffix.
        int index = in_fn.lastIndexOf("/");        
        String infilname;
        if(index != -1) 
        { 
           infilname = in_fn.substring( index+1 , in_fn.length() );
        }
        else
        {
           infilname = in_fn;
        }
        infilname = infilname.replace('.', '_');
        
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount()+"\n");
        // i is reset for every series below, so progress starts again from the beginning for each
        // one.
        int i  = 0;
        int s;
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        for (s = 0; s < series; ++s) 
        {
           //Declare i counter used in progress function
           i = 0;
           // Selects the series before its image count, dimension order and plane indices are
           // queried.
           myimagereader.setSeries(s);
           //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           // S prefix with three-digit padding: 3 gives S003 and 42 gives S042. From 1000 on the
           // letter is not added.
           if ( sdigits == 1 )
           {
               snumb = "S00"+snumb;
           }
           else
           {
               if ( sdigits == 2 )
               {
                  snumb = "S0"+snumb;
               }
           }
           //Get the residual image counts and other metadata
           int numbimgs       = myimagereader.getImageCount();               
           // Sizes and physical sizes are read for series s; the physical ones may be null and
           // then print as 'null'.
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series: Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");                 
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Time loop
           int t;
           for (t = 0; t < tres; ++t)
           {   
              //Format naming of T dimension
              int tdigits    = Integer.toString(t).length();
              String tnumb = Integer.toString(t);
              // Here the T letter is part of the padded value: 5 becomes T005 and 42 becomes T042.
              // From 1000 on no letter is added.
              if ( tdigits == 1 )
              {
                tnumb = "T00"+tnumb;
              }
              else
              {
                if ( tdigits == 2 )
                {
                  tnumb = "T0"+tnumb;
                }
              }
              //Channel loop
              int c;
              // One output file per series, time point and channel, named out_dn +
              // S000_T001_C002_name.tiff and placed directly in out_dn with no subfolders.
              for (c = 0; c < cres; ++c)
              {  
                //Format naming of C dimension
                int cdigits      = Integer.toString(c).length();
                String cnumb    = Integer.toString(c);
                // C prefix padding works like the T one: 3 gives C003 and 12 gives C012.
                if ( cdigits == 1 )
                {
                  cnumb = "C00"+cnumb;
                }
                else
                {
                  if ( cdigits == 2 )
                  {
                    cnumb = "C0"+cnumb;
                  }
                }
                //Naming the output file
                String savefilename = out_dn+snumb+"_"+tnumb+"_"+cnumb+"_"+infilname+".tiff";
               
                //Save current pixel data to OME-TIFF
                metarestore.setPixelsSizeX(new PositiveInteger(xres), 0);
                // Image 0 is rewritten to describe a stack of zres planes with one channel and one
                // time point, matching the zres saveBytes calls below.
                metarestore.setPixelsSizeY(new PositiveInteger(yres), 0);
                metarestore.setPixelsSizeZ(new PositiveInteger(zres), 0);
                metarestore.setPixelsSizeC(new PositiveInteger(1), 0);
                metarestore.setPixelsSizeT(new PositiveInteger(1), 0);
                metarestore.setPixelsPhysicalSizeX(xsize, 0);
                metarestore.setPixelsPhysicalSizeY(ysize, 0);
                metarestore.setPixelsPhysicalSizeZ(zsize, 0);                       
                OMETiffWriter ometiffwriter = new OMETiffWriter();
                ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
                // The writer is opened once per channel and stays open across the z loop. It has
                // to be closed after the last slice to finish the file.
                ometiffwriter.setId(savefilename);  
                
                int z;
                // Slice z of channel c at time t goes to plane z of the file, so the file's planes
                // follow Z order from 0 to zres-1.
                for (z = 0; z < zres; ++z)
                {
                   //Print progress
                   progress(i,numbimgs);
                   //Get byte array containing current pixel data and save it
                   byte[] imagebytes = myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                   ometiffwriter.saveBytes(z,imagebytes);
                   //Iterate image counter
                   ++i;
                }
                
                // Closes this channel's file before the next channel opens a new writer on a
                // different name.
                ometiffwriter.close(); 
            }
        }     
      }
        // Releases the input file after all series. The early returns after a failed setId leave
        // before this call.
        myimagereader.close();
    }
    
    /* =========================================================================================================== */
    public static void saveImageToOMETIFF_ZCstack(String in_fn, String out_dn) throws Exception
    {
        // Same empty-name checks as the other modes.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        
        //Get factory to process metadata
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();   
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader>  defaultClasses = new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);
        myimagereader.setMetadataOptions(new loci.formats.in.DefaultMetadataOptions(loci.formats.in.MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // No file name is printed here before parsing. The channel separation again yields one
        // plane per channel, which the loop below packs back together per slice.
        myimagereader = new ChannelSeparator ( myimagereader);
        // A FormatException or IOException from setId is only printed as a stack trace, and the
        // file is skipped.
        try 
        {
           myimagereader.setId(in_fn);   
        } 
        catch (FormatException exc) 
        {
            exc.printStackTrace();
            return;
        }
        catch (IOException exc) 
        {
            exc.printStackTrace();
            return;
        }
        
        //Create retrievable and restorable metadata object         
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        MetadataRetrieve metaretrieve   = (MetadataRetrieve)  metarestore;

       
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount()+"\n");
        // i counts the channel planes read and is reset per series below. Progress is reported per
        // slice, so with 4 channels the values passed are 0, 4, 8 and so on.
        int i  = 0;
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        int s;
        // The output name suffix is derived once, before the series loop, from the part after the
        // last '/' with dots turned into underscores.
        int index = in_fn.lastIndexOf("/");      
        String infilname;
        if(index != -1) 
        { 
           infilname = in_fn.substring( index+1 , in_fn.length() );
        }
        else
        {
           infilname = in_fn;
        }
        
        infilname = infilname.replace('.', '_');
        
        for (s = 0; s < series; ++s) 
        {
           //Declare i counter used in progress function
           i = 0;
           // Selects the series before any per-series query; the store is fetched again right
           // after this.
           myimagereader.setSeries(s);
           //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           // S prefix with three-digit padding, e.g. S000; from 1000 on no letter is added.
           if ( sdigits == 1 )
           {
               snumb = "S00"+snumb;
           }
           else
           {
               if ( sdigits == 2 )
               {
                  snumb = "S0"+snumb;
               }
           }
           //Get the residual image counts and other metadata
           int numbimgs       = myimagereader.getImageCount();               
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           // Samples per pixel of channel 0 is read only to be printed. After channel separation
           // each plane carries a single channel.
           int samples = metaretrieve.getChannelSamplesPerPixel(s, 0).getValue().intValue();
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series: Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");  
           System.out.println("    Samples per Channel: "+samples);
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Time loop
           int t;
           // One file per series and time point, named out_dn + S000_T003_name.tiff, holding every
           // slice with all its channels.
           for (t = 0; t < tres; ++t)
           {   
              //Format naming of T dimension
              int tdigits    = Integer.toString(t).length();
              String tnumb = Integer.toString(t);
              if ( tdigits == 1 )
              {
                // T prefix padding: 9 gives T009 and 10 gives T010.
                tnumb = "T00"+tnumb;
              }
              else
              {
                if ( tdigits == 2 )
                {
                  tnumb = "T0"+tnumb;
                }
              }
             
              //Naming the output file
              String savefilename = out_dn+snumb+"_"+tnumb+"_"+infilname+".tiff";
               
              //Save current pixel data to OME-TIFF
              metarestore.setPixelsSizeX(new PositiveInteger(xres), 0);
              // Image 0 now describes zres slices of cres channels at a single time point, and the
              // writer built next takes these sizes.
              metarestore.setPixelsSizeY(new PositiveInteger(yres), 0);
              metarestore.setPixelsSizeZ(new PositiveInteger(zres), 0);
              metarestore.setPixelsSizeC(new PositiveInteger(cres), 0);
              metarestore.setPixelsSizeT(new PositiveInteger(1), 0);
              metarestore.setPixelsPhysicalSizeX(xsize, 0);
              metarestore.setPixelsPhysicalSizeY(ysize, 0);
              metarestore.setPixelsPhysicalSizeZ(zsize, 0); 
              
              OMETiffWriter ometiffwriter = new OMETiffWriter();
              ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
              // The writer stays open for all slices of this time point and is closed after the z
              // loop.
              ometiffwriter.setId(savefilename);  
              
              int z;
              // Each slice is read channel by channel and packed into one buffer before a single
              // saveBytes(z, ...). Plane z of the file therefore carries all channels of slice z.
              for (z = 0; z < zres; ++z)
              {
                 //Print progress
                 progress(i,numbimgs);
                 //Set allchannels array for current z  : that is the size of c planes
                 byte[] allchannelsimagebytes = null;
                 // Channel loop
                 int c;
                 // The buffer is made from the first plane's length, so that planes of more
                 // than one byte per pixel fit as well.
                 for (c = 0; c < cres; ++c)
                 {  
                   //Get byte array containing current pixel data
                   byte[] imagebytes = myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                   // The buffer is created on channel 0 and filled by the remaining channels of
                   // the same slice. Each new slice gets a new buffer, because the variable is set
                   // back to null before the channel loop.
                   if ( c==0 )
                   {
                     allchannelsimagebytes = new byte[imagebytes.length*(cres)];
                   }
                   //Place binary data into big array in the right order
                   int kk;
                   int offset = 0;
                   // The copy bound is this channel's own length, so the layout holds together
                   // only while every channel plane is as long as channel 0's.
                   for(kk = 0; kk < imagebytes.length; kk++) 
                   {
                     // Channels are stored one after another, not interleaved: channel c fills
                     // bytes c*plane up to (c+1)*plane, plane being one channel's length. For a
                     // 512 by 512 8-bit image, channel 2 starts at byte 524288.
                     offset = (imagebytes.length)*(c);
                     allchannelsimagebytes[kk+offset] = imagebytes[kk]; 
                   }
                   //Iterate image counter
                   ++i;
                }
                //Save z slice
                ometiffwriter.saveBytes(z,allchannelsimagebytes);
              }
              // Completes this time point's file before the next time point opens a new writer.
              ometiffwriter.close();
           }
        }
        // Releases the input file after all series are written.
        myimagereader.close();
    }
    
    /* =========================================================================================================== */
    public static void saveImageToOMETIFF_ZCTstack(String in_fn, String out_dn) throws Exception
    {
        // Same empty-name checks as the other modes.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        
        //Get factory to process metadata
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();   
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader>  defaultClasses = new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);
        myimagereader.setMetadataOptions(new loci.formats.in.DefaultMetadataOptions(loci.formats.in.MetadataLevel.ALL));
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator ( myimagereader);
        // A FormatException or IOException from setId prints its stack trace and skips this file.
        // Other exceptions propagate to main.
        try 
        {
           myimagereader.setId(in_fn);   
        } 
        catch (FormatException exc) 
        {
            exc.printStackTrace();
            return;
        }
        catch (IOException exc) 
        {
            exc.printStackTrace();
            return;
        }
        
        //Create retrievable and restorable metadata object         
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        MetadataRetrieve metaretrieve   = (MetadataRetrieve)  metarestore;

       
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount()+"\n");
        // i counts the channel planes read in the current series and drives progress once per
        // slice; it is reset at the start of each series.
        int i  = 0;
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        int s;
        
        // One output file per series, so the whole Z, C and T range of the series goes into a
        // single OME-TIFF.
        for (s = 0; s < series; ++s) 
        {
           boolean eostack = false;
           //Declare i counter used in progress function
           i = 0;
           // Selects the series before its sizes and plane indices are read.
           myimagereader.setSeries(s);
            //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           // S prefix with three-digit padding: 0 gives S000 and 25 gives S025.
           if ( sdigits == 1 ) { snumb   = "S00"+snumb; }
           else { if ( sdigits == 2 ) {  snumb   = "S0"+snumb;  } }
           //Get the residual image counts and other metadata
           int numbimgs   = myimagereader.getImageCount();               
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           int samples = metaretrieve.getChannelSamplesPerPixel(s, 0).getValue().intValue();
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series: Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");                 
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Naming the output file
           int index = in_fn.lastIndexOf("/");   
           String infilname;
           if(index != -1) 
           { 
              infilname = in_fn.substring( index+1 , in_fn.length() );
           }
           else
           {
              infilname = in_fn;
           }
           infilname = infilname.replace('.', '_');
           String savefilename = out_dn+snumb+"_"+infilname+".tiff";
           // Save current pixel data to OME-TIFF
           metarestore.setPixelsSizeX(new PositiveInteger(xres), 0);
           // Image 0 describes the full series: zres slices, cres channels and tres time points,
           // with the X and Y size and the physical sizes of series s.
           metarestore.setPixelsSizeY(new PositiveInteger(yres), 0);
           metarestore.setPixelsSizeZ(new PositiveInteger(zres), 0);
           metarestore.setPixelsSizeC(new PositiveInteger(cres), 0);
           metarestore.setPixelsSizeT(new PositiveInteger(tres), 0);
           metarestore.setPixelsPhysicalSizeX(xsize, 0);
           metarestore.setPixelsPhysicalSizeY(ysize, 0);
           metarestore.setPixelsPhysicalSizeZ(zsize, 0); 
           // Samples per pixel of channel 0 is set to the channel count. Each plane written below
           // is thus described as carrying cres samples per pixel, the number of channel planes
           // packed into every buffer.
           metarestore.setChannelSamplesPerPixel(new PositiveInteger(cres), 0, 0);  
           OMETiffWriter ometiffwriter = new OMETiffWriter();
           ometiffwriter.setMetadataRetrieve( (MetadataRetrieve) metarestore );
           // The writer is opened once per series and closed after all time points have been
           // written.
           ometiffwriter.setId(savefilename); 
           //Time loop
           int t;
           for (t = 0; t < tres; ++t)
           {  
              int z;
              // The plane index t*zres+z puts every slice of time 0 first, then those of time 1.
              // With zres=10, time 2 slice 3 lands on plane 23, so planes are written in order
              // without gaps.
              for (z = 0; z < zres; ++z)
              {
                 //Print progress
                 progress(i,numbimgs);
                 //Set allchannels array for current z  : that is the size of c planes
                 byte[] allchannelsimagebytes = null;
                 // Channel loop
                 int c;
                 // As in the ZC mode, the buffer is made from the first plane's length.
                 for (c = 0; c < cres; ++c)
                 {  
                   //Get byte array containing current pixel data
                   byte[] imagebytes = myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                   // A new buffer is made for every slice, sized as cres times the first channel
                   // plane's length.
                   if ( c==0 )
                   {
                     allchannelsimagebytes = new byte[imagebytes.length*(cres)];
                   }
                   //Place binary data into big array in the right order
                   int kk;
                   int offset = 0;
                   for(kk = 0; kk < imagebytes.length; kk++) 
                   {
                     // Same planar layout as the ZC mode: channel c starts at c*plane. With
                     // three 8-bit channels at 256 by 256, the offsets are 0, 65536 and 131072.
                     offset = (imagebytes.length)*(c);
                     allchannelsimagebytes[kk+offset] = imagebytes[kk]; 
                   }
                   //Iterate image counter
                   ++i;
                }
                //Save z from all channels as plane z of time point t
                ometiffwriter.saveBytes(t*zres+z,allchannelsimagebytes);
              }
           }
           // Completes the series' file before the next series opens a new writer.
           ometiffwriter.close();
        }
        // Releases the input file after every series has been written.
        myimagereader.close();
    }
    
    /* =========================================================================================================== */
    public static void saveImageToPNG(String in_fn, String out_dn) throws Exception
    {
        // Same empty-name checks as the TIFF modes.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        
        //Get factory to process metadata
        System.out.println("Loading file: "+in_fn);
        // This mode makes no setMetadataOptions call, so the reader runs at its default metadata
        // level.
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader>  defaultClasses =  new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);

        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator ( myimagereader);
        // Failures in setId are not caught here; they leave through main and end the run.
        myimagereader.setId(in_fn);
               
        //Create retrievable and restorable metadata object
        MetadataRetrieve metaretrieve = (MetadataRetrieve)  myimagereader.getMetadataStore();
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        OMEXMLMetadata omexmlmetadata =(OMEXMLMetadata)metaretrieve;
        
        //Extract file name for storage
        int index = in_fn.lastIndexOf("/");   
        String infilname;
        if(index != -1) 
        { 
           // Name derivation as in the other modes: the part after the last '/' with dots turned
           // into underscores.
           infilname = in_fn.substring( index+1 , in_fn.length() );
        }
        else
        {
           infilname = in_fn;
        }
        infilname = infilname.replace('.', '_');
        
        //Variable declaration
        BufferedImage buffimage = null;
        // i is reused below to hold the plane index returned by getIndex, not a running count.
        int i  = 0;
        
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount());
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        int s;
        for (s = 0; s < series; ++s) 
        {
           // Selects the series so that getIndex and openBytes address its planes.
           myimagereader.setSeries(s);
           //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           // The padded series number, e.g. S002, goes only into file names in this mode, not into
           // folder names.
           if ( sdigits == 1 )
           {
               snumb = "S00"+snumb;
           }
           else
           {
               if ( sdigits == 2 )
               {
                  snumb = "S0"+snumb;
               }
           }
           //Get the image counts and other metadata
           int numbimgs       = myimagereader.getImageCount();               
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           int samples = metaretrieve.getChannelSamplesPerPixel(s, 0).getValue().intValue();
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");                 
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Time loop
           int t;
           for (t = 0; t < tres; ++t)
           { 
              // The time point is printed zero-based, so a series with 5 time points shows 0 of 5
              // through 4 of 5.
              System.out.println("Timepoint: "+t+" of "+tres);
              //Format naming of T dimension
              int tdigits    = Integer.toString(t).length();
              String tnumb = Integer.toString(t);
              if ( tdigits == 1 )
              {
                // Three-digit padding without a letter: 7 becomes 007.
                tnumb = "00"+tnumb;
              }
              else
              {
                if ( tdigits == 2 )
                {
                  tnumb = "0"+tnumb;
                }
              }
              // The folder name ends in '_', so the channel part appended below gives out_dn +
              // cells_lif_T000_C001/. The series is not part of the folder name, so every series
              // with the same time point and channel writes into the same folder.
              String timeoutdirname = out_dn+infilname+"_T"+tnumb+"_";
              //Z loop
              int z;
              // Progress is measured by slice within each time point: progress(z, zres) reaches
              // 100% and prints a newline on the last slice of every time point.
              for (z = 0; z < zres; ++z)
              {
                  //Format naming of z dimension
                  int zdigits    = Integer.toString(z).length();
                  String znumb = Integer.toString(z);
                  if ( zdigits == 1 )
                  {
                    znumb = "00"+znumb;
                  }
                  else
                  {
                    if ( zdigits == 2 )
                    {
                      znumb = "0"+znumb;
                    }
                  }
                  // Print progress
                  progress(z,zres);
                  //Channel loop
                  int c;
                  // Each channel of a slice becomes its own PNG file.
                  for (c = 0; c < cres; ++c)
                  {  
                      //Format naming of c dimension
                      int cdigits      = Integer.toString(c).length();
                      String cnumb    = Integer.toString(c);
                      if ( cdigits == 1 )
                      {
                        cnumb = "00"+cnumb;
                      }
                      else
                      {
                        if ( cdigits == 2 )
                        {
                          cnumb = "0"+cnumb;
                        }
                      }
                      String channeloutdirname = timeoutdirname+"C"+cnumb+"/";
                      File subdir2 = new File(channeloutdirname); 
                      // Runs for every slice; an existing folder is left as it is.
                      subdir2.mkdir();
                      // getIndex maps (z, c, t) to a plane number of the selected series according
                      // to its dimension order, and openBytes then reads that single-channel
                      // plane.
                      i = myimagereader.getIndex(z,c,t);
                      byte[] imagebytes = myimagereader.openBytes(i);
                      //Naming the output file
                      String savefilename = channeloutdirname+infilname+"_"+snumb+"_T"+tnumb+"_Z"+znumb+"_C"+cnumb+".png";
                      // Voxel files are written on the first slice of each time point and channel.
                      // Because the folder is shared by all series, a later series overwrites the
                      // files written by an earlier one.
                      if( z==0 )
                      {
                          FileWriter fstream = new FileWriter(channeloutdirname+"voxelscale.txt");
                          BufferedWriter out = new BufferedWriter(fstream);
                          out.write("x "+xsize);
                          out.newLine();
                          out.write("y "+ysize);
                          out.newLine();
                          out.write("z "+zsize);
                          out.newLine();
                          out.close();
                          fstream = new FileWriter(channeloutdirname+"voxelspacing.txt");
                          out = new BufferedWriter(fstream);
                          out.write("x "+xsize);
                          out.newLine();
                          out.write("y "+ysize);
                          out.newLine();
                          out.write("z "+zsize);
                          out.newLine();
                          out.close();
                      }
                      //Save current pixel data to PNG
                      meta.setPixelsSizeX(new PositiveInteger(xres), 0);
                      // Sizes are set on meta directly, for image 0: this series' X and Y and one
                      // channel. Z and T of image 0 are not touched here.
                      meta.setPixelsSizeY(new PositiveInteger(yres), 0);
                      meta.setPixelsSizeC(new PositiveInteger(1), 0);
                      // A new PNG writer is made per plane. The file name carries series, time,
                      // slice and channel, e.g. cells_lif_S000_T000_Z004_C001.png.
                      loci.formats.out.APNGWriter pngwriter = new loci.formats.out.APNGWriter();
                      pngwriter.setMetadataRetrieve( meta );
                      pngwriter.setId(savefilename);                      
                      // Plane 0 is the only plane written, so each PNG holds one channel of one
                      // slice.
                      pngwriter.saveBytes(0,imagebytes);
                      pngwriter.close();
                  }
              } 
           }
         }
        // Releases the input file after all series; setId and write failures leave earlier.
        myimagereader.close();
    }
    
    /* =========================================================================================================== */
    public static void saveImageToPNG_multichannel(String in_fn, String out_dn) throws Exception
    {
        // Same empty-name checks as the other modes.
        if(in_fn.length()==0)
        {
            System.out.println("\n"+"ERROR: Input filename is NULL!"+"\n");
            return;
        }
        
        if(out_dn.length()==0)
        {
            System.out.println("\n"+"ERROR: Output dirname is NULL!"+"\n");
            return;
        }
        
        //Get factory to process metadata
        System.out.println("Loading file: "+in_fn);
        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        //Get metadata storage object
        IMetadata meta = service.createOMEXMLMetadata();   
        //Instantiate our image reader object 
        ClassList<loci.formats.IFormatReader>  defaultClasses =  new  loci.formats.ClassList<>("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new loci.formats.ImageReader(defaultClasses);

        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator ( myimagereader);
        // Failures in setId are not caught here and end the run through main.
        myimagereader.setId(in_fn);
        
        //Create retrievable and restorable metadata object
        MetadataRetrieve metaretrieve = (MetadataRetrieve)  myimagereader.getMetadataStore();
        MetadataStore   metarestore     = myimagereader.getMetadataStore();
        OMEXMLMetadata omexmlmetadata =(OMEXMLMetadata)metaretrieve;
        
        //Extract file name for storage
        int index = in_fn.lastIndexOf("/");   
        String infilname;
        if(index != -1) 
        { 
           infilname = in_fn.substring( index+1 , in_fn.length() );
        }
        else
        {
           infilname = in_fn;
        }
        // The output name is the part after the last '/' with dots turned into underscores.
        infilname = infilname.replace('.', '_');
        
        //Variable declaration
        BufferedImage buffimage = null;
        // i counts the channel planes read; progress in this mode is driven by z instead.
        int i  = 0;
        
        //Get the series count
        System.out.println("Number of Images in Current File: "+myimagereader.getSeriesCount());
        //Iterate through each series using the setSeries function:
        int series = myimagereader.getSeriesCount();
        int s;
        for (s = 0; s < series; ++s) 
        {
           // Selects the series before its sizes and planes are read.
           myimagereader.setSeries(s);
           //Get the metadata corresponding to the current FILE & final SERIES
           metarestore   = myimagereader.getMetadataStore();
           metaretrieve  = (MetadataRetrieve)  metarestore;
           //Format naming of s dimension
           int sdigits    = Integer.toString(s).length();
           String snumb = Integer.toString(s);
           if ( sdigits == 1 )
           {
               snumb = "S00"+snumb;
           }
           else
           {
               if ( sdigits == 2 )
               {
                  snumb = "S0"+snumb;
               }
           }
           //Get the image counts and other metadata
           int numbimgs       = myimagereader.getImageCount();               
           int xres = metaretrieve.getPixelsSizeX(s).getValue().intValue();
           int yres = metaretrieve.getPixelsSizeY(s).getValue().intValue();
           int zres = metaretrieve.getPixelsSizeZ(s).getValue().intValue();
           int cres = metaretrieve.getPixelsSizeC(s).getValue().intValue();
           int tres = metaretrieve.getPixelsSizeT(s).getValue().intValue();
           int samples = metaretrieve.getChannelSamplesPerPixel(s, 0).getValue().intValue();
           PositiveFloat xsize = metaretrieve.getPixelsPhysicalSizeX(s);
           PositiveFloat ysize = metaretrieve.getPixelsPhysicalSizeY(s);
           PositiveFloat zsize = metaretrieve.getPixelsPhysicalSizeZ(s);
           //Print collected metadata for current image
           String dimorder = myimagereader.getDimensionOrder();  
           System.out.println("    Series Image "+(s+1)+" of "+series);
           System.out.println("    ============================================="); 
           System.out.println("    Image INFO:");
           System.out.println("    ("+xres+","+yres+","+zres+") ("+cres+","+tres+")");                 
           System.out.println("    Number of images to save: "+numbimgs);
           System.out.println("    Dimensions Order: "+dimorder);
           System.out.println("    (voxel size) X: "+xsize+" Y: "+ysize+" Z: "+zsize);                 
           System.out.println("    TimeStart: (sec) "+metaretrieve.getImageAcquiredDate(s));  
           System.out.println("    TimeStep: (sec) "+metaretrieve.getPixelsTimeIncrement(s));                 
           System.out.println("    =============================================");  
           System.out.println("    Saving to OME-TIFF...");
           //Time loop
           int t;
           // Time points are printed zero-based, as in the single PNG mode.
           for (t = 0; t < tres; ++t)
           { 
              System.out.println("Timepoint: "+t+" of "+tres);
              //Format naming of T dimension
              int tdigits    = Integer.toString(t).length();
              String tnumb = Integer.toString(t);
              if ( tdigits == 1 )
              {
                tnumb = "00"+tnumb;
              }
              else
              {
                if ( tdigits == 2 )
                {
                  tnumb = "0"+tnumb;
                }
              }
              // There is no trailing '_' and no channel part here, so all channels of a time point
              // share the folder out_dn + cells_lif_T000/, which is also shared across series.
              String timeoutdirname = out_dn+infilname+"_T"+tnumb;
              //Z loop
              int z;
              // Progress runs per slice within each time point and reaches 100% on the last slice.
              for (z = 0; z < zres; ++z)
              {
                  //Format naming of z dimension
                  int zdigits    = Integer.toString(z).length();
                  String znumb = Integer.toString(z);
                  if ( zdigits == 1 )
                  {
                    znumb = "00"+znumb;
                  }
                  else
                  {
                    if ( zdigits == 2 )
                    {
                      znumb = "0"+znumb;
                    }
                  }
                  // Print progress
                  progress(z,zres);
                  //Set allchannels array for current z  : that is the size x*y*3
                  byte[] allchannelsimagebytes = new byte[xres*yres*(3)];
                  // The buffer holds three channel planes of xres*yres bytes each. With fewer than
                  // three channels the missing planes stay zero; two channels leave every byte
                  // from 2*xres*yres onward at zero.
                  for(int kkk = 0; kkk < allchannelsimagebytes.length; kkk++)
                  {
                      allchannelsimagebytes[kkk] = 0;
                  }
                  //Channel loop
                  int c;
                  // Every channel of the slice is copied in. More than three channels, or planes
                  // of more than one byte per pixel, reach past the buffer's end and throw
                  // ArrayIndexOutOfBoundsException.
                  for (c = 0; c < cres; ++c)
                  {
                      byte[] imagebytes = myimagereader.openBytes(myimagereader.getIndex(z,c,t));
                      //Place binary data into big array in the right order
                      int kk;
                      int offset = 0;
                      for(kk = 0; kk < imagebytes.length; kk++) 
                      {
                         // Offsets assume one byte per pixel and a planar layout: for a 100 by 100
                         // image, channel 1 starts at byte 10000 and channel 2 at byte 20000.
                         offset = (xres*yres)*(c);
                         allchannelsimagebytes[kk+offset] = imagebytes[kk]; 
                      }
                      //Iterate image counter
                      ++i;  
                  }
                  
                
                  //Save png stacks per timepoint
                  //Create output dir
                  new File(timeoutdirname+"/").mkdir();
                  //Naming the output file
                  String savefilename = timeoutdirname+"/"+infilname+"_"+snumb+"_T"+tnumb+"_Z"+znumb+".png";
                  //Write voxel size files for current series
                  if( z==0 )
                  {
                      // Written on the first slice of each time point, into the shared time
                      // folder, so a later series overwrites the files of an earlier one.
                      FileWriter fstream = new FileWriter(timeoutdirname+"/"+"voxelscale.txt");
                      BufferedWriter out = new BufferedWriter(fstream);
                      out.write("x "+xsize);
                      out.newLine();
                      out.write("y "+ysize);
                      out.newLine();
                      out.write("z "+zsize);
                      out.newLine();
                      out.close();
                      fstream = new FileWriter(timeoutdirname+"/"+"voxelspacing.txt");
                      out = new BufferedWriter(fstream);
                      out.write("x "+xsize);
                      out.newLine();
                      out.write("y "+ysize);
                      out.newLine();
                      out.write("z "+zsize);
                      out.newLine();
                      out.close();
                  }
                
                  // Image 0 is described as three channels with three samples per pixel, so the
                  // writer takes each buffer as one three-sample plane of this series' X by Y
                  // size.
                  meta.setPixelsSizeX(new PositiveInteger(xres), 0);
                  meta.setPixelsSizeY(new PositiveInteger(yres), 0);
                  meta.setPixelsSizeC(new PositiveInteger(3), 0);
                  meta.setChannelSamplesPerPixel(new PositiveInteger(3), 0, 0);  
                  loci.formats.out.APNGWriter pngwriter = new loci.formats.out.APNGWriter();
                  pngwriter.setMetadataRetrieve( meta );
                  // The default RGB color model is handed to the writer together with the metadata
                  // before setId.
                  pngwriter.setColorModel(ColorModel.getRGBdefault());
                  // One PNG per slice holding all channels, e.g. cells_lif_S000_T000_Z003.png.
                  pngwriter.setId(savefilename);
                  pngwriter.saveBytes(0,allchannelsimagebytes);
                  pngwriter.close();
              } 
           }
         }
        // Releases the input file after all series have been written.
        myimagereader.close();
    }
        
    /* =========================================================================================================== */
    public static void readSettings(String fn)
    {
        // Reads the whole file into one string and then scans it as whitespace-separated tokens,
        // so each key must carry its colon, as in 'savemode: TIFF'.
        File aFile = new File(fn);
        String filecontents = "";
        try
        {
            BufferedReader input = new BufferedReader(new FileReader(aFile));
            try 
            {
                String line = null; 
                // Lines are joined with CR LF, which StringTokenizer's default delimiters treat as
                // whitespace just like spaces and tabs, so line breaks carry no meaning.
                while (( line = input.readLine()) != null)
                {
                    filecontents = filecontents + "\r\n" + line;
                }
            }
            finally 
            {
                // The finally block closes the reader even when readLine throws.
                input.close();
            }
        }
        catch (IOException ex)
        {
            // A missing or unreadable file only prints this message. With nothing read, no tokens
            // follow, both modes stay at their starting 0, and main stops.
            System.out.println("ERROR: Settings.txt file could not be found!");
        }
        
        StringTokenizer st = new StringTokenizer(filecontents);
        // Tokens other than the two keys are skipped one by one.
        while (st.hasMoreTokens()) 
        {
            //Get next token
            String token = st.nextToken();
            // The value is the next token. If the key is the last token, nextToken throws
            // NoSuchElementException out of readSettings.
            if( token.equals("savemode:") )
            {
                token = st.nextToken();
                // An unknown value leaves savemode unchanged, and scanning resumes after it
                // because the value token was already consumed. A later 'savemode:' overrides an
                // earlier one.
                if( token.equals("TIFF") ) 
                { 
                    System.out.println("savemode: TIFF");
                    savemode=1; continue; 
                } 
                else 
                { 
                    if( token.equals("PNG") ) 
                    { 
                        System.out.println("savemode: PNG");
                        savemode=2; 
                    } 
                }
                continue;
            }
            else
            {
                // Stack modes map to numbers: SINGLE_TIFFS 1, Z_STACK_TIFFS 2, ZC_STACK_TIFFS 3,
                // ZCT_STACK_TIFFS 4, SINGLE_PNG 5 and MULTICHANNEL_PNG 6. Matching is exact and
                // case-sensitive, and an unknown value leaves stackmode as it was.
                if ( token.equals("stackmode:") )
                {
                    token = st.nextToken();
                    if( token.equals("SINGLE_TIFFS") ) 
                    { 
                       System.out.println("tiffmode: single tiffs"); 
                       stackmode=1; 
                       continue; 
                    } 
                    else 
                    {
                        if( token.equals("Z_STACK_TIFFS") ) 
                        { 
                            System.out.println("tiffmode: Z_STACK tiffs"); 
                            stackmode=2; 
                            continue; 
                        } 
                        else 
                        {
                            if( token.equals("ZC_STACK_TIFFS") ) 
                            { 
                                System.out.println("tiffmode: ZC_STACK tiffs"); 
                                stackmode=3; 
                                continue; 
                            } 
                            else 
                            {
                                if( token.equals("ZCT_STACK_TIFFS") ) 
                                { 
                                    System.out.println("tiffmode: ZCT_STACK tiffs"); 
                                    stackmode=4; 
                                    continue; 
                                }
                                else
                                {
                                    if( token.equals("SINGLE_PNG") ) 
                                    { 
                                        System.out.println("pngmode: single pngs"); 
                                        stackmode=5; 
                                        continue; 
                                    }
                                    else
                                    {
                                       if( token.equals("MULTICHANNEL_PNG") ) 
                                       { 
                                            System.out.println("pngmode: multichannel pngs"); 
                                            stackmode=6; 
                                            continue; 
                                        }
                                    }
                                }
                            }
                        }
                    }   
                }
            }
      }
    }
    
    /* =========================================================================================================== */
    public static void main(String[] args) throws Exception
    {
        System.out.println("=============================================");
        System.out.println("BIOFORMATS CONVERTER v2.0");
        System.out.println("author: Alex Sample.");
        System.out.println("");
        System.out.println("=============================================");
        
        //Read settings
        readSettings("settings.txt");
        
        //Test for settings
        if( ((savemode==0) || (stackmode==0)) )
        {
            // Both values must be set. A mismatched pair such as TIFF with SINGLE_PNG passes this
            // check but selects no save method, so files are listed and nothing is converted.
            System.out.println("ERROR: Reading the Setting.txt file");
            return;
        }
        
        //Main input output loop
        System.out.println("=============================================");
        System.out.println("");
             
        //Get list of all available files in the input directory
        String inputdir = "IN/";
        // Paths are relative to the working directory: input is read from IN/ and output goes
        // under OUT/.
        File dir = new File(inputdir);
        // list returns null when IN/ is missing or is not a directory. The names come back in no
        // guaranteed order.
        String[] children = dir.list();
        if (children == null) 
        {
            System.out.println("ERROR: Could not find the IN/ directory!");
            return;
        }
        else 
        {
          int i;
          for (i=0; i<children.length; i++) 
          {
            String current_file = inputdir+children[i];
            String outputsubdir = children[i];
            // The output folder name is the file name with dots turned into underscores, e.g.
            // 'a.tif' gives OUT/a_tif/. Each save method appends its own names to this path, which
            // ends in '/'.
            outputsubdir        = outputsubdir.replace(".","_");
            outputsubdir        = outputsubdir+"/";
            File subdir = new File("OUT/"+outputsubdir); 
            // mkdir creates only this last folder, so OUT/ must already exist. The folder is made
            // before the file check below.
            subdir.mkdir();
                         
            //Check for valid file
            boolean fileexists = (new File(current_file)).exists();
            boolean isdirectory  = (new File(current_file)).isDirectory();
            // A subfolder in IN/, or an entry that no longer exists, ends the whole run with
            // return, so the entries after it are not processed.
            if((!fileexists)||(isdirectory)) 
            {
              System.out.println("ERROR: Could not find "+current_file+" !");
              return; 
            } 
            else 
            {
                System.out.println("=============================================");
                System.out.println("CURRENT FILE: "+current_file);
                System.out.println("File : "+(i+1)+" of "+children.length);
                System.out.println("=============================================");
                // savemode 1 accepts stackmodes 1 to 4 and savemode 2 accepts 5 and 6; any other
                // pairing falls through with no output. An exception thrown by a save method
                // leaves main and ends the run.
                if ( savemode==1 )
                {
                    if( stackmode==1 )
                    {
                       System.out.println("SAVEMODE: SINGLE_TIFFS");
                       saveImageToOMETIFF(current_file,"OUT/"+outputsubdir);
                    }
                    else
                    {
                        if( stackmode==2 )
                        {
                           System.out.println("SAVEMODE: Z_STACKS");
                           saveImageToOMETIFF_Zstack(current_file,"OUT/"+outputsubdir);
                        }
                        else
                        {
                            if( stackmode==3 )
                            {
                                System.out.println("SAVEMODE: ZC_STACKS");
                                saveImageToOMETIFF_ZCstack(current_file,"OUT/"+outputsubdir);
                            }
                            else
                            {
                                if( stackmode==4 )
                                {
                                    System.out.println("SAVEMODE: ZCT_STACKS");
                                    saveImageToOMETIFF_ZCTstack(current_file,"OUT/"+outputsubdir);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if ( savemode==2 )
                    {
                        if( stackmode==5 )
                        {
                           System.out.println("SAVEMODE: SINGLE_PNG");
                           saveImageToPNG(current_file,"OUT/"+outputsubdir);
                        }
                        else
                        {
                            if( stackmode==6 )
                            {
                               System.out.println("SAVEMODE: MULTICHANNEL_PNG");
                               saveImageToPNG_multichannel(current_file,"OUT/"+outputsubdir);
                            }
                        }
                    }
                }
            }
          }
       }
        
       // Printed only when the loop finishes without an early return or exception.
       System.out.println("=============================================");    
       System.out.println("Finished...");
    }   
}
