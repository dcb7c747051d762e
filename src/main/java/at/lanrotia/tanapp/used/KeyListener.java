/*
 * Click-listener base that carries a public int key for subclasses' onClick handlers to read.
 */
package at.lanrotia.tanapp.used;

import android.view.View;

public abstract class KeyListener implements View.OnClickListener {

    public int key;

    public KeyListener(int key) {
        this.key = key;
    }

    @Override
    public abstract void onClick(View view);
}
