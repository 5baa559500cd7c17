/*
 * Reads a binary list of country billing records from a classpath resource once, at construction,
 * and answers per-country questions from it. The constructor loads every record into an array.
 * Each getter then scans that array for an exact country name and returns one field of the match.
 * The getters share only the loaded array, so they can be called in any order once the object
 * exists. When a name matches more than one record, the last one wins. When nothing matches, or
 * loading failed, each getter returns its default: null, -1 or an empty string.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

public final class BillingData {
    /**
     * Set when the class is initialized; the constructor rebuilds it so that it reflects
     * DemoWrapper.basePath at the time of construction.
     */
    private static String BILLING_PATH = DemoWrapper.basePath+"billing.dat";

    /**
     * One entry per record, in stream order; stays null if loading stops before the array is
     * created.
     */
    private CountryRecord[] countries;

    /**
     * Reassigned for every record read, so after loading it holds the last record's short code;
     * lookups read each record's own copy instead.
     */
    private String shortCode;

    private int  countryCount;

    /**
     * Rebuilt on each successful call to getBillingCountries2 and returned directly to the caller.
     */
    private String[] countryNames;
    
    /**
     * Replaced by a new table for each record, so every record gets its own table rather than a
     * shared one.
     */
    private Hashtable properties;


   // Loads a binary country list from jar

    public BillingData() {
        // Recomputed here because the static initializer may have run before DemoWrapper.basePath
        // was set to its current value.
        BILLING_PATH = DemoWrapper.basePath+"billing.dat";
        loadBillingData();
    }   

    /**
     * Stream layout: a signed short record count, then for each record an int id, string fields in
     * the order read below with a short SMS count after the keyword, then a short property count
     * followed by that many key and value string pairs; readUTF strings carry a two-byte length
     * prefix.
     */
    private void loadBillingData() {
        DataInputStream dis=null; 
        try {   
            try{
                dis = new DataInputStream(getClass().getResourceAsStream(BILLING_PATH)); 

            }catch(Exception e){
                (new StringBuffer()).append("Exception while retrieving values from binary billing.dat:").append(e).toString();
            }

            // If the resource could not be opened, dis is still null here, so the outer catch ends
            // loading with countries left null.
            countryCount=dis.readShort();           
            countries=new CountryRecord[countryCount];
            
            (new StringBuffer()).append("Number of countries :").append(countryCount).toString();

            // Loop through countries and write to array
            for(int i=0; i<countryCount; i++){
                int		countryId       = dis.readInt();
                String	countryName     = dis.readUTF();
                String	billingType		= dis.readUTF();
                String	pricePerSms	    = dis.readUTF();
                String	currency        = dis.readUTF();
                String	price			= dis.readUTF();
                String	priceWithCurrency         = dis.readUTF();
                String	supportEmail            = dis.readUTF();    
                String	keyword 		= dis.readUTF();
                short	numOfSms	    = dis.readShort();
                String	supportPhone    	= dis.readUTF();
                String	region     	= dis.readUTF();
                shortCode          		= dis.readUTF();
                String premiumAttribute=  dis.readUTF();
                String tollfreekeyword = dis.readUTF();
                String serviceId = dis.readUTF();
                String useHttp = dis.readUTF();
                short propertyCount = dis.readShort();
                properties = new Hashtable();            
          
                // A repeated key within one record keeps only its last value, since put replaces
                // the earlier entry.
                for(int j=0;j<propertyCount;j++)
                {
                    String key = dis.readUTF();
                    String value = dis.readUTF();
                    properties.put(key, value);
                }

                // Arguments follow the CountryRecord constructor's parameter order, which differs
                // from the stream order: keyword is passed after currency and before price.
                countries[i] =new CountryRecord(
                    countryId,
                    countryName,
                    billingType,
                    pricePerSms,
                    currency,
                    keyword,
                    price,
                    priceWithCurrency,
                    supportEmail,
                    numOfSms,
                    supportPhone,
                    region,
                    properties,
                    shortCode,
                    premiumAttribute,
                    tollfreekeyword,
                    serviceId,
                    useHttp
                );
            }
            dis.close();
        }catch(Exception ex){
            // Any read failure, such as a stream shorter than its counts promise, ends up here;
            // records read before it stay in the array and later slots stay null.
            ex.printStackTrace();
        }
    }

    public final String[] getBillingCountries2(){
        try{

            // The new array is sized by countryCount, which equals countries.length after a full
            // load; with no records, the previous array, or null, is returned unchanged.
            if(countries != null && countries.length > 0){
                countryNames = new String[countryCount];
                for(int i=0;i<countries.length;i++){
                    countryNames[i] = countries[i].countryName;                 
                }
            }
        }catch(Exception e){
            (new StringBuffer()).append("Exception : getBillingCountries():").append(e).toString();
        }
        return countryNames;
    }
           
    /**
     * Like the other lookups, compares names with equals, so matching is exact and case-sensitive;
     * the loop has no break, so a later duplicate overrides an earlier one. Example: with records
     * named A, B, A, getPrice("A") returns the third record's price.
     */
    public final String getPrice(String _cntry){
        String price = null;
        try{
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        price = countries[i].price;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getPrice (").append(_cntry).append("):").append(ex).toString();
        }
        return price;
    }

    public final String getPriceWithCurrency(String _cntry){
        String priceWithCurrency = null;
        try{
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        priceWithCurrency = countries[i].priceWithCurrency;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getPriceWithCurrency (").append(_cntry).append("):").append(ex).toString();
        }
        return priceWithCurrency;
    }

    public final String getPricePerSMS(String _cntry){
        String pricePerSMS = null;
        try{
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        pricePerSMS = countries[i].pricePerSms;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getgetPricePerSMS (").append(_cntry).append("):").append(ex).toString();
        }
        return pricePerSMS;
    }

    /**
     * Returns the matching record's own short code, not the class field that loading left at the
     * last record's value.
     */
    public final String getSMSShortCode(String _cntry){
        String scode = null;
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        scode = countries[i].shortCode;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getSMSShortCode (").append(_cntry).append("):").append(ex).toString();
        }
        return scode;
    }

    public final String getCurrencyName(String _cntry){
        String cncyName = null;
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        cncyName = countries[i].currency;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getCurrencyName (").append(_cntry).append("):").append(ex).toString();
        }
        return cncyName;
    }

    /**
     * Returns -1 when no record matches; otherwise returns the record's SMS count, widened from
     * short to int.
     */
    public final int getNumOfSMS(String _cntry){
        int numOfsms = -1;
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        numOfsms = countries[i].numOfSms;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getNumOfSMS (").append(_cntry).append("):").append(ex).toString();
        }
        return numOfsms;
    }

    /**
     * A country whose stored id is -1 cannot be told apart from a missing country by this return
     * value alone.
     */
    public final int getCountryId(String _cntry){
        int nId = -1;
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        nId = countries[i].countryId;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getCountryId (").append(_cntry).append("):").append(ex).toString();
        }
        return nId;
    }

    /**
     * Unlike the price, currency and short code lookups, this getter and the three below it
     * default to an empty string rather than null when no record matches.
     */
    public final String getKeyword(String _cntry){
        String kword="";
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        kword = countries[i].keyword;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getKeyword (").append(_cntry).append("):").append(ex).toString();
        }
        return kword;
    }

    public final String getCustomerSupportEmail(String _cntry){
        String supportEmail="";
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        supportEmail = countries[i].supportEmail;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getCustomerSupportEmail (").append(_cntry).append("):").append(ex).toString();
        }
        return supportEmail;
    }

    public final String getCustomerSupportPhone(String _cntry){
        String supportPhone="";
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        supportPhone = countries[i].supportPhone;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getCustomerSupportPhone (").append(_cntry).append("):").append(ex).toString();
        }
        return supportPhone;
    }

    public final String getBillingType(String _cntry){
        String billingType="";
        try{        
            if(countries != null && countries.length > 0){                
                for(int i=0;i<countries.length;i++){
                    String cn = countries[i].countryName;  
                    if(cn.equals(_cntry)){
                        billingType = countries[i].billingType;
                    }   
                }
            }
        }catch(Exception ex){
            (new StringBuffer()).append("Exception: getBillingType (").append(_cntry).append("):").append(ex).toString();
        }
        return billingType;
    }
}
