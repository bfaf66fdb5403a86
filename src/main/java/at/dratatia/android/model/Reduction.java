package at.dratatia.android.model;

/**
 * One reduction of a ticket or reservation, e.g. "Adult" at "9.5". The price is kept as text.
 */
public class Reduction {
    private String name;
    private String price;

    public Reduction(String name, String price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
