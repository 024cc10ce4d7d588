/*
 * Converts between a password item's type number and its 0/1 flags, and supplies the map from card
 * type names to resource ids.
 */
package app.passwordmanager.util;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

import app.resources.ResourceIds3;

public abstract class PasswordItemUtils {
   /**
    * Checks the flags in a fixed order: isPassword gives 2, isDate 6, isId 4, isWebsite
    * 3, and none set gives 1. If several are 1, the first match wins.
    */
   public static int getItemType(PasswordItem item) {
      int type = 1;
      if (item.isPassword == 1) {
         type = 2;
      } else if (item.isDate == 1) {
         type = 6;
      } else if (item.isId == 1) {
         type = 4;
      } else if (item.isWebsite == 1) {
         type = 3;
      }

      return type;
   }

   /**
    * Builds a new 16-entry map on each call; lookups need the exact, case-sensitive names.
    */
   public static Map buildCardTypeMap() {
      Map cardType = new HashMap();
      cardType.put("ID2", ResourceIds3.id2);
      cardType.put("Driver License", ResourceIds3.driverLicense);
      cardType.put("Passport", ResourceIds3.passport);
      cardType.put("Social Security Number", ResourceIds3.socialSecurityNumber);
      cardType.put("Green Card", ResourceIds3.greenCard);
      cardType.put("Insurance Card", ResourceIds3.insuranceCard);
      cardType.put("Membership Card", ResourceIds3.membershipCard);
      cardType.put("Debit Card", ResourceIds3.debitCard);
      cardType.put("Bank Account", ResourceIds3.bankAccount);
      cardType.put("Securities Account", ResourceIds3.securitiesAccount);
      cardType.put("Reward Program", ResourceIds3.rewardProgram);
      cardType.put("Server", ResourceIds3.server);
      cardType.put("Internet Provider", ResourceIds3.internetProvider);
      cardType.put("Wireless Router", ResourceIds3.wirelessRouter);
      cardType.put("Game Account", ResourceIds3.gameAccount);
      cardType.put("Corporate", ResourceIds3.corporate);
      return cardType;
   }

   /**
    * Reads the type from visible and sets only the matching flag to 1: 2 password, 3 website, 4
    * id, 6 date; 5 and any other value change nothing. Other flags are never cleared, so visible 6
    * on an item already marked as a password still gets type 2 from getItemType.
    */
   public static void applyItemType(PasswordItem item) {
      int itemId = item.visible;
      switch (itemId) {
         case 2:
            item.isPassword = 1;
            return;
         case 3:
            item.isWebsite = 1;
            return;
         case 4:
            item.isId = 1;
            return;
         case 5:
         default:
            return;
         case 6:
            item.isDate = 1;
      }
   }
}
