// Stand-in for the bundled auth library's error value; only its type is used.
package authmodel;

public class AuthError {
}
