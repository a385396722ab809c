/**
 * Stand-in for the operator's premium-SMS billing service, which cannot be had here. It answers
 * every charge as unpaid; only a test's own call to setPaid changes that.
 */
public class Billing {
   private static boolean paid = false;

   /**
    * For tests only: makes later charges answer paid (true) or unpaid (false).
    */
   public static void setPaid(boolean value) {
      paid = value;
   }

   /**
    * Asks for the charge of a paid extra; true when it was paid.
    */
   public static boolean charge(int purchaseId) {
      return paid;
   }
}
