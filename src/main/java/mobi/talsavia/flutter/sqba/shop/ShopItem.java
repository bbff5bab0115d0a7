package mobi.talsavia.flutter.sqba.shop;

/**
 * One SKU of the shop. The price stays null when the store has no details for it.
 */
public class ShopItem {
    private String iapName;
    private String price;

    public String getIapName() {
        return iapName;
    }

    public void setIapName(String iapName) {
        this.iapName = iapName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
