// Stand-in for a three-value holder of the bundled libraries.
package support;

public class ObjectHolder {
    public final Object first;
    public final Object second;
    public final Object third;

    public ObjectHolder(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
