/**
 * Holder for a single current SoundPlayer.
 * Starting a new player stops and releases the previous one.
 */
public final class SessionHolder {
    private static SoundPlayer current;
    private static boolean looping;
    /** The players' volume, 0 or 255; at 0 (sound off), playLoop, playOnce and resume do nothing. */
    static int volume = 255;

    /** Start loop for the given player, stopping any previous session. */
    public static void playLoop(SoundPlayer player) {
        // Only zero disables the holder, and release is not gated by it.
        if (volume == 0) {
            return;
        }
        // This runs before the null check, so passing null still ends the previous session. If
        // prepare or play fails or throws, current stays null.
        release();
        try {
            if (player == null) {
                return;
            }
            if (player.prepare()) {
                if (player.playLoop()) {
                    current = player;
                    looping = true;
                }
            }
        } catch (Exception e) {
            // silently ignore
        }
    }

    /** Play once for the given player, stopping any previous session. */
    public static void playOnce(SoundPlayer player) {
        if (volume == 0) {
            return;
        }
        release();
        try {
            if (player == null) {
                return;
            }
            if (player.prepare()) {
                if (player.playOnce()) {
                    // looping stays false here, so resume never restarts a one-shot player.
                    current = player;
                }
            }
        } catch (Exception e) {
            // silently ignore
        }
    }

    /** Restart the current player as a loop if the current session is a looping one. */
    static void resume() {
        if (volume == 0) {
            return;
        }
        if (current == null) return;
        if (looping) {
            // playLoop releases first, which stops this same player and clears current. The
            // argument still holds it, so it is prepared and looped again after its own stop.
            playLoop(current);
        }
    }

    /** Stop and clear current session (if any). */
    public static void release() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
                // ignore
            }
            current = null;
        }
        looping = false;
    }
}
