/*
 * Models a spot on a flyer page: a position, a title, the products shown there and a separately
 * stored product count. Position is a nested pair of floats. Parceling flattens the position into
 * two floats rather than writing a Position object. Reading always rebuilds a Position from those
 * floats.
 */
package com.torlerex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torlerex.android.util.ParcelAdaptor;

import java.util.List;

public class FlyerPlacement extends DataObject {
    /**
     * Plain x/y float pair. The no-argument constructor leaves both at 0, and the two-argument one
     * sets them through the setters.
     */
    public static class Position {
        private float x;
        private float y;

        public Position() {

        }

        public Position(float x, float y) {
            setX(x);
            setY(y);
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    private Position position;
    private String title;
    private List<Product> products;
    /**
     * Stored on its own; nothing in this class ties it to the size of products.
     */
    private int productCount;

    public FlyerPlacement() {
        super();
    }

    public FlyerPlacement(Long id) {
        super(id);
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position p) {
        position = p;
    }

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    // Parcelable implementation
    @Override
    public void writeToParcel(ParcelAdaptor parcel) {
        // The write order must match readFromParcel. Position goes out as two floats, x and then
        // y; a missing one as 0 and 0.
        super.writeToParcel(parcel);
        parcel.writeFloat(position == null ? 0 : position.getX());
        parcel.writeFloat(position == null ? 0 : position.getY());
        parcel.writeString(title);
        parcel.writeList(products);
        parcel.writeInt(productCount);
    }

    @Override
    public void readFromParcel(ParcelAdaptor parcel) {
        super.readFromParcel(parcel);
        // Java evaluates arguments left to right, so the first float read becomes x, matching the
        // write order. A Position is created every time, so a placement written with no position
        // comes back at (0, 0) rather than null.
        position = new Position(parcel.readFloat(), parcel.readFloat());
        title = parcel.readString();
        products = parcel.readArrayList(Product.class.getClassLoader());
        productCount = parcel.readInt();
    }

    protected FlyerPlacement(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FlyerPlacement> CREATOR = new Parcelable.Creator<FlyerPlacement>() {
        @Override
        public FlyerPlacement createFromParcel(Parcel in) {
            // Rebuilds through the protected Parcel constructor, which passes the parcel on to
            // DataObject.
            return new FlyerPlacement(in);
        }

        @Override
        public FlyerPlacement[] newArray(int size) {
            return new FlyerPlacement[size];
        }
    };
}
