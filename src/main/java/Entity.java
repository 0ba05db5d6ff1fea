/**
 * A pooled game object, handed out by StageScene.allocEntity. Positions and velocities are in
 * tenths of a pixel.
 */
public final class Entity {
    boolean active;
    int type;
    int x;
    int y;
    int width;
    int height;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int health;
    int timer;
    int timerBase;
    int variant;
    boolean locked;
    byte tag;
    int frame;
    int score;
}
