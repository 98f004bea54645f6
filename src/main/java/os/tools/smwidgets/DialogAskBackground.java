/*
 * Builds a yes/no dialog asking whether to run in the background, optionally with a checkbox for
 * hiding the return code. Button clicks go to the subclass hooks onYes and onNo, any other click
 * to onCancel, and hideRetCode reads the checkbox afterwards. When isPro is false, show() skips
 * the dialog, calls onNo at once and returns null.
 */
package os.tools.smwidgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

public abstract class DialogAskBackground extends AlertDialog.Builder {
    // Indicador de version pro
    private boolean isPro = true;

    /**
     * Stays null when allowHideRet is false, so hideRetCode then returns false.
     */
    private final CheckBox cb;

    public DialogAskBackground(Context context, boolean isPro, boolean allowHideRet) {
        super(context);

        this.isPro = isPro;

        setTitle(R.string.runinbackground);
        setMessage(R.string.wantruninbackground);

        if (allowHideRet) {
            cb = new CheckBox(context);
            cb.setText(R.string.dontshowretcode);
            cb.setChecked(false);
            setView(cb);
        }
        else
            cb = null;

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any other value goes to onCancel.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    onYes();
                }
                else
                if(which == DialogInterface.BUTTON_NEGATIVE) {
                    onNo();
                }
                else {
                    onCancel();
                }
            }
        };

        setPositiveButton(R.string.yes, ocl);
        setNegativeButton(R.string.no, ocl);
    }

    protected void onCancel() { }

    @Override
    public AlertDialog show() {
        // The non-pro path answers "no" without showing anything.
        if (this.isPro)
            return super.show();
        else {
            onNo();
            return null;
        }
    }

    protected boolean hideRetCode() {
        return (cb != null) && cb.isChecked();
    }

    protected abstract void onNo();
    protected abstract void onYes();
}
