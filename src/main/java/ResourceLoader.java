import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a pack of sprites. Each entry is its name (writeUTF), its width and height (two shorts)
 * and then its pixels, two bytes each, little-endian 4444 ARGB, row by row.
 */
public class ResourceLoader {

    private String path;

    private byte[] pack;

    private int imageWidth, imageHeight;

    public ResourceLoader(String path) {
        this.path = path;
    }

    /** Reads the whole pack into memory; size is what it is expected to take, in bytes. */
    public void load(int size) {
        try {
            InputStream input = getClass().getResourceAsStream(path);
            // size only sets the first buffer, and the pack may be larger.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            input.close();
            // After an IOException pack stays null, so the next loadPixels loads again.
            pack = bytes.toByteArray();
        } catch (IOException e) {
        }
    }

    /** The pixels of the named sprite, or null when the pack has none of that name. */
    public short[] loadPixels(String name) {
        if (pack == null)
            load(1024);
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(pack));
            while (true) {
                // Entries are scanned from the start on every call. Running off the end throws
                // EOFException, which gives null.
                String entry = input.readUTF();
                // The image size getters report the entry read last, which is the found one when
                // pixels are returned.
                imageWidth = input.readShort();
                imageHeight = input.readShort();
                // Two bytes a pixel, so a 16 x 8 sprite takes 256 bytes.
                int length = imageWidth * imageHeight * 2;
                if (entry.equals(name)) {
                    byte[] pixels = new byte[length];
                    input.readFully(pixels);
                    return Game.toShortArray(pixels);
                }
                input.skipBytes(length);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
