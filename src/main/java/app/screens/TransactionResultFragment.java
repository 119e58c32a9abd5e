/*
 * Shows the outcome of a transaction as an approved screen on a green background or a failed
 * screen on a red one, built from the result and pending exception read from the shared
 * TransactionSession when the fragment is constructed. onAttach requires the host to implement
 * RetryListener and caches the application. onCreate decides approval with Utils.isApproved and
 * plays the matching sound. onCreateView then inflates the matching layout and fills in the name,
 * message, amount and photo. The "again" button forwards to the host's onRetry, and onDetach
 * clears the listener so clicks after detaching do nothing.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsalor.csg.mobilereader.MobileReaderApplication;
import com.solsalor.csg.mobilereader.R;
import com.solsalor.csg.mobilereader.Utils;

import app.reader.model.EntryKind;
import app.reader.model.PatronBalance;
import app.reader.model.TransactionSession;

public class TransactionResultFragment extends BackgroundFragment {
    public interface RetryListener {
        void onRetry();
    }

    private RetryListener listener;
    private boolean approved;
    private PatronBalance result;
    private Exception error;
    private TransactionSession session = TransactionSession.getInstance();
    private MobileReaderApplication app;

    /**
     * Reads the result and exception once, at construction; onCreate and onCreateView use these
     * fields and do not read the session again.
     */
    public TransactionResultFragment() {
        result = session.getResult();
        error = session.takePendingException();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the interface the host must
            // implement.
            listener = (RetryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + RetryListener.class.getName());
        }

        // Lifecycle order runs this before onCreate, which needs app for the sound, and before
        // onCreateView, which needs it for the photo.
        app = (MobileReaderApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a missing result counts as a failure
        approved = Utils.isApproved(result);
        // Runs once per onCreate, so the sound does not replay when only the view is recreated.
        app.playSound(approved ? MobileReaderApplication.SoundEffect.Succeeded
                : MobileReaderApplication.SoundEffect.Failed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main inflation
        String formattedPmtAmt = Utils.formatCents(session.getPaymentAmount());

        int background;
        View v;

        // The approval decided in onCreate picks both the layout and the background, so the two
        // always match.
        if (approved) {
            v = inflater.inflate(R.layout.fragment_transaction_succeeded, container, false);
            background = R.drawable.background_green_low_contrast;
        }
        else {
            v = inflater.inflate(R.layout.fragment_transaction_failed, container, false);
            background = R.drawable.background_red_low_contrast;
        }

        setBackground(background);

        if (v == null) {
            throw new NullPointerException("could not create view");
        }

        // Handler for "again" button click
        final Button b = (Button) v.findViewById(R.id.btn_again);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });

        // Handler for "again" button debouncing
        b.setEnabled(false);
        // The button stays disabled for 1000 ms after the view is built, so a tap in the first
        // second after the screen appears cannot trigger a retry.
        b.postDelayed(new Runnable() {
            public void run() {
                b.setEnabled(true);
            }
        }, 1000);

        // Set "again" button label
        TextView textAgain = (TextView) v.findViewById(R.id.txt_again);
        // Joins the entry mode code and the localized "again" text with no separator between them.
        String again = String.format("%s%s", session.getEntryMode().getCode(), getString(R.string.lbl_again));
        textAgain.setText(again);

        //Set descriptions
        TextView textName = (TextView) v.findViewById(R.id.txt_name);
        TextView textMessage = (TextView) v.findViewById(R.id.txt_message);

        // The message is chosen in this order: the result's fields, then the exception message,
        // then a timeout text, then unknown_error. For example, an exception with a null message
        // that Utils.isTimeout accepts shows "Connection timeout", and one with an empty message
        // shows unknown_error.
        if (result != null) {
            textName.setText(result.Patron);
            textMessage.setText(result.HostMessage);
        }
        else if (error != null) {
            String msg = error.getMessage();
            if (msg == null && Utils.isTimeout(error))
                msg = "Connection timeout";
            if (msg == null || msg.equals(""))
                msg = getString(R.string.unknown_error);

            // With no result there is no patron name to show, so the name row is removed from the
            // layout.
            textName.setVisibility(View.GONE);
            textMessage.setText(msg);
        }
        else { // error null
            textName.setVisibility(View.GONE);
            textMessage.setText(getString(R.string.unknown_error));
        }

        // Set payment amount label
        if (approved) {
            // Only SVC shows the amount formatted from the session's cents; other types hide the
            // whole amount row.
            EntryKind transactionType = session.getTransactionType();
            if (transactionType == EntryKind.SVC) {
                TextView paymentAmount = (TextView) v.findViewById(R.id.txt_payment_amount);
                paymentAmount.setText(formattedPmtAmt);
            }
            else {
                v.findViewById(R.id.view_payment_amount).setVisibility(View.GONE);
            }
        }

        // Display the user's picture.
        final int patronId = result != null ? result.PatronID : -1;
        if (patronId != 0) { // no picture to fetch for patron id 0
            // The listener is the host activity. The callback shows the loaded bitmap and hides
            // the prg_img spinner.
            app.loadDefaultPhoto((Activity) listener, patronId, new MobileReaderApplication.PhotoCallback() {
                @Override
                public void onPhotoLoaded(Bitmap bitmap) {
                    ImageView patronImg = (ImageView) v.findViewById(R.id.img_patron);
                    patronImg.setImageBitmap(bitmap);
                    patronImg.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.prg_img);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
        else {
            // With no photo to load, the spinner is hidden here; otherwise it would keep spinning.
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.prg_img);
            progressBar.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the "again" click handler finds a null listener and does nothing.
        listener = null;
    }

}
