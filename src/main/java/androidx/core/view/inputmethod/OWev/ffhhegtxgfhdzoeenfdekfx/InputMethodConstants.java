/*
 * Groups four fixed public integer constants in a final class so that other code can refer to them
 * by name.
 */
package androidx.core.view.inputmethod.OWev.ffhhegtxgfhdzoeenfdekfx;

public final class InputMethodConstants {
    public static final int FIRST_CODE = 1358268452;
    
    public static final int SECOND_CODE = 1224015258;
    
    public static final int THIRD_CODE = 1538668056;
    
    public static final int FOURTH_CODE = -1773700416;
}
