/**
 * Holds one Picture in its public image field; it has no methods.
 */
public class Portrait {
   public Picture image;
}
