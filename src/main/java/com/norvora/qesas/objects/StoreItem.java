/*
 * Carries one store item's id, title, description, image name and price between
 * StoreItemDataSource and its callers, as plain properties that are set and read one by one with
 * no checks.
 */
package com.norvora.qesas.objects;

/**
 * An item of the store, as stored in the StoreItems table.
 */
public class StoreItem {

    /**
     * Stored items are told apart by this id: a batch that holds an id already stored is refused
     * whole.
     */
    private int id;
    private String title;
    private String description;
    private String image;
    private double price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
