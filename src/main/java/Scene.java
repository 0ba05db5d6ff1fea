/**
 * Data loaded for the game screen; count is the number of entries it holds.
 */
public class Scene {
    int count;
}
