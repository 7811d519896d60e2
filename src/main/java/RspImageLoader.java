/*
 * Turns a packed resource into an Image. It reads an 8-byte preamble, then loads the payload
 * behind a 16-byte gap and restores every eighth payload byte. It then copies a fixed header into
 * the gap and passes the buffer to Image.createImage. The stream, buffer and position are fields,
 * so each call replaces the last call's state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader{
	private int dataLength , position;
    private InputStream stream;
    private byte[] buffer , header = new byte[]{-119, 80, 78, 71, 13, 10,
			26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

	public RspImageLoader(){
	}

	/**
	 * Reads four bytes at position as a little-endian int and advances position by 4. Adding 256
	 * and masking with 0xff turns a signed byte into 0 to 255, so -1 becomes 255.
	 */
	private int readInt(){
		return (buffer[position ++] + 256 & 0xff) + ((buffer[position ++] + 256 & 0xff) << 8) + ((buffer[position ++] + 256 & 0xff) << 16) + ((buffer[position ++] + 256 & 0xff) << 24);
	}

	// Load image resource from RSP file. IMAGENAME must be a part name of png.
	public final Image loadImage(String imageName){
		int index;
		// Everything from the first dot is dropped, so "bg.png" opens "bg.rsp".
		if((index = imageName.indexOf(".")) > -1){
			imageName = imageName.substring(0,index);
		}
		try{
			stream = getClass().getResourceAsStream(imageName + ".rsp");
			if(stream == null){
				System.out.println(imageName + ".rsp not exist!");
				return null;
			}
			buffer = new byte[8];
			new DataInputStream(stream).readFully(buffer,0,8);
			position = 0;
			if(readInt() != 808594993){
				System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20.");
				stream.close();
				return null;
			}
			// The second int is the payload size; offset 16 leaves room for the header, so a size
			// of 100 gives a 116-byte buffer.
			dataLength = 16 + readInt();
			buffer = new byte[dataLength];
			new DataInputStream(stream).readFully(buffer,16,dataLength - 16);
			position = 0;
			stream.close();
		}catch(IOException exception){
			System.out.println("Resource() error:" + exception);
			try{
				stream.close();
			}catch(IOException e){
			}
		}

		// Only bytes 16, 24, 32 and so on change, each to ~(b - 170).
		for(int i = 16;i < dataLength;i += 8){
			buffer[i] = (byte) ~(buffer[i] - 170);
		}

		for(int i = 0;i < 16;i ++){
			buffer[i] = header[i];
		}

		Image image = Image.createImage(buffer,0,dataLength);
		buffer = null;
		return image;
	}

}
