public final class SpriteData{
	public final SpriteLib owner;
	
	// Number of images used by this sprite.
	private byte typeCount;
	
	// Resource ID Tables.
	private int[] typeIndexes;
	
	// Actions.
	private short sequenceIdsSize;
	private short[] frameCounts;
	private short[] sequenceFlags;
	private short[] anchorsB;
	private short[] anchorsA;
	private byte[] sequenceKinds;

	// Layers.
	private short layerCount;
	private byte[] layerTypes;
	private byte[] layerFlags;
	private byte[][] layerFrames;
	private short[][] frameWidths;
	private short[][] frameHeights;
	private short[][] frameOriginsX;
	private short[][] frameOriginsY;
	private byte[] actionTypes;
	private byte[] partCounts;
	
	private byte[][] partIds;
	private byte[][] partOffsetsX;
	private byte[][] partOffsetsY;
	private byte[][] partFlags;

	// Frames.
	private int sequenceCount;
	private short[] sequenceIds;
	private short[] sequenceLengths;
	private short[][] sequenceSpans;
	private short[][] sequenceFrames;

	private SpriteData(SpriteLib owner) {
		this.owner = owner;
	}
	
	// Read resource data.
	private void readData() throws Exception{
		// Type Table.
		typeCount = SpriteLib.getStream(owner).readByte();
		typeIndexes = new int[typeCount];
		for(int i = 0;i < typeCount;i ++){
			typeIndexes[i] = SpriteLib.indexOfImageIn(owner,SpriteLib.readStringFrom(owner,SpriteLib.getStream(owner).readShort() - 3));
		}

		// Actions.
		sequenceIdsSize = (short) SpriteLib.getStream(owner).readUnsignedByte();
		sequenceKinds = new byte[sequenceIdsSize];
		sequenceFlags = new short[sequenceIdsSize];
		anchorsB = new short[sequenceIdsSize];
		anchorsA = new short[sequenceIdsSize];
		frameCounts = new short[sequenceIdsSize];
								  
		for(int i = 0;i < sequenceIdsSize;i ++){
			sequenceKinds[i] = SpriteLib.getStream(owner).readByte();
			sequenceFlags[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			anchorsB[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			anchorsA[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
			frameCounts[i] = (short) SpriteLib.getStream(owner).readUnsignedByte();
		}

		// Layers.
		layerCount = SpriteLib.getStream(owner).readShort();
		actionTypes = new byte[layerCount];
		layerTypes = new byte[layerCount];
		layerFlags = new byte[layerCount];
		layerFrames = new byte[layerCount][];
		frameWidths = new short[layerCount][];
		frameHeights = new short[layerCount][];
		frameOriginsX = new short[layerCount][];
		frameOriginsY = new short[layerCount][];
		partCounts = new byte[layerCount];
		partIds = new byte[layerCount][];
		partOffsetsX = new byte[layerCount][];
		partOffsetsY = new byte[layerCount][];
		partFlags = new byte[layerCount][];
		for(int i = 0;i < layerCount;i ++){
			actionTypes[i] = SpriteLib.getStream(owner).readByte();               
			layerTypes[i] = SpriteLib.getStream(owner).readByte();
			layerFlags[i] = SpriteLib.getStream(owner).readByte();

			if(layerFlags[i] > 0){
				layerFrames[i] = new byte[layerFlags[i]];
				frameWidths[i] = new short[layerFlags[i]];
				frameHeights[i] = new short[layerFlags[i]];
				frameOriginsX[i] = new short[layerFlags[i]];
				frameOriginsY[i] = new short[layerFlags[i]];
				for(int j = 0;j < layerFlags[i];j ++){
					layerFrames[i][j] = SpriteLib.getStream(owner).readByte();
					frameWidths[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					frameHeights[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					frameOriginsX[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
					frameOriginsY[i][j] = (short) SpriteLib.getStream(owner).readUnsignedByte();
				}                                                   				
			}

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

		// Frames.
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
				sequenceSpans[i][j] = SpriteLib.getStream(owner).readShort();
				sequenceFrames[i][j] = SpriteLib.getStream(owner).readShort();
			}                                                  
		}
	}
	
	public static byte getTypeCount(SpriteData type){
		return type.typeCount;
	}
	
	public static int[] getTypeIndexes(SpriteData type){
		return type.typeIndexes;
	}

	public SpriteData(SpriteLib owner, SpriteData other) {
		this(owner);
	}
	
	public static void load(SpriteData type) throws Exception{
		type.readData();
	}

	public static short[] getSequenceIds(SpriteData type) {
		return type.sequenceIds;
	}
	public static int getSequenceCount(SpriteData type) {
		return type.sequenceCount;
	}
	public static short[] getSequenceLengths(SpriteData type) {
		return type.sequenceLengths;
	}
	public static short[][] getSequenceFrames(SpriteData type) {
		return type.sequenceFrames;
	}
	public static short[][] getSequenceSpans(SpriteData type) {
		return type.sequenceSpans;
	}
	public static byte[] getFrameCounts(SpriteData type) {
		return type.partCounts;
	}
	public static byte[][] getPartIds(SpriteData type) {
		return type.partIds;
	}
	public static byte[] getActionTypes(SpriteData type) {
		return type.sequenceKinds;
	}
	public static byte[] getLayerTypes(SpriteData type) {
		return type.actionTypes;
	}
	public static byte[][] getPartOffsetsX(SpriteData type) {
		return type.partOffsetsX;
	}
	public static byte[] getLayerFlags(SpriteData type) {
		return type.layerTypes;
	}
	public static byte[][] getPartOffsetsY(SpriteData type) {
		return type.partOffsetsY;
	}
	public static short[]getFrameWidths(SpriteData type) {
		return type.anchorsA;
	}
	public static short[] getFrameHeights(SpriteData type) {
		return type.frameCounts;
	}
	public static short[] getFrameOriginsX(SpriteData type) {
		return type.sequenceFlags;
	}
	public static short[] getFrameOriginsY(SpriteData type) {
		return type.anchorsB;
	}
	
}
