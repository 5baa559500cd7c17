import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Runs a game MIDlet as a trial until it is bought through a WAP link or by premium SMS. The
 * constructor reads descriptor properties and then the saved state; startDemo counts down runs,
 * opens the SMS listener and may put the registration canvas in front of the game; buyProduct
 * picks a billing mode and sends the purchase SMS through SmsSender. Progress comes back as
 * numbered events to onStateChanged, which moves the canvas between screens, counts answered SMS,
 * checks unlock codes and finally calls finishDemo. country, unlockState, billingMode, seed,
 * smsRemaining and demoExec persist together as record 1 of the demowrapper store, and destroy
 * hands the display back to the game.
 */
public final class DemoWrapper {

    /**
     * Base path of the DemoWrapper resources.
     */
    public static String basePath = "/demowrapper/";

    private ResourceStrings languages;
    private RegistrationCanvas canvas;
    private GameMidlet midlet;
    private SmsListener smsBilling;
    private Display display;
    private BillingData billingInfo;
    private UnlockCodeGenerator unlockCodes;
    private String seed;
    /**
     * 0 before any purchase SMS, 1 once one has been sent (event 2), 2 after finishDemo; only 2
     * ends the trial.
     */
    private int unlockState;
    private int demoTime;
    private boolean pendingExit = false;
    /**
     * -1 until a country is chosen, then 0 for MO, 1 for MT, 2 for MO needing several SMS and 3
     * for MO in Germany; static so SmsSender can read it.
     */
    public static int billingMode;
    /**
     * Runs left in EXEC mode; comes from DEMO_EXEC only when no saved record exists, otherwise
     * from the record.
     */
    private int demoExec;
    private int smsRemaining; // number of SMS remaining to activate full version
    private static boolean demoRunning = false; //is the demo running
    private String productId;
    private String hardwareId;
    private boolean hasPushConnections = false;
    public String className;
    /**
     * 0 for TIME, 1 for EXEC, 2 for CUSTOM, parsed from DEMO_MODE.
     */
    private static int demoMode;
    public String port;
    public String country = "";
    
    public DemoWrapper( GameMidlet midlet ) {
        System.out.println("Loading DemoWrapper...");
        this.midlet = midlet;
        className = this.midlet.getClass().getName();
        demoMode = 0;
        pendingExit = false;
        display = Display.getDisplay(this.midlet);
        // Properties must load first: when no record exists, loadState keeps the demoExec just
        // read and saves it as the starting count.
        readAppProperties();
        loadState();
    }

    // Start the demo version of game
    public final void startDemo() throws MIDletStateChangeException {
        if (!isTrialActive()) return; // Demo should not be run for paid version.

        // Initialize local data
        canvas = new RegistrationCanvas();
        languages = new ResourceStrings();
        billingInfo = new BillingData();
        unlockCodes = new UnlockCodeGenerator( this );
        smsBilling = new SmsListener( this );
        
        // Load language
        isLanguageSupported( midlet.getLanguage() );
        
        // Set the keycode mapping specific to the current platform
        DeviceSettings.DEV_CANVAS_WIDTH = 0xf0;
        DeviceSettings.DEV_CANVAS_HEIGHT = 432;
        DeviceSettings.KEYCODE_LEFT_SOFT = -6;
        DeviceSettings.KEYCODE_RIGHT_SOFT = -7;
        DeviceSettings.isEnabled = true;
        
        // Count down the remaining executions in EXEC mode
        switch (demoMode) {
            // Each start spends one run and saves at once; with DEMO_EXEC 5 the sixth start drives
            // the count to -1, sets pendingExit and shows the buy screen.
            case 1: //x times
                demoExec--;
                saveState();
                if (demoExec < 0) {
                    pendingExit = true;
                    showBuyScreen();
                }
                break;
        }
        
        // Check if there are any scheduled push connections
        if (PushRegistry.listConnections(true).length > 0) {
            hasPushConnections = true;
            canvas.initialize(this);
        }

        smsBilling.openConnection();

        // An SMS was already sent in MT or Germany mode and nothing is waiting on a push
        // connection, so screen 11 is shown and the game is held back.
        if ( unlockState == 1 && (billingMode == 1 || billingMode == 3) && !hasPushConnections) {
            demoRunning = false;
            pendingExit = true;
            canvas.initialize(this);
            canvas.setScreen(11);
            display.setCurrent(canvas);
        }

        if (demoRunning) {
            while (pendingExit) {
                if (pendingExit == true) pendingExit = true;
            }
        }
    }

    public final boolean isTrialActive() {
        return unlockState != 2;
    }

    // True while the wrapper's screens hold the game back (until destroy() or exitGame())
    public final boolean isPending() {
        return pendingExit;
    }

    /**
     * unlockState 2 makes isTrialActive false, so later startDemo calls return at once.
     */
    public final void finishDemo() {
        display.setCurrent(canvas);
        canvas.setScreen(5);
        unlockState = 2;
        saveState();
    }

    public final boolean checkCode(String candidate) {
        return unlockCodes.checkCode(candidate);
    }
    
    // Show dialog to enter the unlock code or buy product
    public final void showBuyScreen() {
        String language = midlet.getLanguage();
        canvas.initialize(this);
        isLanguageSupported(language);
        
        // After one SMS has gone out, multi-SMS mode resumes on screen 9 and other modes on screen
        // 8; before that screen 0 is shown.
        if (unlockState == 1) {
            if (billingMode == 2) {
                canvas.setScreen(9);
            } else {
                canvas.setScreen(8);
            }
        } else {
            canvas.setScreen(0);
        }
        display.setCurrent(canvas);
    }

    // This method is called in response to the user selecting an item from the country list
    public final void buyProduct(String selected) {
        try {
            country = selected;
            smsRemaining = billingInfo.getNumOfSMS(country);
            
            // If purchasing the product through the WAP, bootstrap the WAP browser
            if (billingInfo.getBillingType(selected).equals("WAP")) {
                try {
                    String jadKey = "DEMOWRAPPER_BUY_URI";
                    String uri = midlet.getAppProperty(jadKey);
                    midlet.openUrl(uri);

                    // Quits once the URL is handed over; if opening it throws, the exception is
                    // swallowed and the trial keeps running.
                    exitGame();
                } catch (Exception e) { }
                return;
            }
            
            // The mode follows the billing type and is then refined: MO in Germany becomes 3, and
            // MO needing more than one SMS becomes 2; Germany stays 3 with several SMS because the
            // second test only upgrades mode 0.
            if (billingInfo.getBillingType(selected).equals("MO")) {
                billingMode = 0;
            } else if (billingInfo.getBillingType(selected).equals("MT")) {
                billingMode = 1;
            }
            
            if (billingInfo.getBillingType(selected).equals("MO") && selected.equals("Germany")) {
                billingMode = 3;
            }

            // In MO mode with more than one SMS to send, switch to the multi-SMS mode
            if (smsRemaining > 1 && billingMode == 0) {
                billingMode = 2;
            }
            
            // Saved before any SMS goes out so the chosen country and mode survive a restart.
            saveState();
            
            // A single-SMS purchase is sent right away; with several, screen 10 is shown and
            // nothing is sent here.
            if (smsRemaining == 1) {
                canvas.setScreenWithData(4, ResourceStrings.strings[8]);

                // Send the SMS to the billing server at this time
                if (!sendPurchaseSms(selected)) {
                    // registerPush2 failed, so no message was sent.
                    canvas.setScreenWithData(6, ResourceStrings.strings[24]);
                }
            } else {
                canvas.setScreen(10);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns true as soon as the send thread is started, not when the SMS is delivered; results
     * arrive later through onStateChanged.
     */
    public final boolean sendPurchaseSms(String selected) {
        String destination = billingInfo.getSMSShortCode(selected);
        
        if (smsBilling.registerPush2()) {
            String[] params = { seed, selected /* Country name */ };
            String message = billingInfo.getKeyword( selected );

            // The keyword falls back from the country's billing data to the KEYWORD property and
            // then to EADEMO.
            if (message == null) {
                String jadKey = "KEYWORD"; // jad property key

                message = this.midlet.getAppProperty( jadKey );
            }

            if (message == null) {
                message = "EADEMO";
            }

            // The payload is the keyword, a space, then semicolon-separated fields in fixed order:
            // a literal 1, port, seed, product and hardware ids, country id, language file,
            // billing type, price, price per SMS, currency and SMS count, for example EADEMO
            // ;1;16565;followed by the seed and the rest.
            message += ' '
                     + ";" + "1"
                     + ";" + port
                     + ";" + params[0]
                     + ";" + this.productId
                     + ";" + this.hardwareId
                     + ";" + this.billingInfo.getCountryId( params[1] )
                     + ";" + this.languages.getFileName()
                     + ";" + this.billingInfo.getBillingType( params[1] )
                     + ";" + this.billingInfo.getPrice( params[1] )
                     + ";" + this.billingInfo.getPricePerSMS( params[1] )
                     + ";" + this.billingInfo.getCurrencyName( params[1] )
                     + ";" + this.billingInfo.getNumOfSMS( params[1] );

            // Sending runs on its own thread so this caller is not blocked by the network.
            new SmsSender( smsBilling, destination, message ).start();

            return true;
        }

        return false;
    }
    
    /**
     * Events: 1 sending, 2 sent, 3 send failed, 4 a message to count or check, 5 timeout from
     * ResetTask or a send while the listener state is not 1; 6 and 7 from SmsSender fall to
     * default and are ignored.
     */
    public final void onStateChanged(byte event) {
        switch ( event ) {
            case 1:
                canvas.setScreenWithData( 4, ResourceStrings.strings[9] );
                break;
            case 2:
                canvas.setScreenWithData( 4, ResourceStrings.strings[10] );
                // unlockState 1 is what lets startDemo and showBuyScreen resume in the middle of a
                // purchase.
                unlockState = 1;
                saveState();
                // In Germany mode SmsSender counts the SMS right after sending, so the pending
                // timeout is cancelled here.
                if (billingMode == 3){
                    smsBilling.cancelTimeout();
                    canvas.setScreen( 12 );
                }
                break;
            case 3:
                canvas.setScreenWithData( 6, ResourceStrings.strings[24] );
                break;
            case 4:
                if (isTrialActive()) {
                    // Mode 3 counts each event without checking a code, saving while SMS remain.
                    if(billingMode == 3){
                        smsRemaining--;
                        if(smsRemaining > 0){
                            canvas.setScreenWithData(10, ResourceStrings.strings[22]);
                            saveState();
                        }
                    }else{
                        // The last incoming text must equal the code computed from the current
                        // seed; each match pays for one SMS.
                        if (( checkCode(smsBilling.getLastMessage()) )) {
                            smsRemaining--;
                            if (smsRemaining == 0) {
                                // Unlock fully
                                finishDemo();
                            } else {
                                // Generate a new seed for the next SMS
                                seed = UnlockCodeGenerator.generateSeed();
                                canvas.setScreenWithData( 10, ResourceStrings.strings[22] );
                                // Saving after the new seed keeps the code the next reply is
                                // checked against across restarts.
                                saveState();
                            }
                        } else {
                            // Code not recognized by code generator
                            canvas.setScreenWithData(6, ResourceStrings.strings[15]);
                        }
                    }
                    // serviceRepaints makes the new screen paint before this handler returns.
                    display.setCurrent(canvas);
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                break;
            case 5:
                // Mode 3 and the unset mode -1 show nothing here.
                if (billingMode == 0) {
                    canvas.setScreenWithData(6, ResourceStrings.strings[25]);
                } else if (billingMode == 1) {
                    canvas.setScreenWithData(6, ResourceStrings.strings[26]);
                } else if (billingMode == 2) {
                    canvas.setScreenWithData(6, ResourceStrings.strings[27]);
                }
                break;
            default:
                // Ignoring unsupported state
        }
    }


    /**
     * With pendingExit set, a call only clears it and returns; the next call tears the wrapper
     * down and restarts the game on GameState.renderer.
     */
    public final void destroy() {
        if (pendingExit) {
            pendingExit = false;
            return;
        } else {
            pendingExit = false;
            hasPushConnections = true;

            canvas.release();
            canvas = null;
            languages = null;
            billingInfo = null;
            unlockCodes = null;
            smsBilling = null;
            
            GameState.active = true;
            Display display = Display.getDisplay(this.midlet);
            display.setCurrent(GameState.renderer);
            midlet.startApp();
        }
    }
    
    public final void exitGame() {
        try {
            // The hold is cleared before quitting, and any exception from quit is swallowed.
            if (pendingExit) pendingExit = false;
            this.midlet.quit();
        } catch (Exception ex2) {
        }
    }

    public final String[] getCountries() {
        return billingInfo.getBillingCountries2();
    }

    public final String getPrice(String country) {
        return billingInfo.getPriceWithCurrency(country);
    }
    
    public final String getShortCode(String country) {
        return billingInfo.getCustomerSupportEmail(country);
    }
    
    public final String getRequestCode(String country) {
        return billingInfo.getCustomerSupportPhone(country);
    }
    
    public final int getSmsRemaining() {
        return smsRemaining;
    }

    public final int getSmsCount(String selected) {
        return billingInfo.getNumOfSMS(selected);
    }
    
    public final String getSeed() {
        return seed;
    }

    /**
     * Returns false only when neither the handset language nor English loads; both callers ignore
     * the result.
     */
    private boolean isLanguageSupported(String language) {
        boolean supported = languages.loadStrings(language);
        if (!supported) {
            // Fallback to english
            supported = languages.loadStrings("en");
        }
        
        return supported;
    }

    /**
     * Field order must match saveState. Any failure, including a missing record on first run,
     * resets to defaults with a fresh seed and writes them, which creates the record; always
     * returns true.
     */
    private boolean loadState() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("demowrapper", true);
            
            byte[] buffer = recordStore.getRecord(1);
            DataInputStream unlockInfo = new DataInputStream(new ByteArrayInputStream(buffer));
            country = unlockInfo.readUTF();
            unlockState = unlockInfo.readInt();
            billingMode = unlockInfo.readInt();
            seed = unlockInfo.readUTF();
            smsRemaining = unlockInfo.readInt();
            demoExec = unlockInfo.readInt();
            unlockInfo.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Set default values (demoExec keeps the descriptor's count)
            country = "";
            unlockState = 0;
            billingMode = -1;
            seed = UnlockCodeGenerator.generateSeed();
            smsRemaining = -1;
            saveState();
        }
        return true;
    }
    
    /**
     * Any failure is ignored, leaving only the in-memory state.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream  stream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(stream);

            outputStream.writeUTF(country);
            outputStream.writeInt(unlockState);
            outputStream.writeInt(billingMode);
            outputStream.writeUTF(seed);
            outputStream.writeInt(smsRemaining);
            outputStream.writeInt(demoExec);
            byte buffer[] = stream.toByteArray();

            // setRecord throws InvalidRecordIDException until record 1 exists; the first addRecord
            // in a new store gets ID 1, which loadState reads.
            RecordStore recordStore = RecordStore.openRecordStore("demowrapper", true);
            try {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            } catch (InvalidRecordIDException ex) {
                // Record does not exist, create it
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            
            outputStream.close();
            recordStore.closeRecordStore();

        } catch (Exception e) {
        }
    }

 
    private boolean readAppProperties()
    {   
        // A missing or unknown DEMO_MODE falls back to TIME.
        String demoProperty = this.midlet.getAppProperty("DEMO_MODE");
        if (demoProperty == null || demoProperty.compareTo("TIME") == 0)
            demoMode = 0;
        else if (demoProperty.compareTo("EXEC") == 0)
            demoMode = 1;
        else if (demoProperty.compareTo("CUSTOM") == 0)
            demoMode = 2;
        else
            demoMode = 0; //by default is time

        String jadKey;
        switch (demoMode)
        {
            case 0: //time
                jadKey = "DEMO_TIME";
                String demoTimeString = this.midlet.getAppProperty(jadKey);
                try {
                    // Caps the value, so DEMO_TIME 900 becomes 600; a missing or non-numeric value
                    // throws and gives 60.
                    demoTime = Integer.valueOf(demoTimeString).intValue();
                    if (demoTime > 10*60) // limit to 600
                        demoTime = 10*60;
                } catch (Exception e) {
                    demoTime = 60; //by default is 60 if reading it failed
                }

                break;

            case 1: //exec
                jadKey = "DEMO_EXEC";

                String exec = this.midlet.getAppProperty(jadKey);
                try {
                    // A missing or non-numeric DEMO_EXEC gives 5.
                    demoExec = Integer.valueOf(exec).intValue();
                } catch (Exception e) {
                    demoExec = 5; //by default is 5 if reading it failed
                }

                break;
        }

        jadKey = "LANG_SELECT_MODE"; // jad property key

        String value = this.midlet.getAppProperty( jadKey );

        if (value == null || value.compareTo("DISPLAY") == 0) {
            
        } else if (value.compareTo("HANDSET") == 0) {
        } else if (value.compareTo("GAME") == 0) {
        }

        jadKey = "PRODUCT_ID";
        productId = this.midlet.getAppProperty( jadKey );
        jadKey = "HARDWARE_ID";
        hardwareId = this.midlet.getAppProperty( jadKey );

        // Both ids go into the purchase SMS, so missing ones are sent as n/a.
        if( this.productId == null ) {
            System.out.println("WARNING: PRODUCT_ID IS NOT SET!");
            this.productId = "n/a";
        }

        if( this.hardwareId == null ) {
            System.out.println("WARNING: HARDWARE_ID IS NOT SET!");
            this.hardwareId = "n/a";
        }

        jadKey = "PORT";
        port = this.midlet.getAppProperty(jadKey);

        // PORT goes into the purchase SMS; empty or missing uses 16565.
        if (port == null || port.equals("")){
            port = "16565"; // if port is not set in .jad then use default port 16565
        }

        return true;
    }


}
