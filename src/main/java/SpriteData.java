/**
 * Holds one sprite's animation data, parsed from its owner SpriteLib's input stream into four
 * linked tables: images, modules, frames and sequences. A sequence lists frame indexes, and a
 * frame lists parts. Each part names a module, and a module names a slot in this object's image
 * table whose value is an index into the owner's image list. load must run while the owner's
 * stream sits at the start of this data, because readData reads straight through it in a fixed
 * order. The static getters return the internal arrays themselves, so writes through them change
 * this object.
 */
public final class SpriteData{
	public final SpriteLib owner;
	
	// Number of images used by this sprite.
	private byte imageCount;
	
	// Resource ID Tables.
	private int[] imageIndexes;
	
	// Modules: an image and a rectangle in it.
	private short moduleCount;
	/**
	 * Module tables are parallel arrays indexed by module number. X and Y give the module's
	 * top-left corner in its image, and widths and heights give its size, each read as 0 to 255.
	 */
	private short[] moduleHeights;
	private short[] moduleX;
	private short[] moduleY;
	private short[] moduleWidths;
	/**
	 * Each entry is a slot in imageIndexes, not a direct index into the owner's images.
	 */
	private byte[] moduleImages;

	// Frames: an offset, rectangles and the modules drawn.
	private short frameCount;
	/**
	 * Per-frame offsets are signed bytes that SpriteLib adds to each part's own offset when
	 * drawing.
	 */
	private byte[] frameOffsetsY;
	private byte[] rectCounts;
	/**
	 * Rectangle tables are indexed [frame][rect]; a frame whose count is zero or below keeps null
	 * rows here.
	 */
	private byte[][] rectKinds;
	private short[][] rectWidths;
	private short[][] rectHeights;
	private short[][] rectX;
	private short[][] rectY;
	private byte[] frameOffsetsX;
	private byte[] partCounts;
	
	/**
	 * Part tables are indexed [frame][part]. Ids are module numbers, and offsets are signed bytes
	 * from -128 to 127 pixels.
	 */
	private byte[][] partIds;
	private byte[][] partOffsetsX;
	private byte[][] partOffsetsY;
	private byte[][] partFlags;

	// Sequences: the frames and their end ticks.
	private int sequenceCount;
	/**
	 * Parallel per-sequence arrays. The ids are the action values that SpriteLib.getActionIndex
	 * searches, and row i of spans and frames has sequenceLengths[i] entries.
	 */
	private short[] sequenceIds;
	private short[] sequenceLengths;
	private short[][] sequenceSpans;
	private short[][] sequenceFrames;

	private SpriteData(SpriteLib owner) {
		this.owner = owner;
	}
	
	// Read resource data.
	private void readData() throws Exception{
		// Image table.
		imageCount = SpriteLib.getStream(owner).readByte();
		imageIndexes = new int[imageCount];
		for(int i = 0;i < imageCount;i ++){
			// Each name is stored as a short length followed by bytes, and 3 fewer bytes than the
			// stored length are read, so a stored 12 reads 9 bytes. The owner maps the name to its
			// own image index, adding the name if it is new.
			imageIndexes[i] = SpriteLib.indexOfImageIn(owner,SpriteLib.readStringFrom(owner,SpriteLib.getStream(owner).readShort() - 3));
		}

		// Modules.
		moduleCount = (short) SpriteLib.getStream(owner).readUnsignedByte();
		moduleImages = new byte[moduleCount];
		moduleX = new short[moduleCount];
		moduleY = new short[moduleCount];
		moduleWidths = new short[moduleCount];
		moduleHeights = new short[moduleCount];
								  
		for(int i = 0;i < moduleCount;i ++){
			moduleImages[i] = SpriteLib.getStream(owner).readByte();
			moduleX[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			moduleY[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			moduleWidths[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			moduleHeights[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
		}

		// Frames.
		frameCount = SpriteLib.getStream(owner).readShort();
		frameOffsetsX = new byte[frameCount];
		frameOffsetsY = new byte[frameCount];
		rectCounts = new byte[frameCount];
		rectKinds = new byte[frameCount][];
		rectWidths = new short[frameCount][];
		rectHeights = new short[frameCount][];
		rectX = new short[frameCount][];
		rectY = new short[frameCount][];
		partCounts = new byte[frameCount];
		partIds = new byte[frameCount][];
		partOffsetsX = new byte[frameCount][];
		partOffsetsY = new byte[frameCount][];
		partFlags = new byte[frameCount][];
		for(int i = 0;i < frameCount;i ++){
			frameOffsetsX[i] = SpriteLib.getStream(owner).readByte();               
			frameOffsetsY[i] = SpriteLib.getStream(owner).readByte();
			// The rectangle count is a signed byte, and only counts above zero allocate rectangle
			// rows.
			rectCounts[i] = SpriteLib.getStream(owner).readByte();

			if(rectCounts[i] > 0){
				rectKinds[i] = new byte[rectCounts[i]];
				rectWidths[i] = new short[rectCounts[i]];
				rectHeights[i] = new short[rectCounts[i]];
				rectX[i] = new short[rectCounts[i]];
				rectY[i] = new short[rectCounts[i]];
				for(int j = 0;j < rectCounts[i];j ++){
					rectKinds[i][j] = SpriteLib.getStream(owner).readByte();
					rectWidths[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					rectHeights[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					rectX[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					rectY[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
				}                                                   				
			}

			// Used directly as an array size, so a stored byte above 127 reads as negative and the
			// allocation throws, ending the parse.
			partCounts[i] = SpriteLib.getStream(owner).readByte();
			partIds[i] = new byte[partCounts[i]];
			partOffsetsX[i] = new byte[partCounts[i]];
			partOffsetsY[i] = new byte[partCounts[i]];
			partFlags[i] = new byte[partCounts[i]];
			for(int j = 0;j < partCounts[i];j ++){
				partIds[i][j] = SpriteLib.getStream(owner).readByte();
				partOffsetsX[i][j] = SpriteLib.getStream(owner).readByte();
				partOffsetsY[i][j] = SpriteLib.getStream(owner).readByte();
				partFlags[i][j] = SpriteLib.getStream(owner).readByte();
			}
		}

		// Sequences.
		sequenceCount = SpriteLib.getStream(owner).readByte();
		sequenceIds = new short[sequenceCount];
		sequenceLengths = new short[sequenceCount];
		sequenceSpans = new short[sequenceCount][];
		sequenceFrames = new short[sequenceCount][];
		for(int i = 0;i < sequenceCount;i ++){
			sequenceIds[i] = SpriteLib.getStream(owner).readShort();
			sequenceLengths[i] = SpriteLib.getStream(owner).readShort();
			sequenceSpans[i] = new short[sequenceLengths[i]];
			sequenceFrames[i] = new short[sequenceLengths[i]];
			for(int j = 0;j < sequenceLengths[i];j ++){
				// Each step stores a span value and a frame index. SpriteLib.findFrameIndex
				// compares the spans against a tick count, so they must rise along the row.
				sequenceSpans[i][j] = SpriteLib.getStream(owner).readShort();
				sequenceFrames[i][j] = SpriteLib.getStream(owner).readShort();
			}                                                  
		}
	}
	
	public static byte getImageCount(SpriteData data){
		return data.imageCount;
	}
	
	public static int[] getImageIndexes(SpriteData data){
		return data.imageIndexes;
	}

	/**
	 * The second argument is not read. The object stays empty until load fills it.
	 */
	public SpriteData(SpriteLib owner, SpriteData other) {
		this(owner);
	}
	
	/**
	 * Exceptions from the stream propagate; SpriteLib then drops the object.
	 */
	public static void load(SpriteData data) throws Exception{
		data.readData();
	}

	public static short[] getSequenceIds(SpriteData data) {
		return data.sequenceIds;
	}
	public static int getSequenceCount(SpriteData data) {
		return data.sequenceCount;
	}
	public static short[] getSequenceLengths(SpriteData data) {
		return data.sequenceLengths;
	}
	public static short[][] getSequenceFrames(SpriteData data) {
		return data.sequenceFrames;
	}
	public static short[][] getSequenceSpans(SpriteData data) {
		return data.sequenceSpans;
	}
	public static byte[] getPartCounts(SpriteData data) {
		return data.partCounts;
	}
	public static byte[][] getPartIds(SpriteData data) {
		return data.partIds;
	}
	public static byte[] getModuleImages(SpriteData data) {
		return data.moduleImages;
	}
	public static byte[] getFrameOffsetsX(SpriteData data) {
		return data.frameOffsetsX;
	}
	public static byte[][] getPartOffsetsX(SpriteData data) {
		return data.partOffsetsX;
	}
	public static byte[] getFrameOffsetsY(SpriteData data) {
		return data.frameOffsetsY;
	}
	public static byte[][] getPartOffsetsY(SpriteData data) {
		return data.partOffsetsY;
	}
	public static short[]getModuleWidths(SpriteData data) {
		return data.moduleWidths;
	}
	public static short[] getModuleHeights(SpriteData data) {
		return data.moduleHeights;
	}
	public static short[] getModuleX(SpriteData data) {
		return data.moduleX;
	}
	public static short[] getModuleY(SpriteData data) {
		return data.moduleY;
	}
	
}
