/*
 * Loads layered tile maps from a resource stream and draws them with 16-pixel tiles. loadLevel
 * must run first: it fills the per-layer tile grid, overlay grid and size arrays that every other
 * method indexes. A layer can be rendered whole into one image by buildLayer. It can also be
 * scrolled vertically through a 21-row ring buffer, which initBuffer creates and fills and drawAt
 * then extends and blits each frame. While rows are filled, overlay codes go to the owner's
 * triggerEvent, and one range of tile codes goes to spawnSprite.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    /**
     * Tile codes per layer in row-major order, index col + row × width. Code 0 means an empty
     * cell, and code n selects sheet frame n-1 minus a layer offset.
     */
    int[][] tiles;
    int[][] overlays;
    public int[] widths;
    public int[] heights;
    /**
     * Ring buffer of 21 tile rows (336 px); bufferGraphics draws into it.
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    Graphics bufferGraphics;
    /**
     * firstRow is the map row just above the view; lastRow is the value it had on the previous
     * call. A drop between them triggers drawing one new row.
     */
    int firstRow;
    int lastRow;
    boolean built;
    Resources tileSheet;
    StageScene owner;
    /**
     * scrollY is the view position when the buffer was built, and rowCursor is the buffer slot
     * that receives the next new row.
     */
    int scrollY;
    int rowCursor;

    public MapRenderer(StageScene owner) {
        this.owner = owner;
    }

    public final Image buildLayer(Resources resources, int layer) {
		return this.buildLayerImage(resources, layer, this.tiles[layer]);
	}
    /**
     * Draws each non-empty tile at col×16, row×16 on a fresh image, with anchor 20 (TOP|LEFT).
     * Layers 0 and 1 use code-1 as the frame, layers 2 and 6 subtract 132 more, and other layers
     * subtract 303. For example, code 140 on layer 2 selects frame 7.
     */
    private Image buildLayerImage(Resources resources, int layer, int[] layerTiles) {
        int cols = this.widths[layer];
        int rows = this.heights[layer];
        Image image;
        Graphics graphics = (image = Image.createImage(cols << 4, rows << 4)).getGraphics();

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
                if(layerTiles[col + row * cols] > 0) {
                    if(layer < 2) {
                        resources.selectFrame(layerTiles[col + row * cols] - 1);
                    } else if (layer != 2 && layer != 6) {
                        resources.selectFrame(layerTiles[col + row * cols] - 1 - 132 - 171);
                    } else {
                        resources.selectFrame(layerTiles[col + row * cols] - 1 - 132);
                    }
                    graphics.drawImage(resources.image, col % cols << 4, row % rows << 4, 20);
                }
            }
        }

        return image;
    }

    /**
     * The buffer is sized width×16 by 336 px, then filled without painting by passing null
     * graphics. The start y of (height-20)×16 puts the view at the map bottom: a 100-row map
     * starts at y 1280, row 80.
     */
    public final void initBuffer(Resources resources, int index) {
        this.tileSheet = resources;
        this.bufferWidth = this.widths[index] << 4;
        this.bufferHeight = 336;
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        this.built = false;
        this.drawRows(null, index, this.widths[index] - 15 << 2, this.heights[index] - 20 << 4);
    }

    /**
     * Increasing offsetY moves the view up from the bottom start position; offsetX is passed
     * negated.
     */
    public final void drawAt(Graphics graphics, int index, int offsetX, int offsetY) {
        this.drawRows(graphics, index, -offsetX, (this.heights[index] - 20 << 4) - offsetY);
    }

    /**
     * y is the pixel distance from the map top to the view top. When y is -320 or less, the buffer
     * is released and nothing is drawn.
     */
    private void drawRows(Graphics graphics, int layer, int offsetX, int y) {
        int[] layerTiles = this.tiles[layer];
        int[] layerOverlays = this.overlays[layer];
        int cols = this.widths[layer];
        int rows = this.heights[layer];
        if (y <= -320) {
            this.bufferGraphics = null;
            this.buffer = null;
            return;
        }
        // New rows are added only while a row still exists above the view. For y 1280, firstRow is
        // (1264 >> 4) = 79.
        if (y - 16 > 0) {
            this.firstRow = y - 16 >> 4;
            if (!this.built) {
                // 首次繪製：將可見的列填入緩衝區
                this.firstRow = y >> 4;
                rowCursor = 20;

                for (int row = this.firstRow; row < this.firstRow + 20 && row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        if (layerTiles[col + row * cols] > 0) {
                            if (layer < 2) {
                                this.tileSheet.selectFrame(layerTiles[col + row * cols] - 1);
                            } else if (layer == 2) {
                                this.tileSheet.selectFrame(layerTiles[col + row * cols] - 1 - 132);
                            } else {
                                this.tileSheet.selectFrame(layerTiles[col + row * cols] - 1 - 132 - 171);
                            }

                            this.bufferGraphics.drawImage(this.tileSheet.image, col << 4, row - this.firstRow << 4, 20);
                        }

                        if (layerOverlays[col + row * cols] > 0) {
                            this.owner.triggerEvent(
                                    layerOverlays[col + row * cols],
                                    (col << 4) - offsetX
                                            - (this.owner.scrollingX ? this.owner.scrollSpeedX : 0),
                                    row - this.firstRow, -y % 16);
                        }
                    }
                }

                // firstRow and lastRow are made equal so that no extra row is added on this same
                // call.
                this.scrollY = y;
                this.firstRow = y - 16 >> 4;
                this.lastRow = this.firstRow;
                this.built = true;
            }

            // One row is added per call when the view crosses a tile boundary. For example, y
            // moving from 1265 to 1263 makes firstRow 77 against lastRow 78, so row 77 is drawn
            // into slot rowCursor. Unlike buildLayerImage, only layer 2 uses the 132 offset here,
            // and every layer above 2 uses 303.
            if (this.lastRow > this.firstRow) {
                // 捲動後在環狀緩衝區中補繪新出現的一列
                for (int col = 0; col < cols; ++col) {
                    if (layerTiles[col + this.firstRow * cols] > 0) {
                        if (layer < 2) {
                            this.tileSheet.selectFrame(layerTiles[col + (this.firstRow * cols)] - 1);
                        } else if (layer == 2) {
                            this.tileSheet.selectFrame(layerTiles[col + (this.firstRow * cols)] - 1 - 132);
                        } else {
                            this.tileSheet.selectFrame(layerTiles[col + (this.firstRow * cols)] - 1 - 132 - 171);
                        }

                        this.bufferGraphics.drawImage(this.tileSheet.image, col << 4, this.rowCursor << 4, 20);
                        // Codes 88 through 129, except 94, also spawn a sprite with index code-88,
                        // so code 100 spawns sprite 12.
                        if (layerTiles[col + this.firstRow * cols] - 1 >= 87
                                && layerTiles[col + this.firstRow * cols] - 1 <= 128
                                && layerTiles[col + this.firstRow * cols] != 94) {
                            this.owner.spawnSprite(
                                    layerTiles[col + (this.firstRow * cols)] - 87 - 1,
                                    (col << 4) - offsetX - (this.owner.scrollingX ? this.owner.scrollSpeedX : 0),
                                    -y % 16);
                        }
                    }

                    // Overlays on a newly added row are reported with row -1, placing them above
                    // the rows already filled.
                    if (layerOverlays[col + this.firstRow * cols] > 0) {
                        this.owner.triggerEvent(
                                layerOverlays[col + (this.firstRow * cols)],
                                (col << 4) - offsetX - (this.owner.scrollingX ? this.owner.scrollSpeedX : 0),
                                -1, -y % 16);
                    }
                }

                // The cursor moves to the previous of the 21 slots, so successive new rows fill
                // the ring backwards.
                this.rowCursor = GameScreen2.wrapDecrement(this.rowCursor, 21, true);
            }

            this.lastRow = this.firstRow;
        }

        if (graphics == null) {
            return;
        }

        // 緩衝區為環狀，分兩段繪出
        int top;
        // top is the scroll since the build, modulo 336. After 100 px of scroll, the buffer is
        // drawn at y 100 and again at -236, so the ring's wrapped part covers screen rows 0–99.
        int wrappedTop = (top = (this.scrollY - y) % this.bufferHeight) - this.bufferHeight;
        // Near the map top (y ≤ 236), the clip starts at 236 - y. For y 100 it starts at screen y
        // 136.
        if (y - 220 - 16 <= 0) {
            graphics.setClip(0, 220 - y + 16, 240, 320);
        }

        if (top >= 0) {
            graphics.drawImage(this.buffer, -offsetX, top, 20);
        }

        if (top > 0) {
            graphics.drawImage(this.buffer, -offsetX, wrappedTop, 20);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * The resource name is the level character alone. The stream holds a layer count byte, then
     * for each layer a format flag, a width byte and a height byte. Next come width×height tile
     * codes, one byte each when the flag is 0 and otherwise unsigned 16-bit. Finally come
     * width×height overlay bytes. Any exception returns null, leaving whatever fields were already
     * assigned.
     */
    public final int[][] loadLevel(char levelChar) {
        InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append(levelChar).append("").toString());

        try {
            DataInputStream stream;
            int count = (stream = new DataInputStream(resourceAsStream)).read();
            this.tiles = new int[count][];
            this.overlays = new int[count][];
            this.widths = new int[count];
            this.heights = new int[count];

            // 每層：格式旗標、寬、高，接著是圖塊與物件資料
            for(int i = 0; i < count; ++i) {
                int wide = stream.read();
                this.widths[i] = stream.read();
                this.heights[i] = stream.read();
                tiles[i] = new int[this.widths[i] * this.heights[i]];
                overlays[i] = new int[this.widths[i] * this.heights[i]];

                for(int j = 0; j < tiles[i].length; ++j) {
                    if (wide == 0) {
                        tiles[i][j] = stream.readUnsignedByte();
                    } else {
                        tiles[i][j] = stream.readUnsignedShort();
                    }
                }

                for(int j = 0; j < overlays[i].length; ++j) {
                    overlays[i][j] = stream.readUnsignedByte();
                }
            }

            stream.close();
            resourceAsStream.close();
            return this.tiles;
        } catch (Exception ex) {
            return null;
        }
    }
}
