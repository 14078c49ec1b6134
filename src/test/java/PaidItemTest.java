import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The paid item of shop 11: the request goes to the billing stand-in; unpaid shows the failure and
 * gives nothing, paid (set by the test alone) gives the item.
 */
public class PaidItemTest {
    @Test
    public void unpaidGivesNothingAndPaidGivesTheItem() throws Exception {
        TownScreen town;
        try (BillingStandIn standIn = Billing.start(false)) {
            town = Shop.open(9, () -> {
            });
            Shop.keys(town, -5);
            // No key reaches the paid tab (left and right keep shop 11 on tab 0): the test opens it.
            town.shop.menuIndex = 1;
            town.shop.loadShopRange(11, 1);
            Shop.keys(town, -2, -5, -5);
            Phone.waitFor("the unpaid answer", () -> town.shop.dialogState == 8);
            assertEquals(0, GameData.gridData[0][0]);
        }
        try (BillingStandIn standIn = Billing.start(true)) {
            Shop.keys(town, -5, -5, -5);
            Phone.waitFor("the paid answer", () -> town.shop.dialogState == 6);
            assertEquals(5, GameData.gridData[0][1]);
            assertEquals(5, GameData.gridData[0][0]);
        }
    }
}
