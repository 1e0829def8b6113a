/*
 * Holds sprite sheets described by a binary table: rectangles cut from one image, parts that place
 * several rectangles with mirror flags and offsets, and frames that list parts. Sheets come either
 * singly from a .bin resource or in bulk from resource /a, where a bit mask picks which of the 57
 * entries are parsed. Both paths read rects, parts and frames in that order and then compute
 * per-frame bounds. The image is loaded separately through GameState, plain or recoloured, and
 * drawFrame needs it because it clips rectangles against the stored image size.
 */
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteSheet {
   public String imageName;
   public Image image;
   /**
    * Four shorts per rectangle: source x, source y, width and height in the image; a piece's rect
    * index is multiplied by 4 to reach them.
    */
   private short[] rects;
   /**
    * Each part holds four shorts per piece: rect index, flip flags, x offset and y offset from the
    * draw point.
    */
   private short[][] parts;
   public short[][] frames;
   /**
    * Two bytes per frame, each the high byte of a short read from the stream.
    */
   public byte[] frameOffsets;
   public int id;
   public boolean paletted = false;
   public byte paletteIndex = -1;
   public int paletteId;
   public int[] colorsA;
   public int[] colorsB;
   public int imageIndex;
   public short width;
   public short height;
   /**
    * Bounding box of each frame's pieces relative to the draw point, filled by computeBounds.
    */
   public short[] frameMinX;
   public short[] frameMinY;
   public short[] frameMaxX;
   public short[] frameMaxY;

   public SpriteSheet() {
   }

   /**
    * Reads the image base name first, then rects, parts and frames; with loadNow false the image
    * and its size stay unset until loadImage, and an IOException keeps whatever was parsed so far.
    */
   public SpriteSheet(String baseName, int imageIndex, boolean loadNow) {
      try {
         DataInputStream stream = MathUtil.openResource(baseName + ".bin");
         String imageBase = stream.readUTF();
         StringBuffer buffer = (new StringBuffer()).append(imageBase).append(".png");
         this.imageIndex = imageIndex;
         this.imageName = buffer.toString();
         if(loadNow) {
            this.image = GameState.loadImage(this.imageName, this.imageIndex);
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
         }

         this.readRects(stream);
         this.readParts(stream);
         this.readFrames(stream);
         this.computeBounds();
         stream.close();
      } catch (IOException e) {
         ;
      }

   }

   public static SpriteSheet[] loadAll(long[] loadMask) {
      SpriteSheet[] sheets = null;

      try {
         sheets = new SpriteSheet[57];
         DataInputStream stream = MathUtil.openResource("/a");
         stream.skip(2L);

         for(int index = 0; index < 57; ++index) {
            // one bit per sheet, 64 sheets per mask word
            long maskWord = loadMask[index / 64];
            int bit = index % 64;
            // Every entry starts with its byte size, which lets entries outside the mask be
            // skipped whole.
            int entrySize = stream.readShort();
            long bitMask = 1L << bit;
            if((maskWord & bitMask) != 0L) {
               sheets[index] = new SpriteSheet();
               sheets[index].id = index;
               SpriteSheet sheet = sheets[index];
               sheet.imageName = stream.readUTF();
               sheet.paletted = stream.readBoolean();
               if(sheet.paletted) {
                  sheet.paletteIndex = stream.readByte();
                  sheet.paletteId = stream.readInt();
                  // The stored short is halved to get the colour count; 8 gives 4 colours in each
                  // of colorsA and colorsB, read one array after the other.
                  int colorCount = stream.readShort() / 2;
                  sheet.colorsA = new int[colorCount];
                  sheet.colorsB = new int[colorCount];

                  int i;
                  for(i = 0; i < colorCount; ++i) {
                     sheet.colorsA[i] = stream.readInt();
                  }

                  for(i = 0; i < colorCount; ++i) {
                     sheet.colorsB[i] = stream.readInt();
                  }
               }

               sheet.readRects(stream);
               sheet.readParts(stream);
               sheet.readFrames(stream);
               sheet.computeBounds();
            } else {
               stream.skip((long)entrySize);
            }
         }

         stream.close();
      } catch (IOException e) {
         ;
      }

      return sheets;
   }

   /**
    * For each frame, unions the rectangles of every piece of every listed part, starting from 9999
    * and -9999 so the first piece sets all four edges; pieces of zero size are ignored, and a
    * frame with no elements keeps those start values.
    */
   private void computeBounds() {
      for(int frame = 0; frame < this.frames.length; ++frame) {
         int minX = 9999;
         int maxX = -9999;
         int minY = 9999;
         int maxY = -9999;

         for(int element = 0; element < this.frames[frame].length; ++element) {
            this.frameMinX[frame] = 0;
            this.frameMaxX[frame] = 0;
            this.frameMinY[frame] = 0;
            this.frameMaxY[frame] = 0;
            // Only the low 10 bits index a part; a part index outside parts throws inside the try,
            // so that element adds nothing to the bounds.
            int partIndex = this.frames[frame][element] & 1023;

            try {
               short[] part = this.parts[partIndex];
               int offset = 0;

               while(offset < part.length) {
                  // The mask restores the unsigned rect index, and shifting by 2 multiplies by the
                  // 4 shorts per rectangle.
                  int rect = (part[offset] & '\uffff') << 2;
                  int flags = part[offset + 1] & '\uffff';
                  short rectWidth = this.rects[rect + 2];
                  short rectHeight = this.rects[rect + 3];
                  if(rectWidth > 0 && rectHeight > 0) {
                     // bit 0 mirrors horizontally, bit 1 vertically
                     boolean flipX = false ^ (flags & 1) != 0;
                     boolean flipY = false ^ (flags & 2) != 0;
                     int left = part[offset + 2] + 0;
                     int top = part[offset + 3] + 0;
                     // A mirrored piece extends left of or above its offset, so the edge moves
                     // back by its size: offset 10 with width 16 spans -6 to 10.
                     if(flipX) {
                        left -= rectWidth;
                     }

                     if(flipY) {
                        top -= rectHeight;
                     }

                     int right = left + rectWidth;
                     int bottom = top + rectHeight;
                     if(left < minX) {
                        minX = left;
                     }

                     if(right > maxX) {
                        maxX = right;
                     }

                     if(top < minY) {
                        minY = top;
                     }

                     if(bottom > maxY) {
                        maxY = bottom;
                     }
                  }

                  offset += 4;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.frameMinX[frame] = (short)minX;
         this.frameMaxX[frame] = (short)maxX;
         this.frameMinY[frame] = (short)minY;
         this.frameMaxY[frame] = (short)maxY;
      }

   }

   private void readRects(DataInputStream stream) throws IOException {
      int count = stream.readInt();
      this.rects = new short[count * 4];

      for(int i = 0; i < count; ++i) {
         this.rects[i * 4] = (short)stream.readInt();
         this.rects[i * 4 + 1] = (short)stream.readInt();
         this.rects[i * 4 + 2] = (short)stream.readInt();
         this.rects[i * 4 + 3] = (short)stream.readInt();
      }

   }

   private void readParts(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedByte();
      this.parts = new short[count][];

      for(int i = 0; i < count; ++i) {
         stream.skipBytes(2);
         int pieceCount = stream.readUnsignedByte();
         this.parts[i] = new short[pieceCount * 4];

         for(int j = 0; j < pieceCount * 4; ++j) {
            // Read unsigned then narrowed, so stored values from 32768 up become negative: 65526
            // turns into -10, which lets offsets point left or up.
            this.parts[i][j] = (short)stream.readUnsignedShort();
         }
      }

   }

   private void readFrames(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedByte();
      this.frames = new short[count][];
      this.frameMinX = new short[count];
      this.frameMaxX = new short[count];
      this.frameMinY = new short[count];
      this.frameMaxY = new short[count];
      this.frameOffsets = new byte[count * 2];

      for(int i = 0; i < count; ++i) {
         stream.skipBytes(1);
         int elementCount = stream.readUnsignedByte();
         this.frames[i] = new short[elementCount];

         for(int j = 0; j < elementCount; ++j) {
            int low = stream.readUnsignedByte();
            int high = stream.readUnsignedByte();
            // Elements are little-endian: bytes 0x05 then 0x01 give 5 + 256 = 261, which selects
            // part 261.
            this.frames[i][j] = (short)(low + (high << 8));
         }

         this.frameOffsets[i * 2] = (byte)(stream.readShort() >> 8);
         this.frameOffsets[i * 2 + 1] = (byte)(stream.readShort() >> 8);
      }

   }

   /**
    * Takes a part index and draws each of its pieces by clipping to the piece's screen rectangle
    * and drawing the whole image offset so only that rectangle shows.
    */
   public final void drawFrame(int x, int y, boolean flipX, boolean flipY, int partIndex) {
      short[] part = this.parts[partIndex];

      for(int offset = 0; offset < part.length; offset += 4) {
         int rect = (part[offset] & '\uffff') << 2;
         int flags = '\uffff' & part[offset + 1];
         short srcX = this.rects[rect];
         short srcY = this.rects[rect + 1];
         short partWidth = this.rects[rect + 2];
         short partHeight = this.rects[rect + 3];
         // Clamps the rectangle to the loaded image; before loadImage width and height are 0, so
         // every piece ends up with no size and is skipped.
         if(srcX + partWidth > this.width) {
            partWidth = (short)(this.width - srcX);
         }

         if(srcY + partHeight > this.height) {
            partHeight = (short)(this.height - srcY);
         }

         if(partWidth > 0 && partHeight > 0) {
            // A piece's own flag bits combine with the caller's flip by XOR, so a mirrored piece
            // in a flipped draw comes out unmirrored, while the caller's flip alone also negates
            // the offset.
            boolean mirrorX = flipX ^ (flags & 1) != 0;
            boolean mirrorY = flipY ^ (flags & 2) != 0;
            int drawX;
            if(flipX) {
               drawX = x - part[offset + 2];
            } else {
               drawX = x + part[offset + 2];
            }

            int drawY;
            if(flipY) {
               drawY = y - part[offset + 3];
            } else {
               drawY = y + part[offset + 3];
            }

            if(mirrorX) {
               drawX -= partWidth;
            }

            if(mirrorY) {
               drawY -= partHeight;
            }

            int transform = GameScreen.getAlignFlags(mirrorX, mirrorY);
            if(drawX + partWidth >= 0 && drawX < GameScreen.screenWidth()) {
               int clipY;
               int clipHeight;
               // Clips the top at GameScreen.getPageIndex() and the bottom at getPhysicalHeight();
               // with a top of 20, a piece at y=10 of height 30 keeps rows 20 to 40.
               if(drawY < GameScreen.getPageIndex()) {
                  clipHeight = drawY - GameScreen.getPageIndex() + partHeight;
                  clipY = GameScreen.getPageIndex();
               } else {
                  clipHeight = partHeight;
                  clipY = drawY;
               }

               if(clipY + clipHeight > GameScreen.getPhysicalHeight()) {
                  clipHeight = GameScreen.getPhysicalHeight() - clipY;
               }

               int clipX;
               int clipWidth;
               if(drawX < 0) {
                  clipX = 0;
                  clipWidth = drawX + partWidth;
               } else {
                  clipX = drawX;
                  clipWidth = partWidth;
               }

               if(clipX + clipWidth > GameScreen.screenWidth()) {
                  clipWidth = GameScreen.screenWidth() - clipX;
               }

               // Places the whole image so the source rectangle lands at drawX; when mirrored the
               // rectangle sits at width - srcX - partWidth, so a 100-wide image with srcX 10 and
               // width 20 shifts by 70.
               int imageX = drawX - (mirrorX?this.width - srcX - partWidth:srcX);
               int imageY = drawY - (mirrorY?this.height - srcY - partHeight:srcY);
               GameScreen.setClip(clipX, clipY, clipWidth, clipHeight);
               // Anchor 20 is TOP|LEFT.
               GameScreen.drawImageAligned(this.image, transform, imageX, imageY, 20);
               GameScreen.resetClip();
            }
         }
      }

   }

   /**
    * Must run before drawFrame; paletted sheets get a recoloured image from GameState using both
    * colour arrays, others the plain image, and the size fields are refreshed from it.
    */
   public final void loadImage() {
      if(this.paletted) {
         this.image = GameState.loadPalettedImage(this.imageName, this.paletteIndex, this.paletteId, this.colorsA, this.colorsB);
      } else {
         this.image = GameState.loadImage(this.imageName, this.imageIndex);
      }

      this.width = (short)this.image.getWidth();
      this.height = (short)this.image.getHeight();
   }

   public final void unloadImage() {
      if(this.paletted) {
         String name = this.imageName;
         GameState.unloadPalettedImage(this.paletteIndex, this.paletteId, this.colorsA, this.colorsB);
      } else {
         GameState.unloadImage(this.imageName, this.imageIndex);
      }

      this.image = null;
   }

   /**
    * Frees the image through unloadImage first, then drops the parsed tables; the frame bounds
    * arrays are kept.
    */
   public final void release() {
      this.unloadImage();
      this.imageName = null;
      this.rects = null;
      int i;
      if(this.parts != null) {
         for(i = 0; i < this.parts.length; ++i) {
            this.parts[i] = null;
         }

         this.parts = null;
      }

      if(this.frames != null) {
         for(i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
         }

         this.frames = null;
      }

      this.frameOffsets = null;
   }
}
