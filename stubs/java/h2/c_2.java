// Stand-in for the Firebase components library's component container interface (obfuscated h2.c).
package h2;

import java.util.Set;

public interface c_2 {
    Object a(Class cls);

    I2.b b(q_2 qualified);

    I2.b c(Class cls);

    Object d(q_2 qualified);

    o_2 e(q_2 qualified);

    Set f(q_2 qualified);

    o_2 g(Class cls);
}
