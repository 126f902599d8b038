// Stand-in for Android-toggle's LabeledSwitch (com.github.angads25:toggle 1.0.0, not served): a plain switch with its label.
package com.github.angads25.toggle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A platform Switch here, whereas the library's LabeledSwitch is a view it draws itself; its own
 * XML attributes, such as the on and off texts and colours, are not read.
 */
public class LabeledSwitch extends Switch {
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOn(boolean on) {
        setChecked(on);
    }

    public boolean isOn() {
        return isChecked();
    }
}
