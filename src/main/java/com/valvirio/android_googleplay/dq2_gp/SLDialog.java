/*
 * Shows a non-cancelable Android alert with up to three buttons and records which one was pressed
 * as bits in an SLBit, for code that polls for the answer instead of taking callbacks. show()
 * stores the texts in fields and posts a Runnable through the activity. The Runnable builds and
 * shows the dialog when it runs, reading the fields at that moment. Positive, negative and neutral
 * presses set slots 1, 2 and 3, which isOpen(), isFinished() and isFlagSet() read back. reset()
 * clears the texts, the dialog reference and the flags.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class SLDialog extends SLObject {
    protected SLBit flags;
    protected AlertDialog dialog = null;
    protected String message;
    protected String neutralText;
    protected String positiveText;
    protected String negativeText;
    protected String title;

    public SLDialog() {
        flags = new SLBit();
        resetText();
    }

    private void resetText()
    {
        dialog = null;
        flags.clear();
        title = null;
        message = null;
        positiveText = null;
        negativeText = null;
        neutralText = null;
    }

    @Override
    public void reset()
    {
        super.reset();
        resetText();
    }

    /**
     * slot is a bit index, so slot 1 sets bit value 2 and slot 3 sets 8.
     */
    public void setFlag(int slot)
    {
        this.flags.addFlags(1 << slot);
    }

    public void show(String titleText, String msgText, String positiveBtnText, String negativeBtnText)
    {
        show(titleText, msgText, positiveBtnText, negativeBtnText, null);
    }

    /**
     * Flags are not cleared here, so a press from an earlier showing still counts until reset()
     * runs. A null text leaves out the title, the message or that button.
     */
    public void show(String titleText, String msgText, String positiveBtnText, String negativeBtnText, String neutralBtnText)
    {
        title = titleText;
        message = msgText;
        positiveText = positiveBtnText;
        negativeText = negativeBtnText;
        neutralText = neutralBtnText;

        // The context must be an SLActivity, or this cast throws.
        SLActivity activity = (SLActivity)SLFunc.getContext();
        activity.PostRunnable (new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SLFunc.getContext());

                // Builder.setTitle - CharSequence as type
                if (title != null)
                    builder.setTitle(title);

                // Builder.setMessage - CharSequence as type
                if (message != null)
                    builder.setMessage(message);

                if (positiveText != null)
                {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SLDialog.this.setFlag(1);
                        }
                    });
                }

                if (negativeText != null)
                {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SLDialog.this.setFlag(2);
                        }
                    });
                }

                if (neutralText != null)
                {
                    builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SLDialog.this.setFlag(3);
                        }
                    });
                }

                // The back key and outside touches do not dismiss the dialog, so the answer comes
                // from one of the buttons.
                builder.setCancelable(false);
                AlertDialog tempDialog = builder.create();
                tempDialog.show();
                // Assigned only after the dialog is shown, so isShown() is false until the posted
                // Runnable has run.
                dialog = tempDialog;

            }
        });

    }

    /**
     * Reads slot 1, the positive button; isFinished() returns the same value.
     */
    public boolean init() {
        return isFlagSet(1);
    }

    public boolean isFlagSet(int slot)
    {
        return flags.hasFlags(1 << slot);
    }

    public boolean isShown()
    {
        return dialog != null && dialog.isShowing();
    }

    /** Not answered yet: none of its buttons has been pressed. */
    public boolean isOpen()
    {
        return flags.hasNoFlags(2 | 4 | 8);
    }

    /** The positive button (Yes) was pressed. */
    public boolean isFinished()
    {
        return init();
    }
}
