/*
 * Static checks for account, card, address and purchase input; each returns its input unchanged or
 * throws ValidationException with a user-facing message. The purchase checks run in a fixed order,
 * so the first failing field decides the message.
 */
package uk.co.cydenex.pocket.android.util;

import java.util.regex.Pattern;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.pocket.android.exception.ValidationException;

public class ValidationUtil {

    public static final String EMAIL_REGEX = ".+@.+\\..+";

    public static final String validateEmail(final String email) throws ValidationException {
        if (!Pattern.matches(EMAIL_REGEX,email)) {
            throw new ValidationException("Email is not valid");
        }
        return email;
    }

    public static final String validatePassword(final String password, final String verifyPassword)
            throws ValidationException {
        // The comparison is exact and case-sensitive.
        if (!password.equals(verifyPassword)) {
            throw new ValidationException("Entered passwords do not match");
        }
        return password;
    }

    public static String validateCardNumber(final String cardNumber) throws ValidationException {
        // Length 13 to 20 inclusive is checked first; parseLong then rejects spaces or dashes, and
        // a 20-digit all-digit value exceeds the long range and is rejected too.
        if (cardNumber.length() < 13 || cardNumber.length() > 20) {
            throw new ValidationException("Card Number is not valid");
        }
        try {
            Long.parseLong(cardNumber);
        } catch (NumberFormatException nfe) {
            throw new ValidationException("Card Number is not valid");
        }
        return cardNumber;
    }

    public static String validateCardDate(final String cardDate) throws ValidationException {
        // Needs exactly four characters that parse as an int, e.g. "0526" passes and "5/26" fails.
        if (cardDate.length() != 4) {
            throw new ValidationException("Card Date is not valid");
        }
        try {
            Integer.parseInt(cardDate);
        } catch (NumberFormatException nfe) {
            throw new ValidationException("Card Date is not valid");
        }
        return cardDate;
    }

    public static String validateStartDate(final String startDate) throws ValidationException {
        // A null or empty start date is accepted and returned as is; otherwise the card date rule
        // applies.
        if (!isEmptyString(startDate)) {
            validateCardDate(startDate);
        }

        return startDate;
    }

    public static String validateIssueNumber(final String issueNumber) throws ValidationException {
        // Null or empty is accepted; any other value must parse as an int.
        if (!isEmptyString(issueNumber)) {
            try {
                Integer.parseInt(issueNumber);
            } catch (NumberFormatException nfe) {
                throw new ValidationException("Issue Number is not valid");
            }
        }
        return issueNumber;
    }

    /**
     * Check that each of the required fields has a valid value. This method does
     * not make changes to the contents of the object.
     * 
     * @param purchase Purchase object to check
     * @throws ValidationException Thrown if any of the tests fail.
     */
    public static void validatePurchaseContents(Purchase purchase) throws ValidationException {
        // Checks run in this order: account, CVV, delivery address, payment card, price, start
        // issue.
        if (purchase.account == null || ValidationUtil.isEmptyString(purchase.account.username)
                || ValidationUtil.isEmptyString(purchase.account.password)) {
            throw new ValidationException("No Account Details");
        }
        if (ValidationUtil.isEmptyString(purchase.cvv)) {
            throw new ValidationException("No CVV Entered");
        } else {
            try {
                // Any int-parsable CVV passes, with no length check; "12a" gives Invalid CVV.
                Integer.valueOf(purchase.cvv);
            } catch (NumberFormatException nfe) {
                throw new ValidationException("Invalid CVV");
            }
        }
        if (purchase.deliveryAddress == null) {
            throw new ValidationException("No Delivery Address Selected");
        } else if (purchase.deliveryAddress.id < 1) {
            throw new ValidationException("Invalid Address Selected");
        }

        if (purchase.paymentCard == null) {
            throw new ValidationException("No Payment Card Selected");
        } else if (purchase.paymentCard.id < 1) {
            throw new ValidationException("Invalid Payment Card Selected");
        }
        // A price of 0.0 is accepted; only a negative price or fewer than one issue fails.
        if (purchase.price == null || purchase.price.numIssues < 1
                || purchase.price.price < 0.0) {
            throw new ValidationException("Invalid price data supplied");
        }

        // Unlike the address and card ids, issue id 0 is accepted.
        if (purchase.startIssue == null || purchase.startIssue._id < 0) {
            throw new ValidationException("Invalid Issue Supplied");
        }
    }

    /**
     * Check that each of the required fields has a valid value. This method does
     * not make changes to the contents of the object. This form of the method
     * allows for checking that the TXID and magID are set.
     */
    public static void validatePurchaseContents(Purchase purchase, boolean includeTXID)
            throws ValidationException {
        validatePurchaseContents(purchase);
        if (includeTXID) {
            // Reached only after all base checks pass; guid must be non-null and mag_id zero or
            // more.
            if (purchase.guid == null || purchase.mag_id < 0) {
                throw new ValidationException("Purchase ID missing");
            }
        }
    }

    public static boolean isEmptyString(String s) {
        // Whitespace-only strings such as " " count as non-empty.
        return s == null || s.equals("");
    }

    public static void validateAddress(final Address address) throws ValidationException {
        // Each check throws through invalid, so only the first missing field is reported.
        if (isEmptyString(address.addressLine1)) {
            invalid("First line of address is required");
        }
        if (isEmptyString(address.addressLine2)) {
            invalid("Second line of address is required");

        }
        if (isEmptyString(address.firstname)) {
            invalid("First name is required");
        }
        if (isEmptyString(address.lastname)) {
            invalid("Last name is required");
        }
        // Title is checked for null only, not for an empty value.
        if (address.title == null) {
            invalid("Title is required");

        }
        if (isEmptyString(address.postcode)) {
            invalid("Postcode is required");
        }
        // Postcode is non-empty here because the check above throws first; 3 to 8 characters
        // inclusive pass, e.g. "AB1 2CD" with 7.
        if (address.postcode.length() > 8 || address.postcode.length() < 3) {
            invalid("Postcode must be between 3 and 8 chars long");
        }

    }

    /**
     * Always throws, so a check that calls it never falls through to the next one.
     */
    private static void invalid(String msg) throws ValidationException {
        throw new ValidationException(msg);
    }

}
