/*
 * Drives a JSON web service from the console, one request type per menu number. Every request goes
 * through the shared jsonSource, and most branches print the raw JSON before handing it to a new
 * JSONObjectHandler that turns it into model objects, which are then printed. Commands and their
 * arguments are read as lines from standard input with prompts, or from the file named by the
 * first argument with most prompts turned off. The helpers build random accounts, addresses and
 * cards from the seeded rand and change account address lists and card objects in place.
 * PurchaseItems chains these helpers into a full purchase and authorisation, then prints a report
 * that compares the expected outcome with the actual one.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.model.Title;
import uk.co.cydenex.mobile.util.AppCommon;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.CydenexException;

/**
 * Has only static members, so all commands share jsonSource, rand and the cached magazine list for
 * the life of the process.
 */
public class CmdLineTest {

    /**
     * The purchase report expects success only for cards whose number ends with the last four
     * characters of this value, and CreatePaymentCard always uses it.
     */
    private static final String WORKING_CARD = "4929123123123";
    private static final String WORKING_CVV = "000";
    /**
     * Stays null until main seeds it, so randString, editAddress and the purchase flow only work
     * after main has started.
     */
    private static Random rand;
    /**
     * Created once when the class loads and used for every request, so all calls go through the
     * same data source object.
     */
    public static JSONDataSource jsonSource;

    static {
        jsonSource = new JSONDataSource();
    }

    /**
     * Filled only by PurchaseItems and kept across loop passes, so later purchases reuse and
     * reshuffle the same list; the GetActiveMagazines branches use local variables of the same
     * name and do not touch it.
     */
    private static List<Magazine> mags = null;

    /**
     * Reads a command number, picks the matching branch, and reads any further lines that branch
     * needs from the same input. A script file must therefore give each command number followed by
     * its arguments in order. A non-numeric command line is skipped, while other failures (bad
     * dates, out-of-range numbers, request errors) propagate out and end the run.
     */
    public static void main(String args[]) throws JSONDataException, JSONRequestException, ParseException, FileNotFoundException, JSONException, CydenexException.LoginFailedException {

        // The seed is printed so that the values behind this run's shuffles and random picks are
        // on record.
        long seed = System.currentTimeMillis();
        System.out.println("Seeding rand: " + seed);
        rand = new Random(seed);

        // In prompt mode the loop condition is always true, so the run ends only on an exception,
        // on the return in PurchaseItems, or when nextLine finds no more input.
        Scanner input = new Scanner(System.in);
        boolean prompt = true;
        if (args.length > 0) {
            input = new Scanner(new File(args[0]));
            prompt = false;
        }
        // Menu order matters, because the number typed is a 1-based index into this array.
        final String[] methodNames = new String[] {
                "GetActiveMagazines", "GetIssues", "GetPrices", "GetServerTime",
                "GetInactiveMagazines", "GetCategories", "CountActiveMagazines",
                "GetPrices_1", "GetIssues_1", "GetActiveMagazinesPaged",
                "CreateAccount", "AccountLookup", "CreateCreditCard",
                "LookupCreditCard", "EditCreditCard", "CreateAddress", "EditAddress",
                "PurchaseItems", "RequestPassword"
        };

        while (prompt || input.hasNextLine()) {
            String cmd;
            if (prompt) {
                System.err.println("Currently Supported Methods: ");
                for (int i = 0; i < methodNames.length; i++) {
                    System.err.println((i+1)+". "+methodNames[i]);
                }
                System.err.print("Enter WebService Method Number: ");
            }

            try
            {
                // Entering "3" gives methodNames[2], "GetPrices". A number outside 1 to 19 throws
                // ArrayIndexOutOfBoundsException, which is not caught, and only
                // NumberFormatException leads to a new prompt.
                cmd = methodNames[Integer.parseInt(input.nextLine())-1];
            }
            catch (NumberFormatException e) {
                continue;
            }


            // Branches compare case-insensitively except CreateAddress, EditAddress and
            // PurchaseItems, which use equals; since cmd always comes from methodNames, both kinds
            // match.
            if (cmd.equalsIgnoreCase("GetServerTime")) {
                JSONObject o = jsonSource.getData(new JSONRequest.GetServerTime());
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                long datetime = new JSONObjectHandler().getDateTime(o);
                System.out.println(new Date(datetime));
            } else if (cmd.equalsIgnoreCase("GetIssues")) {
                if (prompt) System.err.print("Enter Mag ID [0-9]*: ");
                int mag_id = Integer.parseInt(input.nextLine());
                List<Issue> issues = getIssues(mag_id);
                if (issues!=null) {
                    System.out.println("Total num issues (mag_id="+mag_id+"): "+issues.size());
                    // Only the first issue in the returned order is followed by a star.
                    boolean top_star = true;
                    for (Issue i : issues) {
                        System.out.print(i.mag_id+"-"+i._id+" - ("+i.issue_text+") - "+new Date(i.on_sale));
                        if (top_star) {
                            System.out.println("*");
                            top_star = false;
                        } else System.out.println();
                    }
                }
            } else if (cmd.equalsIgnoreCase("GetIssues_1")) {
                if (prompt) System.err.print("Enter Mag ID [0-9]*: ");
                int mag_id = Integer.parseInt(input.nextLine());
                List<Issue> issues = getIssuesNowAndNext(mag_id);
                if (issues!=null) {
                    System.out.println("Total num issues (mag_id="+mag_id+"): "+issues.size());
                    boolean top_star = true;
                    for (Issue i : issues) {
                        System.out.print(i.mag_id+"-"+i._id+" - ("+i.issue_text+") - "+new Date(i.on_sale));
                        if (top_star) {
                            System.out.println("*");
                            top_star = false;
                        } else System.out.println();
                    }
                }
            } else if (cmd.equalsIgnoreCase("GetActiveMagazines")) {
                if (prompt) System.err.print("Enter Date [yyyy/MM/dd-hh:mm:ss]: ");
                String date_in = input.nextLine();
                // The pattern uses HH, so hours are read on a 24-hour clock in the default time
                // zone. The resulting epoch milliseconds are sent as a string, and
                // "2010/02/17-00:00:00" becomes midnight of that day in local time.
                String millis = String.valueOf(new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(date_in).getTime());

                List<Magazine> mags = listMagazines(millis);
                // A null result is replaced with an empty list so that the count and loop below
                // print zero instead of throwing.
                if (mags==null) mags=new ArrayList<Magazine>();

                System.out.println("Total Magazines in Update/Snapshot: "+mags.size());
                for (Magazine m : mags) {
                    // Shows only the first category name, or "No Category" when the magazine has
                    // none.
                    System.out.println(m.id+" - "+m.title+" - "+m.imageWebPath+" - "+(m.categories.size() > 0 ? m.categories.get(0).getName() : "No Category")+" - "+m.frequency+" per year - "+m.description);
                    System.out.println("---------------------");
                }

            } else if (cmd.equalsIgnoreCase("GetPrices")) {
                if (prompt) System.err.print("Enter Mag ID [0-9]*: ");
                int mag_id = Integer.parseInt(input.nextLine());
                // Unlike GetPrices_1, this branch reads a single issue price from the response
                // instead of the full price list.
                JSONObject o = jsonSource.getData(new JSONRequest.GetPrices(mag_id));
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                double sip = new JSONObjectHandler().getSingleIssuePrice(o);
                System.out.println("Single Issue Price: "+sip);
            } else if (cmd.equalsIgnoreCase("GetInactiveMagazines")) {
                if (prompt) System.err.print("Enter Date [yyyy/MM/dd-hh:mm:ss]: ");
                String date_in = input.nextLine();
                String millis = String.valueOf(new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(date_in).getTime());
                JSONObject o = jsonSource.getData(new JSONRequest.GetDeletedMagazines(millis));
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                List<Integer> magIDs = new JSONObjectHandler().getObjectIDs(o);
                // A null ID list is treated as empty; the IDs are then printed comma-separated
                // with no line break at the end.
                if (magIDs==null) magIDs=new ArrayList<Integer>();
                System.out.println("Total Magazines in deletion schedule: "+magIDs.size());
                for (Integer m : magIDs) {
                    System.out.print(m+",");
                }
            } else if (cmd.equalsIgnoreCase("GetCategories")) {
                JSONObject o = jsonSource.getData(new JSONRequest.GetCategories());
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                // Each top-level category is printed with its non-empty descendants indented
                // beneath it.
                List<Category> cats = new JSONObjectHandler().getCategories(o);
                for (Category c : cats) {
                    recursivePrintCat(c);
                }
            } else if (cmd.equalsIgnoreCase("CountActiveMagazines")) {
                if (prompt) System.err.print("Enter Date [yyyy/MM/dd-hh:mm:ss]: ");
                String date_in = input.nextLine();
                String millis = String.valueOf(new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(date_in).getTime());
                JSONObject o = jsonSource.getData(new JSONRequest.CountMagazines(millis));
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");

                int num = new JSONObjectHandler().getInteger(o);

                System.out.println("Num changed mags: "+num);
            } else if (cmd.equalsIgnoreCase("GetActiveMagazinesPaged")) {
                if (prompt) System.err.print("Enter Date [yyyy/MM/dd-hh:mm:ss]: ");
                String date_in = input.nextLine();
                String millis = String.valueOf(new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(date_in).getTime());
                if (prompt) System.err.print("Enter offset: ");
                int offset = Integer.parseInt(input.nextLine());
                if (prompt) System.err.print("Enter count: ");
                int count = Integer.parseInt(input.nextLine());
                JSONObject o = jsonSource.getData(new JSONRequest.GetMagazinesPaged(millis, offset, count));
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                // The resolver does not look categories up; it invents a Category named "Cat-"
                // plus the ID, so ID 7 becomes "Cat-7".
                List<Magazine> mags = new JSONObjectHandler().getMagazines(o, new CategoryResolver() {
                    @Override
                    public Category getCategory(int i) {
                        return new Category(i, "Cat-"+i);
                    }

                });
                if (mags==null) mags=new ArrayList<Magazine>();
                System.out.println("Total Magazines in Update/Snapshot: "+mags.size());
                for (Magazine m : mags) {
                    System.out.println(m.id+" - "+m.title+" - "+m.imageWebPath+" - "+(m.categories.size() > 0 ? m.categories.get(0).getName() : "No Category")+" - "+m.frequency+" per year - "+m.description);
                    System.out.println("---------------------");
                }            } else if (cmd.equalsIgnoreCase("GetPrices_1")) {
                if (prompt) System.err.print("Enter Mag ID [0-9]*: ");
                int mag_id = Integer.parseInt(input.nextLine());
                // The returned price list is discarded; the JSON dump inside getFullPriceList is
                // the only output.
                getFullPriceList(mag_id);
            } else if (cmd.equalsIgnoreCase("CreateAccount")) {
                createRandomAccount();
            } else if (cmd.equalsIgnoreCase("AccountLookup")) {
                CydenexAccount login;
                // These prompts are printed even when reading from a file, and in that case the
                // file still has to supply the username line and, when it is not blank, the
                // password line.
                System.err.print("Enter username, or return for default:  ");
                String uname = input.nextLine();
                login = new CydenexAccount();
                // A blank line falls back to the built-in default credentials; otherwise the
                // password is read from the following line.
                if ((uname != null) && ((!uname.equals("")))) {
                    login.username = uname;
                    System.err.print("Enter password:  ");
                    login.password = input.nextLine();
                } else {
                    login = getDefaultAccount();
                }

                // A failed login is reported by lookupAccount and does not stop the loop.
                lookupAccount(login);
            }
            else if(cmd.equalsIgnoreCase("CreateCreditCard")) {
                // getDefaultAccount(true) fills the default account from the lookup, addresses
                // included, before it is passed on.
                CydenexAccount account = getDefaultAccount(true);
                CreatePaymentCard(account);
            }
            else if(cmd.equalsIgnoreCase("LookupCreditCard")) {
                CydenexAccount account = getDefaultAccount(true);
                lookupCards(account);
            }
            else if (cmd.equalsIgnoreCase("EditCreditCard")) {
                CydenexAccount account = getDefaultAccount(true);
                List<PaymentCard> cards = lookupCards(account);
                // Every card the lookup returns gets a new random number through editCard.
                for (PaymentCard card : cards) {
                    editCard(card, account);
                }
            }
            else if(cmd.equals("CreateAddress")) {
                CydenexAccount account = getDefaultAccount(true);
                createRandAddress(account);
            }
            else if(cmd.equals("EditAddress")) {
                CydenexAccount account = getDefaultAccount(true);
                // Passing null makes editAddress pick one of the account's addresses at random.
                editAddress(null /* =edit a random address */, account);
            }
            else if(cmd.equalsIgnoreCase("RequestPassword")) {
                if (prompt) System.err.print("Enter username: ");
                // The username is read without a prompt in file mode, and the boolean in the
                // response reports whether the reminder was sent.
                JSONObject o = jsonSource.getData(new JSONRequest.RequestPassword(input.nextLine()));
                System.out.println("Raw JSON Data....");
                System.out.println(o.toString());
                System.out.println("Parsing....");
                System.out.println("Password reminder sent: "+new JSONObjectHandler().getBoolean(o));
            }
            else if(cmd.equals("PurchaseItems")) {
                // Choose Magazine
                if (mags==null){
                    // Fetched only on the first purchase, using the fixed date in listMagazines().
                    mags = listMagazines();
                }
                // Shuffling the cached list in place changes its order for later purchases as
                // well.
                Collections.shuffle(mags, rand);
                // subList(0,10) needs at least ten magazines; with fewer it throws
                // IndexOutOfBoundsException.
                final List<Magazine> new_mags = mags.subList(0,10);

                for (Magazine m : new_mags) {
                    if (prompt) {
                        System.err.println(m.id+" - "+m.title+" - "+m.frequency);
                    }
                }
                if (prompt) System.err.println("Enter Mag_ID");
                // Any magazine ID may be typed, not only one of the ten shown.
                int mag_id = Integer.parseInt(input.nextLine());

                // Choose Mag then Issue
                List<Issue> issues = getIssuesNowAndNext(mag_id);

                if (issues==null || issues.size()<1) {
                    System.out.println("-----------------------------");
                    System.out.format("-- No issues for Mag: %d --\n",mag_id);
                    System.out.println("-----------------------------");
                } else {
                    for (Issue issue : issues) {
                        if (prompt) {
                            System.err.println("Issue: "+issue._id+" "+issue.issue_text);
                        }
                    }
                    if (prompt) System.err.println("Enter Issue ID to purchase, or 0 for next Issue, or 1 for subscription");

                    int issue_code = Integer.parseInt(input.nextLine());
                    Issue chosen_issue = null;
                    // When several issues share the code, the last match wins.
                    for (Issue i : issues) {
                        if (i._id==issue_code) {
                            chosen_issue = i;
                        }
                    }
                    // Codes 0 and 1, or any code with no matching issue, leave no chosen issue, so
                    // a placeholder with _id 0 is used and the report shows "Next Available".
                    if (chosen_issue==null) {
                        chosen_issue = new Issue();
                        chosen_issue._id=0; // 0 - implies next iss
                    }
                    Price chosen_price;
                    // Choose Price
                    List<Price> prices = getFullPriceList(mag_id);
                    // With no prices the purchase is dropped and the loop moves on to the next
                    // command.
                    if (prices.size()<1) {
                        System.out.println("Error: no prices!");
                        continue;
                    }
                    // Choose number of Issues
                    if (issue_code == 1) {
                        // Only the first and last entries are shown as the range.
                        if (prompt) {System.err.println("Price (min) - Num Issues:"+prices.get(0).numIssues+" Price: "+prices.get(0).price);
                        int max = prices.size()-1;
                        System.err.println("Price (max) - Num Issues:"+prices.get(max).numIssues+" Price: "+prices.get(max).price);
                        System.err.print("Choose subscription length (No Issues): ");}
                        // The typed number is used as a 1-based position in the price list, not as
                        // an issue count: "3" selects prices.get(2).
                        int subslength = Integer.parseInt(input.nextLine())-1;
                        chosen_price = prices.get(subslength);
                    } else {
                        // The first price is taken as the single-issue price. issue_code is reused
                        // only to hold 1 for the check, and a first entry for any other number of
                        // issues stops the run with IllegalStateException.
                        chosen_price = prices.get(0);
                        int numIssues = chosen_price.numIssues;
                        issue_code=1;
                        if (numIssues != issue_code) {
                            throw new IllegalStateException("First price in list is not for 1 issue :(");
                        }
                    }

                    // Generate account
                    CydenexAccount account = createRandomAccount();
                    // Check it has no cards:
                    ArrayList<PaymentCard> cards = lookupCards(account);
                    // A freshly created account is expected to have no cards; any card found ends
                    // the run.
                    if (cards.size() > 0) {
                        throw new IllegalStateException("New Random Account had some credit cards!");
                    }

                    // Give it two cards - with some edits
                    PaymentCard newcard = CreatePaymentCard(account);
                    // nextInt(100) gives 0 to 99, and only 91 to 99 pass, so each new card is
                    // edited in about 9 of 100 runs.
                    if (rand.nextInt(100) > 90) {
                        editCard(newcard, account);
                    }
                    PaymentCard newcard2 = CreatePaymentCard(account);
                    if (rand.nextInt(100) > 90) {
                        editCard(newcard2, account);
                    }
                    // A fresh lookup gives the cards the server now holds, including any numbers
                    // changed by editCard.
                    ArrayList<PaymentCard> cards1 = lookupCards(account);

                    // Check it has one default addres
                    ArrayList<Address> addresses = account.addresses;
                    // The account comes back from createRandomAccount with at most the one default
                    // address it was created with.
                    if (addresses.size() > 1)
                        throw new IllegalStateException("New Random account has more than one address");

                    // Give it two more addresses
                    Address newAddress1 = createRandAddress(account);
                    editAddress(newAddress1, account);
                    Address newAddress11 = createRandAddress(account);
                    editAddress(newAddress11, account);


                    // Purchase for chosen_price, using a randomly selected pre-existing address and card. Start at Issue X
                    Address deliveryAddress = addresses.get(rand.nextInt(addresses.size()));
                    // Because createRandAddress appends to account.addresses, the addresses
                    // variable is that same list and the delivery pick covers the default address
                    // and both new ones. Each card from the last lookup has the same chance of
                    // being picked.
                    PaymentCard card = cards1.get(rand.nextInt(cards1.size()));
                    // Starts at the chosen issue, or at the next one when its _id is 0, for the
                    // number of issues in chosen_price.
                    Purchase purchase = Purchase.create(account, chosen_issue, chosen_price, deliveryAddress, card, mag_id);
                    purchase.newTX();

                    // First stage: the purchase is sent without a CVV, which is set only before
                    // authorisation.
                    JSONObject jsonObject = jsonSource.getData(new JSONRequest.PurchaseItems(purchase));
                    dumpIntermediateJSON(jsonObject);

                    boolean tx_ready;
                    try {
                        // The purchase is ready only when the handler's result equals the purchase
                        // guid as a string.
                        tx_ready = new JSONObjectHandler().checkPurchaseResult(jsonObject, purchase).equals(purchase.guid.toString());
                    } catch (CydenexException.PurchasingException e) {
                        dumpPurchase(false, purchase, prettyPrint(e));
                        // A purchasing exception at this stage returns from main, which ends the
                        // whole program instead of moving on to the next command.
                        return;
                    }

                    // A guid mismatch is reported as a failed purchase and the loop continues.
                    if (!tx_ready) {
                        dumpPurchase(tx_ready,  purchase);
                        continue;
                    }

                    // AuthorizePayment
                    purchase.cvv = WORKING_CVV;
                    // Second stage: authorisation is sent with WORKING_CVV, which dumpPurchase
                    // also checks when it works out the expected outcome.
                    JSONObject json = jsonSource.getData(new JSONRequest.AuthorisePayment(purchase));

                    dumpIntermediateJSON(json);
                    try {
                        // Returns true or false for a completed authorisation; a purchasing
                        // exception instead goes to the report with its reason and flag.
                        boolean auth = new JSONObjectHandler().checkAuthorizePaymentResult(json);

                        if (auth) {
                            System.out.println("Purchase Success!");
                            dumpPurchase(auth, purchase);
                        } else {
                            System.out.println("Purchase Failed - for an unknown reason!");
                            dumpPurchase(false, purchase);
                        }
                    } catch (CydenexException.PurchasingException e) {
                        dumpPurchase(false, purchase, prettyPrint(e));
                    }
                }
            }
        }
    }

    /**
     * Shows the exception's reason and its shouldCallCydenex flag on one line for the purchase
     * report.
     */
    private static String prettyPrint(CydenexException.PurchasingException e) {

        // The %b conversion prints the flag as true or false.
        return "PurchasingException: " +
                String.format("reason: %s    Must Call Cydenex? = %b",e.reason,e.shouldCallCydenex
        );
    }

    /**
     * Report without any extra exception text.
     */
    private static void dumpPurchase(boolean actual, Purchase purchase) {
        dumpPurchase(actual, purchase, null);
    }

    /**
     * Prints the purchase details, the outcome the rule below predicts, the actual outcome, and
     * whether the two agree.
     */
    private static void dumpPurchase(boolean actual, Purchase purchase, String extra) {
        // Expected outcome rule: the price must not be an exact multiple of 0.05 or 0.02, counted
        // in whole pence, the card number must end with the last four digits of WORKING_CARD, and
        // the CVV must be WORKING_CVV. WORKING_CARD has 13 characters, so substring(9) gives "3123".
        long pence = Math.round(purchase.price.price * 100);
        // A price of 3.99 gives 399 pence, which leaves 4 when divided by 5 and 1 when divided by
        // 2, so it can be authorised. A price of 4.00 gives 400, which is divisible by 5, so
        // failure is expected. Rounding to pence first keeps floating-point error out of the
        // modulus.
        boolean unauthorisable_value_for_purchase = (pence % 5 == 0  ||
                pence % 2 == 0);
        // The CVV is compared with == against the WORKING_CVV constant, so the match holds when
        // purchase.cvv was assigned that constant, as main does before authorisation.
        boolean expected = (!unauthorisable_value_for_purchase &&
                purchase.paymentCard.cardNumber.endsWith(WORKING_CARD.substring(WORKING_CARD.length() - 4))
                && purchase.cvv == WORKING_CVV);
        System.out.println("----------------------------------------------------------------------");
        System.out.println("!!!                  Purchase Report                               !!!");
        System.out.println("----------------------------------------------------------------------");
        System.out.println("|                                                                    ");
        // Addresses are left out here so that the account fits on one report line.
        System.out.println("| Account: "+ prettyPrint(purchase.account, false));
        System.out.println("|                                                                    ");
        System.out.println("| Shipping Address: "+prettyPrint(purchase.deliveryAddress));
        System.out.println("|                                                                    ");
        System.out.println("| Payment Card: "+prettyPrint(purchase.paymentCard));
        System.out.println("|                                                                    ");
        System.out.format("| Magazine      : %d \n",purchase.mag_id);
        // An _id of 0 stands for the next available issue, matching the placeholder set in main.
        System.out.format("| Starting Issue: %s \n",purchase.startIssue._id == 0 ? "Next Available" : String.valueOf(purchase.startIssue._id));
        System.out.format("| Quantity      : %d \n",purchase.price.numIssues);
        System.out.format("| Total Price  : %.2f \n",purchase.price.price);
        System.out.println("|                                                                    ");
        System.out.println("| CVV: "+purchase.cvv);
        System.out.println("|                                                                    ");
        System.out.format("| Expected Response : %b \n",expected);
        System.out.format("| Actual Response   : %b \n",actual);
        System.out.println("|                                                                    ");
        // The test passes whenever expected and actual agree, so a failure that was expected also
        // counts as a pass.
        System.out.format("| Purchase Test Passed: %b \n",actual==expected);
        System.out.println("|----------------------------------------------------------------------");
        if (extra!=null) {
            System.out.println("| "+extra);
        }
        System.out.println("|----------------------------------------------------------------------");
    }

    /**
     * Always asks for prices in GBP and prints the raw response before parsing it.
     */
    private static List<Price> getFullPriceList(int mag_id)
            throws JSONRequestException, JSONException {
        JSONObject o = jsonSource.getData(new JSONRequest.GetFullPriceList(mag_id, "GBP"));
        dumpIntermediateJSON(o);
        return new JSONObjectHandler().getFullPriceList(o);
    }

    /**
     * Both issue helpers send different requests but parse the response with the same getIssues
     * handler.
     */
    private static List<Issue> getIssues(int mag_id)
            throws JSONRequestException, JSONDataException {
        JSONObject o = jsonSource.getData(new JSONRequest.GetIssues(mag_id));
        dumpIntermediateJSON(o);
        return new JSONObjectHandler().getIssues(o);
    }

    private static List<Issue> getIssuesNowAndNext(int mag_id)
            throws JSONRequestException, JSONDataException {
        JSONObject o = jsonSource.getData(new JSONRequest.GetIssuesNowAndNext(mag_id));
        dumpIntermediateJSON(o);
        return new JSONObjectHandler().getIssues(o);
    }

    /**
     * Uses a fixed date so that PurchaseItems gets a set of magazines without asking for a date.
     */
    private static List<Magazine> listMagazines()
            throws JSONRequestException, JSONDataException, ParseException {
        String millis = String.valueOf(new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse("2010/02/17-00:00:00").getTime());
        return listMagazines(millis);
    }

    /**
     * Parses with the same "Cat-" plus ID resolver as the paged branch, so category names are
     * placeholders.
     */
    private static List<Magazine> listMagazines(String millis)
            throws JSONRequestException, JSONDataException {
        JSONObject o = jsonSource.getData(new JSONRequest.GetMagazines(millis));
        List<Magazine> mags = new JSONObjectHandler().getMagazines(o, new CategoryResolver() {
            @Override
            public Category getCategory(int i) {
                return new Category(i, "Cat-"+i);
            }
        });
        return mags;
    }

    /**
     * These word lists feed randString when random addresses are built, and each pick is uniform
     * over its array.
     */
    private static String[] titles = new String[] { "Mr", "Mrs", "Miss" };
    private static String[] names = new String[] { "Bill", "Geoff", "Humphrey", "Betty","Thunderstick","Colossus"};
    private static String[] surnames = new String[] { "Johnson", "Davidson", "Smith", "Presley"};
    private static String[] roads = new String[] { "Street", "Road", "Boulevarde", "Cresent"};
    private static String[] estate = new String[] { "Scummy", "Lovely", "Pleasant", "Big"};
    private static String[] town = new String[] { "Ipswich", "Luton", "Glasgow", "Aberdeen","Penzance"};
    private static String[] county = new String[] {"Shropshire", "Greater Manchester","Bute","West Yorks"};
    private static String[] postcode = new String[] {"LR3 9GH","F56 3PB","LA3 1DD","G7 7GG"};

    /**
     * Changes the title, first address line and postcode of the given address, or of a random
     * address of the account when given null, in place, then sends the edit. The server's address
     * is returned, but the caller's list keeps the locally changed object.
     */
    private static Address editAddress(Address address, CydenexAccount account)
            throws JSONException, JSONRequestException {
        // Choosing at random needs at least one address on the account; an empty list makes
        // nextInt throw IllegalArgumentException.
        if (address==null) {
            int addressToEdit = rand.nextInt(account.addresses.size());
            address = account.addresses.get(addressToEdit);
        }
        // The old values are kept only for the before and after message; title must not be null
        // here.
        String old_title = address.title.name();
        String old_firstline = address.addressLine1;
        address.title = Title.getByTextValue(randString(titles));
        // nextInt(99) gives house numbers 0 to 98, for example "42 The Road".
        address.addressLine1 = rand.nextInt(99) + " The " + randString(roads);
        address.postcode = "LL55 3HR";

        System.out.println("Editing Address: (title: "+old_title+" => "+address.title+") (address line1: "+old_firstline+" => "+address.addressLine1+")");
        JSONObject o = jsonSource.getData(new JSONRequest.EditAddress(address, account));
        dumpIntermediateJSON(o);
        // Both the sent and the received versions are printed so that any change made by the
        // server shows up.
        Address returnedAddress = new JSONObjectHandler().getAddress(o);
        System.out.println("Address data sent: "+prettyPrint(address));
        System.out.println("Address data recv: "+prettyPrint(returnedAddress));
        return  returnedAddress;
    }

    /**
     * Builds an address from random word-list picks, creates it on the server and appends the
     * server's version to account.addresses. The list therefore grows by one on each call, which
     * is what PurchaseItems relies on when it later picks a delivery address.
     */
    private static Address createRandAddress(CydenexAccount account)
            throws JSONRequestException, JSONException {
        Address address = new Address();

        address.title = Title.getByTextValue(randString(titles));
        address.firstname = randString(names);
        address.lastname = randString(surnames);
        address.addressLine1 = rand.nextInt(100) + " The " + randString(roads);
        // No space is added, so "Lovely" produces "LovelyEstate".
        address.addressLine2 = randString(estate) + "Estate";
        address.addressLine3 = randString(town);
        address.addressLine4 = randString(county);
        address.desc= "Random Address";
        address.postcode = randString(postcode);

        JSONObject o = jsonSource.getData(new JSONRequest.CreateAddress(address, account));
        dumpIntermediateJSON(o);
        Address returnedAddress = new JSONObjectHandler().getAddress(o);
        // The parsed server copy, carrying the new id, is stored, not the local object that was
        // sent.
        account.addresses.add(returnedAddress);
        System.out.println("Created Random Address: "+returnedAddress.id);
        System.out.println("Address data sent: "+prettyPrint(address));
        System.out.println("Address data recv: "+prettyPrint(returnedAddress));
        return returnedAddress;
    }

    /**
     * Gives the card a new random 16-digit number in place, sends the edit, and reports whether
     * the returned integer equals the card's id. The changed card no longer ends in WORKING_CARD's
     * digits.
     */
    private static void editCard(PaymentCard card, CydenexAccount account)
            throws JSONRequestException, JSONException {
        String cardNumber = card.cardNumber;
        card.cardNumber = genRandCardNum();

        JSONObject o = jsonSource.getData(new JSONRequest.EditCreditCard(card, account));
        dumpIntermediateJSON(o);
        // The response is read as a single integer, expected to be the edited card's id.
        int cardId = new JSONObjectHandler().getInteger(o);
        if (card.id == cardId) {
            System.out.println("Card ID returned - matching");
        }
        else {
            System.out.println("Non-matching card ID returned");
        }
        System.out.println("-------------------------------------------------\n");
    }

    /**
     * Returns the server's card list for the account and prints each card on its own line;
     * PurchaseItems calls it before and after creating cards.
     */
    private static ArrayList<PaymentCard> lookupCards(CydenexAccount account)
            throws JSONRequestException, JSONDataException, JSONException {
        JSONObject o = jsonSource.getData(new JSONRequest.CreditCardLookup(account));
        dumpIntermediateJSON(o);
        // Callers iterate over and take the size of the result directly, so the handler's list is
        // used without a null check.
        ArrayList<PaymentCard> cards = new JSONObjectHandler().getPaymentCards(o);
        for (PaymentCard card : cards) {
            System.out.println(prettyPrint(card));
        }
        return cards;
    }

    /**
     * Formats a card on one line with its id, padded number, name, address-check fields and
     * expiry, plus start date and issue number only when they are present and not empty.
     */
    public static String prettyPrint(PaymentCard card)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" cardID: ");
        if (card.id!=-1) sb.append(card.id); else sb.append(-1);
        sb.append(" ");
        // %16s left-pads the number with spaces to 16 characters, and every space then becomes
        // '*'. The 13-digit WORKING_CARD becomes "***4929123123123".
        sb.append(String.format("%16s", card.cardNumber).replaceAll(" ", "*"));
        sb.append(" [ ").append(card.nameOnCard).append(" - ").append(card.AVSAdd1).append(",").append(card.AVSPC);
        sb.append(" exp:").append(card.expiryDate).append(" ]");
        sb.append(" ( ");
        if (card.startDate!=null && !card.startDate.equals("")) {
            sb.append("strt: ").append(card.startDate);
        }
        if (card.issueNum!=null && !card.issueNum.equals("")) {
            sb.append(" iss: ").append(card.issueNum);
        }
        sb.append(") ");
        return sb.toString();
    }

    private static String genRandCardNum() {
        // Uses its own unseeded Random, so card numbers do not follow the seed printed in main.
        Random rand = new Random();
        int first8 = rand.nextInt(100000000);
        int last8 = rand.nextInt(100000000);
        // Each half is zero-padded to eight digits: 42 and 7 give "0000004200000007".
        return String.format("%08d%08d", first8, last8);
    }

    /**
     * Creates a card from the account's name and its first address and stores the id the server
     * returns on the card. account.addresses must hold at least one address, or get(0) throws.
     */
    private static PaymentCard CreatePaymentCard(CydenexAccount account)
            throws JSONRequestException, JSONException {
        PaymentCard card = new PaymentCard();
        // Title, first name and last name are joined with spaces; any null field appears as the
        // text "null".
        card.nameOnCard = account.title + " " + account.firstname + " " + account.lastname;
        card.AVSAdd1 = account.addresses.get(0).addressLine1;
        card.AVSPC = account.addresses.get(0).postcode;
        card.cardNumber = WORKING_CARD;
        card.expiryDate = "1212";

        JSONObject o =  jsonSource.getData(new JSONRequest.CreateCreditCard(card, account));
        dumpIntermediateJSON(o);

        // The response is read as a single integer, which becomes the new card's id.
        card.id = new JSONObjectHandler().getInteger(o);

        System.out.println("New Card Created: "+card.id);
        return card;
    }

    /**
     * Gives the raw response and the parsed output below it the same layout as the inline dumps in
     * main.
     */
    private static void dumpIntermediateJSON(JSONObject o) {
        System.out.println("Raw JSON Data....");
        System.out.println(o.toString());
        System.out.println("Parsing....");
    }

    /**
     * Builds credentials only, with no server call and no address list.
     */
    private static CydenexAccount getDefaultAccount(){
        CydenexAccount defaultAccount = new CydenexAccount();
        defaultAccount.username = "tester@sample.example";
        defaultAccount.password = "PASSWORD_PLACEHOLDER";
        return defaultAccount;
    }

    private static CydenexAccount getDefaultAccount(boolean login)
            throws JSONRequestException, JSONException, JSONDataException {
        CydenexAccount rs = getDefaultAccount();
        // lookupAccount prints the server's account, and getAccount copies it into rs.
        if(login) lookupAccount(rs);
        return rs;
    }

    /**
     * Logs in with the given credentials, prints the account the server returns, and reports a
     * failed login instead of throwing it. Callers then carry on with whatever the passed object
     * holds.
     */
    private static void lookupAccount(CydenexAccount login)
            throws JSONRequestException, JSONException, JSONDataException {
        try {
            JSONObject o = jsonSource.getData(new JSONRequest.AccountLookup(login));
            dumpIntermediateJSON(o);
            // The login object is passed in together with the response; the result's custID and
            // details are what get printed.
            CydenexAccount resultAccount = new JSONObjectHandler().getAccount(o, login);
            System.out.println("Account OK: "+resultAccount.custID);
            System.out.println(prettyPrint(resultAccount));
        } catch (CydenexException.LoginFailedException e) {
            // Only the message is printed; the exception detail is dropped and the caller is not
            // told.
            System.out.println("Login failed: ");
        }
    }

    /**
     * Starts the walk at depth 0, so top-level categories have no indent.
     */
    private static void recursivePrintCat(Category c) {
        recursivePrintCat(c,0);
    }

    /**
     * Prints depth-first, one tab for each level, so a grandchild at depth 2 gets two tabs.
     * Children come from getChildrenNotEmpty.
     */
    private static void recursivePrintCat(Category c, int depth) {
        String tabs = "";
        for (int i = 0; i < depth; i ++) {
            tabs+="\t";
        }
        System.out.println(tabs+c.toString());
        for (Category cc : c.getChildrenNotEmpty()) {
            recursivePrintCat(cc,depth+1);
        }
    }

    /**
     * Formats an address on one line as {id}, then recipient, lines, postcode and country. A null
     * title makes name() throw.
     */
    public static String prettyPrint(Address address) {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(address.id).append("} ");
        sb.append(" [Recipient: ").append(address.title.name()).append(" ").append(address.firstname).append(" ").append(address.lastname);
        sb.append(" - ").append(address.addressLine1).append(",").append(address.addressLine2).append(",").append(address.addressLine3).append(",").append(address.addressLine4);
        sb.append(",").append(address.postcode).append(",").append(address.country);
        // The description is added in parentheses only when it is set.
        if (address.desc != null)
            sb.append("("+address.desc+")");
        sb.append("]");
        return sb.toString();
    }

    /**
     * Includes every address, each on its own tab-indented line.
     */
    private static String prettyPrint(CydenexAccount account) {
        return prettyPrint(account, true);
    }

    private static String prettyPrint(CydenexAccount account, boolean recurseAddresses) {
        StringBuilder sb = new StringBuilder();
        // The password is never shown: a set one appears as "****" and a null one as the text
        // "null".
        sb.append("AccountId: ").append(account.custID).append(" user: ").append(account.username).append(" pw:").append(account.password == null ? null : "****").append(" - ").append(account.title).append(" ").append(account.firstname).append(" ").append(account.lastname);
        if (recurseAddresses) {
            for (Address address: account.addresses) {
                sb.append("\n\t" + prettyPrint(address));
            }
        }
        return sb.toString();
    }

    /**
     * Picks a uniform random element using the seeded rand; an empty array would make nextInt
     * throw.
     */
    private static String randString(String[] array) {
        return array[rand.nextInt(array.length)];
    }

    /**
     * Builds an account with a time-based username, a fixed password and one default address,
     * creates it on the server, and returns the account parsed from the response. PurchaseItems
     * relies on the returned object, including its address list, not on the one sent.
     */
    private static CydenexAccount createRandomAccount()
            throws JSONException, JSONDataException, CydenexException.LoginFailedException, JSONRequestException {
        Date d = new Date();
        CydenexAccount myAccount = new CydenexAccount();
        // The username comes from the current time to the second, on a 24-hour clock. Accounts
        // created within the same second get the same username.
        myAccount.username = new SimpleDateFormat("yyyyMMddHHmmss").format(d)+"@accounts.sample.example";
        myAccount.password = "test";
        myAccount.title = Title.Lord;
        myAccount.firstname = "Test" + new SimpleDateFormat("MMdd").format(d);
        // hh is a 12-hour clock, so 14:30 and 02:30 both produce "Test0230".
        myAccount.lastname = "Test" + new SimpleDateFormat("hhmm").format(d);
        myAccount.currency = AppCommon.Currency.GBP;
        // The single address here is the one the PurchaseItems check allows, and CreatePaymentCard
        // later reads it as addresses.get(0).
        myAccount.addresses = new ArrayList<Address>();
        Address myAddress = new Address();
        myAddress.desc = "Default";
        myAddress.firstname = myAccount.firstname;
        myAddress.lastname = myAccount.lastname;
        myAddress.title = myAccount.title;
        myAddress.addressLine1 = "4 The Street";
        myAddress.addressLine2 = "Lovelyside";
        myAddress.addressLine3 = "Townsville";
        myAddress.addressLine4 = "Countyshire";
        myAddress.postcode = "P05 7CD";
        myAccount.addresses.add(myAddress);



        // The raw response is printed inline here instead of through dumpIntermediateJSON.
        JSONObject o = jsonSource.getData(new JSONRequest.AccountCreate(myAccount));
        System.out.println("Raw JSON Data....");
        System.out.println(o.toString());
        System.out.println("Parsing....");


        // Only the username and password are passed to getAccount along with the response.
        CydenexAccount justLogin = new CydenexAccount();
        justLogin.username = myAccount.username;
        justLogin.password = myAccount.password;

        CydenexAccount resultAccount = new JSONObjectHandler().getAccount(o, justLogin);

        System.out.println("---------------------------------------------");
        System.out.println("New Account Created: " + resultAccount.custID);
        System.out.println("---------------------------------------------");
        System.out.println("Data Passed to Create:");
        System.out.println(prettyPrint(myAccount));
        System.out.println("---------------------------------------------");
        System.out.println("Data Returned:");
        System.out.println(prettyPrint(resultAccount));
        System.out.println("---------------------------------------------\n");
        // The printouts above show what was sent and what came back, so any field the server
        // changed or dropped is visible.
        return resultAccount;
    }
}
