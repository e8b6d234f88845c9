// Stand-in for the Firebase components library's lazy value (obfuscated h2.m): creates its value once.
package h2;

public final class m_2 {
    private final I2.b factory;
    private Object value;

    public m_2(I2.b factory) {
        this.factory = factory;
    }

    public synchronized Object get() {
        if (value == null) {
            value = factory.get();
        }
        return value;
    }
}
