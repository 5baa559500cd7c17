/*
 * Holds one country's purchase terms as final fields that only the constructor sets, so a record
 * never changes once built.
 */
import java.util.Hashtable;

// One country of billing.dat: how the full version is bought there
final class CountryRecord {
    final int countryId;
    final String countryName;
    final String billingType;
    final String pricePerSms;
    final String currency;
    final String keyword;
    final String price;
    final String priceWithCurrency;
    final String supportEmail;
    /**
     * A count stored as a short, so callers must narrow it before passing it in.
     */
    final short numOfSms;
    final String supportPhone;
    final String shortCode;

    /**
     * Each kept argument is stored exactly as given, with no checks, so null or empty strings
     * reach the fields unchanged.
     */
    CountryRecord(int countryId, String countryName, String billingType, String pricePerSms,
                  String currency, String keyword, String price, String priceWithCurrency,
                  String supportEmail, short numOfSms, String supportPhone, String region,
                  Hashtable properties, String shortCode, String premiumAttribute,
                  String tollfreekeyword, String serviceId, String useHttp) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.billingType = billingType;
        this.pricePerSms = pricePerSms;
        this.currency = currency;
        this.keyword = keyword;
        this.price = price;
        this.priceWithCurrency = priceWithCurrency;
        this.supportEmail = supportEmail;
        this.numOfSms = numOfSms;
        this.supportPhone = supportPhone;
        this.shortCode = shortCode;
    }
}
