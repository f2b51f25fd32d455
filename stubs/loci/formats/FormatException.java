/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Raised when a file is not one the stand-in can read.
 */
package loci.formats;

/* =========================================================================================================== */
public class FormatException extends Exception
{
    public FormatException(String message)
    {
        super(message);
    }
}
