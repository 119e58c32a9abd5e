/*
 * Lets the user enter a payment amount in cents for the patron result held in TransactionSession,
 * then pay, cancel, or negate the amount for a refund. Every edit is handled by the text watcher,
 * which strips the text to digits and minus signs, clamps the value, and calls setAmount.
 * setAmount writes back a dollar string with the watcher detached. When the offline preference is
 * "1", the amount is also held within a limit taken from the reader config. The patron photo
 * arrives through a callback, which skips the image once onPause has cleared patronImage.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.reader.model.PatronBalance;
import app.reader.model.TransactionSession;

import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.ReaderState;
import com.solsalor.csg.mobilereader.Utils;

import java.util.Locale;

public class PaymentFragment extends BackgroundFragment {

	public static final String PAYMENT_KEY = "FB61370C";
	
	private MobileReaderApplication app;
	private PaymentListener listener;

	private TransactionSession session = TransactionSession.getInstance();
	private EditText amountInput;
	private InputMethodManager inputMethodManager;
	private ImageView patronImage;
	private ProgressBar patronProgress;

	private TextWatcher amountWatcher;
	private boolean offlineAllowed = false;
	/**
	 * The current amount in cents; pay, refund and the watcher's lower bound all read it.
	 */
	private long amountCents;
	/**
	 * Set only when offline mode is allowed; otherwise it stays 0 and the watcher does not read
	 * it.
	 */
	private int offlineLimit = 0;

	/**
	 * Example: -5 gives "$-0.05" and 12345 gives "$123.45". The watcher is removed around setText
	 * so writing the text does not re-enter onTextChanged, and the caret is moved to the end so
	 * typed digits are appended.
	 */
	public void setAmount(long cents){
		this.amountCents = cents;
		String residual = Long.toString(Math.abs(cents % 100));
		if (residual.length() == 1) residual = "0" + residual;
		String formattedAmount = (amountCents < 0 ) ? "$-" : "$";
		formattedAmount = formattedAmount + String.format(Locale.US, "%d.%s", Math.abs(amountCents) / 100, residual);
		amountInput.removeTextChangedListener(amountWatcher);
		amountInput.setText(formattedAmount);
		amountInput.setSelection(formattedAmount.length());
		amountInput.addTextChangedListener(amountWatcher);
	}

	@Override
	public void onResume() {
		super.onResume();
		inputMethodManager.showSoftInput(amountInput, 0);
		// request the soft keyboard once more after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(amountInput, 0);
			}
		}, 100);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		inputMethodManager.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
		// Clearing this makes the photo callback skip the image update; onResume does not restore
		// it.
		patronImage = null;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(!(context instanceof PaymentListener)){
			throw new ClassCastException(context.toString() + " must implement "
					+ PaymentListener.class.getName());
		}
		listener = (PaymentListener) context;
		app = (MobileReaderApplication) context.getApplicationContext();
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_svc_entry, container, false);
		
		if(view == null){
			throw new NullPointerException("could not create view");
		}
        String balanceLabel;
        // Offline mode applies only when the stored string is exactly "1"; a missing value reads
        // as "0".
        offlineAllowed = app.getPreferences().getString(
                TransactionSession.OFFLINE_PREF_KEY, "0").equals("1");
        if (offlineAllowed) {
            balanceLabel = session.getMapping().DESCRIPTION + " "
                    + getString(R.string.lbl_offline_max);
            // Integer division: a MaxOfflineTranAmount of 5000 gives 500, so the watcher holds
            // typed amounts between -500 and 500.
            offlineLimit = TransactionSession.getInstance().getReaderConfig().MaxOfflineTranAmount / 10;
        } else {
            balanceLabel = session.getMapping().DESCRIPTION + " "
                    + getString(R.string.lbl_balance);
        }
        ((TextView)view.findViewById(R.id.txt_balance_label)).setText(balanceLabel);
        // Rounded to the nearest cent, as for a fixed amount, so 1.15 gives 115.
        amountCents = Utils.toCents(session.getReaderConfig().DefaultAmount);
        String amount = Utils.formatCents(amountCents);

        amountInput = (EditText) view.findViewById(R.id.txt_payment_amount);
        amountInput.setText(amount);
        amountInput.setSelection(amount.length());
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the field's own caret placement does not
                // run; instead the keyboard is requested and the caret is put at the end.
                inputMethodManager.showSoftInput(amountInput, 0);
                amountInput.setSelection(Utils.readText(amountInput).length());
                return true;
            }
        };
        amountInput.setOnTouchListener(touchListener);
        amountWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Example: with "$1.23" shown, typing 4 gives "$1.234", which strips to 1234
                    // and is shown as "$12.34".
                    String text = s.toString().replaceAll("[^0-9\\-]+", "");
                    long number = Long.parseLong(text);
                    // A value smaller in magnitude than the current amount, as after deleting a
                    // character ("$1.2" strips to 12, below 123), resets the amount to 0.
                    if (Math.abs(number) < Math.abs(amountCents)) number = 0;
                    
                    if (offlineAllowed) {
                        if (number > offlineLimit) number = offlineLimit;
                        if (number < 0 - offlineLimit) number = 0 - offlineLimit;
                    }
                    
                    // Keeps the value within nine digits of cents on either side.
                    if (number < -999999999) number = -999999999;
                    if (number >  999999999) number =  999999999;
                    
                    setAmount(number);
                } catch (NumberFormatException e) {
                    // Text that does not parse, such as an empty field, a lone minus sign or a
                    // minus sign between digits, resets the amount to 0.
                    setAmount(0);
                }
            }
        };

        amountInput.addTextChangedListener(amountWatcher);

		Button btn = (Button)view.findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
		btn = (Button) view.findViewById(R.id.btn_pay);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The reader state is set to RECEIVED_PAYMENT before the listener gets the amount,
                // and only when the AWAITING_PAYMENT check passes.
                if (ReaderState.isCurrent(ReaderState.AWAITING_PAYMENT, "payment")) {
                    session.setReaderState(ReaderState.RECEIVED_PAYMENT);
                    listener.onPay(amountCents);
                }
            }
		});

        btn = (Button)view.findViewById(R.id.btn_refund);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls setAmount directly, which detaches the watcher, so the watcher's clamping
                // is not applied to the negated amount.
                setAmount(amountCents * -1);
            }
        });
        // INVISIBLE keeps the button's space when refunds are not allowed.
        btn.setVisibility(session.getReaderConfig().RefundAllowed == 1 ? View.VISIBLE : View.INVISIBLE);
        
		PatronBalance balance = session.getResult();
		TextView lblName = (TextView) view.findViewById(R.id.txt_name);
		TextView lblBalance = (TextView) view.findViewById(R.id.txt_balance);
		lblName.setText(balance.Patron);
		lblBalance.setText(String.format("$%s", balance.FormattedBalance));
		
		patronImage = (ImageView) view.findViewById(R.id.img_patron);
		patronProgress = (ProgressBar) view.findViewById(R.id.prg_img);
		// The host is cast to Activity; it is the same object as the context checked in onAttach.
		app.loadDefaultPhoto((Activity)listener, session.getResult().PatronID, new MobileReaderApplication.PhotoCallback() {
			@Override
			public void onPhotoLoaded(Bitmap photo) {
				// A PatronID of 0 hides the image. A null patronImage means onPause has run, so
				// only the progress bar is hidden.
				if (session.getResult().PatronID != 0 && patronImage != null) {
					patronImage.setImageBitmap(photo);
					patronImage.setVisibility(View.VISIBLE);
				} else if (patronImage != null) {
                    patronImage.setVisibility(View.INVISIBLE);
                }
				patronProgress.setVisibility(View.INVISIBLE);
			}
		});

        setBackground(R.drawable.background_peach_low_contrast);
		return view;
	}
	
	public interface PaymentListener{
		void onCancel();
		/**
		 * Receives amountCents, which is negative after the refund button has been used.
		 */
		void onPay(long amount);
	}
}
