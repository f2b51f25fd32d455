/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. ome-common's ServiceFactory maps this interface to OMEXMLServiceImpl.
 */
package loci.formats.services;

import loci.common.services.Service;
import loci.formats.ome.OMEXMLMetadata;

/* =========================================================================================================== */
public interface OMEXMLService extends Service
{
    /** A new, empty metadata store. */
    OMEXMLMetadata createOMEXMLMetadata();
}
