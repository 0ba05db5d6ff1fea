/**
 * The Scene read from the 'r' data file: plain text, and count is its number of lines.
 */
public final class Level extends Scene {
    public Level(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // A last line without a newline still counts.
            if (data[i] == '\n' || i == data.length - 1) {
                count++;
            }
        }
    }
}
