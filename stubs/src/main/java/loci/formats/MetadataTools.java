package loci.formats;

import loci.formats.meta.IMetadata;

/**
 * Stand-in for Bio-Formats' loci.formats.MetadataTools (not served): hands out the metadata store
 * the writers in loci.formats.out read.
 */
public final class MetadataTools {

	private MetadataTools() {
	}

	public static IMetadata createOMEXMLMetadata() {
		return new IMetadata();
	}
}
