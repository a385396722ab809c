/**
 * Holds two short coordinates and a boolean flag as public fields, with no methods.
 */
public class Camera {
   public short destX;
   public short destY;
   public boolean locked;
}
