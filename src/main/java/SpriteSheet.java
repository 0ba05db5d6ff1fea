/*
 * Loads a multi-part sprite description from the resource stream and draws its groups by painting
 * each part's image with one reused MIDP Sprite. A group is the range of parts from groupStart[g]
 * up to groupStart[g+1]. Each part names an image index in the Resources set, an offset and
 * transform flags. drawFrame paints parts as stored and drawFlipped mirrors them about the group's
 * x, and both can replace one image index with another using the swap fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite assembled from image parts described by the resource data.
 */
public final class SpriteSheet
{
    int frameCount;

    int groupCount;

    int partCount;

    Resources resources;

    /**
     * Image index to replace, with toColor as its replacement; -2 stands for indices 17 and 18,
     * and in drawFrame -3 stands for 14 and 15.
     */
    private int fromColor;

    private int toColor;

    /**
     * A value of 1 skips the swap in drawFlipped, 2 skips it in drawFrame, and 0 applies it in
     * both.
     */
    private int swapMode;

    byte[] frameOffsetX;

    byte[] frameOffsetY;

    byte[] partImage;

    byte[] partFlags;

    byte[] partX;

    byte[] partY;

    byte[] groupY;

    /**
     * Has one more entry than there are groups; the last entry holds the total part count, which
     * closes the final group's range.
     */
    short[] groupStart;

    byte[] groupX;

    private Sprite buffer;

    /**
     * Constructor.
     * 
     * @param resources the game resources
     * @param stage the owning stage
     */
    public SpriteSheet(Resources resources, StageScene stage)
    {
        int[] swapColors = new int[] { -1, -1 };
        // Sprite needs an image to be built, so a blank 10x10 one serves until each part sets its
        // own.
        Image image = Image.createImage(10, 10);
        buffer = new Sprite(image);
        this.resources = resources;
        DataInputStream dataStream = this.resources.openDataStream();
        try
        {
            // Layout: group count (unsigned byte); per group a short start, byte x and byte y; a
            // closing short; per part image, x, y and flags; frame count; per frame y then x.
            groupCount = dataStream.readUnsignedByte();

            groupStart = new short[groupCount + 1];
            groupX = new byte[groupCount];

            groupY = new byte[groupCount];

            for (int i = 0; i < groupCount; i++)
            {
                groupStart[i] = dataStream.readShort();

                groupX[i] = dataStream.readByte();

                groupY[i] = dataStream.readByte();
            }

            groupStart[groupCount] = dataStream.readShort();

            // Parts are stored in group order, so each group's parts form one contiguous range of
            // the part arrays.
            partCount = groupStart[groupCount];

            partImage = new byte[partCount];

            partX = new byte[partCount];

            partY = new byte[partCount];

            partFlags = new byte[partCount];

            for (int i = 0; i < partCount; i++)
            {
                partImage[i] = dataStream.readByte();

                partX[i] = dataStream.readByte();

                partY[i] = dataStream.readByte();

                partFlags[i] = dataStream.readByte();
            }

            frameCount = dataStream.readUnsignedByte();

            frameOffsetX = new byte[frameCount];

            frameOffsetY = new byte[frameCount];

            for (int i = 0; i < frameCount; i++)
            {
                frameOffsetY[i] = dataStream.readByte();

                frameOffsetX[i] = dataStream.readByte();
            }
        }
        catch (Exception exception)
        {
        }
    }

    public final void setSwapColors(int fromColor, int toColor)
    {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.swapMode = swapMode;
    }

    public final void resetSwapColors(int fromColor, int toColor)
    {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.swapMode = 0;
    }

    /**
     * Draw sprite with custom x, y coordinates.
     * 
     * @param graphics the graphics
     * @param spriteId the sprite
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void drawFlipped(Graphics graphics, int spriteId, int x, int y)
    {
        // spriteId must be below groupCount, because groupStart[spriteId + 1] is read. Parts are
        // placed at x + groupX - partX, which mirrors each offset about the group's x: with groupX
        // 10 and part x 4 the part lands 6 px right of x.
        int start = groupStart[spriteId];
        int end = groupStart[spriteId + 1];
        byte baseX = groupX[spriteId];
        for (int part = start; part < end; part++)
        {
            // The image byte is read unsigned, 0..255.
            int fromColor = 0xff & partImage[part];
            if (swapMode != 1)
            {
                if (fromColor == this.fromColor)
                {
                    fromColor = this.toColor;
                }
                else
                {
                    switch (this.fromColor)
                    {
                    case -2:
                        if (fromColor == 17 || fromColor == 18)
                        {
                            fromColor = this.toColor;
                        }
                        break;
                    }
                }
            }
            resources.selectFrame(fromColor);
            buffer.setImage(resources.image, resources.image.getWidth(), resources.image.getHeight());
            // The reference pixel is the image's top-left, so the position set below is where that
            // corner lands after the transform.
            buffer.defineReferencePixel(0, 0);

            int flip;
            // In MIDP Sprite constants, XOR 2 toggles the mirror for values 0 to 3, turning none
            // (0) into mirror (2). For the 90-degree values 4 to 7 the extra XOR 3 makes the net
            // change XOR 1, so ROT90 (5) becomes MIRROR_ROT270 (4).
            if (((flip = partFlags[part] ^ 2) & 4) == 4)
            {
                flip ^= 3;
            }
            buffer.setTransform(flip);
            buffer.setRefPixelPosition(x + baseX - partX[part], y + partY[part]);
            buffer.paint(graphics);
        }
    }

    /**
     * Draw sprite with custom x, y coordinates.
     * 
     * @param graphics the graphics
     * @param spriteId the sprite
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void drawFrame(Graphics graphics, int spriteId, int x, int y)
    {
        int start = groupStart[spriteId];
        int end = groupStart[spriteId + 1];
        for (int part = start; part < end; part++)
        {
            // The image byte is read unsigned, 0..255, before it is compared with the swap index.
            int fromColor = 0xff & partImage[part];
            if (swapMode != 2)
            {
                if (fromColor == this.fromColor)
                {
                    fromColor = this.toColor;
                }
                else
                {
                    switch (this.fromColor)
                    {
                    case -3:
                        if (fromColor == 14 || fromColor == 15)
                        {
                            fromColor = this.toColor;
                        }
                        break;
                    case -2:
                        if (fromColor == 17 || fromColor == 18)
                        {
                            fromColor = this.toColor;
                        }
                        break;
                    }
                }
            }
            resources.selectFrame(fromColor);
            buffer.setImage(resources.image, resources.image.getWidth(), resources.image.getHeight());
            buffer.defineReferencePixel(0, 0);
            // partFlags go straight to setTransform, so they hold MIDP Sprite transform values 0
            // to 7.
            buffer.setTransform(partFlags[part]);
            buffer.setRefPixelPosition(x + partX[part], y + partY[part]);
            buffer.paint(graphics);
        }
    }
}
