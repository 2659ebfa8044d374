package de.briredex.ife.bc.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Base for the app's alert dialogs: subclasses build the dialog with mPositive and mNegative, and
 * the host activity receives the outcome through NoticeDialogListener.
 */
public class AbstractDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    NoticeDialogListener mListener;
    
    /**
     * Set once the negative callback has fired, so the No button and the cancel it triggers report
     * only one negative click.
     */
    protected boolean negativeListenerNotified = false;

    /* Override the Fragment.onAttach() method to instantiate the NoticeDialogListener */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Verify that the host activity implements the callback interface
    	try {
    		// Instantiate the NoticeDialogListener so we can send events to the host
    		mListener = (NoticeDialogListener) activity;
    	} catch (ClassCastException e) {
    		// The activity doesn't implement the interface, throw exception
    		throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
    	}
    }
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Back press and outside touches cannot dismiss the dialog, so onCancel runs only from code
      // such as the negative button.
      setCancelable(false);
      // Keep the fragment instance across configuration changes
      setRetainInstance(true);
  }
  
  @Override
  public int show(FragmentTransaction transaction, String tag) {
	  // Returns -1 when the transaction could not be committed.
	  int res = -1;
	  try {
		  // An IllegalStateException, for example when showing after the activity saved its state,
		  // is swallowed and the dialog is simply not shown.
		  res = super.show(transaction, tag);
	  } catch (IllegalStateException e) {}
	  return res;
  }
  
  @Override
  public void show(FragmentManager manager, String tag) {
	  try {
		  // Same as above: a failed show is ignored instead of crashing the caller.
		  super.show(manager, tag);
	  } catch(IllegalStateException e) {}
  }

    DialogInterface.OnClickListener mPositive = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		if(mListener != null) {
    			mListener.onDialogPositiveClick(AbstractDialog.this);
    		}
    	}
    };

    DialogInterface.OnClickListener mNegative = new DialogInterface.OnClickListener() {
    	@Override
	    public void onClick(DialogInterface dialog, int which) {
	    	// cancel() calls onCancel first, which sets negativeListenerNotified and notifies the
	    	// host, so the check below then skips a second call.
	    	if(getDialog() != null) {
	    		getDialog().cancel();
	    	}
	    	if(mListener != null && !negativeListenerNotified) {
	    		negativeListenerNotified = true;
	    		mListener.onDialogNegativeClick(AbstractDialog.this);
	    	}
	  	}
    };

    @Override
    public void onCancel(DialogInterface dialog) {
    	// Reached both through the negative button and through any other cancel; the flag keeps
    	// the host notification to one per instance.
    	if(mListener != null && !negativeListenerNotified) {
    		negativeListenerNotified = true;
    		mListener.onDialogNegativeClick(AbstractDialog.this);
    	}
    }

    @Override
    public void onDestroyView() {
        // A retained instance would otherwise have its dialog dismissed when the view is destroyed
        // on rotation, so the dismiss listener is cleared first.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }
}
