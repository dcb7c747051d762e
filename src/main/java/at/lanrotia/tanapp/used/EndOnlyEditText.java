package at.lanrotia.tanapp.used;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * This class implements an edit text which always keeps the cursor at the end of the text.
 */
public class EndOnlyEditText extends AppCompatEditText {

    public EndOnlyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndOnlyEditText(Context context) {
       super (context) ;
    }

    public EndOnlyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This method is triggered when the selection of the edit text is changed.
     *
     * @param selStart the selection start
     * @param selEnd the selection end
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Any cursor move or range selection is collapsed to the end of the text, so the user can
        // only type or delete at the end.
        setSelection(this.getText().length());
    }
}
