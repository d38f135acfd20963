package misavia.com.aeps_lib.adapters;

/**
 * A provider (in "providerBanks") or a recently used bank (in "lastUsedBanks"), read by Gson.
 */
public class ProviderBankModel {
    private long providerId;
    private String bankName;

    public long getProviderId() {
        return providerId;
    }

    public String getBankName() {
        return bankName;
    }
}
