// Stand-in for a Material text-field end-icon delegate. The library's animateIcon plays the
// icon's animation; this stand-in has no icon to animate.
package endicon;

public class IconDelegate {
    public void animateIcon(boolean animate) {
    }
}
