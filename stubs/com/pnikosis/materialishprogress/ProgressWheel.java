/* Stand-in for the materialish-progress wheel, served only as an AAR: a plain spinning ProgressBar. */
package com.pnikosis.materialishprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
