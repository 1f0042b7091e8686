/*
 * Shows the final summary of the ongoing purchase and submits it once a CVV is entered. The
 * summary covers the title and cover, the issue or issue count, an estimated dispatch date, the
 * price, the delivery address and the payment card. The magazine and the Purchase come from the
 * application. onCreate returns to launch when either is missing, or when the purchase has no
 * account and the application has no authenticated one. The address and card come first from the
 * purchase, then from the stored preference, then from the account's first entry. Tapping their
 * images opens PickAddressView or PickCardView, whose result triggers a new lookup. Confirming
 * validates the purchase and starts PurchaseProgress, or shows the validation message.
 */
package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

public class PurchaseConfirmationView extends PurchasingSuper {
    /**
     * The application's ongoing purchase; the pickers write their choice through the same getter,
     * and findAddress and findCard store defaults on it.
     */
    Purchase purchase;
    Magazine selectedMagazine;
    TextView addressView, cardView;
    EditText cvvEdit;
    /**
     * Distinct request codes let onActivityResult tell the card picker's result from the address
     * picker's.
     */
    protected static final int CHOOSE_CARD_REQ = 3000;
    protected static final int CHOOSE_ADDRESS_REQ = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedMagazine = ((CydenexApplication) getApplication()).purchasingGetChosenMagazine();
        purchase = ((CydenexApplication) getApplication()).purchasingGetOngoingPurchase();
        if (selectedMagazine == null || purchase == null) {
            backToLaunch("Please begin your search");
        } else {
            // A purchase without an account takes the application's account, but only when it is
            // authenticated; otherwise the screen leaves before any layout is set.
            if (purchase.account == null) {
                CydenexApplication app = ((CydenexApplication) getApplication());
                if (app.getAccount() == null || !app.isAccountAuthenticated()) {
                    backToLaunch("Please begin your search");
                    finish();
                    return;
                } else {
                    purchase.account = app.getAccount();
                }
            }
            setContentView(R.layout.purchase_confirmation);
            // Each text view is found before the lookup that writes into it, so these pairs must
            // keep their order.
            addressView = (TextView) findViewById(R.id.address_details);
            findAddress();
            cardView = (TextView) findViewById(R.id.payment_card_details);
            findCard();
            issuesDisplay();
            imageThumb();
            createDeliverTo();
            createPaymentFrom();
            createCVVEdit();
            confirmButton();
        }
    }

    private void issuesDisplay() {
        final TextView issuesLabel = (TextView) findViewById(R.id.confirmation_issue_label);
        final TextView issuesText = (TextView) findViewById(R.id.confirmation_issues);
        // With start issue id 0 the label depends on the issue count: 12 issues show "Num Issues:
        // 12", while one issue shows "Next Issue".
        if (purchase.startIssue._id == 0) {
            if (purchase.price.numIssues > 1) {
                issuesLabel.setText("Num Issues: ");
                issuesText.setText(String.valueOf(purchase.price.numIssues));
            } else {
                issuesLabel.setText("Issue: ");
                issuesText.setText("Next Issue");
            }
        } else {
            issuesLabel.setText("Issue: ");
            issuesText.setText(purchase.startIssue.issue_text);
        }
        final TextView estDelDate = ((TextView) findViewById(R.id.TextView06));
        // Date sources in order: the start issue's dispatch time, then the first subscription
        // dispatch for multi-issue prices, then an italic "Unknown"; a value of 0 or less counts
        // as no date.
        if (purchase.startIssue.dispatchDate > 0) {
            estDelDate.setText(Util.screenFormatDateFromMillis(purchase.startIssue.dispatchDate));
        } else if (purchase.price.numIssues > 1 && purchase.subs_first_issue_dispatch > 0) {
            estDelDate.setText(Util.screenFormatDateFromMillis(purchase.subs_first_issue_dispatch));
        } else {
            // SPANNABLE makes getText return a Spannable, so the cast holds and the italic span
            // can cover the whole word.
            estDelDate.setText("Unknown", TextView.BufferType.SPANNABLE);
            final Spannable span = (Spannable) estDelDate.getText();
            final StyleSpan italic = new StyleSpan(Typeface.ITALIC);
            span.setSpan(italic, 0, "Unknown".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final TextView price = (TextView) findViewById(R.id.confirmation_total_price);
        // Prices above 99.99, such as 120.00, have three integer digits and get text size 25;
        // lower prices keep the layout's size.
        if (purchase.price.price > 99.99) {
            price.setTextSize(25);
        }
        // Formats with two decimals after a currency prefix, so 7.5 is shown as 7.50.
        price.setText("\u00A3" + String.format("%.2f", purchase.price.price));
        final TextView title = (TextView) findViewById(R.id.confirmation_title);
        title.setText(selectedMagazine.title);
    }

    /** show the purchase's address, otherwise the last used one, otherwise the account's first */
    private void findAddress() {
        // A choice already on the purchase, such as one set by PickAddressView, wins over the
        // stored preference.
        if (purchase.deliveryAddress != null) {
            setAddress(purchase.deliveryAddress);
        } else {
            int lastUsedAddressID = CommonUtil.getAddressPref(this);
            boolean found = false;
            // Only positive stored ids are searched; an id that matches no address falls through
            // to the first address.
            if (lastUsedAddressID > 0) {
                for (Address a : purchase.account.addresses) {
                    if (a.id == lastUsedAddressID) {
                        purchase.deliveryAddress = a;
                        setAddress(a);
                        found = true;
                        break;
                    }
                }
            }
            // The fallback also stores the address on the purchase, so later calls take the first
            // branch.
            if (!found) {
                if (purchase.account.addresses.size() > 0) {
                    purchase.deliveryAddress = purchase.account.addresses.get(0);
                    setAddress(purchase.deliveryAddress);
                } else {
                    addressView.setText("[No Address]");
                }

            }
        }
    }

    private void setAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        // The description wins over line one: desc "Work" with postcode "X1" gives "Work (X1)",
        // while no desc and no line one gives " (X1)".
        if (!emptyString(address.desc)) {
            sb.append(address.desc);
        } else {
            if (!emptyString(address.addressLine1)) {
                sb.append(address.addressLine1);
            }
        }
        sb.append(" ");
        sb.append("(").append(address.postcode).append(")");
        addressView.setText(sb.toString());
    }

    /** show the purchase's card, otherwise the last used one, otherwise the account's first */
    private void findCard() {
        if (purchase.paymentCard != null) {
            setCard(purchase.paymentCard);
        } else {
            int numID = CommonUtil.getPaymentCardPref(this);
            boolean found = false;
            // Same order as findAddress: the stored card id if it is positive and present,
            // otherwise the first card; the fallback also checks the card list for null.
            if (numID > 0) {
                for (PaymentCard c : purchase.account.cards) {
                    if (c.id == numID) {
                        purchase.paymentCard = c;
                        setCard(c);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                if (purchase.account.cards != null && purchase.account.cards.size() > 0) {
                    purchase.paymentCard = purchase.account.cards.get(0);
                    setCard(purchase.paymentCard);
                } else {
                    cardView.setText("[No Payment Card]");
                }
            }
        }
    }

    private void setCard(PaymentCard card) {
        // The stored cardNumber follows "Card Ending:" as is, and only the expiry is reformatted.
        cardView.setText("Card Ending: " + card.cardNumber + "   (Exp: " + formatCard(card.expiryDate) + ")");
    }

    private String formatCard(String expiryDate) {
        StringBuilder sb = new StringBuilder();
        // Splits after the second character, so "1234" becomes "12/34"; a value shorter than two
        // characters makes substring throw.
        return sb.append(expiryDate.substring(0, 2)).append("/").append(expiryDate.substring(2)).toString();
    }

    private void imageThumb() {
        ImageView thumb = (ImageView) findViewById(R.id.tit_pur_opt_thumb);
        if (selectedMagazine.coverBitmap != null) {
            thumb.setImageBitmap(selectedMagazine.coverBitmap);
        } else {
            thumb.setImageResource(R.drawable.noimage);
            logg("!!! IMAGES!!! No image available for magazine: " + selectedMagazine.title);
        }
    }
    private void createCVVEdit() {
        cvvEdit = (EditText) findViewById(R.id.pur_conf_cvv);
        // Masks the CVV on screen while getText still returns what was typed.
        cvvEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        cvvEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, and clears a literal "***" so the user
                // can type over it.
                if (cvvEdit.getText().toString().equals("***")) {
                    cvvEdit.setText("");
                }
            }
        });
    }
    private void createDeliverTo() {
        ImageView tv = (ImageView) findViewById(R.id.purchase_confirmation_deliver_to);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code sends the picker's result to the address branch of
                // onActivityResult.
                startActivityForResult(new Intent(PurchaseConfirmationView.this, PickAddressView.class), CHOOSE_ADDRESS_REQ);
            }
        });
    }
    private void createPaymentFrom() {
        ImageView tv = (ImageView) findViewById(R.id.purchase_confirmation_payment_from);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PurchaseConfirmationView.this, PickCardView.class), CHOOSE_CARD_REQ);
            }
        });
    }
    private void confirmButton() {
        // Button01 starts confirmation.
        Button cancelButton = (Button) findViewById(R.id.Button01);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmPurchase();
            }
        });
    }
    private void confirmPurchase() {
        /** Get CVV code */
        purchase.cvv = cvvEdit.getText().toString();
        // The CVV is stored before this, so validation, which reads the purchase through the
        // application getter, sees it.
        try {
            ValidationUtil.validatePurchaseContents(((CydenexApplication) getApplication()).purchasingGetOngoingPurchase());
            startActivity(new Intent(this, PurchaseProgress.class));
        } catch (ValidationException ve) {
            // A failed check only shows the message, and the user stays here to correct it.
            Toast.makeText(this, ve.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean emptyString(String value) {
        // Only null or empty counts; equalsIgnoreCase against "" behaves like equals.
        return value == null || value.equalsIgnoreCase("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_ADDRESS_REQ) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the picker has set a new address on the purchase, so findAddress
                // displays it.
                findAddress();
            } else if (resultCode == RESULT_CANCELED) {
                // On cancel the address may have been edited inside the picker, so it is looked up
                // again by id in the account's list.
                reloadAddress();
            }
        } else if (requestCode == CHOOSE_CARD_REQ) {
            if (resultCode == RESULT_OK) {
                findCard();
            } else if (resultCode == RESULT_CANCELED) {
                reloadCard();
            }
        }
    }

    private void reloadCard() {
        if (purchase.paymentCard != null) {
            int card_id = purchase.paymentCard.id;
            // There is no break, so the last card with the same id wins; with no match, the
            // current card and text stay as they are.
            for (PaymentCard card : purchase.account.cards) {
                if (card.id == card_id) {
                    purchase.paymentCard = card;
                    setCard(purchase.paymentCard);
                }
            }
        }

    }

    private void reloadAddress() {
        if (purchase.deliveryAddress != null) {
            int address_id = purchase.deliveryAddress.id;
            // Same id lookup as reloadCard: the last match replaces the purchase's address, and no
            // match leaves it unchanged.
            for (Address address : purchase.account.addresses) {
                if (address.id == address_id) {
                    purchase.deliveryAddress = address;
                    setAddress(purchase.deliveryAddress);
                }
            }
        }

    }
}
