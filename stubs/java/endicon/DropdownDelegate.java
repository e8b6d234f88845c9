// Stand-in for the Material dropdown-menu end-icon delegate.
package endicon;

import android.widget.AutoCompleteTextView;

public class DropdownDelegate {
    public final AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;
    public boolean endIconChecked;

    public DropdownDelegate(AutoCompleteTextView autoCompleteView) {
        this.autoCompleteView = autoCompleteView;
    }

    /**
     * Only stores the flag, unlike the library's version, which also animates the end icon when
     * the state changes.
     */
    public void setEndIconChecked(boolean checked) {
        endIconChecked = checked;
    }
}
