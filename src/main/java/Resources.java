import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One set of images named by a letter. Image i is the class-path resource "/" + name + i; the
 * set's own data file is "/" + name.
 */
public final class Resources {
    private final char name;
    private Image[] images;
    private final int preload;
    private InputStream stream;

    /** The image made current by the last selectFrame. */
    Image image;

    public Resources(char name, int count, int preload) {
        this.name = name;
        this.images = new Image[count];
        this.preload = preload;
    }

    /** Decodes image i once, keeps it, and makes it current. */
    public final void selectFrame(int i) {
        if (images[i] == null) {
            images[i] = createImage("/" + name + i);
        }
        image = images[i];
    }

    /** Decodes images 0 .. preload - 1. */
    public final void open() {
        for (int i = 0; i < preload; i++) {
            selectFrame(i);
        }
    }

    /** Drops the decoded images; a later selectFrame decodes again. */
    public final void dispose() {
        images = new Image[images.length];
        image = null;
    }

    public final DataInputStream openDataStream() {
        closeStream();
        stream = getClass().getResourceAsStream("/" + name);
        return new DataInputStream(stream);
    }

    /** The whole data file. */
    public final byte[] readData() {
        DataInputStream in = openDataStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return out.toByteArray();
    }

    /** The data file decoded as an image. */
    public final Image getImage() {
        return createImage("/" + name);
    }

    public final void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
    }

    private static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }
}
