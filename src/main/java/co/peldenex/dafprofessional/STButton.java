/*
 * Button subclass with only the two-argument constructor that layout inflation calls; it adds no
 * behaviour of its own.
 */
package co.peldenex.dafprofessional;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The record, play and stop buttons of the main layout.
 */
public class STButton extends Button {

    public STButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
