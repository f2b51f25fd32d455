/*
 * Stand-in for Bio-Formats (stubs/): written for this project from aldevan.Main's calls, not from
 * Bio-Formats' source. Made by ome-common's ServiceFactory for OMEXMLService.
 */
package loci.formats.services;

import loci.common.services.AbstractService;
import loci.formats.ome.OMEXMLMetadata;

/* =========================================================================================================== */
public class OMEXMLServiceImpl extends AbstractService implements OMEXMLService
{
    public OMEXMLMetadata createOMEXMLMetadata()
    {
        return new OMEXMLMetadata();
    }
}
