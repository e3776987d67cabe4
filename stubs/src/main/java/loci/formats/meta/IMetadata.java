package loci.formats.meta;

/**
 * Stand-in for Bio-Formats' loci.formats.meta.IMetadata (not served): the pixel description of
 * one plane (size, pixel type, byte order, channels) as the capture converters set it and the
 * writers in loci.formats.out read it. Only image 0 / pixels 0 is kept; the index arguments are
 * there for the callers' form.
 */
public class IMetadata {

	private boolean bigEndian;
	private String pixelType = "uint8";
	private int sizeX;
	private int sizeY;
	private int sizeC = 1;

	public void createRoot() {
	}

	public void setPixelsBigEndian(Boolean bigEndian, int imageIndex, int pixelsIndex) {
		this.bigEndian = bigEndian;
	}

	/**
	 * Planes are written one at a time, so the order of Z, C and T does not matter here.
	 */
	public void setPixelsDimensionOrder(String dimensionOrder, int imageIndex, int pixelsIndex) {
	}

	public void setPixelsPixelType(String pixelType, int imageIndex, int pixelsIndex) {
		this.pixelType = pixelType;
	}

	public void setPixelsSizeX(Integer sizeX, int imageIndex, int pixelsIndex) {
		this.sizeX = sizeX;
	}

	public void setPixelsSizeY(Integer sizeY, int imageIndex, int pixelsIndex) {
		this.sizeY = sizeY;
	}

	public void setPixelsSizeZ(Integer sizeZ, int imageIndex, int pixelsIndex) {
	}

	public void setPixelsSizeC(Integer sizeC, int imageIndex, int pixelsIndex) {
		this.sizeC = sizeC;
	}

	public void setPixelsSizeT(Integer sizeT, int imageIndex, int pixelsIndex) {
	}

	/**
	 * The writers take the channel count from SizeC.
	 */
	public void setLogicalChannelSamplesPerPixel(Integer samplesPerPixel, int imageIndex, int channelIndex) {
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public String getPixelType() {
		return pixelType;
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public int getSizeC() {
		return sizeC;
	}
}
