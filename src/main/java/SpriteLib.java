/*
 * Keeps the sprite types and images for the current scene and draws animation frames from them.
 * Loading is spread over several calls to loadResources, each doing the stage given by
 * GameCanvas.loadStep. Step 3 sets the current data aside and takes the new type keys, step 4
 * reuses or parses each type's sprite data, steps 5 to 9 reuse or load images, and step 10 drops
 * the set-aside data. Types whose key and images whose name match the previous scene are reused
 * rather than read again. SpriteData parses through the static helpers at the end, which share
 * this object's stream and image-name table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLib{
    /**
     * Set only while a type's .anj resource is open in linkOldResources; SpriteData reads it
     * through getStream.
     */
    private DataInputStream stream;
    private String imageName , lastString;
    /**
     * typeCount and imageCount are the entries in use. imageCount can be smaller than the length
     * of imageNames, because that array is sized by type count at step 3.
     */
    private int typeCount , imageCount , oldTypeCount , oldImageCount;
    /**
     * Scratch indexes used only inside paintFrame.
     */
    private int frameIndex , moduleIndex;
    /**
     * typeKeys and frames are parallel and indexed by type position, which is the type argument of
     * the drawing methods.
     */
    private short[] typeKeys , oldTypeKeys;
    private SpriteData[] frames , oldFrames;
    /**
     * imageNames and images are parallel and indexed by image index, as stored in each
     * SpriteData's image table.
     */
    private String[] imageNames , oldImageNames;
    private Image[] images , oldImages;
    public RspImageLoader rspLoader;


    /**
     * Calls must come with loadStep 3 through 10 in order. The count and keys given at step 3 hold
     * for the whole load, and each key is widened from byte to short.
     */
    public final void loadResources(int count , byte[] keys){
        if(GameCanvas.loadStep == 3){
            retireCurrent();
            typeCount = count;
            typeKeys = new short[count];
            frames = new SpriteData[count];
            imageNames = new String[count];
            for(int i = 0;i < count;i ++){
                typeKeys[i] = keys[i];
            }
        }else if(GameCanvas.loadStep == 4){
            linkOldResources();
        }else if(GameCanvas.loadStep < 10){
            loadImages();
        }else if(GameCanvas.loadStep == 10){
            clearRetired();
        }
    }

    /**
     * A matched type reuses the old SpriteData object and rewrites its image slots in place. Each
     * old index is mapped back to its name through oldImageNames, then to an index in the new
     * table. Each slot is read before it is written, so the rewrite needs no copy.
     */
    private void linkOldResources(){
        // link to old file frames.
        for(int i = 0;i < typeCount;i ++){
            for(int ii = 0;ii < oldTypeCount;ii ++){
                if(typeKeys[i] == oldTypeKeys[ii]){
                    frames[i] = oldFrames[ii];
                    for(int ix = 0;ix < SpriteData.getImageCount(oldFrames[ii]);ix ++){
                        SpriteData.getImageIndexes(frames[i])[ix] = indexOfImage(oldImageNames[SpriteData.getImageIndexes(oldFrames[ii])[ix]]);
                    }
                    break;
                }
            }
        }
        // discard old data
        oldFrames = null;

        // load new file frames.
        for(int i = 0;i < typeCount;i ++){
            // Types not matched above are parsed from a resource named after the type.
            if(frames[i] == null){
                frames[i] = new SpriteData(this , null);
                imageName = getTypeName(typeKeys[i]);

                // load file
                try{
                    // For a missing resource the stream wraps null, so readInt below throws and
                    // the type is left null.
                    stream = new DataInputStream(getClass().getResourceAsStream(imageName + ".anj"));
                }catch(Exception exception){
                    System.out.println(imageName + ".anj not exist!");
                    frames[i] = null;
                }
                
                try{
                    // File Version
                    int version = stream.readInt();
                    if(version != 1634349568){
                        System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                        stream.close();
                        return;
                    }
                }catch(Exception exception){
                    frames[i] = null;
                }

                // if this resource entity isn't load.
                if(frames[i] != null){
                    try{
                        // Parsing registers the type's image names through indexOfImage, so
                        // imageCount grows here before step 5 sizes the images array.
                        SpriteData.load(frames[i]);
                    }catch(Exception exception){
                        System.out.println("readAnj err === ");
                        frames[i] = null;
                    }
                }
                try{
                    stream.close();
                    stream = null;
                }catch(Exception exception){
                }
            }
        }
    }

    private void loadImages(){
        if(GameCanvas.loadStep == 5){
            // create image loader
            rspLoader = new RspImageLoader();
            // linking to old images.
            images = new Image[imageCount];
            // Step 5 reuses an old image when its name equals a new name, so steps 6 to 8 skip it.
            for(int i = 0;i < imageCount;i ++){
                for(int ii = 0;ii < oldImageCount;ii ++){
                    if(imageNames[i].equals(oldImageNames[ii])){
                        images[i] = oldImages[ii];
                        break;
                    }
                }
            }
            // discard old data
            oldImages = null;
        }else{
            // Steps 6 to 8 each load one third. With 7 images, 7 / 3 = 2, so they cover 0 to 1, 2
            // to 3 and 4 to 6; any other step leaves the range empty.
            int start = 0 , end = 0;
            if(GameCanvas.loadStep == 6){
                start = 0;
                end = imageCount / 3;
            }else if(GameCanvas.loadStep == 7){
                start = imageCount / 3;
                end = imageCount / 3 * 2;
            }else if(GameCanvas.loadStep == 8){
                start = imageCount / 3 * 2;
                end = imageCount;
            }
            // load required images
            for(int i = start;i < end;i ++){
                // if this res isn't load
                if(images[i] == null){
                    // choose the variant of this image
                    if(imageNames[i].equals("texiao02.png")){
                        if(GameCanvas.languageIndex == 1){
                            imageNames[i] = "texiao02_f.png";
                        }else if(GameCanvas.languageIndex == 2){
                            imageNames[i] = "texiao02_i.png";
                        }else if(GameCanvas.languageIndex == 3){
                            imageNames[i] = "texiao02_d.png";
                        }else if(GameCanvas.languageIndex == 4){
                            imageNames[i] = "texiao02_e.png";
                        }
                    }

                    // load it
                    images[i] = rspLoader.loadImage(imageNames[i]);
                }
            }
            // discard image loader
            if(GameCanvas.loadStep == 9){
                rspLoader = null;
            }
        }
    }

    /**
     * Clears the current tables only; retired ones remain until step 10.
     */
    public final void release(){
        typeCount = imageCount = 0;
        frames = null;
        typeKeys = null;
        imageNames = null;
        images = null;
        System.gc();
    }

    // String functions
    private String readString(int len) throws Exception{
        // The bytes are turned into text with the platform's default encoding.
        byte[] buf = new byte[len];
        for(int i = 0;i < len;i ++){
            buf[i] = stream.readByte();
        }
        lastString = new String(buf, 0, len);
        return lastString;
    }

    /**
     * Checks that the key is one of typeKeys, then returns the SoundIds.typeNames entry indexed by
     * the key value itself, not its position. The do-while reads typeKeys[0] first, so typeKeys
     * must not be empty. An unknown key gives null.
     */
    private String getTypeName(short key){
        int j = 0;
        do {
            if(key == typeKeys[j]){
                System.out.println("getTypeName : "+ typeKeys[j]);
                return SoundIds.typeNames[typeKeys[j]];
            }
            j ++;
        } while(j != typeKeys.length);
        System.out.println("Type Key Error:" + key + " doesn't exit in type table.");
        return null;
    }

    /**
     * Returns the name's index in imageNames, appending the name if absent, after the same
     * language substitution as loadImages. With names {a, b} in a full array, "b" returns 1, while
     * "c" grows the array to 3, stores "c" at 2 and returns 2.
     */
    private int indexOfImage(String imageName){
        int i = 0;
        if(imageName.equals("texiao02.png")){
            if(GameCanvas.languageIndex == 1){
                imageName = "texiao02_f.png";
            }else if(GameCanvas.languageIndex == 2){
                imageName = "texiao02_i.png";
            }else if(GameCanvas.languageIndex == 3){
                imageName = "texiao02_d.png";
            }else if(GameCanvas.languageIndex == 4){
                imageName = "texiao02_e.png";
            }
        }
        // An empty table writes slot 0 directly, which needs imageNames to have at least one slot.
        if(imageCount == 0){
            imageNames[i] = imageName;
            imageCount ++;
            return i;
        }else{
            while(!imageName.equals(imageNames[i])){
                i ++;
                if(i == imageCount){
                    break;
                }
            }

            if(i == imageCount){
                // Growth is by one slot when the array is full.
                if(imageCount == imageNames.length){
                    String[] oldNames = imageNames;
                    imageNames = new String[oldNames.length + 1];

                    for(int ix = 0;ix < oldNames.length;ix ++){
                        imageNames[ix] = oldNames[ix];
                    }
                }
                imageNames[i] = imageName;
                imageCount ++;
            }

            return i;
        }
    }

    // Keep the current resources as old ones so the next load can reuse them.
    private void retireCurrent(){
        // On the first load nothing has been kept yet, and the old tables stay unset.
        if(frames == null){
            return;
        }
        oldTypeCount = typeCount;
        oldTypeKeys = typeKeys;
        oldFrames = frames;
        oldImageCount = imageCount;
        oldImageNames = imageNames;
        oldImages = images;
        typeCount = imageCount = 0;
        typeKeys = null;
        frames = null;
        imageNames = null;
        images = null;
    }

    private void clearRetired(){
        oldTypeCount = 0;
        oldTypeKeys = null;
        oldFrames = null;
        oldImageCount = 0;
        oldImageNames = null;
        oldImages = null;
    }

    /**
     * Returns the key's position among the first typeCount entries. A key that is not loaded
     * returns 0, so callers then get the first type.
     */
    public final int indexOfType(short type){
        int j = 0;
        if(typeKeys == null){
            System.out.println("typeName is null===");
        }
        do {
            if(type == typeKeys[j]){
                return j;
            }
            j ++;
        } while(j != typeCount);
        System.out.println("Resource Type " + type + " haven't load.");
        return 0;
    }

    /**
     * Returns the position of the action id in the type's sequence table, or 0 if absent. The type
     * argument is a position, as from indexOfType, not a key.
     */
    public final int getActionIndex(int type , int action){
        int j = 0;
        do {
            if(action == SpriteData.getSequenceIds(frames[type])[j]){
                return j;
            }
            j ++;
        } while(j != SpriteData.getSequenceCount(frames[type]));
        System.out.println("Action " + action + " not found in " + getTypeName(typeKeys[type]));
        return 0;
    }

    public final int getFrameCount(int type , int action){
        return SpriteData.getSequenceLengths(frames[type])[action];
    }

    /**
     * Returns the last step whose span is at or below delay. With spans {0, 5, 10}, delay 7 stops
     * at 10 and gives 1, delay 12 runs off the end and gives 2, and delay -1 gives -1.
     */
    public final short findFrameIndex(int type , int action , int delay){
        short i = 0;
        for(;i < SpriteData.getSequenceLengths(frames[type])[action];i ++){
            if(delay < SpriteData.getSequenceSpans(frames[type])[action][i]){
                return (short) (i - 1);
            }
        }
        return (short) (i - 1);
    }

    // Paint
    public final void paintFrame(Graphics g , int x , int y , int type , int action , int frame){
        try{
            frameIndex = SpriteData.getSequenceFrames(frames[type])[action][frame];

            for(int j = 0;j < SpriteData.getPartCounts(frames[type])[frameIndex];j ++){
                moduleIndex = SpriteData.getPartIds(frames[type])[frameIndex][j];
                // Parts whose image is not loaded yet are skipped rather than drawn.
                if(images[SpriteData.getImageIndexes(frames[type])[SpriteData.getModuleImages(frames[type])[moduleIndex]]] == null){
                    continue;
                }
                // The clip is the module's size at the part's screen position, and it is left set
                // after the loop.
                g.setClip(x + SpriteData.getFrameOffsetsX(frames[type])[frameIndex] + SpriteData.getPartOffsetsX(frames[type])[frameIndex][j],
                        y + SpriteData.getFrameOffsetsY(frames[type])[frameIndex] + SpriteData.getPartOffsetsY(frames[type])[frameIndex][j],
                        SpriteData.getModuleWidths(frames[type])[moduleIndex],SpriteData.getModuleHeights(frames[type])[moduleIndex]);
                // The whole image is drawn shifted so the module's corner lands at the clip. Frame
                // offset -10, part offset 3 and module X 40 give offsetX -47, so image column 40
                // falls at x - 7.
                int offsetX=(SpriteData.getFrameOffsetsX(frames[type])[frameIndex] + SpriteData.getPartOffsetsX(frames[type])[frameIndex][j] - SpriteData.getModuleX(frames[type])[moduleIndex]);
                int offsetY=(SpriteData.getFrameOffsetsY(frames[type])[frameIndex] + SpriteData.getPartOffsetsY(frames[type])[frameIndex][j] - SpriteData.getModuleY(frames[type])[moduleIndex]);

                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(images[SpriteData.getImageIndexes(frames[type])[SpriteData.getModuleImages(frames[type])[moduleIndex]]],x+offsetX,y+offsetY,20);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            System.out.println("paint spritelib error :" + getTypeName(typeKeys[type]));
            return;
        }
    }

    /**
     * Helpers SpriteData uses during parsing; they act on this object's stream and image-name
     * table.
     */
    public static DataInputStream getStream(SpriteLib lib){
        return lib.stream;
    }

    public static String readStringFrom(SpriteLib lib , int len) throws Exception{
        return lib.readString(len);
    }

    public static int indexOfImageIn(SpriteLib lib , String imageName){
        return lib.indexOfImage(imageName);
    }


}
